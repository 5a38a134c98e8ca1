/*
 * Enumerates five product variants; their ordinals follow the declaration order.
 */
package com.android.BuergerBus.util;

public enum ProductType {
    STANDARD,
    PASSENGER_COUNT,
    ZONE_MATRIX,
    CORRIDOR,
    CORRIDOR_ZONE
}
