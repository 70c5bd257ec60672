// Stand-in for Google Play services' Scope (see auth/api/signin/GoogleSignIn): an OAuth scope by its URI.
package com.google.android.gms.common.api;

public class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    /** The scope's URI. */
    @Override
    public String toString() {
        return uri;
    }
}
