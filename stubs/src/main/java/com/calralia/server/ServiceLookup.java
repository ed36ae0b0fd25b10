// Stand-in for the middleware host's ServiceLookup: access to the services a bundle imported.
package com.calralia.server;

public interface ServiceLookup {

    <S> S getService(Class<? extends S> clazz);

    <S> S getOptionalService(Class<? extends S> clazz);
}
