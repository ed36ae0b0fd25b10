/*
 * Marker type for member attribute events; it declares no methods.
 */
package com.calralia.office.tools.service.cluster;

public interface ClusterMemberAttributeEvent {

}
