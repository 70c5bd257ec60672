// Stand-in for Google Play services' sign-in (play-services-auth), whose sign-in and tokens only
// work through the Play services app. No Google screen or server is involved: requestPermissions
// signs in the given account, or else the device's first Google account (AccountManager, type
// "com.google"), with the scopes asked, at once and with no answer to the activity. The
// signed-in account is kept in the app's shared preferences ("GoogleSignIn"); before the first
// request getLastSignedInAccount is null.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("GoogleSignIn", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = preferences(context);
        String email = preferences.getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email, preferences.getStringSet("scopes", new HashSet<String>()));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) return false;
        for (Scope scope : scopes) {
            if (!account.scopes.contains(scope.toString())) return false;
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        String email = account != null ? account.getEmail() : null;
        Set<String> granted = new HashSet<>(account != null ? account.scopes : new HashSet<String>());
        if (email == null) {
            Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
            if (accounts.length == 0) return;
            email = accounts[0].name;
        }
        for (Scope scope : scopes) {
            granted.add(scope.toString());
        }
        preferences(activity).edit().putString("email", email).putStringSet("scopes", granted).apply();
    }
}
