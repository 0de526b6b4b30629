/*
 * Base for state processors: a stack seeded with an initial state. push transforms nodes of the
 * handled type onto it and pop removes one entry, while nodes of other types are ignored by both.
 */
package com.apptimize;

import java.util.Stack;

public abstract class StateStack<V, S> {

    private Class<V> type;
    private Stack<S> stack = new Stack<>();

    protected abstract S transform(V value);

    /*
     * @param initial Default appropriate for an empty stack.
     */
    public StateStack(Class<V> type, S initial) {
        this.type = type;
        stack.push(initial);
    }

    public void push(ConfigNode record) {
        if (type.isInstance(record)) {
            stack.push(transform(type.cast(record)));
        }
    }

    public S peek() {
        return stack.peek();
    }

    public void pop(ConfigNode record) {
        if (type.isInstance(record)) {
            // Pushes and pops must pair for the same node; an unmatched pop removes the seeded
            // state, after which peek throws EmptyStackException.
            stack.pop();
        }
    }

    public static int flag;
}
