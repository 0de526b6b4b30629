/*
 * Handles every call on a dynamic proxy and returns null on every path. Two method names cause
 * ProxyHost.handleCallback to run; other calls are only logged at debug level with their method
 * name. Any exception thrown by the callback or the logging is caught and logged as an error, so
 * it never reaches the proxy's caller.
 */
package com.apptimize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ProxyInvocationHandler implements InvocationHandler
{
    final ProxyHost host;
    private static final String[] encodedStrings;

    ProxyInvocationHandler( final ProxyHost host ) {
        super();
        this.host = host;
    }

    @Override
    public Object invoke( final Object proxy, final Method method, final Object[] args ) {
        try {
            // Matching is by name alone, so every overload with either name triggers the callback,
            // whatever its parameters.
            if ( method.getName().equals( ProxyInvocationHandler.encodedStrings[3] ) || method.getName().equals( ProxyInvocationHandler.encodedStrings[1] ) ) {
                this.host.handleCallback();
                if ( !Apptimize.controlFlag ) {
                    return null;
                }
            }
            // Entry 0 is the prefix placed before the method name in this debug line.
            ApptimizeLog.debug( ProxyHost.tag, ProxyInvocationHandler.encodedStrings[0] + method.getName() );
        }
        catch ( Exception e ) {
            // Entry 2 is the error message logged together with the caught exception.
            ApptimizeLog.error( ProxyHost.tag, ProxyInvocationHandler.encodedStrings[2], e );
        }
        return null;
    }

    static {
        // Entries 1 and 3 are the two callback method names compared in invoke.
        final String[] strings = { "", "", "", "" };
        // each entry is XOR-decoded with a repeating five-value key
        for ( int index = 0; index < strings.length; index++ ) {
            final char[] chars = strings[index].toCharArray();
            int i = 0;
            while (i < chars.length) {
                final int key;
                switch ( i % 5 ) {
                    case 0: key = 51; break;
                    case 1: key = 55; break;
                    case 2: key = 81; break;
                    case 3: key = 93; break;
                    default: key = 54; break;
                }
                chars[i] = (char)( chars[i] ^ key );
                i++;
            }
            strings[index] = new String( chars ).intern();
        }
        encodedStrings = strings;
    }
}
