// Stand-in for the BoomMenu library (not served by any registry): how the pieces sit on the menu button.
package com.nightonke.boommenu.c;

public enum d {
    DOT_8_1(8);

    private final int pieces;

    d(int pieces) {
        this.pieces = pieces;
    }

    /** Number of pieces, one per menu button. */
    public int a() {
        return pieces;
    }
}
