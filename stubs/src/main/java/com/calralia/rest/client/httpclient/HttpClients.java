// Stand-in for the middleware host's HttpClients: releases a request and its response.
package com.calralia.rest.client.httpclient;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public final class HttpClients {

    private HttpClients() {
    }

    public static void close(HttpRequestBase request, HttpResponse response) {
        if (null != response) {
            EntityUtils.consumeQuietly(response.getEntity());
            if (response instanceof Closeable) {
                try {
                    ((Closeable) response).close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }
        if (null != request) {
            request.reset();
        }
    }
}
