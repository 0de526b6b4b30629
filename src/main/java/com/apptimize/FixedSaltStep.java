/*
 * A salt step whose value is a fixed string. toJson writes one constant key with a constant value,
 * and the step's value under a second constant key. The three constants come from the strings
 * table, which the static block builds once at class load by decoding three encoded strings in
 * turn.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class FixedSaltStep extends SaltStep
{
    private String value;

    FixedSaltStep(String value)
    {
        this.value = value;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();

        // A constant entry that every fixed step writes in the same way.
        result.put(strings[1], strings[2]);
        result.put(strings[0], value);

        return result;
    }

    public String getValue()
    {
        return value;
    }

    private static final String[] strings;

    // Decodes the obfuscated string constants.
    static
    {
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // step drives the passes: -1 decodes into slot 0, 0 into slot 1 and 1 into slot 2, after
        // which the table is assigned and the loop ends.
        int step = -1;
        outer: while (true)
        {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            // A one-character string goes straight to the decode branch, and any other length
            // first checks whether anything is left, so an empty string skips decoding entirely.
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
                        // The key cycles with the position modulo five, so a three-character
                        // string uses the first three keys and a seventh character reuses the
                        // second key.
                        switch (pos % 5)
                        {
                            case 0:
                                key = 73;
                                break;
                            case 1:
                                key = 85;
                                break;
                            case 2:
                                key = 10;
                                break;
                            case 3:
                                key = 14;
                                break;
                            default:
                                key = 26;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // end is the length, so for any non-empty string this breaks after one
                        // character and returns to the check; decoding goes one character per
                        // round.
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
                // Once pos reaches the length, every character has been decoded, and the buffer
                // becomes an interned String.
                if (end <= pos)
                {
                    String value = new String(buffer).intern();
                    switch (currentStep)
                    {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            // The table is assigned only on the last pass, after all three slots
                            // have been filled.
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }
}
