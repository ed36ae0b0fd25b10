/*
 * Two states marking whether a load is still running or finished.
 */
package com.calralia.office.tools.common.user;

public enum LoadState {

    LOADSTATE_IN_PROGRESS,
    LOADSTATE_COMPLETED
}
