// Stand-in for Google Sign-In (not served): only the members the game calls. The account is kept
// in memory; the sign-in screen's result always signs the player in, and a silent sign-in
// succeeds only once the player has signed in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The result of the sign-in screen: the player asked to sign in, so it succeeds. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        lastAccount = new GoogleSignInAccount(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray());
        return Tasks.forResult(lastAccount);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.scopes.containsAll(Arrays.asList(scopes));
    }
}
