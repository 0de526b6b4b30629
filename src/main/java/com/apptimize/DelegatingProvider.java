package com.apptimize;

import java.util.List;

/**
 * A StringListProvider that always delegates to infrastructure.
 */
class DelegatingProvider implements StringListProvider {
    final StringListProvider delegate;

    DelegatingProvider(StringListProvider infrastructure) {
        super();
        this.delegate = infrastructure;
    }

    @Override
    public List<String> getNames() {
        return delegate.getNames();
    }
}
