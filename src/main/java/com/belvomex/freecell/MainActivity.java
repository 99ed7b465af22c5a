/*
 * Builds the game state and the whole screen, binds the current deal to the main board and wires
 * every button, menu and dialog to the game actions. The hooks in MainBoardView drive the rest:
 * each recorded move refreshes the score bar, tracks whether play still follows the known solution
 * and queues autoMoveStep, which applies at most one move per run. All view work runs on the
 * main-thread handler, while solving and deal generation run on the single background thread and
 * post their results back through that handler. timerTick posts itself once a second between
 * onResume and onPause. Popups are kept in menu or dialog and registered with the board as its
 * modal popup.
 */
package com.belvomex.freecell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The start: creates the game state and the screen (the board, the score bar at the top, the tool
 * bar at the bottom and the hidden solution view), deals or restores the current deal and runs
 * the timer.
 */
public class MainActivity extends Activity {
    /**
     * Every callback posted here runs on the UI thread, including results sent from the background
     * thread, and onDestroy clears all of them at once.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled by getCardBitmap, with one entry per resource, size and effective shade.
     */
    private final Map<PositionKey, Bitmap> bitmapCache = new HashMap<>();
    /**
     * A single worker thread, so solver and generator tasks run one after another in the order
     * they were submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private GameState gameState;
    private PlayServicesHelper playServicesHelper;
    private ViewGroup screen;
    GameBoardView board;
    ScoreBarView scoreBar;
    ToolBar toolBar;
    SolutionView solutionView;
    ListPopupWindow menu;
    /**
     * The latest dialog from showPopup. Pickers and number entry dismiss through it, so they rely
     * on it still being the one on screen.
     */
    PopupWindow dialog;
    /**
     * Null until an ad has loaded and again once it is dismissed; startDeal shows it only while it
     * is non-null.
     */
    InterstitialAd interstitialAd;
    /** The Play Games screen to show once sign-in succeeds: 1 achievements, 2 leaderboards. */
    private int pendingGamesScreen;
    /** Whether the deal's moves so far follow its known solution. */
    private boolean onKnownSolution;

    /** One step of auto-move, or of auto-finish in fast mode; each move schedules the next. */
    private final Runnable autoMoveStep = new Runnable() {
        @Override
        public void run() {
            Deal deal = board.currentDeal;
            Move move = null;
            // Branch order matters: a won deal only leaves fast mode, fast mode once begun keeps
            // taking foundation moves, and the auto-move hint is tried only outside both cases.
            if (deal.won) {
                if (board.fastMode) board.endFastMode();
            } else if (board.fastMode || deal.canAutoFinish()) {
                if (!board.fastMode) board.beginFastMode();
                move = foundationMove(deal);
            } else if (gameState.autoMoveEnabled) {
                move = deal.hintMove();
            }
            // A null move ends the chain, since nothing is applied and no further step is queued
            // here.
            if (move != null) board.applyMove(move);
        }
    };

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            Deal deal = gameState.currentDeal;
            // Seconds count only with the timer on, the board running, the deal unfinished and the
            // solution view hidden.
            if (gameState.timerEnabled && !board.paused && !deal.won
                    && solutionView.getVisibility() != View.VISIBLE) {
                deal.incrementSeconds();
                scoreBar.timeValue.setText(AppUtil.formatTime(deal.seconds));
            }
            // Reposts itself every second whether or not it counted, so it keeps running until
            // onPause or onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /** The main board: its hooks drive the score bar, auto-move, the win and the tool bar. */
    private class MainBoardView extends GameBoardView {
        MainBoardView(Context context) {
            super(context);
        }

        @Override
        void onMoveRecorded(Move move) {
            updateScoreBar();
            boolean known = currentDeal.nextKnownMove() != null;
            // Only the move that leaves the known path starts a solvability check; later moves off
            // the path find onKnownSolution already false and start none.
            if (onKnownSolution && !known) checkSolvableInBackground();
            onKnownSolution = known;
            // Removing first keeps a single step pending; the delay lets the move's animation of
            // animDuration ms finish, with 50 ms to spare.
            handler.removeCallbacks(autoMoveStep);
            handler.postDelayed(autoMoveStep, animDuration + 50);
        }

        @Override
        void onGameWon() {
            MainActivity.this.onGameWon();
        }

        @Override
        void onTapEmpty(float x, float y) {
            // Taps on empty space toggle the tool bar only while auto-hide is on.
            if (!gameState.toolBarAutohide) return;
            if (toolBar.getVisibility() == View.VISIBLE) AppUtil.hideView(toolBar);
            else AppUtil.setViewVisible(toolBar, true);
        }

        @Override
        void onDealFinished() {
            // Posted rather than run at once, so auto-move begins after the deal animation's
            // callback returns.
            handler.post(autoMoveStep);
        }
    }

    /** Board and solution view fill the screen; the score bar lies on top, the tool bar below. */
    private class ScreenLayout extends ViewGroup {
        ScreenLayout(Context context) {
            super(context);
            // The order of adding is the order of drawing, so the solution view, added last,
            // covers the board and both bars when it is visible.
            addView(board);
            addView(scoreBar);
            addView(toolBar);
            addView(solutionView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            // The board and the solution view get the full screen, while the bars get fixed
            // heights and overlap the board's top and bottom.
            board.measure(w, h);
            solutionView.measure(w, h);
            scoreBar.measure(w, MeasureSpec.makeMeasureSpec(Dimens.topMargin, MeasureSpec.EXACTLY));
            toolBar.measure(w, MeasureSpec.makeMeasureSpec(Dimens.bottomMargin, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;
            board.layout(0, 0, w, h);
            solutionView.layout(0, 0, w, h);
            scoreBar.layout(0, 0, w, Dimens.topMargin);
            // The tool bar is bottomMargin tall and ends at the bottom edge.
            toolBar.layout(0, h - Dimens.bottomMargin, w, h);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // gameState and the four views must exist before ScreenLayout, whose constructor adds
        // them, and screen must exist before applyBackground uses it.
        gameState = new GameState(this);
        playServicesHelper = new PlayServicesHelper(this);
        board = new MainBoardView(this);
        scoreBar = new ScoreBarView(this);
        toolBar = new ToolBar(this);
        solutionView = new SolutionView(this);
        solutionView.setVisibility(View.INVISIBLE);
        screen = new ScreenLayout(this);
        setContentView(screen);
        applyBackground();

        toolBar.undoButton.setOnClickListener(v -> onUndo());
        toolBar.hintButton.setOnClickListener(v -> onHint());
        toolBar.solutionButton.setOnClickListener(v -> showSolution());
        solutionView.backButton.setOnClickListener(v -> hideSolution());
        toolBar.gameButton.setOnClickListener(v -> showGameMenu());
        toolBar.menuButton.setOnClickListener(v -> showMoreMenu());
        // Statistics are fetched once here, and the three listeners go on showing lists from this
        // object.
        GameStatistics stats = gameState.getStats();
        scoreBar.setScoreClickListener(v -> showTopList("Top scores", stats.topScores, false));
        scoreBar.setTimeClickListener(v -> showTopList("Best times", stats.topTimes, true));
        scoreBar.setMovesClickListener(v -> showTopList("Fewest moves", stats.topMoves, false));
        loadInterstitial();

        Deal deal = gameState.currentDeal;
        onKnownSolution = deal.nextKnownMove() != null;
        // On a first run the deal is dealt with animation, and the end listener starts auto-move.
        // Otherwise the saved position appears without that listener, and a won deal gets its
        // medals back.
        if (gameState.firstRun) {
            board.bindDeal(deal, true, dealListener());
        } else {
            board.bindDeal(deal, false, null);
            if (deal.won)
                scoreBar.showMedals(deal.top10ScoreRank, deal.top10TimeRank, deal.top10MovesRank, false);
        }
        updateScoreBar();
        scheduleSystemUiRefresh();
        // A silent sign-in is tried only when play services are enabled.
        if (gameState.servicesEnabled) playServicesHelper.signInSilently();
    }

    @Override
    protected void onResume() {
        super.onResume();
        board.unpause();
        // Removing before posting leaves one queued tick, however often onResume runs.
        handler.removeCallbacks(timerTick);
        handler.postDelayed(timerTick, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        board.pause();
        handler.removeCallbacks(timerTick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, including timer ticks,
        // auto-move steps and delayed UI refreshes.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow also tries to interrupt a solve or generation that is still running.
        background.shutdownNow();
        playServicesHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        playServicesHelper.onActivityResult(requestCode, resultCode, data);
        // Zero means no screen is waiting. The request is cleared before it is shown, and it stays
        // pending while the player is still not signed in.
        if (pendingGamesScreen != 0 && playServicesHelper.isSignedIn()) {
            int requested = pendingGamesScreen;
            pendingGamesScreen = 0;
            showGamesScreen(requested);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    @Override
    public void onBackPressed() {
        // Back closes a modal popup first, then the solution view, and only after that falls
        // through to the default handling.
        if (board.dismissModalPopup()) return;
        if (solutionView.getVisibility() == View.VISIBLE) {
            hideSolution();
            return;
        }
        super.onBackPressed();
    }

    GameState getGameState() {
        return gameState;
    }

    /**
     * The drawable scaled to the given size, darkened when shaded and shading blocked cards is on.
     * Bitmaps are cached per id, size and shade.
     */
    Bitmap getCardBitmap(int resId, int width, int height, boolean shaded) {
        // Shading needs both the caller's request and the setting, so with the setting off every
        // card bitmap is unshaded.
        boolean shade = shaded && gameState.shadeBlockedCards;
        // The key holds the effective shade, so the shaded and unshaded versions of one image at
        // one size are cached side by side.
        PositionKey key = new PositionKey(resId, width, height, shade);
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null) {
            Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
            bitmap = Bitmap.createScaledBitmap(source, width, height, true);
            if (shade) {
                // A Canvas needs a mutable bitmap, so the scaled bitmap is copied first.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                // SRC_ATOP paints the translucent black only over pixels already there, so
                // transparent corners stay transparent.
                new Canvas(bitmap).drawColor(0x60000000, PorterDuff.Mode.SRC_ATOP);
            }
            bitmapCache.put(key, bitmap);
        }
        return bitmap;
    }

    /** Analytics: a log line. */
    void logEventText(String event, String text) {
        Log.i("FreeCell", event + ": " + text);
    }

    void updateOrientation() {
        board.resetLayout();
        screen.requestLayout();
    }

    /** Applies the status bar setting shortly after, once a popup or the keyboard is gone. */
    void scheduleSystemUiRefresh() {
        handler.postDelayed(() -> {
            if (gameState.statusBarShown)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }, 300);
    }

    void playCannotMoveSound() {
        if (gameState.soundEnabled)
            ((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_INVALID);
    }

    void onUserAction() {
        scheduleSystemUiRefresh();
    }

    private void applyBackground() {
        screen.setBackground(backgroundDrawable());
        solutionView.setBackground(backgroundDrawable());
    }

    private Drawable backgroundDrawable() {
        int res = gameState.getBackgroundRes();
        // The sign of the stored value chooses the kind: a positive value is a drawable resource,
        // and otherwise its negation is a colour resource, so -R.color.x gives
        // getColor(R.color.x).
        return res > 0 ? getDrawable(res) : new ColorDrawable(getColor(-res));
    }

    private Animator.AnimatorListener dealListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end of the deal animation calls the board's onDealFinished, which on the
                // main board queues autoMoveStep.
                board.onDealFinished();
            }
        };
    }

    private void updateScoreBar() {
        Deal deal = gameState.currentDeal;
        scoreBar.scoreValue.setText(String.valueOf(deal.score));
        scoreBar.timeValue.setText(AppUtil.formatTime(deal.seconds));
        scoreBar.movesValue.setText(String.valueOf(deal.numMoves));
    }

    private void showNotice(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** The first top card of a tableau or free cell that its foundation takes. */
    private static Move foundationMove(Deal deal) {
        // Piles are scanned in id order from TABLEAU1 to FREED, skipping foundation ids in that
        // range and empty piles, and the first top card its foundation accepts moves alone.
        for (int pile = Pile.TABLEAU1; pile <= Pile.FREED; pile++) {
            List<Card> up = deal.piles[pile].up;
            if (Pile.isFoundation(pile) || up.isEmpty()) continue;
            Card card = up.get(up.size() - 1);
            if (deal.canPlaceOn(card, card.foundation())) return new Move(pile, card.foundation(), 1);
        }
        return null;
    }

    /** Solves a copy of the position off the main thread and tells the player if it is lost. */
    private void checkSolvableInBackground() {
        final Deal deal = gameState.currentDeal;
        // The solver works on a copy, so the player can keep moving in the live deal meanwhile.
        final Deal copy = new Deal(deal, false);
        background.execute(() -> {
            if (!copy.checkSolvable(null)) {
                handler.post(() -> {
                    // The notice is dropped if another deal became current, or this one was won,
                    // while the solver ran.
                    if (gameState.currentDeal == deal && !deal.won)
                        showNotice("This deal can no longer be solved");
                });
            }
        });
    }

    private void onUndo() {
        // undo returns null when there is nothing to undo.
        if (board.undo() == null) {
            playCannotMoveSound();
            return;
        }
        // An undo can bring play back onto the known solution, so the flag is computed again.
        onKnownSolution = board.currentDeal.nextKnownMove() != null;
        updateScoreBar();
    }

    /** The same hint again before a move is free; a new one costs one of the balance. */
    private void onHint() {
        Deal deal = gameState.currentDeal;
        // A free repeat is tried only while hintCanRepeat is set, and a null knownHint falls
        // through to a paid hint.
        Move move = deal.hintCanRepeat ? deal.knownHint() : null;
        if (move == null) {
            // The balance is checked before solving but charged only once a solution move is
            // found.
            if (gameState.hintBalance <= 0) {
                showNotice("No hints left");
                return;
            }
            move = deal.findSolution();
            if (move == null) {
                // solveResult 3 selects the time-out message, and every other failure reports that
                // no solution exists.
                showNotice(deal.solveResult == 3 ? "No solution found in time" : "No solution from here");
                return;
            }
            gameState.addHints(-1);
            deal.incrementHints();
        }
        // The hint move lies on the known solution, so following it keeps play there.
        onKnownSolution = true;
        board.playHintAnimation(move);
    }

    /** From the deal's start while no move was made, else from the current position. */
    private void showSolution() {
        Deal deal = gameState.currentDeal;
        // The start position with stored moves (initial move count above zero) is replayed without
        // solving; otherwise the current position must solve, or the view stays closed.
        boolean original = deal.moves.isEmpty() && deal.getInitialMoveCount() > 0;
        if (!original && deal.findSolution() == null) {
            showNotice("No solution from here");
            return;
        }
        onKnownSolution = true;
        solutionView.setVisibility(View.VISIBLE);
        solutionView.show(original);
    }

    private void hideSolution() {
        // Playback is cancelled before hiding, so it does not go on unseen.
        solutionView.cancelAutoPlay();
        solutionView.setVisibility(View.INVISIBLE);
    }

    private void onGameWon() {
        // The win is recorded before the medals are shown, as they read the deal's top-10 ranks.
        gameState.recordWin(playServicesHelper);
        Deal deal = gameState.currentDeal;
        updateScoreBar();
        scoreBar.showMedals(deal.top10ScoreRank, deal.top10TimeRank, deal.top10MovesRank, true);
        // With the winning animation on, the popup waits for the animation to end.
        if (gameState.winningAnimationEnabled) {
            board.playFoundationAnimation(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showWinPopup();
                }
            });
        } else {
            showWinPopup();
        }
    }

    private void showWinPopup() {
        Deal deal = gameState.currentDeal;
        PopupWindow popup = showPopup("You won!",
                text(String.format(Locale.US, "Score: %d\nTime: %s\nMoves: %d",
                        deal.score, AppUtil.formatTime(deal.seconds), deal.numMoves), 20),
                button("New game", v -> {
                    dialog.dismiss();
                    newGame();
                }));
        // Grows from 30% to full size around the popup's own centre over 800 ms.
        Animation grow = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        grow.setDuration(800);
        grow.setInterpolator(new DampedCosineInterpolator());
        popup.getContentView().startAnimation(grow);
    }

    void newGame() {
        startDeal(new Deal(0, gameState.nextBuiltinDeal()));
    }

    /** Shows the interstitial ad, then deals; an unfinished deal first counts as played. */
    private void startDeal(Deal deal) {
        if (interstitialAd != null) interstitialAd.show(this);
        // A deal left unfinished is recorded as a game over before it is replaced; a won deal is
        // not recorded again here.
        if (!gameState.currentDeal.won) gameState.recordGameOver(true);
        gameState.setDeal(deal);
        onKnownSolution = deal.nextKnownMove() != null;
        // Ranks of zero clear the previous deal's medals.
        scoreBar.showMedals(0, 0, 0, false);
        // Dealt with animation, whose end starts auto-move through dealListener.
        board.bindDeal(deal, true, dealListener());
        updateScoreBar();
    }

    private void restartDeal() {
        Deal deal = gameState.currentDeal;
        // The same deal starts over from its beginning, with no ad and no game-over record.
        deal.restart();
        onKnownSolution = deal.nextKnownMove() != null;
        scoreBar.showMedals(0, 0, 0, false);
        board.restartGame(dealListener());
        updateScoreBar();
    }

    private void loadInterstitial() {
        InterstitialAd.load(this, AppUtil.getAdUnitId(), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                gameState.incrementInterstitialClicks();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // The shown ad is dropped and the next one is loaded, so at most
                                // one ad is kept ready.
                                interstitialAd = null;
                                loadInterstitial();
                            }
                        });
                        // Stored only after its callback is attached. If loading fails the field
                        // stays null and startDeal just deals.
                        interstitialAd = ad;
                    }
                });
    }

    private void showMenu(View anchor, String[] items, Runnable... actions) {
        ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        popup.setAnchorView(anchor);
        popup.setWidth(Dimens.dpToPx(220));
        popup.setModal(true);
        // actions is indexed by the tapped position, so it must match items in length and order.
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            actions[position].run();
        });
        // Registered with the board, so onBackPressed closes it before anything else.
        board.setModalPopup(popup);
        menu = popup;
        popup.show();
    }

    private void showGameMenu() {
        showMenu(toolBar.gameButton,
                new String[] {"New game", "Restart deal", "Game number", "Daily challenge", "Random solvable deal"},
                this::newGame, this::restartDeal, this::showGameNumber, this::showDailyChallenge,
                this::randomSolvableDeal);
    }

    /** Achievements and Leaderboards only where Play Games is available. */
    private void showMoreMenu() {
        String[] items = {"Settings", "Card face", "Card back", "Background", "Statistics", "Achievements", "Leaderboards"};
        Runnable[] actions = {this::showSettings, this::showCardFaces, this::showCardBacks, this::showBackgrounds,
                this::showStatistics, () -> showGamesScreen(1), () -> showGamesScreen(2)};
        // Without play services the last two entries are dropped, and both arrays are cut to the
        // same count (7 to 5) so items and actions stay paired.
        int count = gameState.servicesEnabled ? items.length : items.length - 2;
        showMenu(toolBar.menuButton, Arrays.copyOf(items, count), Arrays.copyOf(actions, count));
    }

    /** A dialog of the given views under a title, in the middle of the screen. */
    private PopupWindow showPopup(String title, View... views) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Dimens.dpToPx(16);
        content.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xF0202020);
        background.setCornerRadius(Dimens.dpToPx(14));
        content.setBackground(background);
        content.addView(text(title, 22));
        for (View view : views) content.addView(view);
        // The width is 90% of the screen but at most 400 dp: a 1080 px screen at density 3 gives
        // min(972, 1200) = 972 px. The true flag makes the popup focusable, so it takes input.
        PopupWindow popup = new PopupWindow(content, Math.min(screen.getWidth() * 9 / 10, Dimens.dpToPx(400)),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        board.setModalPopup(popup);
        dialog = popup;
        popup.showAtLocation(screen, Gravity.CENTER, 0, 0);
        return popup;
    }

    private TextView text(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    /** A grid of the adapter's items in a scroll view; a tap chooses one and closes the dialog. */
    private void showPicker(String title, BaseAdapter adapter, IntConsumer choose) {
        AdapterGridView grid = new AdapterGridView(this, 3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // The choice is applied before the dialog closes.
            choose.accept(position);
            dialog.dismiss();
        });
        showPopup(title, scrolling(grid));
    }

    private ScrollView scrolling(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Math.min(Dimens.dpToPx(360), screen.getHeight() * 2 / 3)));
        return scroll;
    }

    private void showCardFaces() {
        showCardPicker("Card face", new int[] {R.drawable.card_half_short_kh, R.drawable.card_full_short_kh},
                gameState.cardFace, gameState::setCardFace);
    }

    private void showCardBacks() {
        showCardPicker("Card back", GameState.CARD_BACKS, gameState.cardBack, gameState::setCardBack);
    }

    /** A picker of card images; the choice is saved and every card redrawn. */
    private void showCardPicker(String title, int[] images, int selected, IntConsumer save) {
        ImageAdapter adapter = new ImageAdapter(this, images, Dimens.dpToPx(60), Dimens.dpToPx(84), Dimens.dpToPx(4));
        adapter.setSelectedPosition(selected);
        showPicker(title, adapter, position -> {
            save.accept(position);
            // The board and the solution view both redraw every card with the new images.
            board.invalidateAllCards();
            solutionView.invalidateAllCards();
        });
    }

    private void showBackgrounds() {
        CardImageAdapter backgrounds = new CardImageAdapter(this, GameState.BACKGROUNDS_SMALL,
                Dimens.dpToPx(72), Dimens.dpToPx(72), Dimens.dpToPx(4));
        backgrounds.setSelectedIndex(gameState.appBackground);
        showPicker("Background", backgrounds, position -> {
            gameState.setAppBackground(position);
            // The new background goes to the screen and to the solution view at once.
            applyBackground();
        });
    }

    /** A setting's check box; a change is saved and applied at once. */
    private CheckBox setting(String label, boolean checked, Consumer<Boolean> apply) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(Color.WHITE);
        // The box is checked before the listener is set, so showing the current value neither
        // applies it nor saves it.
        box.setChecked(checked);
        box.setOnCheckedChangeListener((view, on) -> {
            apply.accept(on);
            gameState.saveSettings();
        });
        return box;
    }

    private void showSettings() {
        SeekBar speed = new SeekBar(this);
        speed.setMax(500);
        speed.setProgress(gameState.animationSpeed);
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar runs from 0 to 500 with a floor of 50, so the move time stays within 50
                // to 500 ms. The solution view plays at one and a half times that, so 200 gives
                // 300 ms, and each change is saved at once.
                gameState.animationSpeed = Math.max(50, progress);
                board.animDuration = gameState.animationSpeed;
                solutionView.animDuration = 3 * gameState.animationSpeed / 2;
                gameState.saveSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        speed.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        showPopup("Settings",
                setting("Sound", gameState.soundEnabled, on -> gameState.soundEnabled = on),
                setting("Left-handed", gameState.leftHanded, on -> {
                    gameState.leftHanded = on;
                    // Lays out the current position again for the other hand.
                    board.layoutCurrent();
                }),
                setting("Shade blocked cards", gameState.shadeBlockedCards, on -> {
                    gameState.shadeBlockedCards = on;
                    board.invalidateBlockedCards();
                }),
                setting("Auto move", gameState.autoMoveEnabled, on -> {
                    gameState.autoMoveEnabled = on;
                    // Queues a step at once, so turning auto-move on acts on the current position
                    // without waiting for a move.
                    handler.post(autoMoveStep);
                }),
                setting("Status bar", gameState.statusBarShown, on -> {
                    gameState.statusBarShown = on;
                    scheduleSystemUiRefresh();
                }),
                setting("Hide tool bar on tap", gameState.toolBarAutohide, on -> {
                    gameState.toolBarAutohide = on;
                    // Either way the tool bar is shown, so switching auto-hide off does not leave
                    // it hidden.
                    AppUtil.setViewVisible(toolBar, true);
                }),
                setting("Timer", gameState.timerEnabled, on -> gameState.timerEnabled = on),
                setting("Winning animation", gameState.winningAnimationEnabled,
                        on -> gameState.winningAnimationEnabled = on),
                text("Move time (ms)", 16), speed,
                text("Version " + AppUtil.getAppVersionCode(this), 14));
    }

    private String statisticsText() {
        GameStatistics stats = gameState.getStats();
        // At least 1 so that nothing is divided by zero before the first win; the averages use
        // integer division, so 605 s over 4 wins shows 151 s.
        int wins = Math.max(1, stats.gameWinCount);
        return String.format(Locale.US, "Games won: %d\nDeals played: %d\nDeals won: %d\nHigh score: %d\n"
                        + "Best time: %s\nAverage time: %s\nFewest moves: %d\nAverage moves: %d\n"
                        + "Winning streak: %d\nLongest streak: %d",
                stats.gameWinCount, stats.dealCount, stats.dealWinCount, stats.highStandardScore,
                AppUtil.formatTime(stats.bestTime), AppUtil.formatTime(stats.totalTime / wins), stats.bestMoves,
                stats.totalMoves / wins, stats.currentWinningStreak, stats.longestWinningStreak);
    }

    private void showStatistics() {
        TextView figures = text(statisticsText(), 16);
        showPopup("Statistics", figures, button("Reset", v -> {
            gameState.resetStats();
            // After the reset the text is rebuilt in place.
            figures.setText(statisticsText());
        }));
    }

    private void showTopList(String title, List<IndexedTimestamp> list, boolean times) {
        DateFormat dates = DateFormat.getDateInstance(DateFormat.SHORT, AppUtil.locale);
        StringBuilder lines = new StringBuilder();
        // At most ten entries are listed. index holds seconds for the time list, and otherwise the
        // score or move count, shown as it is.
        for (int i = 0; i < Math.min(10, list.size()); i++) {
            IndexedTimestamp entry = list.get(i);
            lines.append(i + 1).append(".   ").append(times ? AppUtil.formatTime(entry.index) : entry.index)
                    .append("   ").append(dates.format(entry.created)).append('\n');
        }
        // trim drops the final newline, and an empty list shows a placeholder line instead.
        showPopup(title, text(lines.length() == 0 ? "No wins yet" : lines.toString().trim(), 16));
    }

    /** Signs in first when needed; the screen follows once sign-in succeeds. */
    private void showGamesScreen(int which) {
        if (!playServicesHelper.isSignedIn()) {
            // The request waits in pendingGamesScreen and is served in onActivityResult after
            // sign-in.
            pendingGamesScreen = which;
            playServicesHelper.startSignIn();
        } else if (which == 1) {
            playServicesHelper.showAchievements();
        } else {
            playServicesHelper.showLeaderboards();
        }
    }

    private void showGameNumber() {
        EditText number = new EditText(this);
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setTextColor(Color.WHITE);
        number.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        showPopup("Game number", number, button("Deal", v -> dealGameNumber(number.getText().toString())));
    }

    /** Deals a Microsoft-numbered deal and solves it in the background. */
    private void dealGameNumber(String text) {
        final int number;
        try {
            // Text that is empty, not all digits or out of int range leaves the dialog open with a
            // notice.
            number = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            showNotice("Enter a game number");
            return;
        }
        // The dialog closes only after a valid number.
        dialog.dismiss();
        Deal deal = new Deal(number, (String) null);
        gameState.setGameNumber(number);
        startDeal(deal);
        // The solution is computed off the main thread, and saving it is posted back to the main
        // thread once it is done.
        background.execute(() -> {
            deal.solveDeal();
            handler.post(() -> gameState.saveSolution(number));
        });
    }

    private void showDailyChallenge() {
        CalendarAdapter calendar = new CalendarAdapter(this, Dimens.dpToPx(40), Dimens.dpToPx(36), 0);
        calendar.selectDate(gameState.dailyChallengeDay);
        // Seven columns put one week in each row.
        AdapterGridView grid = new AdapterGridView(this, 7);
        grid.setBackgroundColor(0xFFF4F4EC);
        grid.setAdapter(calendar);
        grid.setOnItemClickListener((parent, view, position, id) -> playDailyChallenge(grid, calendar, position));
        ScrollView scroll = scrolling(grid);
        showPopup("Daily challenge", text("Days solved: " + gameState.dailyChallengeDayCount, 16), scroll);
        // Posted so it runs after layout, when the grid's height is known; ScrollView clamps the
        // offset, so this lands at the bottom of the calendar.
        scroll.post(() -> scroll.scrollTo(0, grid.getHeight()));
    }

    /** Plays the day of the tapped cell; a future day is refused. */
    private void playDailyChallenge(AdapterGridView grid, CalendarAdapter calendar, int position) {
        if (!calendar.selectCell(position)) {
            showNotice("Choose a day up to today");
            return;
        }
        // Redraws the calendar with the new selection.
        calendar.notifyDataSetChanged();
        grid.setSelection(position);
        long millis = calendar.getSelectedDateMillis();
        Calendar day = Calendar.getInstance(AppUtil.locale);
        day.setTimeInMillis(millis);
        // DAY_OF_YEAR starts at 1, so the deal index is zero-based, and 1 January loads index 0 of
        // its year.
        GameSpec spec = GameState.loadDailyDeal(this, day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR) - 1);
        gameState.setDailyChallengeDay(millis);
        dialog.dismiss();
        startDeal(new Deal(2, spec));
    }

    /** Deals the spare generated deal, or a new one, and generates the next spare. */
    private void randomSolvableDeal() {
        // A stored spare is dealt at once, and only a missing spare makes the player wait for
        // generation.
        GameSpec spare = gameState.popGeneratedDeal();
        if (spare != null) startDeal(new Deal(3, spare));
        background.execute(() -> {
            // With a spare, only the next spare is generated. Without one, a deal to play and a
            // spare are generated in turn, and the deal starts before the spare is stored.
            GameSpec deal = spare == null ? solvableDeal() : null;
            GameSpec next = solvableDeal();
            handler.post(() -> {
                if (deal != null) startDeal(new Deal(3, deal));
                gameState.addGeneratedDeal(next);
            });
        });
    }

    private static GameSpec solvableDeal() {
        GameSpec spec;
        do {
            // generateSolvableDeal can return null, and the loop retries until it returns a deal,
            // running for as long as that takes.
            spec = Deal.generateSolvableDeal();
        } while (spec == null);
        return spec;
    }
}
