// Stand-in for the middleware host's TransactionAware: a resource whose writes form a transaction.
package com.calralia.tx;

import com.calralia.exception.OXException;

public interface TransactionAware {

    void startTransaction() throws OXException;

    void commit() throws OXException;

    void rollback() throws OXException;

    void finish() throws OXException;
}
