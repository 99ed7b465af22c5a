/*
 * Runs the solver through Deal and checks each solution by replaying it with replaysToAWin. That
 * method applies each move only after asserting that the target accepts the card and that no more
 * cards move at once than the board allows. replaysToAWin is package-visible, so MenuTest uses the
 * same check on deals the app made. The last test replays each of the 100 lines of the built-in
 * deal resource.
 */
package com.belvomex.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/** Deal's natives over the solver, and the deal data they made. */
@RunWith(RobolectricTestRunner.class)
public class SolverTest {

    /** GameBoardView's limit: (empty free cells + 1) * 2^(empty tableaus not counting the target). */
    private static int stackLimit(Deal deal, int target) {
        int cells = 0, columns = 0;
        for (int id : Pile.freeCells) if (deal.piles[id].up.isEmpty()) cells++;
        for (int id : Pile.tableaus) if (deal.piles[id].up.isEmpty()) columns++;
        if (deal.piles[target].up.isEmpty()) columns--;
        // For example, two empty free cells and one empty tableau other than the target give (2 +
        // 1) << 1 = 6 cards. If the target is the only empty tableau, columns drops to 0 and the
        // limit is 3.
        return (cells + 1) << columns;
    }

    /** Plays the moves by the app's rules and tells whether they win. */
    static boolean replaysToAWin(Deal deal, Iterable<Move> moves) {
        for (Move move : moves) {
            Pile from = deal.piles[move.from];
            // The bottom card of the moving run sits count places from the end of the face-up
            // list, and it is the card checked against the target.
            Card moved = from.up.get(from.up.size() - move.count);
            assertTrue(deal.canPlaceOn(moved, move.to));
            // A single card always passes, and longer runs are held to stackLimit.
            assertTrue(move.count <= (move.count == 1 ? 1 : stackLimit(deal, move.to)));
            deal.applyMove(move);
        }
        return deal.isWon();
    }

    @Test
    public void solvesAMicrosoftDealWithMovesThatReplayToAWin() {
        Deal deal = new Deal(1, (String) null);
        deal.solveDeal();
        assertEquals(1, deal.solutionResult);
        assertTrue(deal.getInitialMoveCount() > 52);
        // The moves are replayed on a new deal built from deal 1 and its solution string, not on
        // the deal that solved it.
        assertTrue(replaysToAWin(new Deal(1, deal.solution), deal.initialMoves));
    }

    @Test
    public void solvesFromAPositionForAHint() {
        Deal deal = new Deal(2, (String) null);
        // Moves the top cards of tableaus 1 to 3 into the free cells from FREEA on, so the search
        // starts from a played position.
        for (int i = 0; i < 3; i++) deal.applyMove(new Move(Pile.TABLEAU1 + i, Pile.FREEA + i, 1));
        Move hint = deal.findSolution();
        assertNotNull(hint);
        assertEquals(1, deal.solveResult);
        assertTrue(deal.checkSolvable(null));
    }

    @Test
    public void aLostDealIsProvedLost() {
        Deal deal = new Deal(11982, (String) null);
        // Deal 11982 is found unsolvable both by checkSolvable and by findSolution.
        assertFalse(deal.checkSolvable(null));
        assertNull(deal.findSolution());
        assertEquals(4, deal.solveResult);
    }

    @Test
    public void tooSmallABoundIsIncomplete() throws Exception {
        // solvePosition is private and static, so it is looked up and called by reflection with a
        // null target.
        Method solvePosition = Deal.class.getDeclaredMethod("solvePosition", Pile[].class, int.class, int.class);
        solvePosition.setAccessible(true);
        // With bounds 4 and 10 the search stops before an answer and returns incomplete.
        assertEquals("incomplete", solvePosition.invoke(null, new Deal(1, (String) null).piles, 4, 10));
    }

    @Test
    public void builtInDealsAreSolvedLines() throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.builtin)))) {
            int lines = 0;
            for (String line; (line = reader.readLine()) != null; lines++) {
                // Each line is parsed twice: one deal supplies the moves, and a fresh one is
                // replayed from the unplayed layout.
                Deal deal = new Deal(0, GameSpec.parse(line));
                assertTrue(replaysToAWin(new Deal(0, GameSpec.parse(line)), deal.initialMoves));
            }
            assertEquals(100, lines);
        }
    }
}
