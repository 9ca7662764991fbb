// Stand-in for the BoomMenu library (not served by any registry): the listener of a menu button.
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {
    /** The button at index was chosen. */
    void onBoomButtonClick(int index);
}
