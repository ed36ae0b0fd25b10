/*
 * Wraps an ErrorCode as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

import com.calralia.office.tools.common.error.ErrorCode;

public class RT2ErrorCodeType extends RT2ValueType<ErrorCode> {

    public RT2ErrorCodeType(ErrorCode value) {
        super(value);
    }

}
