package com.calralia.office.document.api;

/**
 * A document held open on this node for its clients (an rt2 document processor).
 */
public interface Document {
}
