/*
 * Supplies two separate lists of Condition objects, primary and secondary.
 */
package com.apptimize;

import java.util.List;

public interface ItemListSource
{
    List<Condition> getPrimaryItems();
    
    List<Condition> getSecondaryItems();
}
