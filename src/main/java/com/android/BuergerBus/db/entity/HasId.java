/*
 * Contract for entities that expose a numeric long identifier.
 */
package com.android.BuergerBus.db.entity;

public interface HasId {
    long getId();
}
