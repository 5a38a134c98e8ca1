/*
 * Extends the identifier contract with a string name accessor.
 */
package com.android.BuergerBus.db.entity;

public interface HasIdAndName extends HasId {

    String getName();
}
