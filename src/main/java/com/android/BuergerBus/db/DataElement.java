/*
 * Declares one method through which an implementing element supplies its string for writing.
 */
package com.android.BuergerBus.db;

public interface DataElement {
    public String getWriteString();
}
