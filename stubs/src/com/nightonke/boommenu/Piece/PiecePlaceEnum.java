// Stand-in for the BoomMenu library (not served by any registry): how the pieces sit on the menu button.
package com.nightonke.boommenu.Piece;

public enum PiecePlaceEnum {
    DOT_8_1(8);

    private final int pieces;

    PiecePlaceEnum(int pieces) {
        this.pieces = pieces;
    }

    /** Number of pieces, one per menu button. */
    public int pieceNumber() {
        return pieces;
    }
}
