/*
 * Wraps a task in a java.lang.reflect.Proxy that implements listenerType, and exposes the proxy as
 * listener. ProxyInvocationHandler routes calls to handleCallback, which hands the task to
 * ThreadHelper.runOn.
 */
package com.apptimize;

import java.lang.reflect.Proxy;

/**
 * Listens on a listener interface that is loaded by reflection, through a Proxy, and runs a task
 * when the listener is called back.
 */
class ProxyHost {
    static final String tag = ProxyHost.class.getSimpleName();

    final Object listener;
    private final Runnable task;

    ProxyHost(Class<?> listenerType, Runnable task) {
        this.task = task;
        // The interface's own class loader is used so the proxy can see the interface. A
        // listenerType that is not an interface makes newProxyInstance throw
        // IllegalArgumentException.
        this.listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
                new ProxyInvocationHandler(this));
    }

    void handleCallback() {
        ThreadHelper.runOn(tag, task);
    }
}
