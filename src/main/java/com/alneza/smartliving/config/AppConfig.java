package com.alneza.smartliving.config;

public class AppConfig {
    /**
     * Sent as x-api-key with every V2 request. A placeholder: the real key is not part of the sources.
     */
    public static final String V2_API_KEY = "V2_API_KEY_PLACEHOLDER";
}
