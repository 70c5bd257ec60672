// Stand-in for Google Play services' GoogleSignInAccount (see GoogleSignIn): the signed-in
// account's address and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import java.util.Set;

public class GoogleSignInAccount {

    private final String email;
    final Set<String> scopes;

    GoogleSignInAccount(String email, Set<String> scopes) {
        this.email = email;
        this.scopes = scopes;
    }

    public String getEmail() {
        return email;
    }
}
