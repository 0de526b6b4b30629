/*
 * NativeBridge.call runs both overloads, the three-argument one first, on every callback; the
 * default bodies do nothing.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * What a method hook runs once the hooked method returned: with the call's arguments, and then with
 * its result too. A callback overrides the one it needs.
 */
public abstract class MethodCallback {
    public void invoke(Method method, Object target, Object[] args) {
    }

    public void invoke(Method method, Object target, Object[] args, Object result) {
    }
}
