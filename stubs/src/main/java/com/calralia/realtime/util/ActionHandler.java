// Stand-in for the middleware host's realtime ActionHandler: calls the public handle<Element>(Stanza) method of a handler for each payload element of a stanza.
package com.calralia.realtime.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import com.calralia.exception.OXException;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadTree;

public class ActionHandler {

    private final Map<String, Method> methods = new HashMap<>();

    /**
     * Collects the public methods handle&lt;Element&gt;(Stanza) of the given class.
     */
    public ActionHandler(Class<?> handlerClass) {
        for (Method method : handlerClass.getMethods()) {
            String name = method.getName();
            if (name.length() > 6 && name.startsWith("handle") && !Modifier.isStatic(method.getModifiers())
                && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(Stanza.class)) {
                methods.put(Character.toLowerCase(name.charAt(6)) + name.substring(7), method);
            }
        }
    }

    /**
     * Calls the handler method of each top-level payload element of the stanza.
     *
     * @return whether a method was found for any of them
     */
    public boolean callMethod(Object handler, Stanza stanza) throws OXException {
        boolean called = false;
        for (PayloadTree tree : stanza.getPayloadTrees()) {
            Method method = methods.get(tree.getRoot().getPayloadElement().getElementName());
            if (null != method) {
                called = true;
                try {
                    method.invoke(handler, stanza);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof OXException) {
                        throw (OXException) cause;
                    }
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new OXException(cause);
                } catch (IllegalAccessException e) {
                    throw new OXException(e);
                }
            }
        }
        return called;
    }
}
