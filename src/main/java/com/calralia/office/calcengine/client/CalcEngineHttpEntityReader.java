/*
 * JAX-RS provider that turns a JSON body into a CalcEngineHttpEntity. It reads the whole stream as
 * UTF-8 text and hands it to CalcEngineHttpEntity.fromJSON. CalcEngineClientHTTP registers it on
 * its client config, which is what makes getEntity(CalcEngineHttpEntity.class) work there.
 */
package com.calralia.office.calcengine.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

// =============================================================================
/**
 * Reads a CalcEngineHttpEntity from its JSON body (see CalcEngineHttpEntity.fromJSON).
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class CalcEngineHttpEntityReader implements MessageBodyReader<CalcEngineHttpEntity> {

    //--------------------------------------------------------------------------
    @Override
    public boolean isReadable(Class<?> aType, Type aGenericType, Annotation[] lAnnotations, MediaType aMediaType) {
        // The match is on the exact class, so subclasses are not taken by this reader.
        return aType == CalcEngineHttpEntity.class;
    }

    //--------------------------------------------------------------------------
    @Override
    public CalcEngineHttpEntity readFrom(Class<CalcEngineHttpEntity> aType, Type aGenericType, Annotation[] lAnnotations, MediaType aMediaType,
                                         MultivaluedMap<String, String> lHeaders, InputStream aBody) throws IOException, WebApplicationException {
        // Any charset parameter of aMediaType is ignored: the body is always decoded as UTF-8, the
        // same encoding the writer produces.
        final String sJSON = IOUtils.toString(aBody, "UTF-8");
        try {
            return CalcEngineHttpEntity.fromJSON(sJSON);
        } catch (Exception ex) {
            // Any failure to build the entity becomes a WebApplicationException with status 400,
            // and the cause is kept.
            throw new WebApplicationException(ex, Response.Status.BAD_REQUEST);
        }
    }
}
