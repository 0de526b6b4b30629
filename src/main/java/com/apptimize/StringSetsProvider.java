package com.apptimize;

import java.util.Map;
import java.util.Set;

public class StringSetsProvider {

    final StringSetDownloader workerPool;

    public StringSetsProvider(StringSetDownloader workerPool) {
        this.workerPool = workerPool;
    }

    public Map<String, Set<String>> getAttributes() {
        return workerPool.getStringSets();
    }

}
