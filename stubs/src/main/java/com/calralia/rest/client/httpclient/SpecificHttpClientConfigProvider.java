// Stand-in for the middleware host's SpecificHttpClientConfigProvider: the settings of one named HTTP client.
package com.calralia.rest.client.httpclient;

import com.calralia.config.Interests;

public interface SpecificHttpClientConfigProvider {

    Interests getAdditionalInterests();

    HttpBasicConfig configureHttpBasicConfig(HttpBasicConfig config);
}
