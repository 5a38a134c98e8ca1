package com.android.BuergerBus.TicketPrinter;

/**
 * The devices / printers that can be used -- this list is used in combination with
 * the devices settings to determine which printer was actually paired
 */
public enum Printer {
    /**
     * The enum doc says these names are used with the device settings to find which printer was
     * paired, so keep them in step with those settings.
     */
    STAR_MICRONICS("Star Micronics"),
    MPOP("STAR mPOP");

    private String deviceName;

    Printer(String deviceName) {
        this.deviceName = deviceName;
    }

    public String deviceName() {
        return deviceName;
    }
}
