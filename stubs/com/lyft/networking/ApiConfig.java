/*
 * Stand-in for com.lyft.networking.ApiConfig (Lyft Android SDK, networking), which no registry
 * serves: the client id and the OAuth client token that LyftApiFactory calls the API with.
 */
package com.lyft.networking;

public class ApiConfig {

    final String mClientId;
    final String mClientToken;

    private ApiConfig(String clientId, String clientToken) {
        mClientId = clientId;
        mClientToken = clientToken;
    }

    public static class Builder {
        private String mClientId;
        private String mClientToken;

        public Builder setClientId(String clientId) {
            mClientId = clientId;
            return this;
        }

        public Builder setClientToken(String clientToken) {
            mClientToken = clientToken;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(mClientId, mClientToken);
        }
    }
}
