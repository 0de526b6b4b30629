/*
 * Implementations receive the rule list and evaluation scope through store, and answer getKey.
 */
package com.apptimize;

import java.util.List;

/** Works out, from the metadata's rules, the key that the targeting scope carries. */
interface KeyProvider {
    void store(List<Rule> rules, EvaluationScope scope);

    String getKey();
}
