package org.json;

import java.io.File;
import java.io.Serializable;
import java.io.Writer;

/**
 * JSON stands for JavaScript Object Notation. It is defined here: 
 * https://www.json.org/
 * 
 * A JSON value can be a JSON object, JSON array, string, number, boolean or null. A JSON value is serializable, 
 * meaning that it can be saved to (written to) a file or written to a string. 
 * It is machine-parsable. Both object and array are containers: they
 * contain zero or more other JSON values. Each JSON value can, or course, 
 * have its own child values. JSON values actually form trees, where any
 * level can have any number of values. JSON objects and arrays are extremely
 * useful for building data structures. This is not the case with string,
 * number, boolean and null, which are considered leafs in the underlying JSON tree.
 */
public interface JSONValue extends Serializable {
    
    /**
     * Write current json value to the specified file. 
     * The underlying file is overwritten by the operation.
     * @param file The file to write the json to.
     * @throws JSONException unchecked, propagated to the caller.
     */
    void writeTo(File file) throws JSONException;
    
    /**
     * Pretty print the json into the specified file.
     * The underlying file is overwritten by the operation.
     * @param file The file to write the pretty print json to.
     * @throws JSONException unchecked, propagated to the caller.
     */
    void prettyPrintTo(File file) throws JSONException;
    
    /**
     * Write current json value to the writer.
     * If any internal method of the writer fails, the failure
     * is wrapped into a JSONException.
     * @param writer The writer to write to.
     * @throws JSONException unchecked, propagated to the caller.
     */
    public Writer write(Writer writer) throws JSONException;
    
    /**
     * Write current json value to the writer, optionally pretty printed.
     * @param writer The writer to write to.
     * @param pretty Whether to pretty print the json.
     * @throws JSONException unchecked, propagated to the caller.
     */
    public Writer write(Writer writer, boolean pretty) throws JSONException;
    
    
    /**
     * Initialize the current instance to pristine state.
     * For a JSON array/object it means: clear the underlying
     * containers, clear their size members
     * cleanup repo etc.
     * For primitive json values it means setting default value,
     * depending on the appropriate type.
     * This is a means for enabling resource reuse.
     */
    void reset();
    
    
    /**
     * The length of the term.
     * For all primitive json types except for string, 
     * the length 1 is returned.
     * For string: the length of the string value is returned.
     * For array: the size of the array is returned.
     * For object: the size of the object is returned.
     */
	int length();
	
	/**
	 * Tells whether the object is at its default state
	 * @return true if the object is in its default state, or else false
	 */
	boolean isEmpty();
	
	/**
	 * Say there are two instances of json values: a, b.
	 * In order to tell if these two are equal in value we can
	 * serialize both of the object graphs and compare the outcome.
	 * However this approach is not performant enough, we prefer to
	 * traverse both object hierarchies on the fly and tell whether they
	 * are equal or not.
	 * @param other Tells whether the specified
	 * json value is the same as the current one.
	 */
	boolean isEqualTo(JSONValue other);
	
	/**
	 * Tells whether the json value is an array.
	 * @return true if the underlying object is
	 * an instance of JSONArray, or else
	 * false.
	 */
	boolean isArray();
	
	/**
	 * Tells whether the json value is an object.
	 * @return true if the underlying object is
	 * an instance of JSONObject, or else
	 * false.
	 */
	boolean isObject();
	
	/**
	 * Return the underlying JSONObject
	 * if exists, or else, null.
	 * In fact, this method tries to cast the
	 * current value as an object, or return
	 * nothing.
	 */
	JSONObject toObject();
	
	/**
	 * Convert the current JSON value to an array,
	 * if possible.
	 */
	JSONArray toArray();

	/**
	 * This method will serialize the current instance into
	 * a string that represents it in a string-form, encoded into
	 * json format. However, a friendly pretty-printed string is
	 * written to the output buffer.
	 * @return The string-based representation of the current java
	 * json object.
	 */
	String toString(int indentFactor, int padding) throws JSONException;
}
