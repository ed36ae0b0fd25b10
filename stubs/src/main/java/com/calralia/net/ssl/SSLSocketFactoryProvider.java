// Stand-in for the middleware host's SSLSocketFactoryProvider: the SSL context outgoing connections use.
package com.calralia.net.ssl;

import javax.net.ssl.SSLContext;

public interface SSLSocketFactoryProvider {

    SSLContext getOriginatingDefaultContext();
}
