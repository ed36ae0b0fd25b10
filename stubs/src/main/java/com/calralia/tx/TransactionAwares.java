// Stand-in for the middleware host's TransactionAwares: ends a transaction without throwing.
package com.calralia.tx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TransactionAwares {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionAwares.class);

    private TransactionAwares() {
    }

    public static void rollbackSafe(Object resource) {
        if (resource instanceof TransactionAware) {
            try {
                ((TransactionAware) resource).rollback();
            } catch (Exception e) {
                LOG.warn("Rollback failed", e);
            }
        }
    }

    public static void finishSafe(Object resource) {
        if (resource instanceof TransactionAware) {
            try {
                ((TransactionAware) resource).finish();
            } catch (Exception e) {
                LOG.warn("Finishing the transaction failed", e);
            }
        }
    }
}
