/*
 * Collects reflective methods for one BindTarget under a name, which defaults to the target's
 * class name. bind then wraps the target, session, name and methods in a MethodBinding and
 * registers it with the session under that name. setName and addMethod return this for chaining.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodBinder
{
    private String name;
    private BindTarget target;
    private Map<String, Method> methods;

    public MethodBinder(final BindTarget bindTarget)
    {
        target = bindTarget;
        name = target.getClass().getName();
        methods = new HashMap();
    }

    public MethodBinder setName(String name)
    {
        this.name = name;
        return this;
    }

    public MethodBinder addMethod(String methodName, Method method)
    {
        // Made accessible so non-public methods can be invoked later; reusing a methodName
        // replaces the earlier method.
        method.setAccessible(true);
        methods.put(methodName, method);
        return this;
    }

    public MethodBinding bind(Session session)
    {
        MethodBinding result = new MethodBinding(target, session, name, methods);
        session.register(name, result);
        return result;
    }
}
