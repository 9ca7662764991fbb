// Stand-in for the BoomMenu library (not served by any registry): where the menu buttons are placed.
package com.nightonke.boommenu.BoomButtons;

public enum ButtonPlaceEnum {
    SC_8_1
}
