/*
 * Management interface publishing the document-resources directory to JMX as string key-value
 * pairs.
 */
package com.calralia.office.hazelcast.management;

import com.calralia.exception.OXException;

import java.util.Map;

public interface HazelcastDocumentResourcesDirectoryMBean {

    public Map<String, String> getDocResourcesMapping() throws OXException;

}
