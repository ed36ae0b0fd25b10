/*
 * Removes the document states and document resources of a member that has left the cluster, using
 * the three directories passed in. Every survivor gets the removal event, and the atomic
 * putIfAbsent on the cleanup-lock map lets just one of them do the work. The winner asks the state
 * map for the restore ids the member predicate selects, then deletes each of those keys from the
 * state map and from the resources map, which share the PortableRestoreID key type. Joins and
 * attribute changes change nothing.
 */
package com.calralia.office.hazelcast.cleanup;

import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.calralia.exception.OXException;
import com.calralia.log.Log;
import com.calralia.office.hazelcast.access.HazelcastAccess;
import com.calralia.office.hazelcast.doc.HazelcastDocumentCleanupLock;
import com.calralia.office.hazelcast.doc.HazelcastDocumentDirectory;
import com.calralia.office.hazelcast.doc.HazelcastDocumentResourcesDirectory;
import com.calralia.office.hazelcast.serialization.document.PortableCleanupStatus;
import com.calralia.office.hazelcast.serialization.document.PortableDocumentState;
import com.calralia.office.hazelcast.serialization.document.PortableMemberPredicate;
import com.calralia.office.hazelcast.serialization.document.PortableRestoreID;

import java.util.Set;

/**
 * Drops the document states and resources of a member that left the cluster. Every survivor is told; the one that
 * first puts its status under the departed member's uuid into the cleanup-lock map does the cleanup.
 */
public class CleanupMembershipListener implements MembershipListener {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(CleanupMembershipListener.class);

    private final HazelcastDocumentCleanupLock cleanupLock;

    private final HazelcastDocumentDirectory docStateDir;

    private final HazelcastDocumentResourcesDirectory docResourcesDir;

    public CleanupMembershipListener(String lockMapName, HazelcastDocumentDirectory docStateDir, HazelcastDocumentResourcesDirectory docResourcesDir) {
        // The lock object holds only the map name, so building it here needs no running Hazelcast
        // instance; the map is looked up when a member leaves.
        this.cleanupLock = new HazelcastDocumentCleanupLock(lockMapName);
        this.docStateDir = docStateDir;
        this.docResourcesDir = docResourcesDir;
    }

    @Override
    public void memberAdded(MembershipEvent membershipEvent) {
        // nothing to clean up
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
        final Member member = membershipEvent.getMember();
        try {
            final IMap<String, PortableCleanupStatus> locks = cleanupLock.getCleanupLockMapping();
            // Records which survivor claimed the cleanup and when, in epoch milliseconds, so the
            // lock map shows who handled each departed member.
            final PortableCleanupStatus status = new PortableCleanupStatus(HazelcastAccess.getLocalMember().getUuid(), System.currentTimeMillis());
            // putIfAbsent returns null only to the first caller. Example: members A and B both see
            // C leave; if A's put lands first, A gets null and cleans up, while B gets A's status
            // back and skips the block.
            if (null == locks.putIfAbsent(member.getUuid(), status)) {
                final IMap<PortableRestoreID, PortableDocumentState> docStates = docStateDir.getDocStateMapping();
                final IMap<PortableRestoreID, ?> docResources = docResourcesDir.getDocResourcesMapping();
                // The matching keys are fetched as a set before any removal, so the loop below
                // walks this set, not the map it is changing.
                final Set<PortableRestoreID> restoreIds = docStates.keySet(new PortableMemberPredicate(member));
                for (PortableRestoreID restoreId : restoreIds) {
                    docStates.remove(restoreId);
                    // Both maps are keyed by the same restore id, so a document's state and
                    // resources go together; removing a key that is not there changes nothing.
                    docResources.remove(restoreId);
                }
                LOG.info("Removed " + restoreIds.size() + " document states and their resources of the departed cluster member " + member.getUuid());
            }
        } catch (OXException | RuntimeException e) {
            // The error is logged and not rethrown, so the listener returns normally to Hazelcast
            // even when the map lookup or a removal fails.
            LOG.error("Failed to clean up the documents of the departed cluster member " + member.getUuid(), e);
        }
    }

    @Override
    public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
        // attributes play no part in the cleanup
    }
}
