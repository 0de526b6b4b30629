/*
 * Contract for any source that supplies a list of names.
 */
package com.apptimize;

import java.util.List;

public interface StringListProvider
{
    List<String> getNames();
}
