/*
 * Enum of the supported printer models, each pairing a device-type string, a model name and a
 * PaperWidth. starMicronicsValues selects constants by their device-type string.
 */
package com.android.BuergerBus.TicketPrinter.printer;

import com.android.BuergerBus.TicketPrinter.PaperWidth;

import java.util.ArrayList;
import java.util.List;

public enum PrinterType
{
  STAR_MICRONICS_MINI_58MM(Constants.STAR_MICRONICS, "mini", PaperWidth.WIDTH_58_MM),
  STAR_MICRONICS_MINI_80MM(Constants.STAR_MICRONICS, "mini", PaperWidth.WIDTH_80_MM),
  /**
   * An empty model name means getModelName on a Printer of this type returns "".
   */
  STAR_MICRONICS_TSP700II_80MM(Constants.STAR_MICRONICS, "", PaperWidth.WIDTH_80_MM),
  /**
   * Same device type and model name as the entry above; only the PaperWidth differs.
   */
  STAR_MICRONICS_TSP700II_80MM_HOLOGRAM(Constants.STAR_MICRONICS, "", PaperWidth.WIDTH_60_MM_CENTERED),
  STAR_MPOP("BT:STAR mPOP", "", PaperWidth.WIDTH_58_MM),
  NOT_SELECTED("Modell ausw\u00e4hlen...", "", PaperWidth.WIDTH_58_MM);

  private final String deviceType;
  private final String modelName;
  private final PaperWidth paperWidth;

  PrinterType(String deviceType, String modelName, PaperWidth paperWidth)
  {
    this.deviceType = deviceType;
    this.modelName = modelName;
    this.paperWidth = paperWidth;
  }

  public String deviceType()
  {
    return deviceType;
  }

  public String modelName()
  {
    return modelName;
  }

  public PaperWidth paperWidth()
  {
    return paperWidth;
  }

  /**
   * Returns all printer types with the Star Micronics bluetooth device type.
   */
  public static PrinterType[] starMicronicsValues()
  {
    final PrinterType[] values = values();
    final List<PrinterType> starMicronicsValues = new ArrayList<>();
    for(PrinterType printerType : values)
    {
      // The test is string equality with the constant, so the first four entries match, in
      // declaration order. STAR_MPOP and NOT_SELECTED carry other strings and are skipped.
      if(printerType.deviceType.equals(Constants.STAR_MICRONICS)) starMicronicsValues.add(printerType);
    }
    // A zero-length array lets toArray allocate one of the right size; if nothing matches, the
    // result is an empty array rather than null.
    return starMicronicsValues.toArray(new PrinterType[0]);
  }

  public static class Constants {
    public static final String STAR_MICRONICS = "BT:Star Micronics";
  }
}
