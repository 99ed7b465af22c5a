/*
 * Drives MainActivity through the helpers inherited from GameTestBase and checks that the model
 * returned by deal() agrees with the board and the score bar after each step. Most tests start
 * from GameSpec.DEFAULT_SPEC and switch automatic moves off first, so the only card moves are the
 * ones the test makes, and the move indexes asserted later depend on that. The relaunch test tears
 * the activity down through the controller and builds a new one, so only saved state can carry the
 * game across. idle(ms) is called wherever a check needs animations or the timer to have run.
 */
package com.belvomex.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The start and the plain play through MainActivity. */
public class MainActivityTest extends GameTestBase {

    /**
     * Returns one pile's model cards from the current deal, face-down first and then face-up, so
     * its size is the count the board should show for that pile.
     */
    private List<Card> pile(int id) {
        List<Card> cards = new ArrayList<>(deal().piles[id].down);
        cards.addAll(deal().piles[id].up);
        return cards;
    }

    @Test
    public void firstLaunchDealsABuiltinDeal() throws Exception {
        launch();
        assertTrue(activity.board.pileCards(Pile.STOCK).isEmpty());
        int dealt = 0;
        // Counts the model's cards over piles TABLEAU1 through LAST. The board must match each
        // pile, and the total must be the full 52 cards.
        for (int id = Pile.TABLEAU1; id <= Pile.LAST; id++) {
            assertEquals(pile(id).size(), activity.board.pileCards(id).size());
            dealt += pile(id).size();
        }
        assertEquals(52, dealt);
        // A built-in deal carries a line of moves, so its initial move count is positive.
        assertTrue(deal().getInitialMoveCount() > 0);
        assertFalse(activity.getGameState().helpShown);

        // Flipping a face-up card face up keeps its face.
        CardView card = topCard(Pile.TABLEAU1);
        card.flip(0, true);
        idle(100);
        // faceVisible is private, so it is read by reflection. It stays true after an already
        // face-up card is flipped face up.
        Field faceVisible = CardView.class.getDeclaredField("faceVisible");
        faceVisible.setAccessible(true);
        assertTrue((Boolean) faceVisible.get(card));
    }

    @Test
    public void relaunchRestoresMovesScoreTimeAndFoundations() {
        launch(GameSpec.DEFAULT_SPEC);
        // Automatic moves are off, so the tap below makes exactly the second move and nothing goes
        // up by itself.
        activity.getGameState().autoMoveEnabled = false;
        // The four of clubs goes onto tableau 6 and uncovers the ace of diamonds. The tap then
        // sends the ace to its foundation, giving two moves and one card up.
        drag(topCard(Pile.TABLEAU8), topCard(Pile.TABLEAU6));
        tap(topCard(Pile.TABLEAU8));
        // Three seconds of play, so the saved time must be at least 3.
        idle(3000);
        Deal before = deal();
        // Full teardown, so the next activity has to rebuild the game from what was saved.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Deal after = deal();
        assertEquals(before.moves, after.moves);
        // One card on a foundation scores 10, as the tap test also shows.
        assertEquals(10, after.score);
        assertEquals(before.seconds, after.seconds);
        assertTrue(after.seconds >= 3);
        for (int id = Pile.TABLEAU1; id <= Pile.LAST; id++) {
            assertEquals(before.piles[id].up, after.piles[id].up);
            assertEquals(pile(id).size(), activity.board.pileCards(id).size());
        }
        // The foundation map survives the relaunch with the diamonds foundation at index 0.
        assertEquals(Pile.FOUNDATION2D, after.foundationMap[0]);
        assertEquals(1, activity.board.pileCards(Pile.FOUNDATION2D).size());
        assertEquals("2", activity.scoreBar.movesValue.getText().toString());
    }

    @Test
    public void dragMovesACardAndUndoTakesItBack() {
        launch(GameSpec.DEFAULT_SPEC);
        activity.getGameState().autoMoveEnabled = false;
        CardView fourOfClubs = topCard(Pile.TABLEAU8);
        drag(fourOfClubs, topCard(Pile.TABLEAU6));
        // One card moved from tableau 8 to tableau 6, recorded as the first move.
        assertEquals(new Move(Pile.TABLEAU8, Pile.TABLEAU6, 1), deal().moves.get(0));
        assertEquals(fourOfClubs, topCard(Pile.TABLEAU6));
        assertEquals("1", activity.scoreBar.movesValue.getText().toString());

        activity.toolBar.undoButton.performClick();
        idle(1000);
        assertTrue(deal().moves.isEmpty());
        assertEquals(fourOfClubs, topCard(Pile.TABLEAU8));
        // Undo also animates the card back, and the one-second idle lets it land on its home y.
        assertEquals(fourOfClubs.homeY, topCard(Pile.TABLEAU8).getY(), 0.5f);
        assertEquals("0", activity.scoreBar.movesValue.getText().toString());

        // nothing left to undo
        activity.toolBar.undoButton.performClick();
        assertTrue(deal().moves.isEmpty());
    }

    @Test
    public void illegalDropLeavesTheBoardAsItWas() {
        launch(GameSpec.DEFAULT_SPEC);
        CardView tenOfHearts = topCard(Pile.TABLEAU4);
        // The ten of hearts is refused on tableau 1, so no move is recorded and the card returns
        // to exactly its home x and y.
        drag(tenOfHearts, topCard(Pile.TABLEAU1));
        assertTrue(deal().moves.isEmpty());
        assertEquals(tenOfHearts, topCard(Pile.TABLEAU4));
        assertEquals(tenOfHearts.homeX, tenOfHearts.getX(), 0.5f);
        assertEquals(tenOfHearts.homeY, tenOfHearts.getY(), 0.5f);
    }

    @Test
    public void tapMovesTheAceToAFoundationAndScores() {
        launch(GameSpec.DEFAULT_SPEC);
        activity.getGameState().autoMoveEnabled = false;
        drag(topCard(Pile.TABLEAU8), topCard(Pile.TABLEAU6));
        CardView aceOfDiamonds = topCard(Pile.TABLEAU8);
        tap(aceOfDiamonds);
        // Index 1, because the drag before it was move 0.
        assertEquals(new Move(Pile.TABLEAU8, Pile.FOUNDATION2D, 1), deal().moves.get(1));
        assertEquals(aceOfDiamonds, topCard(Pile.FOUNDATION2D));
        assertEquals("10", activity.scoreBar.scoreValue.getText().toString());
    }

    @Test
    public void timerCountsOnlyWhileTheGameShowsAndIsOn() {
        launch(GameSpec.DEFAULT_SPEC);
        // Time counts on from whatever the deal already holds, not from zero.
        int start = deal().seconds;
        idle(3000);
        assertEquals(start + 3, deal().seconds);
        assertEquals(AppUtil.formatTime(deal().seconds), activity.scoreBar.timeValue.getText().toString());

        // While paused, the clock stops.
        controller.pause();
        idle(3000);
        assertEquals(start + 3, deal().seconds);
        controller.resume();
        // Resumed but with the timer switched off, so the clock still does not count.
        activity.getGameState().timerEnabled = false;
        idle(3000);
        assertEquals(start + 3, deal().seconds);
    }

    @Test
    public void backClosesTheSolutionViewThenLeaves() {
        launch(GameSpec.DEFAULT_SPEC);
        activity.toolBar.solutionButton.performClick();
        assertEquals(View.VISIBLE, activity.solutionView.getVisibility());
        // The first back press only closes the solution view. The second one finishes the
        // activity.
        activity.onBackPressed();
        assertNotEquals(View.VISIBLE, activity.solutionView.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
