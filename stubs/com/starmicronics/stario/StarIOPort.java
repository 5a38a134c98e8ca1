package com.starmicronics.stario;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the Star Micronics StarIO SDK (a printer device, which is not rebuilt here). It
 * holds only the members the app calls. Instead of a printer, a port is a file: every writePort
 * appends its bytes to {@code <dir>/<port name>.bin}, where dir is the system property
 * {@value #DIR_PROPERTY} (default java.io.tmpdir) and every character of the port name other than
 * letters, digits, '.', '-' and '_' becomes '_' (so "BT:Star Micronics" writes
 * BT_Star_Micronics.bin). searchPrinter answers the ports listed, comma-separated, in the system
 * property {@value #PORTS_PROPERTY} (none by default) whose names start with the target. Status
 * reads always say the printer is ready.
 */
public class StarIOPort {

    public static final String DIR_PROPERTY = "starioport.dir";
    public static final String PORTS_PROPERTY = "starioport.ports";

    private final File file;

    private StarIOPort(File file) {
        this.file = file;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        if (portName == null || portName.isEmpty()) {
            throw new StarIOPortException("No port name");
        }
        return new StarIOPort(portFile(portName));
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
    }

    public static ArrayList<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
        ArrayList<PortInfo> ports = new ArrayList<>();
        for (String name : System.getProperty(PORTS_PROPERTY, "").split(",")) {
            name = name.trim();
            if (!name.isEmpty() && name.startsWith(target)) {
                ports.add(new PortInfo(name));
            }
        }
        return ports;
    }

    private static File portFile(String portName) {
        String dir = System.getProperty(DIR_PROPERTY, System.getProperty("java.io.tmpdir"));
        return new File(dir, portName.replaceAll("[^A-Za-z0-9._-]", "_") + ".bin");
    }

    public void writePort(byte[] buf, int offset, int size) throws StarIOPortException {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(buf, offset, size);
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return new StarPrinterStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return new StarPrinterStatus();
    }
}
