package com.apptimize;

import java.util.List;

/**
 * A StringListProvider that always delegates to infrastructure.
 */
class DelegatingProvider implements StringListProvider {
    final StringListProvider owner;

    DelegatingProvider(StringListProvider infrastructure) {
        super();
        this.owner = infrastructure;
    }

    @Override
    public List<String> getNames() {
        return owner.getNames();
    }
}
