package com.apptimize;

import java.util.Map;
import java.util.Set;

public class StringSetsProvider {

    final WorkerPool workerPool;

    public StringSetsProvider(WorkerPool workerPool) {
        this.workerPool = workerPool;
    }

    public Map<String, Set<String>> getAttributes() {
        return workerPool.getStringSets();
    }

}
