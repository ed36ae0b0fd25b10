// Stand-in for the middleware host's Context: the context (tenant) of a session.
package com.calralia.groupware.contexts;

public interface Context {

    int getContextId();
}
