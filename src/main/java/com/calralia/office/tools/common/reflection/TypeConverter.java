/*
 * Converts values between String and the primitive wrapper types or enums, with a String acting as
 * the bridge for other pairs. toString renders a value of a given type, and fromString parses one
 * back. mapValue chooses which of the two to call, or chains them, based on the value's runtime
 * class.
 */
package com.calralia.office.tools.common.reflection;

import org.apache.commons.lang3.StringUtils;

public class TypeConverter {

    private TypeConverter() throws Exception {
    }

    /**
     * Null values yield null. The type argument, not the value's runtime class, picks the branch,
     * so a mismatched pair throws ClassCastException. Enums render as their constant name, which
     * fromString can parse back.
     */
    public static <T> String toString(T aValue, Class<?> aType) throws Exception
    {
        String result = null;
        if (aValue != null)
        {
            if (String.class.equals(aType))
            {
                result = (String)aValue;
            }
            else if (boolean.class.equals(aType) || Boolean.class.equals(aType))
            {
                result = Boolean.toString((Boolean)aValue);
            }
            else if (byte.class.equals(aType) || Byte.class.equals(aType))
            {
                result = Byte.toString((Byte)aValue);
            }
            else if (short.class.equals(aType) || Short.class.equals(aType))
            {
                result = Short.toString((Short)aValue);
            }
            else if (int.class.equals(aType) || Integer.class.equals(aType))
            {
                result = Integer.toString((Integer)aValue);
            }
            else if (long.class.equals(aType) || Long.class.equals(aType))
            {
                result = Long.toString((Long)aValue);
            }
            else if (float.class.equals(aType) || Float.class.equals(aType))
            {
                result = Float.toString((Float)aValue);
            }
            else if (double.class.equals(aType) || Double.class.equals(aType))
            {
                result = Double.toString((Double)aValue);
            }
            else if (aType.isEnum())
            {
                result = ((Enum<?>)aValue).name();
            }
            else
            {
                // Any other type, including arrays and plain objects, is rejected rather than
                // falling back to Object.toString.
                throw new UnsupportedOperationException("no support for type '" + aType + "' implemented yet");
            }
        }
        return result;
    }

    /**
     * Null input yields null, and String targets get the input unchanged, even when it is empty.
     */
    public static <T> T fromString(String sValue, Class<T> aType) throws Exception
    {
        @SuppressWarnings("unchecked")
        T result = null;
        if (sValue != null)
        {
            if (String.class.equals(aType))
            {
                result = (T)sValue;
            }
            else if (!StringUtils.isEmpty(sValue))
            {
                if ( boolean.class.equals(aType) || Boolean.class.equals(aType) )
                {
                    // parseBoolean never fails: anything other than "true", ignoring case, becomes
                    // false.
                    result = (T)new Boolean(Boolean.parseBoolean(sValue));
                }
                else if (byte.class.equals(aType) || Byte.class.equals(aType))
                {
                    result = (T)new Byte(Byte.parseByte(sValue));
                }
                else if (short.class.equals(aType) || Short.class.equals(aType))
                {
                    result = (T)new Short(Short.parseShort(sValue));
                }
                else if (int.class.equals(aType) || Integer.class.equals(aType))
                {
                    result = (T)new Integer(Integer.parseInt(sValue));
                }
                else if (long.class.equals(aType) || Long.class.equals(aType))
                {
                    result = (T)new Long(Long.parseLong(sValue));
                }
                else if (float.class.equals(aType) || Float.class.equals(aType))
                {
                    result = (T)new Float(Float.parseFloat(sValue));
                }
                else if (double.class.equals(aType) || Double.class.equals(aType))
                {
                    result = (T)new Double(Double.parseDouble(sValue));
                }
                else if (aType.isEnum())
                {
                    // The name must match a constant exactly, otherwise valueOf throws
                    // IllegalArgumentException.
                    result = (T)Enum.valueOf((Class<? extends Enum>) aType, sValue);
                }
                else
                {
                    throw new UnsupportedOperationException("no support for type '" + aType + "' implemented yet");
                }
            }
        }
        return result;
    }

	/**
	 * The source class is the value's runtime class, so primitives arrive boxed. For example,
	 * mapValue(42, Long.class) renders "42" through the Integer branch, then parses it to 42L. A
	 * value that does not parse in the target type, like 3.5 to Integer, throws
	 * NumberFormatException.
	 */
	public static <T> T mapValue(Object aValue, Class<T> aTargetType) throws Exception {
		if (aValue == null)
			return null;
		Class<?> aSourceType = aValue.getClass();
		if (aSourceType.equals(String.class)) {
			return fromString((String)aValue, aTargetType);
		} else if (aTargetType.equals(String.class)) {
			return (T)toString(aValue, aSourceType);
		} else {
			String sTempValue = toString(aValue, aSourceType);
			return fromString(sTempValue, aTargetType);
		}
	}
}
