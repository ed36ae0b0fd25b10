/*
 * Deserializes objects while resolving their classes through the class loader of a caller-supplied
 * context object, so that classes visible only to that loader can be restored. The constructor
 * captures that loader weakly; resolveClass tries it first and falls back to the standard
 * resolution when the loader has been collected, was null or cannot find the class.
 */
package com.calralia.office.tools.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.Validate;

public class ClassContextAwareObjectInputStream extends ObjectInputStream {
	
	// - Members ---------------------------------------------------------------

	private WeakReference<ClassLoader> m_aContextLoader = null;

	// - Implementation --------------------------------------------------------

	public ClassContextAwareObjectInputStream(InputStream aObjectData, Object aContext) throws Exception {
		super(aObjectData);
		// Runs only after the superclass constructor has read the stream header, so a corrupt
		// stream is reported before a missing context.
		Validate.notNull(aContext, "No context given.");
		
		Class<?> aContextClass = aContext.getClass();
		// For a class from the bootstrap loader this is null, which resolveClass treats like a
		// collected loader.
		ClassLoader aContextLoader = aContextClass.getClassLoader();
		m_aContextLoader = new WeakReference<ClassLoader>(aContextLoader);
		} // ClassContextAwareObjectInputStream()

	@Override
	protected Class<?> resolveClass(ObjectStreamClass aClassDescriptor) throws IOException, ClassNotFoundException {
		String sClass = aClassDescriptor.getName();
		ClassLoader aContextLoader = m_aContextLoader.get();
		Class<?> aClass = null;
		if (aContextLoader != null) {
			try {
				aClass = aContextLoader.loadClass(sClass);
			}
			catch (ClassNotFoundException ex) {
				// not loadable by the context loader (e.g. array types) - use default resolution
				aClass = null;
			}
		}
		// Reached when there is no usable loader or it could not load the name.
		if (aClass == null) {
			aClass = super.resolveClass(aClassDescriptor);
		}
		return aClass;
		} // resolveClass()
	
	} // class ClassContextAwareObjectInputStream
