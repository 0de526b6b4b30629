/*
 * Answers getNames by forwarding to the final delegate set at construction, returning whatever
 * list it returns.
 */
package com.apptimize;

import java.util.List;

/**
 * A StringListProvider that always delegates to another.
 */
class DelegatingProvider implements StringListProvider {
    final StringListProvider delegate;

    DelegatingProvider(StringListProvider delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public List<String> getNames() {
        return delegate.getNames();
    }
}
