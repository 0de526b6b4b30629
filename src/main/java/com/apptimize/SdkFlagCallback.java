/*
 * Sets SdkFlags.methodCalled to true on every invocation, ignoring the method, the target and the
 * arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class SdkFlagCallback extends MethodCallback {
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        SdkFlags.methodCalled = true;
    }
}
