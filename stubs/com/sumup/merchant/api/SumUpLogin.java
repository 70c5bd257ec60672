// Stand-in for the SumUp merchant SDK (not served by any reachable registry): SumUpLogin, the
// login request built from an affiliate key and handed to SumUpAPI.openLoginActivity.
package com.sumup.merchant.api;

public class SumUpLogin {

    private final String affiliateKey;

    private SumUpLogin(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {

        private final String affiliateKey;

        private Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey);
        }
    }
}
