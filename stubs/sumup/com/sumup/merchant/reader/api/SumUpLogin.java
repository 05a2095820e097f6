// Stand-in for the SumUp card-reader SDK (com.sumup.merchant.reader), which no registry serves.
// Only the members the app calls.
package com.sumup.merchant.reader.api;

/**
 * Holds the affiliate key and the access token; this stub's login reads only whether the token is
 * non-empty.
 */
public class SumUpLogin {
    final String affiliateKey;
    final String accessToken;

    private SumUpLogin(String affiliateKey, String accessToken) {
        this.affiliateKey = affiliateKey;
        this.accessToken = accessToken;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {
        private final String affiliateKey;
        private String accessToken;

        private Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey, accessToken);
        }
    }
}
