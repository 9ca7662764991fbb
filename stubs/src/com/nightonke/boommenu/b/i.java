// Stand-in for the BoomMenu library (not served by any registry): the listener of a menu button.
package com.nightonke.boommenu.b;

public interface i {
    /** The button at index was chosen. */
    void a(int index);
}
