/*
 * Plays games on a started MainActivity to test what happens without the player: safe cards moving
 * up on their own, the board finishing a deal, recording a win, the win popup, and the tool bar
 * hiding. Moves are made with real drags and taps from GameTestBase, or applied straight from the
 * deal's known solution. After each step the main looper is idled, so animations and follow-up
 * moves can finish before the deal's move list and statistics are checked.
 */
package com.belvomex.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Auto-move, auto-finish, the win and the tool bar's autohide through MainActivity. */
public class AutoPlayTest extends GameTestBase {

    @Test
    public void safeCardsGoUpByThemselvesAfterAMove() {
        launch(GameSpec.DEFAULT_SPEC);
        // The drag is the player's only move; anything after it in the move list was added by
        // auto-move.
        drag(topCard(Pile.TABLEAU8), topCard(Pile.TABLEAU6));
        assertEquals(2, deal().moves.size());
        // The card uncovered on TABLEAU8 goes up to a foundation on its own as a second, one-card
        // move.
        assertEquals(new Move(Pile.TABLEAU8, Pile.FOUNDATION2D, 1), deal().moves.get(1));
        assertEquals(1, activity.board.pileCards(Pile.FOUNDATION2D).size());
    }

    @Test
    public void autoMoveOffLeavesThem() {
        launch(GameSpec.DEFAULT_SPEC);
        // With auto-move off, even two seconds of idling add nothing after the drag.
        activity.getGameState().autoMoveEnabled = false;
        drag(topCard(Pile.TABLEAU8), topCard(Pile.TABLEAU6));
        idle(2000);
        assertEquals(1, deal().moves.size());
    }

    /** Plays the known solution until the board takes over, then lets it finish. */
    private int playUntilItFinishesItself() {
        int played = 0;
        // The loop stops once the deal is won or once the board switches to fast mode, which is
        // when it has started finishing the deal by itself.
        while (!deal().won && !activity.board.fastMode) {
            activity.board.applyMove(deal().nextKnownMove());
            played++;
            idle(600);
        }
        // Gives the board time to play all the remaining moves itself.
        idle(10_000);
        return played;
    }

    @Test
    public void aWonDealIsRecordedAndOffersANewGame() {
        launch(builtinDeal(1));
        activity.getGameState().autoMoveEnabled = false;
        int played = playUntilItFinishesItself();
        assertTrue(deal().won);
        // Auto-move was off, so the extra moves past those played here come from the board
        // finishing the deal.
        assertTrue(played < deal().moves.size());
        assertFalse(activity.board.fastMode);
        // Once the finish is over, fast mode is off and the board's animation time is back to the
        // player's setting.
        assertEquals(activity.getGameState().animationSpeed, activity.board.animDuration);

        GameStatistics stats = activity.getGameState().getStats();
        // One won deal gives one win, one counted deal and first place among the best scores.
        assertEquals(1, stats.gameWinCount);
        assertEquals(1, stats.dealCount);
        assertEquals(1, deal().top10ScoreRank);
        // The seventh score bar child is made visible for a won deal.
        assertEquals(View.VISIBLE, activity.scoreBar.getChildAt(6).getVisibility());
        assertTrue(activity.dialog.isShowing());
        assertTrue(activity.board.hasModalPopup());

        // a restored won deal shows its medals again
        controller.pause().stop().destroy();
        // Builds a fresh activity that reads back only what the old one saved when it was
        // destroyed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(deal().won);
        assertEquals(View.VISIBLE, activity.scoreBar.getChildAt(6).getVisibility());
    }

    @Test
    public void newGameFromTheWinPopupDealsAnotherAndCountsOnlyPlayedDeals() {
        launch(builtinDeal(2));
        activity.getGameState().winningAnimationEnabled = false;
        activity.getGameState().autoMoveEnabled = false;
        playUntilItFinishesItself();
        // The third child of the win popup's content starts a new game.
        Deal won = deal();
        ((ViewGroup) activity.dialog.getContentView()).getChildAt(2).performClick();
        idle(3000);
        assertFalse(activity.dialog.isShowing());
        // A different deal is on the board, with no moves made yet.
        assertNotEquals(won, deal());
        assertTrue(deal().moves.isEmpty());
        GameStatistics stats = activity.getGameState().getStats();
        assertEquals(1, stats.dealCount);

        // Leaving a deal with no moves adds nothing to the deal count.
        activity.newGame();
        idle(3000);
        assertEquals(1, stats.dealCount);
        // One tap counts as play, so leaving this deal adds to the deal count and ends the streak
        // that the win started.
        tap(topCard(Pile.TABLEAU1));
        activity.newGame();
        idle(3000);
        assertEquals(2, stats.dealCount);
        assertEquals(0, stats.currentWinningStreak);
    }

    @Test
    public void tappingAnEmptySpotHidesAndShowsTheToolBar() {
        launch(GameSpec.DEFAULT_SPEC);
        tapEmptySpot();
        assertEquals(View.INVISIBLE, activity.toolBar.getVisibility());
        tapEmptySpot();
        assertEquals(View.VISIBLE, activity.toolBar.getVisibility());
        activity.getGameState().toolBarAutohide = false;
        tapEmptySpot();
        assertEquals(View.VISIBLE, activity.toolBar.getVisibility());
    }

    private void tapEmptySpot() {
        float x = activity.board.getWidth() / 2f;
        // The tap lands halfway across and 80% of the way down the board, a point these tests take
        // to be free of cards.
        float y = activity.board.getHeight() * 0.8f;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0);
        activity.board.dispatchTouchEvent(down);
        activity.board.dispatchTouchEvent(up);
    }
}
