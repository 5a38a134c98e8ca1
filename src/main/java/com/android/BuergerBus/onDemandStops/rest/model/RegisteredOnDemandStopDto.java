/*
 * Holds one registered on-demand stop booking: passenger count, departure stop, route, driver and
 * departure time as separate hour and minute ints. The constructor sets everything except the
 * date, so the date stays null until setDate is called. Every other field can be changed
 * afterwards through its setter.
 */
package com.android.BuergerBus.onDemandStops.rest.model;

public class RegisteredOnDemandStopDto {
    /**
     * Hour and minute are kept apart and not range-checked, so any int passed in is stored as
     * given.
     */
    private int hour;
    private int minute;
    private int passengerCount;
    private String departureStopName;
    private String routeName;
    /**
     * Never set by the constructor; callers must call setDate before getDate returns anything but
     * null.
     */
    private String date;
    private String driverName;


    public RegisteredOnDemandStopDto(int passengerCount, String departureStopName, String routeName, int hour, int minute, String driverName) {
        this.passengerCount = passengerCount;
        this.departureStopName = departureStopName;
        this.routeName = routeName;
        this.hour = hour;
        this.minute = minute;
        this.driverName = driverName;
    }


    public String getDepartureStopName() {
        return this.departureStopName;
    }

    public int getPassengerCount() {
        return this.passengerCount;
    }

    public String getDate() {
        return date;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setDate(String currentDate) {
        this.date = currentDate;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public void setDepartureStopName(String departureStopName) {
        this.departureStopName = departureStopName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }
}
