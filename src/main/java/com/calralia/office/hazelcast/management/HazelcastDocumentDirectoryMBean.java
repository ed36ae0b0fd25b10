/*
 * Management interface exposing the document-state directory as string pairs.
 */
package com.calralia.office.hazelcast.management;

import com.calralia.exception.OXException;

import java.util.Map;

public interface HazelcastDocumentDirectoryMBean {

    public Map<String, String> getDocStateMapping() throws OXException;

}
