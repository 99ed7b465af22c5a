/*
 * Models one card pile as two lists, face-down cards and then face-up cards, and names the
 * seventeen pile slots by int constants: 0 for the stock, 1–8 for tableaus, 9–12 for foundations
 * and 13–16 for free cells. Static helpers classify a slot id and convert it to and from a
 * one-character code. The copy constructor builds new lists, so adding or removing in the copy
 * leaves the source's lists unchanged, though both refer to the same Card objects. update regroups
 * the pile so that up holds the longest trailing run accepted by isBuildCard.
 */
package com.belvomex.freecell;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
class Pile {
    /**
     * The last element of each list is nearest the top of the pile; flip and update move cards
     * between the end of down and up.
     */
    final List<Card> up;
    final List<Card> down;

    Pile() {
        up = new ArrayList<>();
        down = new ArrayList<>();
    }

    Pile(Pile pile) {
        up = new ArrayList<>(pile.up);
        down = new ArrayList<>(pile.down);
    }

    /**
     * Bounds of every pile id, stock included, so a loop from FIRST to LAST visits all 17 slots.
     */
    static final int FIRST = 0;
    static final int LAST = 16;

    static final int TABLEAU1 = 1;
    static final int TABLEAU2 = 2;
    static final int TABLEAU3 = 3;
    static final int TABLEAU4 = 4;
    static final int TABLEAU5 = 5;
    static final int TABLEAU6 = 6;
    static final int TABLEAU7 = 7;
    static final int TABLEAU8 = 8;

    static final int FOUNDATION1C = 9;
    static final int FOUNDATION2D = 10;
    static final int FOUNDATION3S = 11;
    static final int FOUNDATION4H = 12;

    static final int FREEA = 13;
    static final int FREEB = 14;
    static final int FREEC = 15;
    static final int FREED = 16;

    static final int[] tableaus = {
            TABLEAU1,
            TABLEAU2,
            TABLEAU3,
            TABLEAU4,
            TABLEAU5,
            TABLEAU6,
            TABLEAU7,
            TABLEAU8,
    };

    static final int[] freeCells = { FREEA, FREEB, FREEC, FREED};

    static final int[] foundations = { FOUNDATION1C, FOUNDATION2D, FOUNDATION3S, FOUNDATION4H};

    static final int STOCK = 0;

    static boolean isTableau(int pile) {
        return pile >= TABLEAU1 && pile <= TABLEAU8;
    }

    static boolean isFoundation(int pile) {
        return pile >= FOUNDATION1C && pile <= FOUNDATION4H;
    }

    static boolean isFreeCell(int pile) {
        return pile >= FREEA && pile <= FREED;
    }

    /**
     * Any unlisted character, such as 's', 'A' or '0', falls through to STOCK, so an unknown code
     * cannot be told apart from the stock.
     */
    static int pileFromChar(char ch) {
        switch (ch) {
            case 'a' : return FREEA;
            case 'b' : return FREEB;
            case 'c' : return FREEC;
            case 'd' : return FREED;
            case '1': return TABLEAU1;
            case '2': return TABLEAU2;
            case '3': return TABLEAU3;
            case '4': return TABLEAU4;
            case '5': return TABLEAU5;
            case '6': return TABLEAU6;
            case '7': return TABLEAU7;
            case '8': return TABLEAU8;
            case 'C': return FOUNDATION1C;
            case 'D': return FOUNDATION2D;
            case 'S': return FOUNDATION3S;
            case 'H': return FOUNDATION4H;
        }
        return STOCK;
    }

    /**
     * Inverse of pileFromChar; an id outside 0–16 yields an empty string.
     */
    static String pileToString(int target) {
        switch (target) {
            case STOCK : return "s";
            case FREEA : return "a";
            case FREEB : return "b";
            case FREEC : return "c";
            case FREED : return "d";
            case TABLEAU1 : return "1";
            case TABLEAU2 : return "2";
            case TABLEAU3 : return "3";
            case TABLEAU4 : return "4";
            case TABLEAU5 : return "5";
            case TABLEAU6 : return "6";
            case TABLEAU7 : return "7";
            case TABLEAU8 : return "8";
            case FOUNDATION1C : return "C";
            case FOUNDATION2D : return "D";
            case FOUNDATION3S : return "S";
            case FOUNDATION4H : return "H";
        }
        return "";
    }

    void addDown(Card card) {
        down.add(card);
    }

    void addUp(Card card) {
        up.add(card);
    }

    /**
     * Turns the top down card face up; an empty down list makes remove(-1) throw
     * IndexOutOfBoundsException.
     */
    void flip() {
        up.add(down.remove(down.size()-1));
    }

    /**
     * Reverses flip; an empty up list throws the same way.
     */
    void flipBack() {
        down.add(up.remove(up.size()-1));
    }

    /**
     * Membership test through equals, so any card equal to one in up counts.
     */
    boolean isUp(Card card) {
        return up.indexOf(card) >= 0;
    }

    // Moves all cards down, then turns up the longest buildable run from the end of the down list.
    void update() {
        if (up.size() > 0) {
            down.addAll(up);
            up.clear();
        }
        if (down.size() > 0) {
            // Walks from the top downward; because cards are taken in order, the card at index is
            // always the last one in down when it is removed.
            for (int index = down.size() - 1; index >= 0; index--) {
                Card card = down.get(index);
                if (up.size() == 0) {
                    down.remove(down.size()-1);
                    up.add(0, card);
                } else {
                    // Asks whether the current lowest up card may rest on card; with down [x, y,
                    // z], z is always turned up, y joins only if z accepts it, and the first
                    // refusal stops the walk, leaving everything below face down.
                    if (up.get(0).isBuildCard(card)) {
                        down.remove(down.size()-1);
                        up.add(0, card);
                    } else {
                        break;
                    }
                }
            }
        }
    }
}
