package com.calralia.office.spellcheck.impl.client;

import com.calralia.config.DefaultInterests;
import com.calralia.config.Interests;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.rest.client.httpclient.DefaultHttpClientConfigProvider;
import com.calralia.rest.client.httpclient.HttpBasicConfig;
import com.calralia.rest.client.httpclient.SpecificHttpClientConfigProvider;

import org.springframework.stereotype.Service;

/**
 * {@link SpellCheckHttpConfigProvider} - The HTTP client configuration for the spell checker.
 */
@Service
@RegisteredService(registeredClass=SpecificHttpClientConfigProvider.class)
public class SpellCheckHttpConfigProvider extends DefaultHttpClientConfigProvider {

    /** The identifier for this HTTP client */
    public static final String HTTP_CLIENT_ID = "spellcheck";

    /** The User-Agent for all HTTP client requests */
    public static final String HTTP_CLIENT_USER_AGENT = "OX App Suite Spellcheck HTTP client";

    /**
     * Both timeouts are 30000 ms (30 s). The static getters below return these same constants, so
     * callers outside this client can use matching limits.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30000 ;
    private static final int READ_TIMEOUT_MILLIS = 30000 ;
    /**
     * The pool allows 24 connections in all and at most 12 per route, so one target host can use
     * only half of the pool.
     */
    private static final int TOTAL_CONNECTIONS = 24 ;
    private static final int TOTAL_CONNECTIONS_PER_ROUTE = 12 ;


    /**
     * Initializes a new {@link SpellCheckHttpConfigProvider}.
     */
    public SpellCheckHttpConfigProvider() {
        super(HTTP_CLIENT_ID, HTTP_CLIENT_USER_AGENT);
    }

    @Override
    public Interests getAdditionalInterests() {
        // Registers interest in every property under the com.calralia.spellcheck. prefix.
        return DefaultInterests.builder().propertiesOfInterest("com.calralia.spellcheck.*").build();
    }

    @Override
    public HttpBasicConfig configureHttpBasicConfig(HttpBasicConfig config) {
        // Changes the passed config object and returns that same instance.
        config.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        config.setSocketReadTimeout(READ_TIMEOUT_MILLIS);
        config.setMaxTotalConnections(TOTAL_CONNECTIONS);
        config.setMaxConnectionsPerRoute(TOTAL_CONNECTIONS_PER_ROUTE);
        return config;
    }

    /**
     * Gets a value indicating the connection timeout value to use (in milliseconds).
     *
     * @return The connection timeout
     */
    public static int getConnectTimeoutMillis() {
        return CONNECT_TIMEOUT_MILLIS;
    }

    /**
     * Gets a value indicating the timeout value to use when reading data from the server (in milliseconds).
     *
     * @return The read timeout
     */
    public static int getSocketReadTimeoutMillis() {
        return READ_TIMEOUT_MILLIS;
    }

}
