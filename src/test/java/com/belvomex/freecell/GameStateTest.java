/*
 * Tests what GameState keeps when a deal is won or given up: the best result on a daily challenge
 * day, and the winning streaks. Each test builds GameState straight on the application, sets a
 * deal, and records wins through the win helper. A second GameState built on the same application
 * shows what was saved.
 */
package com.belvomex.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The records a win leaves: the daily challenge day's best result and the streaks. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

    /**
     * Fakes a win on the current deal by setting its score, adding to its win count and recording
     * it; no activity is passed in.
     */
    private static void win(GameState state, int score) {
        Deal deal = state.currentDeal;
        deal.score = score;
        deal.winCount++;
        state.recordWin(null);
    }

    @Test
    public void aDailyWinKeepsTheDaysBestAndCountsTheDayOnce() {
        GameState state = new GameState(RuntimeEnvironment.getApplication());
        state.setDeal(new Deal(2, GameSpec.DEFAULT_SPEC));
        // The daily challenge day is given as a time in milliseconds, and results are looked up
        // with that same value.
        state.setDailyChallengeDay(1_700_000_000_000L);
        assertNull(state.getDailyChallengeState(1_700_000_000_000L));
        win(state, 300);
        assertEquals(300, state.getDailyChallengeState(1_700_000_000_000L).score);
        // An equal score and a lower score both leave the saved best score as it is.
        win(state, 300);
        win(state, 200);
        assertEquals(300, state.getDailyChallengeState(1_700_000_000_000L).score);
        win(state, 400);
        assertEquals(400, state.getDailyChallengeState(1_700_000_000_000L).score);
        // Four wins on one day count that day only once.
        assertEquals(1, state.dailyChallengeDayCount);
        // The day count was saved, so a new GameState reads it back.
        assertEquals(1, new GameState(RuntimeEnvironment.getApplication()).dailyChallengeDayCount);

        // A win on a deal built with 0 instead of 2 leaves no record for its day.
        state.setDeal(new Deal(0, GameSpec.DEFAULT_SPEC));
        state.setDailyChallengeDay(1_800_000_000_000L);
        win(state, 500);
        assertNull(state.getDailyChallengeState(1_800_000_000_000L));
    }

    @Test
    public void aWinStreakEndsWithAnAbandonedDeal() {
        GameState state = new GameState(RuntimeEnvironment.getApplication());
        win(state, 100);
        state.setDeal(new Deal(0, GameSpec.DEFAULT_SPEC));
        win(state, 100);
        assertEquals(2, state.getStats().currentWinningStreak);
        state.setDeal(new Deal(0, GameSpec.DEFAULT_SPEC));
        // The deal is given moves so that ending it counts as an abandoned game and not as one
        // never played.
        state.currentDeal.numMoves = 3;
        // Ending the deal unwon sets the current streak to 0, while the longest streak keeps the
        // 2.
        state.recordGameOver(true);
        assertEquals(0, state.getStats().currentWinningStreak);
        assertEquals(2, state.getStats().longestWinningStreak);
        // The reset streak was saved, not only changed in memory.
        assertEquals(0, new GameState(RuntimeEnvironment.getApplication()).getStats().currentWinningStreak);
    }
}
