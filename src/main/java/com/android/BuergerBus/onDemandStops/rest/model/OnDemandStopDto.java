/*
 * One on-demand stop booking from the server: the route, the bus stop, the time as hour and
 * minute, and the passengers.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

public class OnDemandStopDto {

    /**
     * The date is kept as text and has no getter.
     */
    private String date;
    private int hour;
    private int minute;
    private String routeName;
    private String busstopName;
    private int passengerCount;
    private String passengerName;
    private String notes;

    /**
     * Passenger count, passenger name and notes are left out of this text.
     */
    @Override
    public String toString() {
        return "OnDemandStopDto{" +
                "date='" + date + '\'' +
                ", hour=" + hour +
                ", minute=" + minute +
                ", routeName='" + routeName + '\'' +
                ", busstopName='" + busstopName + '\'' +
                '}';
    }

    public String getRouteName() {
        return routeName;
    }

    public String getBusstopName() {
        return busstopName;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public String getNotes() {
        return notes;
    }
}
