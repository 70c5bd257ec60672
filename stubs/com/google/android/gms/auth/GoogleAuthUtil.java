// Stand-in for Google Play services' GoogleAuthUtil (see auth/api/signin/GoogleSignIn), as
// google-api-client-android's GoogleAccountCredential calls it. No Google server is involved: a
// token is the account's address in Base64 (URL-safe), which the Gmail stand-in server
// (stubs/servers/GmailStandIn) reads as the mailbox's owner. Only the account signed in through
// GoogleSignIn gets one.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("Účet " + accountName + " není přihlášen.");
        }
        return Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Tokens are not kept anywhere, so there is nothing to forget. */
    public static void invalidateToken(Context context, String token) {
    }
}
