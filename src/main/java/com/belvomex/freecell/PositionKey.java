/*
 * Immutable value key built from a row, a column, an index and a face-up flag; two keys are equal
 * only when all four match.
 */
package com.belvomex.freecell;

import java.util.Objects;

class PositionKey {
    private final int row;
    private final int column;
    private final int index;
    private final boolean faceUp;
    PositionKey(int row, int column, int index, boolean faceUp) {
        this.row = row;
        this.column = column;
        this.index = index;
        this.faceUp = faceUp;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof PositionKey) {
            PositionKey o = (PositionKey) obj;
            return o.row == row && o.column == column && o.index == index && o.faceUp == faceUp;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Leaves out faceUp, which still agrees with equals; keys that differ only in faceUp share
        // a hash.
        return Objects.hash(row, column, index);
    }
}
