/*
 * Checks the game rules on the model classes alone, with no activity: how cards build, which cards
 * may go up to a foundation by themselves, how Pile.update splits face-down and face-up cards,
 * what each pile kind accepts, how moves are saved to and loaded from preferences, and how deal
 * lines are parsed. Boards are built by hand starting from emptyDeal, which clears every pile of a
 * numbered deal, so each test sets only the cards it needs.
 */
package com.belvomex.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: building, safety, Pile.update, placing, saving moves, deal lines. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Suit numbers as the Card constructor takes them. fillFoundation puts each suit on pile 9
     * plus the suit, so clubs go on 9 and hearts on 12.
     */
    private static final int C = 0, D = 1, S = 2, H = 3;

    /** A deal whose piles are all emptied, to be filled by the test. */
    private static Deal emptyDeal() {
        // Any deal will do, because only its pile objects are kept.
        Deal deal = new Deal(1, (String) null);
        for (Pile pile : deal.piles) {
            pile.up.clear();
            pile.down.clear();
        }
        return deal;
    }

    private static void fillFoundation(Deal deal, int suit, int upToRank) {
        // Adds the ace up to the given rank of one suit. For example, clubs with upToRank 2 puts
        // the ace and the two of clubs on pile 9.
        for (int rank = 1; rank <= upToRank; rank++) deal.piles[9 + suit].up.add(new Card(suit, rank));
    }

    @Test
    public void cardsBuildDownInTheOtherColour() {
        Card sixOfHearts = new Card(H, 6);
        // The six of hearts goes on a black seven but not on a red seven or on an eight. Building
        // runs one way, so a seven cannot go on a six.
        assertTrue(sixOfHearts.isBuildCard(new Card(C, 7)));
        assertTrue(sixOfHearts.isBuildCard(new Card(S, 7)));
        assertFalse(sixOfHearts.isBuildCard(new Card(D, 7)));
        assertFalse(sixOfHearts.isBuildCard(new Card(C, 8)));
        assertFalse(new Card(C, 7).isBuildCard(sixOfHearts));
        assertEquals(Pile.FOUNDATION4H, sixOfHearts.foundation());
        List<Card> all = Card.getAll();
        assertEquals(52, all.size());
        // getAll lists the 52 cards in index order, with each card's index equal to its place in
        // the list.
        for (int i = 0; i < all.size(); i++) assertEquals(i, all.get(i).getIndex());
    }

    @Test
    public void onlySafeCardsMoveUpByThemselves() {
        Deal deal = emptyDeal();
        fillFoundation(deal, C, 2);
        fillFoundation(deal, D, 2);
        fillFoundation(deal, H, 1);
        deal.piles[Pile.TABLEAU1].up.add(new Card(D, 3));
        // the three of diamonds could still hold a black two: spades are not up
        assertNull(deal.hintMove());
        // While no card may go up by itself, automatic finishing is refused too.
        assertFalse(deal.canAutoFinish());
        // Once the ace of spades is up, the three of diamonds is offered as the hint to its
        // foundation.
        fillFoundation(deal, S, 1);
        assertEquals(new Move(Pile.TABLEAU1, Pile.FOUNDATION2D, 1), deal.hintMove());
    }

    @Test
    public void updateTurnsUpTheRunAtTheEnd() {
        Pile pile = new Pile();
        for (Card card : Arrays.asList(new Card(S, 13), new Card(H, 9), new Card(S, 8), new Card(D, 7)))
            pile.addDown(card);
        // The run 9H 8S 7D builds down in alternating colours and is turned up. The king does not
        // take the nine, so it stays down.
        pile.update();
        assertEquals(Arrays.asList(new Card(S, 13)), pile.down);
        assertEquals(Arrays.asList(new Card(H, 9), new Card(S, 8), new Card(D, 7)), pile.up);
        // The two of hearts does not build on the seven of diamonds. After update only it is face
        // up, and the other four cards are down.
        pile.addUp(new Card(H, 2));
        pile.update();
        assertEquals(4, pile.down.size());
        assertEquals(Arrays.asList(new Card(H, 2)), pile.up);
    }

    @Test
    public void placingFollowsEachPileKind() {
        Deal deal = emptyDeal();
        // An empty foundation takes only its own suit's ace.
        assertTrue(deal.canPlaceOn(new Card(S, 1), Pile.FOUNDATION3S));
        assertFalse(deal.canPlaceOn(new Card(S, 2), Pile.FOUNDATION3S));
        fillFoundation(deal, S, 1);
        assertTrue(deal.canPlaceOn(new Card(S, 2), Pile.FOUNDATION3S));
        // A filled foundation takes only the next rank of its own suit.
        assertFalse(deal.canPlaceOn(new Card(C, 2), Pile.FOUNDATION3S));

        assertTrue(deal.canPlaceOn(new Card(H, 12), Pile.FREEA));
        deal.piles[Pile.FREEA].up.add(new Card(H, 12));
        // A free cell that already holds a card takes no other.
        assertFalse(deal.canPlaceOn(new Card(C, 3), Pile.FREEA));

        // An empty tableau takes any card. A filled one takes only a card one rank lower in the
        // other colour.
        assertTrue(deal.canPlaceOn(new Card(D, 9), Pile.TABLEAU2));
        deal.piles[Pile.TABLEAU2].up.add(new Card(C, 10));
        assertTrue(deal.canPlaceOn(new Card(D, 9), Pile.TABLEAU2));
        assertFalse(deal.canPlaceOn(new Card(S, 9), Pile.TABLEAU2));
        assertFalse(deal.canPlaceOn(new Card(D, 8), Pile.TABLEAU2));
    }

    @Test
    public void movesAreSavedAndLoadedBack() {
        // A preferences file of its own, named deal, is set on each deal before it saves or loads.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("deal", Context.MODE_PRIVATE);
        GameSpec spec = GameSpec.DEFAULT_SPEC;
        Deal deal = new Deal(0, spec);
        deal.prefs = prefs;
        // Plays the first 26 moves of the default deal's line. The last is a two-card move from
        // tableau 3 to tableau 7.
        for (int i = 0; i < 26; i++) deal.applyMove(deal.initialMoves.get(i));
        assertEquals(new Move(Pile.TABLEAU3, Pile.TABLEAU7, 2), deal.moves.get(25));
        // The undo must be saved as well, so the loaded deal has 25 moves.
        deal.undoMove(true);

        Deal loaded = new Deal(0, spec);
        loaded.prefs = prefs;
        // A second deal for the same spec loads from the same preferences. It must match the
        // moves, the count, the score and every pile's face-up and face-down cards.
        loaded.loadState();
        assertEquals(deal.moves, loaded.moves);
        assertEquals(25, loaded.numMoves);
        assertEquals(deal.score, loaded.score);
        for (int id = 0; id <= Pile.LAST; id++) {
            assertEquals(deal.piles[id].up, loaded.piles[id].up);
            assertEquals(deal.piles[id].down, loaded.piles[id].down);
        }
    }

    @Test
    public void dealLinesNeedACodeOfTheRightLength() {
        String code = GameSpec.DEFAULT_SPEC.layoutCode;
        // A bare layout code is not a deal line, and neither is one missing its first three
        // characters.
        assertNull(GameSpec.parse(code));
        assertNull(GameSpec.parse(code.substring(3) + ";86"));
        // The first field is ignored, the second is the layout and the third the description, and
        // text after the first line is dropped. The description's moves become initial moves: 86
        // is tableau 8 to 6, and 8D is tableau 8 to pile 10 (9 plus diamonds' suit 1), one card
        // each.
        GameSpec spec = GameSpec.parse("ignored;" + code + ";86 8D\nnext line");
        assertEquals(code, spec.layoutCode);
        assertEquals("86 8D", spec.description);
        assertEquals(Arrays.asList(new Move(8, 6, 1), new Move(8, 10, 1)), new Deal(0, spec).initialMoves);
    }
}
