// Stand-in for Google Sign-In (not served): the sign-in screen's intent and the silent sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** Succeeds with the stored account; without one the player must sign in first. */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.hasPermissions(GoogleSignIn.lastAccount, options.getScopeArray()))
            return new SignInTask<>(Tasks.forResult(GoogleSignIn.lastAccount));
        return new SignInTask<>(Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED))));
    }
}
