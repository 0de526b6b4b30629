package com.apptimize;

public class BoxedDispatcher
{
    public static Object dispatch( final Object o, final long n, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7, final Object o8, final Object o9 ) {
        return SdkFlags.invoke( o, NativeBridge.resolve( Long.valueOf( n ) ), o2, o3, o4, o5, o6, o7, o8, o9 );
    }
}
