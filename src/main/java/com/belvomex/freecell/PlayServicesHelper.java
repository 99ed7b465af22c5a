package com.belvomex.freecell;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Manages the Google Play Games sign-in, achievements and leaderboards.
 */
class PlayServicesHelper implements OnSuccessListener<Intent>, OnFailureListener {
    private Activity activity;
    private final GoogleSignInClient signInClient;
    /**
     * Both clients are null until sign-in succeeds and are reset to null on failure. Every public
     * call checks them first and returns quietly.
     */
    private LeaderboardsClient leaderboardsClient;
    private AchievementsClient achievementsClient;
    /**
     * Debug logging is on until setDebugLogEnabled(false).
     */
    private boolean debugLog = true;

    PlayServicesHelper(Activity activity) {
        this.activity = activity;
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        signInClient = GoogleSignIn.getClient(activity, signInOptions);
    }

    private void log(String msg) {
        if (debugLog) Log.d("FreeCell", "GameHelper: " + msg);
    }

    /**
     * With no recorded score, 1 is submitted. Otherwise the raw score plus one is submitted, so 41
     * becomes 42.
     */
    private void submitIncrementedScore(final String leaderboardID,
                                        final AnnotatedData<LeaderboardScore> scoreDataResult) {
        long score;
        if (scoreDataResult.get() == null) {
            log("incrementScore: " + leaderboardID + " first");
            score = 1;
            leaderboardsClient.submitScore(leaderboardID, score);
        } else {
            score = scoreDataResult.get().getRawScore() + 1;
            log("incrementScore: " + leaderboardID + " old score: " + (score - 1));
            leaderboardsClient.submitScore(leaderboardID, score);
        }
    }

    private void onSignInResult(Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
            Log.d("FreeCell", "signInSilently(): success");
            onConnected(task.getResult());
        } else {
            Log.d("FreeCell", "signInSilently(): failure", task.getException());
            // Failure clears the clients, so later achievement and leaderboard calls become
            // no-ops.
            onDisconnected();
        }
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        log("onConnected(): connected to Google APIs");
        achievementsClient = Games.getAchievementsClient(activity, googleSignInAccount);
        leaderboardsClient = Games.getLeaderboardsClient(activity, googleSignInAccount);
    }

    private void onDisconnected() {
        log("onDisconnected(): disconnected from Google APIs");
        achievementsClient = null;
        leaderboardsClient = null;
    }

    void setDebugLogEnabled(boolean enabled) {
        this.debugLog = enabled;
        if (enabled) {
            log("Debug log enabled.");
        }
    }

    /**
     * Call this method from your Activity's onActivityResult callback.
     * Handles the result of the sign-in flow.
     *
     * @param requestCode The request code originally passed to startActivityForResult().
     * @param responseCode The response code received by the Activity.
     * @param intent The data attached to the result (if applicable)
     */
    void onActivityResult(int requestCode, int responseCode, Intent intent) {
        log("onActivityResult: req=" + requestCode +
                ", resp=" + responseCode);
        // 9001 matches startSignIn. Other codes, including 9002 from the achievement and
        // leaderboard screens, are ignored here.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                // Throws ApiException on failure instead of returning null, which routes every
                // failed sign-in to onDisconnected.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                if (message == null || message.isEmpty()) {
                    Log.w("FreeCell", "onActivityResult(): other error");
                } else {
                    Log.i("FreeCell", "onActivityResult(): " + message);
                }

                onDisconnected();
            }
        }
    }

    /**
     * Call this method from your Activity's onDestroy() method
     */
    void onDestroy() {
        log("onDestroy");
        // After this, isSignedIn, startSignIn and signInSilently must not be called, since they
        // dereference activity; a late onSuccess does nothing.
        activity = null;
    }

    /**
     * Shows the "achievements" UI, where the user can see their
     * achievements.
     */
    public void showAchievements() {
        if (achievementsClient == null) {
            return;
        }
        Task<Intent> task = achievementsClient.getAchievementsIntent();
        // On success this helper launches the returned intent. Failures are only logged.
        task.addOnSuccessListener(this)
            .addOnFailureListener(this);
    }

    /**
     * Shows the "leaderboards" UI.
     */
    public void showLeaderboards() {
        if (leaderboardsClient == null) {
            return;
        }
        Task<Intent> task = leaderboardsClient.getAllLeaderboardsIntent();
        task.addOnSuccessListener(this)
            .addOnFailureListener(this);
    }

    @Override
    public void onFailure(Exception e) {
        String message = e.toString();
        Log.w("FreeCell", "onFailure(): " + message);
    }

    @Override
    public void onSuccess(Intent intent) {
        log("onSuccess");
        if (activity == null) return;
        activity.startActivityForResult(intent, 9002);
    }

    /**
     * Increments an achievement by one step.
     *
     * @param achievementId The ID of the achievement to be incremented.
     */
    public void incrementAchievement(String achievementId) {
        if (achievementsClient == null) {
            log("incrementAchievement: AchievementsClient is null");
            return;
        }
        log("incrementAchievement: " + achievementId);
        achievementsClient.increment(achievementId, 1);
    }

    /**
     * Loads the player's current score on the leaderboard and submits it increased by one.
     *
     * @param leaderboardID The leaderboard to submit the score to.
     */
    public void incrementScore(final String leaderboardID) {
        if (leaderboardsClient == null) {
            log("incrementScore: LeaderboardsClient is null");
            return;
        }
        log("incrementScore: " + leaderboardID);

        // A score is submitted only if the load succeeds. A failed load adds no listener, so
        // nothing is submitted.
        leaderboardsClient
                .loadCurrentPlayerLeaderboardScore(leaderboardID, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> scoreDataResult) {
                        submitIncrementedScore(leaderboardID, scoreDataResult);
                    }
                });
    }

    /**
     * Returns whether or not the user is signed in.
     */
    boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    void startSignIn() {
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 9001);
    }

    /**
     * Reuses the last signed-in account if it has the needed scopes,
     * otherwise attempts a silent sign-in.
     */
    void signInSilently() {
        GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // A null account has no permissions, so the first launch with no stored account takes the
        // silent sign-in path.
        if (GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
            // Already signed in.
            // The signed in account is stored in the 'account' variable.
            Log.d("FreeCell", "signInSilently(): already signed in");
            onConnected(account);
        } else {
            // Try the silent sign-in.
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            // The listener is scoped to the activity and is removed when the activity stops, so a
            // result arriving later is not delivered.
            task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    onSignInResult(task);
                }
            });
        }
    }

    /**
     * Unlocks an achievement.
     * @param achievementId The ID of the achievement to be unlocked.
     */
    public void unlockAchievement(String achievementId) {
        if (achievementsClient == null) {
            log("unlockAchievement: AchievementsClient is null");
            return;
        }
        log("unlockAchievement: " + achievementId);
        achievementsClient.unlock(achievementId);
    }

    /**
     * Submits a score to the leaderboard.
     *
     * @param leaderboardId The leaderboard to submit the score to.
     * @param score The score to submit.
     */
    public void submitScore(String leaderboardId, long score) {
        if (leaderboardsClient == null) {
            log("submitScore: LeaderboardsClient is null");
            return;
        }
        log("submitScore: " + leaderboardId + ": score=" + score);
        leaderboardsClient.submitScore(leaderboardId, score);
    }
}
