/*
 * Turns serializable objects into Base64 text and back. serializeObject applies standard Java
 * serialization and encodes the bytes as Base64; deserializeObject decodes the text and reads the
 * object through ClassContextAwareObjectInputStream, so classes resolve via the loader of the
 * supplied context object.
 */
package com.calralia.office.tools.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.Validate;

public class ClassContextAwareSerializationUtils {
	
	// - Implementation --------------------------------------------------------
	
	private ClassContextAwareSerializationUtils() {
		// empty
		} // ClassContextAwareSerializationUtils()

	public static <T> String serializeObject(T aObject) throws Exception {
		
		String sData;
		byte []	lBase64;
		byte [] lRaw;
		
		Validate.notNull(aObject, "Object for serialization has not to be null.");

		// The generic parameter accepts any type, so a non-Serializable object fails here with a
		// ClassCastException.
		lRaw = SerializationUtils.serialize((Serializable) aObject);

		lBase64 = Base64.encodeBase64(lRaw);
		
		// Base64 output is plain ASCII, so converting it with the platform charset keeps the text
		// intact in ASCII-compatible charsets.
		sData = new String(lBase64);
		
		return sData;
				
		} // serializeObject()
	
	@SuppressWarnings("unchecked")
	public static <T> T deserializeObject(String sData, Object aContext) throws Exception {
		
		T aObject;
		byte []	lBase64;
		byte [] lRaw;
		
		InputStream aRawData = null;
		ObjectInputStream aObjectData = null;
		
		Validate.notEmpty(sData, "Data for de-serialization has not to be empty.");
		Validate.notNull(aContext, "Serialization context object has not to be null.");
		
		lBase64 = sData.getBytes();
		
		lRaw = Base64.decodeBase64(lBase64);

		try {
			aRawData = new ByteArrayInputStream(lRaw);
		    aObjectData = new ClassContextAwareObjectInputStream(aRawData, aContext);
			// Unchecked cast: a stored type that differs from T fails at the caller's assignment,
			// not here.
			aObject = (T)aObjectData.readObject();	
			}

		finally {
		    // Closed in reverse order of creation; closeQuietly ignores null, so the byte stream
		    // is still closed when building the object stream failed.
		    IOUtils.closeQuietly(aObjectData);
		    IOUtils.closeQuietly(aRawData);
			}		
		
		return aObject;
		
		} // deserializeObject()
	
	} // class ClassContextAwareSerializationUtils
