// Stand-in for Google Sign-In (not served): a signed-in player and the scopes granted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.List;

public class GoogleSignInAccount {
    final List<Scope> scopes;

    GoogleSignInAccount(Scope[] scopes) {
        this.scopes = Arrays.asList(scopes);
    }
}
