/*
 * Forwards a receiver and eight boxed arguments to SdkFlags.invoke, using the hook id after
 * NativeBridge.resolve maps it.
 */
package com.apptimize;

public class BoxedDispatcher
{
    public static Object dispatch( final Object receiver, final long hookId, final Object a1, final Object a2, final Object a3, final Object a4, final Object a5, final Object a6, final Object a7, final Object a8 ) {
        return SdkFlags.invoke( receiver, NativeBridge.resolve( Long.valueOf( hookId ) ), a1, a2, a3, a4, a5, a6, a7, a8 );
    }
}
