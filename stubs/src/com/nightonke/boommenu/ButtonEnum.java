// Stand-in for the BoomMenu library (not served by any registry): the kinds of menu button.
package com.nightonke.boommenu;

public enum ButtonEnum {
    TextInsideCircle
}
