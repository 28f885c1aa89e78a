/*
 * Gathers a target object, a registration name and named reflective methods, then builds a
 * ScriptInvoker from them and registers it with a ConfigRegistry under that name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProxyBuilder {

    private SyncService target;

    private String name;

    private Map<String, Method> methods;

    public ProxyBuilder(SyncService target) {
        this.target = target;
        // The name defaults to the target's class name. A null target throws NullPointerException
        // here.
        this.name = target.getClass().getName();

        this.methods = new HashMap<String, Method>();
    }

    public ProxyBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ProxyBuilder addMethod(String name, Method method) {
        // setAccessible(true) lets non-public methods be invoked reflectively. Adding a name that
        // already exists replaces the earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public ScriptInvoker build(ConfigRegistry registry) {
        // Call setName and addMethod before build, since the invoker and its registration use the
        // name and methods as they stand at this point.
        ScriptInvoker invoker = new ScriptInvoker(target, registry, name, methods);
        registry.register(name, invoker);
        return invoker;
    }
}
