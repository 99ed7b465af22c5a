/*
 * Tests hints, the solution view and the notice that a deal can no longer be won, all through
 * MainActivity's buttons on a started game. The hint tests check the animated card, the hint
 * balance and the deal's hint count. The solution tests drive SolutionView's control panel, read
 * through reflection, and check that the view steps through its own copy of the deal while the
 * game's deal stays as it was.
 */
package com.belvomex.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Hint, the solution view and the lost-position notice through MainActivity. */
public class HintAndSolutionTest extends GameTestBase {

    private ControlPanel controls() throws Exception {
        // The control panel is a private field of SolutionView, so it is read through reflection.
        Field field = SolutionView.class.getDeclaredField("controls");
        field.setAccessible(true);
        return (ControlPanel) field.get(activity.solutionView);
    }

    @Test
    public void hintBouncesTheSolutionsNextCardAndRepeatsFree() {
        launch(GameSpec.DEFAULT_SPEC);
        GameState state = activity.getGameState();
        CardView fourOfClubs = topCard(Pile.TABLEAU8);
        activity.toolBar.hintButton.performClick();
        // The hinted card is given an animation, and one hint is taken from the balance.
        assertNotNull(fourOfClubs.getAnimation());
        assertEquals(24, state.hintBalance);
        assertEquals(1, deal().hints);

        // A second hint for the same position costs nothing and isn't counted.
        activity.toolBar.hintButton.performClick();
        assertEquals(24, state.hintBalance);
        assertEquals(1, deal().hints);

        idle(2000);
        drag(fourOfClubs, topCard(Pile.TABLEAU6));
        // After a move, the next hint is charged again.
        activity.toolBar.hintButton.performClick();
        assertEquals(23, state.hintBalance);

        // Brings the balance down to 0; undo then goes back to the first hinted position, which
        // now can't be hinted.
        state.addHints(-state.hintBalance);
        activity.toolBar.undoButton.performClick();
        activity.toolBar.hintButton.performClick();
        assertEquals("No hints left", ShadowToast.getTextOfLatestToast());
        assertEquals(0, state.hintBalance);
    }

    @Test
    public void hintSolvesAPositionOffTheKnownSolution() {
        launch();
        activity.getGameState().autoMoveEnabled = false;
        Move known = deal().nextKnownMove();
        // Taps the top card of the first tableau that is not the known move's source, so the play
        // leaves the known solution.
        for (int id : Pile.tableaus) {
            if (id != known.from) {
                tap(topCard(id));
                break;
            }
        }
        // Off the known solution, there is no next known move until a hint works one out.
        assertNull(deal().nextKnownMove());
        activity.toolBar.hintButton.performClick();
        // The hint has found a new solution from here, and its first move's card is animated.
        Move hint = deal().nextKnownMove();
        assertNotNull(hint);
        assertNotNull(topCard(hint.from).getAnimation());
    }

    @Test
    public void solutionViewStepsAndPlaysTheDealToTheEnd() throws Exception {
        launch(builtinDeal(0));
        activity.toolBar.solutionButton.performClick();
        SolutionView view = activity.solutionView;
        assertEquals(View.VISIBLE, view.getVisibility());
        ControlPanel controls = controls();
        controls.stepForwardButton.performClick();
        controls.stepForwardButton.performClick();
        idle(1000);
        assertEquals(2, view.currentDeal.numMoves);
        // Stepping forward replays the deal's first moves in order.
        assertEquals(deal().initialMoves.subList(0, 2), view.currentDeal.moves);
        controls.stepBackButton.performClick();
        idle(1000);
        assertEquals(1, view.currentDeal.numMoves);

        // Stop, then play again before the next tick: one move a tick, not two.
        controls.playButton.performClick();
        // Stop and the second play come before the next tick, so only one timer runs and the count
        // goes up one move a tick.
        controls.stopButton.performClick();
        controls.playButton.performClick();
        idle(1000);
        assertEquals(4, view.currentDeal.numMoves);
        // Enough simulated time for the timer to play out the rest of the solution.
        idle(200_000);
        assertTrue(view.currentDeal.isWon());
        // The game's own deal still has no moves; the view plays on its own deal.
        assertTrue(deal().moves.isEmpty());

        activity.solutionView.backButton.performClick();
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void solutionFromTheCurrentPosition() throws Exception {
        launch(GameSpec.DEFAULT_SPEC);
        activity.getGameState().autoMoveEnabled = false;
        drag(topCard(Pile.TABLEAU5), topCard(Pile.TABLEAU3));
        assertEquals(new Move(Pile.TABLEAU5, Pile.TABLEAU3, 1), deal().moves.get(0));
        activity.toolBar.solutionButton.performClick();
        SolutionView view = activity.solutionView;
        assertEquals(1, view.currentDeal.numMoves);
        controls().stepForwardButton.performClick();
        idle(1000);
        assertEquals(2, view.currentDeal.numMoves);
        // The view's first listed move is the one the game's deal gives as its next known move.
        assertEquals(deal().nextKnownMove(), view.currentDeal.moves.get(0));
        controls().startSolutionButton.performClick();
        // Going to the start rewinds the view to the deal's starting position.
        assertEquals(0, view.currentDeal.numMoves);
    }

    @Test
    public void leavingTheSolutionOfALostDealGivesANotice() throws InterruptedException {
        // Builds the deal from its number with no solution, and uses its starting piles to make
        // the spec saved for launch.
        Deal lost = new Deal(11982, (String) null);
        launch(new GameSpec(Deal.piecesToString(lost.initialPiles), "1a"));
        activity.getGameState().autoMoveEnabled = false;
        tap(topCard(Pile.TABLEAU2));
        // The notice may come from work off the main thread, so the loop sleeps in real time
        // between looper idles, waiting up to 200 × 50 ms, about ten seconds, for the toast.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertEquals("This deal can no longer be solved", ShadowToast.getTextOfLatestToast());
    }
}
