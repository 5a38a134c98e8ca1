/*
 * Builds the complete ESC/POS byte stream for one S230i ticket, which the caller sends to the
 * printer as a whole. create resets the printer and selects code table 2, then lays out the ticket
 * top to bottom: optional images, the bold name, the double-size price, a left-aligned table of
 * date, time and stops, the closing line, and more optional images. Text goes through
 * writeTextCp850 so that German letters become single CP850 bytes. Raw command bytes go through
 * the two write overloads. Each bitmap is converted by bitmapToEscPos24Dot_Stable into 24-dot
 * bit-image bands.
 */
package com.android.BuergerBus.TicketPrinter.commands;

import android.graphics.Bitmap;

import com.android.BuergerBus.TicketPrinter.PaperWidth;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class S230iTicketCommandCreator {

    private static final int CODE_TABLE_CP850 = 2; // Code-Table 2 = CP850
    /**
     * ESC and GS are the prefix bytes of the ESC/POS commands written below, such as ESC a for
     * alignment and GS ! for character size.
     */
    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;


    /**
     * Returns the bytes of one ticket. A null bitmap leaves out its block, and a null text field
     * prints as an empty line part. The price text comes from CommandUtil.formattedPrice, and the
     * week/month label from CommandUtil.getTicketTypeCommandString. The ESC @ reset comes first so
     * that size, bold or alignment left over from an earlier print job does not carry into this
     * ticket.
     */
    public static byte[] create(
            String ticketName,
            float ticketPrice,
            String startBusStopName,
            String endBusStopName,
            Bitmap logo,
            String lastLine,
            Bitmap pictureMultiTicketTop,
            Bitmap pictureMultiTicketBottom,
            Bitmap pictureAdvert,
            TicketType ticketType, PaperWidth paperWidth
    ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // ---------------------------------------
        // Drucker resetten
        // ---------------------------------------
        write(out, ESC, 0x40); // ESC @  → Drucker Reset

        // Codepage für Umlaute setzen
        write(out, ESC, 0x52, CODE_TABLE_CP850); // ESC R n  → International Character Set
        write(out, ESC, 0x74, CODE_TABLE_CP850); // ESC t n  → select Character Code Table

        // Alles wird zentriert
        write(out, ESC, 0x61, 0x01); // ESC a 1 = Align Center

        // ---------------------------------------
        // Bild oben
        // ---------------------------------------
        if (pictureMultiTicketTop != null) {
            // The bit-image block ends by restoring default line spacing, and the newline after it
            // starts the next element on a fresh line.
            write(out, bitmapToEscPos24Dot_Stable(pictureMultiTicketTop, paperWidth));
            writeTextCp850(out, "\n");
        }

        // ---------------------------------------
        // Top-Logo
        // ---------------------------------------
        if (logo != null) {
            write(out, bitmapToEscPos24Dot_Stable(logo, paperWidth));
            writeTextCp850(out, "\n");
        }


        // Align Center
        write(out, ESC, 0x61, 0x01);

        // ---------------------------------------
        // Ticketname bold
        // ---------------------------------------
        write(out, ESC, 0x45, 1);  // Bold an

        // A null ticket name becomes the empty string, so only the blank lines are printed.
        String ticketName1 = safe(ticketName);
        ticketName1 = ticketName1.replace("", "");
        writeTextCp850(out, ticketName1 + "\n\n");

        // Bold is switched off here so that only the ticket name is printed bold.
        write(out, ESC, 0x45, 0);
        // ---------------------------------------
        // Preis Double Width / Double Height
        // ---------------------------------------

        write(out, GS, 0x21, 0x11);
        // Printed at double width and height because of the GS ! 0x11 just above. No newline
        // follows, so the next output continues on the same line.
        writeTextCp850(out, CommandUtil.formattedPrice(ticketPrice ));
        // GS ! 0x00 returns to normal size; without it all following text would stay double width
        // and height.
        write(out, GS, 0x21, 0x00);

        // Only WEEK and MONTH tickets get this extra label, in bold double size. Every other type,
        // including a null type, goes straight to the table.
        if (ticketType == TicketType.WEEK || ticketType == TicketType.MONTH) {
            write(out, ESC, 0x45, 1);  // Bold an
            write(out, GS, 0x21, 0x11);
            writeTextCp850(out, CommandUtil.getTicketTypeCommandString(ticketType));
            write(out, GS, 0x21, 0x00);
            write(out, ESC, 0x45, 0);
        }


        // Align LEFT für Tabelle
        write(out, ESC, 0x61, 0x00);

        // Trennlinie
        writeTextCp850(out, CommandUtil.horizontalLine(paperWidth));

        // ---------------------------------------
        // Datum / Zeit
        // ---------------------------------------
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat tf = new SimpleDateFormat("");
        Date now = new Date();

        // Each row is a label, a tab and a value. The table is printed left-aligned between two
        // horizontal lines sized for the paper width.
        writeTextCp850(out, "Datum:\t" + df.format(now) + "\n");
        writeTextCp850(out, "Zeit:\t" + tf.format(now) + "\n");
        // Null stop names print as empty values, so the labels still appear.
        writeTextCp850(out, "Einstieg: \t" + safe(startBusStopName) + "\n");
        writeTextCp850(out, "Ausstieg: \t" + safe(endBusStopName) + "\n");
        // Trennlinie danach
        writeTextCp850(out, CommandUtil.horizontalLine(paperWidth));

        // Align CENTER
        write(out, ESC, 0x61, 0x01);

        // ---------------------------------------
        // Last Line
        // ---------------------------------------
        writeTextCp850(out, safe(lastLine) + "\n\n");

        // ---------------------------------------
        // Werbung
        // ---------------------------------------
        if (pictureAdvert != null) {
            write(out, ESC, 0x61, 0x01); // Align Center
            write(out, bitmapToEscPos24Dot_Stable(pictureAdvert, paperWidth));
            writeTextCp850(out, "\n");
        }

        // ---------------------------------------
        // Multi Ticket Bottom
        // ---------------------------------------
        if (pictureMultiTicketBottom != null) {
            write(out, ESC, 0x61, 0x01);
            write(out, bitmapToEscPos24Dot_Stable(pictureMultiTicketBottom, paperWidth));
            writeTextCp850(out, "\n");
        }

        // ---------------------------------------
        // Mehrere Leerzeilen → Papier bis zur Trennlinie schieben
        // ---------------------------------------
        writeTextCp850(out, "\n\n\n\n");

        writeTextCp850(out, "\n"); // zusätzliche leere Zeile nach Text

        // The stream holds everything written since the reset. Nothing is sent to a device here.
        return out.toByteArray();
    }

    // ---------------------------------------
    // Text in CP850 schreiben (Umlaute!)
    // ---------------------------------------
    private static void writeTextCp850(ByteArrayOutputStream out, String text) {
        // A null text writes no bytes at all.
        if (text == null) return;

        // Sonderverarbeitung für deutsche Umlaute (CP850)
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // The German umlauts and ß are each written as one byte from the CP850 table
                // selected in create. Writing UTF-8 here would print two wrong glyphs per letter.
                case 'ä':
                    out.write(0x84);
                    break;
                case 'ö':
                    out.write(0x94);
                    break;
                case 'ü':
                    out.write(0x81);
                    break;
                case 'Ä':
                    out.write(0x8E);
                    break;
                case 'Ö':
                    out.write(0x99);
                    break;
                case 'Ü':
                    out.write(0x9A);
                    break;
                case 'ß':
                    out.write(0xE1);
                    break;
                // The euro sign is spelled out as the three letters EUR instead of a single code.
                case '€':
                    out.write('E');
                    out.write('U');
                    out.write('R');
                    break;
                // ASCII characters pass through unchanged. Any other character keeps only its low
                // 8 bits; for example U+0142 becomes 0x42, which prints as 'B'.
                default:
                    // Standard: Byte für ASCII, sonst unteres Byte des Zeichens
                    if (c <= 0x7F)
                        out.write((byte) c);
                    else
                        out.write((byte) (c & 0xFF));
            }
        }
    }

    // NULL / Sicherung
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Each int is masked to its low 8 bits, so command values and parameters above 255 wrap around
     * instead of failing.
     */
    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes)
            out.write(b & 0xFF);
    }

    private static void write(ByteArrayOutputStream out, byte[] data) {
        // A null or empty array is skipped, which lets callers pass an empty image result without
        // checks.
        if (data == null || data.length == 0) return;
        out.write(data, 0, data.length);
    }

    /**
     * Erzeuge ESC/POS-Bitmap-Daten aus einem Android Bitmap (24-Dot-Double-Density)
     */
    private static byte[] bitmapToEscPos24Dot_Stable(Bitmap bitmap, PaperWidth paperWidth) {
        // An empty array is returned for a null bitmap, and write(byte[]) then ignores it.
        if (bitmap == null) return new byte[0];

        // Images wider than 360 dots are scaled down to that width by BitmapUtil. Narrower images
        // are printed at their own width.
        int maxPrintableWidth = 360;

        Bitmap scaled = bitmap;
        if (bitmap.getWidth() > maxPrintableWidth) {
            scaled = BitmapUtil.scaleWidth(bitmap, maxPrintableWidth);
        }

        int width = scaled.getWidth();
        int height = scaled.getHeight();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Line Spacing auf 24 Dots (3×8)
        out.write(ESC);
        // ESC 3 24 sets line spacing to 24 dots, so each band's line feed advances exactly one
        // band height and the bands join without white gaps.
        out.write(0x33);
        out.write(24);

        // The image is cut into bands 24 rows high. For example, height 50 gives bands starting at
        // rows 0, 24 and 48, and the last band has only two real rows.
        for (int y = 0; y < height; y += 24) {

            // ESC * m nL nH
            out.write(ESC);
            out.write(0x2A);
            out.write(33); // Modus 33 = 24-Dot Double Density

            // The column count is sent low byte first. For example, width 300 gives nL = 44 and nH
            // = 1.
            out.write(width & 0xFF);
            out.write((width >> 8) & 0xFF);

            for (int x = 0; x < width; x++) {
                // In mode 33 each column of a band is three bytes, top to bottom, so a band
                // carries width × 3 data bytes.
                for (int k = 0; k < 3; k++) { // Jeder 24-Zeilen-Block besteht aus 3 Byte
                    int slice = 0;
                    for (int b = 0; b < 8; b++) {
                        int yy = y + k * 8 + b;
                        // Rows past the image bottom are left as 0 bits, so the last band is
                        // padded with white.
                        if (yy >= height) continue;

                        int color = scaled.getPixel(x, yy);
                        // Only the red channel is tested. A pixel prints black when its red value
                        // is below 160, whatever its green, blue or alpha.
                        int r = (color >> 16) & 0xFF;

                        boolean black = r < 160; // Threshold für nicht-weit-weiß
                        // The top pixel of each 8-row slice goes into the most significant bit, as
                        // ESC * expects.
                        if (black) slice |= (1 << (7 - b));
                    }
                    out.write(slice);
                }
            }

            // The line feed prints the band and advances the paper by the 24 dots set above.
            out.write(10); // Zeilenumbruch
        }

        // Zeilenabstand zurücksetzen
        out.write(ESC);
        // ESC 2 restores the printer's default line spacing, so text after the image is spaced
        // normally.
        out.write(0x32);

        return out.toByteArray();
    }

    /**
     * For each of the six listed code-table numbers, selects it with ESC t n and writes a
     * "Codepage n: " label. A printout then shows how each table renders the text.
     */
    public static byte[] getCodepageTestCommand() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Testtext
        String testText = "";

        // Liste typischer Codepages für epson-Drucker
        int[] codepages = new int[]{0, 2, 3, 16, 18, 32};

        for (int cp : codepages) {
            write(out, new byte[]{});
            write(out, new byte[]{});
            // Codepage auswählen
            write(out, new byte[]{ESC, 0x74, (byte) cp}); // ESC t n – Codepage wählen

            // Anzeige für menschliche Überprüfung

            writeTextCp850(out, "Codepage " + cp + ": ");

            // Jetzt den Test-Text in aktueller Codepage
            writeTextCp850(out, testText);
        }

       write(out, new byte[]{});
        return out.toByteArray();
    }


}
