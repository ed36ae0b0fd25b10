/*
 * JAX-RS provider that serialises a CalcEngineHttpEntity with CalcEngineHttpEntity.toJSON and
 * writes the UTF-8 bytes of that text as the body. It is the counterpart of
 * CalcEngineHttpEntityReader, and both are registered together on the HTTP client config.
 */
package com.calralia.office.calcengine.client;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

// =============================================================================
/**
 * Writes a CalcEngineHttpEntity as its JSON body, UTF-8 (see CalcEngineHttpEntity.toJSON).
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class CalcEngineHttpEntityWriter implements MessageBodyWriter<CalcEngineHttpEntity> {

    //--------------------------------------------------------------------------
    @Override
    public boolean isWriteable(Class<?> aType, Type aGenericType, Annotation[] lAnnotations, MediaType aMediaType) {
        return aType == CalcEngineHttpEntity.class;
    }

    //--------------------------------------------------------------------------
    @Override
    public long getSize(CalcEngineHttpEntity aEntity, Class<?> aType, Type aGenericType, Annotation[] lAnnotations, MediaType aMediaType) {
        // -1 tells the runtime the size is unknown, so it works out the length itself.
        return -1;
    }

    //--------------------------------------------------------------------------
    @Override
    public void writeTo(CalcEngineHttpEntity aEntity, Class<?> aType, Type aGenericType, Annotation[] lAnnotations, MediaType aMediaType,
                        MultivaluedMap<String, Object> lHeaders, OutputStream aBody) throws IOException, WebApplicationException {
        try {
            // The whole JSON string is built in memory before anything is written, always encoded
            // as UTF-8 to match the charset=UTF-8 content type that the HTTP client sends.
            aBody.write(CalcEngineHttpEntity.toJSON(aEntity).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Stream errors pass through unchanged, so the caller sees the real I/O failure.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as one from toJSON, is wrapped; a WebApplicationException
            // built from only a cause carries status 500.
            throw new WebApplicationException(ex);
        }
    }
}
