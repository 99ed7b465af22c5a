/*
 * Opens each menu entry the way a player would, through the tool bar buttons and the menu's item
 * clicks, and checks both the game state and what got written to the default shared preferences.
 * gameMenu and moreMenu open a menu and then pick an entry by index, so the entry numbers in the
 * tests follow the order of each menu's items. Dialog contents are read by child index from
 * activity.dialog's content view, and the picker and calendar grids sit as the first child of a
 * scroll view at a given index. Work the app does off the main thread, solving or generating
 * deals, is waited for with await, which sleeps and idles in turn.
 */
package com.belvomex.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** Every entry of the Game and More menus, the top-10 lists and the ad through MainActivity. */
public class MenuTest extends GameTestBase {

    /**
     * The Game button must put a modal popup on the board before an entry is picked. The
     * half-second idle lets the entry's action run.
     */
    private void gameMenu(int entry) {
        activity.toolBar.gameButton.performClick();
        assertTrue(activity.board.hasModalPopup());
        activity.menu.performItemClick(entry);
        idle(500);
    }

    /**
     * Same as gameMenu but for the More button, without the popup check.
     */
    private void moreMenu(int entry) {
        activity.toolBar.menuButton.performClick();
        activity.menu.performItemClick(entry);
        idle(500);
    }

    private View dialogChild(int index) {
        return ((ViewGroup) activity.dialog.getContentView()).getChildAt(index);
    }

    /** The grid inside the dialog's scroll view. */
    private AdapterGridView dialogGrid(int index) {
        // The index picks the scroll view among the dialog's children, and the grid is its first
        // child.
        return (AdapterGridView) ((ViewGroup) dialogChild(index)).getChildAt(0);
    }

    private static void clickItem(AdapterGridView grid, int position) {
        // Passes the grid's child view as the clicked view and 0 as the id, then idles so the
        // click's work lands.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle(500);
    }

    /** Waits for work done off the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of a 50 ms sleep plus a 10 ms idle, about 30 seconds of wall time,
        // before the final assert fails the test.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void restartDealDealsTheSameCardsAgain() {
        launch(GameSpec.DEFAULT_SPEC);
        // Automatic moves are off, so the drag is the only move to be taken back.
        activity.getGameState().autoMoveEnabled = false;
        drag(topCard(Pile.TABLEAU8), topCard(Pile.TABLEAU6));
        // Entry 1 restarts the deal. After the idle the moves are gone and tableau 8 again holds 6
        // cards with the four of clubs on top (suit 0, rank 4).
        gameMenu(1);
        idle(2000);
        assertTrue(deal().moves.isEmpty());
        assertEquals(6, activity.board.pileCards(Pile.TABLEAU8).size());
        assertEquals(new Card(0, 4), topCard(Pile.TABLEAU8).card);
    }

    @Test
    public void newGameShowsTheAdAndCountsItsClick() {
        launch(GameSpec.DEFAULT_SPEC);
        Deal before = deal();
        // Entry 0 deals a new game, which differs from the one before and has deck type 0.
        gameMenu(0);
        assertNotEquals(before, deal());
        assertEquals(0, deal().deckType);
        // Reports a click through the callback the activity set on its interstitial ad. The click
        // is counted in the game state and under counterInterstitialClick in the preferences.
        activity.interstitialAd.getFullScreenContentCallback().onAdClicked();
        assertEquals(1, activity.getGameState().interstitialClicks);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("counterInterstitialClick", 0));
    }

    @Test
    public void gameNumberDealsAndSolvesTheNumberedDeal() throws InterruptedException {
        launch(GameSpec.DEFAULT_SPEC);
        gameMenu(2);
        EditText number = (EditText) dialogChild(1);
        // Child 2 is the dialog's confirm button. With the number field empty it is refused with a
        // toast and the dialog stays open.
        dialogChild(2).performClick();
        assertEquals("Enter a game number", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.dialog.isShowing());

        number.setText("617");
        dialogChild(2).performClick();
        assertFalse(activity.dialog.isShowing());
        Deal deal = deal();
        assertEquals(617, deal.gameNumber);
        assertEquals(617, activity.getGameState().gameNumber);
        assertEquals("#617", activity.board.dealNumberLabel.getText().toString());
        // The deal number label must be laid out with a real size, not just given text.
        assertTrue(activity.board.dealNumberLabel.getWidth() > 0 && activity.board.dealNumberLabel.getHeight() > 0);
        // Solving runs off the main thread, and its end is seen when the dealData_solution1
        // preference is written.
        await(() -> PreferenceManager.getDefaultSharedPreferences(activity).getString("dealData_solution1", null) != null);
        assertEquals(1, deal.solutionResult);
        // The solution found for deal 617 is replayed on a fresh copy of that deal under the app's
        // rules.
        assertTrue(SolverTest.replaysToAWin(new Deal(617, (String) null), deal.initialMoves));
    }

    @Test
    public void dailyChallengePlaysTodayAndRefusesTheFuture() {
        launch(GameSpec.DEFAULT_SPEC);
        gameMenu(3);
        // No day has been solved yet in this test's state.
        assertEquals("Days solved: 0", ((TextView) dialogChild(1)).getText().toString());
        AdapterGridView grid = dialogGrid(2);
        CalendarAdapter calendar = (CalendarAdapter) grid.getAdapter();
        // After selectDate(0), the selected cell is taken as today, and its position splits past
        // cells from future ones.
        assertTrue(calendar.selectDate(0));
        int today = calendar.getSelectedCell();
        // Walks back from the last cell to find a future cell that shows a day number, since blank
        // padding cells have no text. Clicking it must be refused with a toast and leave the
        // dialog open. If today is the last dated cell, nothing is clicked.
        for (int cell = grid.getCount() - 1; cell > today; cell--) {
            if (((TextView) grid.getChildAt(cell)).getText().length() > 0) {
                clickItem(grid, cell);
                assertEquals("Choose a day up to today", ShadowToast.getTextOfLatestToast());
                assertTrue(activity.dialog.isShowing());
                break;
            }
        }

        clickItem(grid, today);
        assertFalse(activity.dialog.isShowing());
        Calendar now = Calendar.getInstance(AppUtil.locale);
        // loadDailyDeal is given the year and the day of the year minus one. For example, the 1st
        // of February is DAY_OF_YEAR 32 and is passed as 31.
        GameSpec spec = GameState.loadDailyDeal(activity, now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR) - 1);
        // Daily deals have deck type 2, and their layout must equal that day's spec.
        assertEquals(2, deal().deckType);
        assertEquals(spec.layoutCode, Deal.piecesToString(deal().initialPiles));
        Calendar chosen = Calendar.getInstance(AppUtil.locale);
        // dailyChallengeDay holds the chosen day in milliseconds: the same day of the year, at
        // hour 0.
        chosen.setTimeInMillis(activity.getGameState().dailyChallengeDay);
        assertEquals(now.get(Calendar.DAY_OF_YEAR), chosen.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, chosen.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void randomSolvableDealKeepsASpare() throws InterruptedException {
        launch(GameSpec.DEFAULT_SPEC);
        GameState state = activity.getGameState();
        gameMenu(4);
        // Entry 4 deals a random solvable deal. The app then works off the main thread until one
        // spare deal is stored.
        await(() -> state.getGeneratedCount() == 1);
        Deal generated = deal();
        assertEquals(3, generated.deckType);
        // A deal built from the generated one with new Deal(generated, true) must replay the
        // generated moves to a win.
        assertTrue(SolverTest.replaysToAWin(new Deal(generated, true), generated.initialMoves));

        // The spare's start position as saved under generatedDeals0_startPosition.
        String spare = PreferenceManager.getDefaultSharedPreferences(activity).getString("generatedDeals0_startPosition", null);
        // Picking the entry again deals that saved spare at once. Then a new spare is made, whose
        // start position differs.
        gameMenu(4);
        assertEquals(3, deal().deckType);
        assertEquals(spare, Deal.piecesToString(deal().initialPiles));
        await(() -> state.getGeneratedCount() == 1);
        assertNotEquals(spare, PreferenceManager.getDefaultSharedPreferences(activity).getString("generatedDeals0_startPosition", null));
    }

    @Test
    public void settingsAreSavedAndAppliedAtOnce() {
        launch(GameSpec.DEFAULT_SPEC);
        // Child 0 of the board is compared before and after the left-handed switch. Its left edge
        // grows when the board is laid out again.
        View firstFoundation = activity.board.getChildAt(0);
        int left = firstFoundation.getLeft();
        moreMenu(0);
        ((CheckBox) dialogChild(2)).performClick();
        // Child 2 of the settings dialog is the left-handed box, and ticking it relays the board
        // at once.
        assertTrue(activity.getGameState().leftHanded);
        assertTrue(firstFoundation.getLeft() > left);
        ((SeekBar) dialogChild(10)).setProgress(400);
        // Child 10 is the seek bar whose progress, 400 here, becomes the board's animation
        // duration directly.
        assertEquals(400, activity.board.animDuration);
        ((CheckBox) dialogChild(6)).performClick();
        // Child 6 toggles tool bar autohide, which is on before the click.
        assertFalse(activity.getGameState().toolBarAutohide);
        assertTrue(((TextView) dialogChild(11)).getText().toString().startsWith("Version 1"));

        // A new GameState read from storage sees all three settings, so each change was saved as
        // it was made.
        GameState saved = new GameState(activity);
        assertTrue(saved.leftHanded);
        assertEquals(400, saved.animationSpeed);
        assertFalse(saved.toolBarAutohide);
    }

    private static int centerColour(View view) {
        // Draws the view into a bitmap of its own size and reads the centre pixel. For a 100 by
        // 140 view that is pixel (50, 70).
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void pickersSaveTheChoiceAndRedraw() {
        launch(GameSpec.DEFAULT_SPEC);
        CardView card = topCard(Pile.TABLEAU1);
        // The card's centre colour before the face change. After the change it must differ,
        // showing the card was redrawn.
        int halfCard = centerColour(card);
        moreMenu(1);
        // Item 1 of the card face grid is saved as cardFace 1.
        clickItem(dialogGrid(1), 1);
        assertEquals(1, activity.getGameState().cardFace);
        assertNotEquals(halfCard, centerColour(card));

        moreMenu(2);
        clickItem(dialogGrid(1), 2);
        // Item 2 of the card back grid maps to the blue back drawable.
        assertEquals(R.drawable.back_blue, activity.getGameState().getCardBackRes());

        moreMenu(3);
        // Item 10 of the background grid is saved at once and paints the root content view in the
        // royal purple colour.
        clickItem(dialogGrid(1), 10);
        assertEquals(10, new GameState(activity).appBackground);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ColorDrawable background = (ColorDrawable) content.getChildAt(0).getBackground();
        assertEquals(activity.getColor(R.color.colorRoyalPurple), background.getColor());
    }

    @Test
    public void statisticsShowAndReset() {
        launch(GameSpec.DEFAULT_SPEC);
        GameStatistics stats = activity.getGameState().getStats();
        // Set straight on the live stats object, so the dialog must read it when it is opened.
        stats.dealCount = 7;
        moreMenu(4);
        TextView figures = (TextView) dialogChild(1);
        assertTrue(figures.getText().toString().contains("Deals played: 7"));
        // Child 2 resets the figures. The text in the open dialog updates and the cleared stats
        // are saved as well.
        dialogChild(2).performClick();
        assertEquals(0, stats.dealCount);
        assertTrue(figures.getText().toString().contains("Deals played: 0"));
        assertEquals(0, new GameState(activity).getStats().dealCount);
    }

    @Test
    public void tappingTheScoreShowsTheTopScores() {
        launch(GameSpec.DEFAULT_SPEC);
        GameStatistics stats = activity.getGameState().getStats();
        // Added in rising order, yet the list shows 500 first and 300 second.
        stats.addTopScore(300);
        stats.addTopScore(500);
        activity.scoreBar.scoreValue.performClick();
        String list = ((TextView) dialogChild(1)).getText().toString();
        assertTrue(list.startsWith("1.   500"));
        assertTrue(list.contains("2.   300"));
        // Tapping the time opens another list, which reads only No wins yet when no win is
        // recorded.
        activity.scoreBar.timeValue.performClick();
        assertEquals("No wins yet", ((TextView) dialogChild(1)).getText().toString());
    }

    @Test
    public void achievementsShowAfterSigningIn() throws Exception {
        // The sign-in account is a static field, cleared by reflection so the test starts signed
        // out.
        Field account = GoogleSignIn.class.getDeclaredField("lastAccount");
        account.setAccessible(true);
        account.set(null, null);
        launch(GameSpec.DEFAULT_SPEC);
        // Entry 5 of the More menu, signed out, first starts the sign-in screen for a result.
        moreMenu(5);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        // An OK result from the sign-in screen signs the player in, after which the achievements
        // screen is started.
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        idle(500);
        ShadowActivity.IntentForResult achievements = shadow.getNextStartedActivityForResult();
        assertNotNull(achievements);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.intent.getAction());

        // The screen's intent arriving after the activity is gone is dropped.
        activity.toolBar.menuButton.performClick();
        activity.menu.performItemClick(5);
        // The teardown comes before the idle, so whatever the click posted runs only after the
        // activity is destroyed.
        controller.pause().stop().destroy();
        idle(500);
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
