// Stand-in for the middleware host's HttpBasicConfig: timeouts and pool sizes of an HTTP client.
package com.calralia.rest.client.httpclient;

public class HttpBasicConfig {

    private int connectTimeout;
    private int socketReadTimeout;
    private int maxTotalConnections;
    private int maxConnectionsPerRoute;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketReadTimeout(int socketReadTimeout) {
        this.socketReadTimeout = socketReadTimeout;
    }

    public void setMaxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
    }
}
