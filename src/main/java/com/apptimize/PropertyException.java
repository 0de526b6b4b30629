/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package com.apptimize;

public class PropertyException extends java.lang.Exception
{
    public PropertyException(String message)
    {
        super(message);
    }
}
