/*
 * Pairs a route name with an on-demand stop name and turns the pair into one semicolon-separated
 * text line, route first; ROUTE_NAME and ON_DEMAND_STOP_NAME match each field's position in that
 * line.
 */
package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;

public class RouteOnDemandStopElement implements DataElement {
    public static final int ROUTE_NAME = 0;
    public static final int ON_DEMAND_STOP_NAME = 1;
    public static final int ELEMENT_COUNT = 2;

    private String routeName;
    private String onDemandStopName;

    public RouteOnDemandStopElement(String routeName, String onDemandStopName){
        this.routeName = routeName;
        this.onDemandStopName = onDemandStopName;
    }

    @Override
    public String getWriteString() {
        // For example, route "A" with stop "Mill" yields "A;Mill\n", so every element ends its own
        // line.
        return routeName + ";" + onDemandStopName + "\n";
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getOnDemandStopName() {
        return onDemandStopName;
    }

    public void setOnDemandStopName(String onDemandStopName) {
        this.onDemandStopName = onDemandStopName;
    }
}
