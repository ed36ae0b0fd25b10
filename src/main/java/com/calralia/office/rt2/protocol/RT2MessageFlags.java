/*
 * Defines integer bit flags for message properties, plus helpers to test a field for a flag, split
 * a field into single flags and render flags as names. Splitting treats NONE and ALL as whole
 * values. Otherwise it picks out the five defined single-bit flags in ascending order and drops
 * every other bit. mapFlagToString accepts only exact defined values and throws
 * UnsupportedOperationException for anything else.
 */
package com.calralia.office.rt2.protocol;

import org.apache.commons.lang3.ArrayUtils;

public class RT2MessageFlags {

	// Flag definition
	public static final int FLAG_NONE = 0x00000000;
	/**
	 * Sets every bit except the sign bit.
	 */
	public static final int FLAG_ALL = 0x7FFFFFFF;
	public static final int FLAG_SIMPLE_MSG = 0x00000001;
	public static final int FLAG_SESSION_BASED = 0x00000002;
	public static final int FLAG_SEQUENCE_NR_BASED = 0x00000004;
	public static final int FLAG_CHUNK_BASED = 0x00000008;
	public static final int FLAG_DOC_BASED = 0x00000010;

	// Flag names
	public static final String FLAG_STR_NONE = "NONE";
	public static final String FLAG_STR_ALL = "ALL";
	public static final String FLAG_STR_SIMPLE_MSG = "SIMPLE_MSG";
	public static final String FLAG_STR_SESSION_BASED = "SESSION_BASED";
	public static final String FLAG_STR_SEQUENCE_NR_BASED = "SEQUENCE_NR_BASE";
	public static final String FLAG_STR_CHUNK_BASED = "CHUNK_BASED";
	public static final String FLAG_STR_DOC_BASED = "DOC_BASED";

	private RT2MessageFlags() {};

    public static boolean isFlag(int nFlags, int nFlag)
    {
        // True only when every bit of nFlag is set in nFlags, e.g. isFlag(0x12, 0x02) gives 0x02
        // == 0x02, so true. isFlag(x, FLAG_NONE) is always true because anything & 0 is 0.
        return  (nFlags & nFlag) == nFlag;
    }

    public static boolean areFlagsNone(int... lFlags)
    {
    	// No arguments at all also returns true.
    	for (int nFlag : lFlags) {
    		if(nFlag != FLAG_NONE)
    			return false;
    	}
    	return true;
    }

	public static String mapFlagToString(int nFlag)
	{
		if(nFlag == FLAG_NONE)
			return FLAG_STR_NONE;

		if(nFlag == FLAG_ALL)
			return FLAG_STR_ALL;

		if(nFlag == FLAG_SIMPLE_MSG)
			return FLAG_STR_SIMPLE_MSG;

		if(nFlag == FLAG_SESSION_BASED)
			return FLAG_STR_SESSION_BASED;

		if(nFlag == FLAG_SEQUENCE_NR_BASED)
			return FLAG_STR_SEQUENCE_NR_BASED;

		if(nFlag == FLAG_CHUNK_BASED)
			return FLAG_STR_CHUNK_BASED;

		if(nFlag == FLAG_DOC_BASED)
			return FLAG_STR_DOC_BASED;

		throw new UnsupportedOperationException("no support for flag '"+nFlag+"' implemented yet.");
	}

	/**
	 * For example, 0x11 gives "[SIMPLE_MSG, DOC_BASED]", and 0x20 gives "[]".
	 */
	public static String mapFlagFieldToString(int nFlagField) throws Exception
    {
    	int[] lFlags = splitFlagFieldToFlags(nFlagField);
    	return mapFlagsToString(lFlags);
    }

    /**
     * For example, 0x16 splits into {0x02, 0x04, 0x10}, and 0x20 splits into an empty array.
     * Nothing in the body actually throws despite the declared Exception.
     */
    public static int[] splitFlagFieldToFlags(int nFlagField) throws Exception
    {
    	int nIndex = 0;
    	// Only five slots can ever be filled; the array is trimmed below.
    	int[] nFlags = new int[32];

		if(nFlagField == FLAG_NONE) {
			nFlags[nIndex++] = FLAG_NONE;
		} else if(nFlagField == FLAG_ALL) {
			nFlags[nIndex++] = FLAG_ALL;
		} else {
			if(isFlag(nFlagField, FLAG_SIMPLE_MSG))
				nFlags[nIndex++] = FLAG_SIMPLE_MSG;
			if(isFlag(nFlagField, FLAG_SESSION_BASED))
				nFlags[nIndex++] = FLAG_SESSION_BASED;
			if(isFlag(nFlagField, FLAG_SEQUENCE_NR_BASED))
				nFlags[nIndex++] = FLAG_SEQUENCE_NR_BASED;
			if(isFlag(nFlagField, FLAG_CHUNK_BASED))
				nFlags[nIndex++] = FLAG_CHUNK_BASED;
			if(isFlag(nFlagField, FLAG_DOC_BASED))
				nFlags[nIndex++] = FLAG_DOC_BASED;
		}

		// nIndex stays 0 only when the field holds none of the defined bits.
		if(nIndex < 1)
			nFlags = new int[0];
		else
			nFlags = ArrayUtils.subarray(nFlags, 0, nIndex);

    	return nFlags;
    }

    /**
     * A null or empty argument gives "[]". Any undefined value makes mapFlagToString throw partway
     * through.
     */
    public static String mapFlagsToString(int... lFlags)
    {
        StringBuffer sFlags = new StringBuffer(256);
        sFlags.append("[");
        if(lFlags != null) {
        	boolean bAddSeparator = false;
            for (int nFlag : lFlags) {
                if(bAddSeparator)
                    sFlags.append(", ");
                else
                    bAddSeparator = true;
                sFlags.append(mapFlagToString(nFlag));
            }
        }
        sFlags.append("]");
        return sFlags.toString();
    }

}
