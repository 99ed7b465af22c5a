package com.belvomex.freecell;

/** A move of count cards from one pile id to another. */
class Move {
    final int from;
    final int to;
    final int count;

    Move(int from, int to, int count) {
        this.from = from;
        this.to = to;
        this.count = count;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Move)) return false;
        Move o = (Move) obj;
        return o.from == from && o.to == to && o.count == count;
    }

    @Override
    public int hashCode() {
        return (from * 17 + to) * 53 + count;
    }
}
