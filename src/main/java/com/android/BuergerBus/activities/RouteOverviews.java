package com.android.BuergerBus.activities;

/**
 * Enum to describe different view modes for route overviews
 */
public enum RouteOverviews {

	STANDARD_ROUTE_OVERVIEW,
	CORRIDOR_ROUTE_OVERVIEW
}
