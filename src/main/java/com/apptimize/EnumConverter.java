/*
 * Maps an enum type's constants to and from their ordinals so they can be stored as JSON numbers.
 * The constructor indexes every constant by ordinal once, serialize writes an ordinal, and
 * deserialize looks it up in that index. Null is written as Integer.MAX_VALUE and read back as
 * null. A number with no matching constant raises a JSONException built from errorFormat, which
 * the static initializer assigns when the class loads.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

public class EnumConverter<T extends Enum<?>> implements Converter<Number, T>
{
    private Class<T> enumType;
    /**
     * Filled once in the constructor, then only read by deserialize to turn an ordinal back into
     * its constant; for example, 1 gives the second declared constant.
     */
    private HashMap<Integer,T> valueByOrdinal;

    public EnumConverter(Class<T> enumType)
    {
        valueByOrdinal = new HashMap<Integer,T>();
        this.enumType = enumType;
        for (T value : enumType.getEnumConstants())
        {
            valueByOrdinal.put(value.ordinal(), value);
        }
    }

    @Override
    public Number serialize(T value)
    {
        // Integer.MAX_VALUE marks null and is recognised by deserialize, while any real constant
        // gives its ordinal, starting at 0.
        return value == null ? Integer.MAX_VALUE : value.ordinal();
    }

    @Override
    public T deserialize(Number number) throws JSONException
    {
        // Number.equals also compares the boxed type, so only an Integer equal to MAX_VALUE
        // decodes to null.
        if (number.equals(Integer.MAX_VALUE))
        {
            return null;
        }
        else if (valueByOrdinal.containsKey(number.intValue()))
        {
            return valueByOrdinal.get(number.intValue());
        }
        else
        {
            throw new JSONException(String.format(errorFormat, enumType, number.intValue()));
        }
    }

    @Override
    public Class<Number> getType()
    {
        return Number.class;
    }

    @Override
    public Class<T> getValueType()
    {
        return enumType;
    }

    /**
     * Format for the deserialize error, filled with the enum class and the rejected int value.
     */
    private static final String errorFormat;

    // Decodes the obfuscated string constant.
    static
    {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int end = length;
        char[] buffer = chars;
        int state;
        if (length == 1)
        {
            state = 0;
        }
        else
        {
            state = 1;
        }
        while (true)
        {
            if (state == 0)
            {
                char[] work = buffer;
                int at = pos;
                while (true)
                {
                    char ch = work[at];
                    int key;
                    switch (pos % 5)
                    {
                        case 0:
                            key = 101;
                            break;
                        case 1:
                            key = 90;
                            break;
                        case 2:
                            key = 97;
                            break;
                        case 3:
                            key = 71;
                            break;
                        default:
                            key = 74;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if (end != 0)
                    {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                state = 1;
                continue;
            }
            if (end <= pos)
            {
                String value = new String(buffer).intern();
                errorFormat = value;
                break;
            }
            state = 0;
        }
    }
}
