package com.starmicronics.stario;

/**
 * Stand-in for the Star Micronics StarIO SDK (a printer device, which is not rebuilt here). It
 * holds only what the app calls: the name of a port that StarIOPort.searchPrinter found.
 */
public class PortInfo {

    private final String portName;

    PortInfo(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }
}
