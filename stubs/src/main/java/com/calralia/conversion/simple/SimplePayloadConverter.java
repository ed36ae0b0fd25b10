// Stand-in for the middleware host's SimplePayloadConverter: turns payload data of one format into another (e.g. a payload object into JSON for the wire).
package com.calralia.conversion.simple;

import com.calralia.exception.OXException;

public interface SimplePayloadConverter {

    String getInputFormat();

    String getOutputFormat();

    Object convert(Object data) throws OXException;
}
