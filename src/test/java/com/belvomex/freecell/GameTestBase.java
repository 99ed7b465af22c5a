/*
 * Base for tests that start MainActivity under Robolectric and play on its board with real
 * touches. A test calls one of the launch methods first, which sets controller and activity. After
 * that, the drag and tap helpers send touches to the board and idle the main looper so animations
 * and follow-up moves finish. launch(GameSpec) writes the saved preferences before launching, so
 * the activity opens that deal as if an earlier run had saved it.
 */
package com.belvomex.freecell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

/** Starts MainActivity as the program does and plays on its board with real touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** First launch: nothing saved yet. */
    MainActivity launch() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets startup tasks and the first animations on the main looper run.
        idle(2000);
        return activity;
    }

    /** A later launch that restores the given deal with no moves, as saved by an earlier one. */
    MainActivity launch(GameSpec spec) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the preferences before returning, so the activity launched next reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("version", 1)
                .putString("dealData_startPosition", spec.layoutCode)
                .putString("dealData_solution1", spec.description)
                .commit();
        return launch();
    }

    /** The given line of the built-in deals. */
    static GameSpec builtinDeal(int index) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.builtin)))) {
            // Skips index lines, so 0 is the first line; if the file runs out first, a null line
            // is parsed.
            for (int i = 0; i < index; i++) reader.readLine();
            return GameSpec.parse(reader.readLine());
        } catch (IOException e) {
            // A resource that can't be read fails the test.
            throw new AssertionError(e);
        }
    }

    Deal deal() {
        return activity.getGameState().currentDeal;
    }

    static void idle(long millis) {
        // Runs the main-looper tasks that fall due in the given span of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    CardView topCard(int pile) {
        List<CardView> cards = activity.board.pileCards(pile);
        // Fails with an index error if the pile is empty.
        return cards.get(cards.size() - 1);
    }

    private void touch(int action, long downTime, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        activity.board.dispatchTouchEvent(event);
        // Each event is built, dispatched and recycled on its own.
        event.recycle();
    }

    void tap(CardView card) {
        long now = SystemClock.uptimeMillis();
        // Touches the middle of the card at its home place, the spot the board has given it.
        float x = card.homeX + card.getWidth() / 2f;
        float y = card.homeY + card.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, now, now, x, y);
        touch(MotionEvent.ACTION_UP, now, now + 50, x, y);
        // Gives the tap's move and its animation time to finish.
        idle(1000);
    }

    /** Drags the card (and those on it) and drops it over the given card. */
    void drag(CardView card, CardView onto) {
        long now = SystemClock.uptimeMillis();
        float x = card.homeX + card.getWidth() / 2f;
        float y = card.homeY + card.getHeight() / 2f;
        float toX = onto.homeX + onto.getWidth() / 2f;
        float toY = onto.homeY + onto.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, now, now, x, y);
        // A single move event takes the touch from the card's middle to the middle of the target
        // card before it is let go.
        touch(MotionEvent.ACTION_MOVE, now, now + 300, toX, toY);
        touch(MotionEvent.ACTION_UP, now, now + 400, toX, toY);
        idle(1000);
    }
}
