package com.oblevex.justin.models.user;

/**
 * The API key and secret the service hands out once the activation code is verified. Java, so
 * that callers may read it both as properties (apiKey, isValid) and as methods.
 */
public class Credential {

    private String apiKey;

    private String apiSecret;

    public Credential(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    /**
     * Both parts are present and not empty.
     */
    public boolean isValid() {
        return apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty();
    }
}
