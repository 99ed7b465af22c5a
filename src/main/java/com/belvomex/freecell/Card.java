package com.belvomex.freecell;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * One playing card. Suits are 0 clubs, 1 diamonds, 2 spades, 3 hearts, so even suits are black and
 * odd suits red; ranks run from 1 (ace) to 13 (king).
 */
@Keep
class Card {
    final int suit;
    final int rank;

    Card(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    /** All 52 cards in a new list, ordered by suit, then rank; getIndex is the place in it. */
    static List<Card> getAll() {
        List<Card> cards = new ArrayList<>(52);
        for (int suit = 0; suit < 4; suit++)
            for (int rank = 1; rank <= 13; rank++)
                cards.add(new Card(suit, rank));
        return cards;
    }

    int getIndex() {
        return suit * 13 + rank - 1;
    }

    /** The two suits of the other colour, which this card may be built on. */
    int getBuildCard1Suit() {
        return (suit + 1) % 4;
    }

    int getBuildCard2Suit() {
        return (suit + 3) % 4;
    }

    /** The other suit of the same colour. */
    int getPairSuit() {
        return (suit + 2) % 4;
    }

    /** True if this card may lie on the given one: one rank lower and of the other colour. */
    boolean isBuildCard(Card onto) {
        return onto.rank == rank + 1 && (onto.suit - suit) % 2 != 0;
    }

    /** The pile id of this suit's foundation. */
    int foundation() {
        return Pile.FOUNDATION1C + suit;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Card && ((Card) obj).suit == suit && ((Card) obj).rank == rank;
    }

    @Override
    public int hashCode() {
        return getIndex();
    }

    @Override
    public String toString() {
        return "A23456789TJQK".charAt(rank - 1) + Pile.pileToString(foundation());
    }
}
