/*
 * Set of class names that starts with ExcludedType's fully qualified name.
 */
package com.apptimize;

import java.util.HashSet;

final class ExcludedTypes extends HashSet<String>
{
    ExcludedTypes() {
        this.add(ExcludedType.class.getName());
    }
}
