// Stand-in for the middleware host's DefaultHttpClientConfigProvider: a client id and User-Agent, default settings.
package com.calralia.rest.client.httpclient;

import com.calralia.config.Interests;

public class DefaultHttpClientConfigProvider implements SpecificHttpClientConfigProvider {

    protected final String clientId;
    protected final String userAgent;

    public DefaultHttpClientConfigProvider(String clientId, String userAgent) {
        this.clientId = clientId;
        this.userAgent = userAgent;
    }

    @Override
    public Interests getAdditionalInterests() {
        return null;
    }

    @Override
    public HttpBasicConfig configureHttpBasicConfig(HttpBasicConfig config) {
        return config;
    }
}
