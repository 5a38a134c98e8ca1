/*
 * Builds Star Line printer command bytes for one bus ticket using the StarIoExt command builder.
 * Each public method opens a document and sets code page 1252, German international characters and
 * zero character spacing. It then appends an optional top bitmap, the logo, the emphasized ticket
 * name, the price, an optional week or month marker, date, time and stop lines, a closing text,
 * optional advert and bottom bitmaps, feed lines and a partial cut, and returns the builder's
 * bytes. createCentered60mmTicket shifts bitmaps and text right and formats date and time itself,
 * while create leaves bitmaps unshifted and takes date, time and stop lines from CommandUtil.
 */
package com.android.BuergerBus.TicketPrinter.commands;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.android.BuergerBus.TicketPrinter.PaperWidth;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.util.BitmapUtil;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MicroTsp700TicketCommandCreator {
	/**
	 * Seven spaces that padLeft puts in front of each text line and that the wrap of the last line
	 * inserts again after each break, so all padded text starts at one column.
	 */
	public static final String LEFT_PAD_SPACES = "       ";
	
	/**
	 * Returns the full command sequence for one padded ticket. ticketName, logotopfigure, lastLine
	 * and paperWidth are used without null checks, while a null top, bottom or advert picture is
	 * skipped. Each bitmap is shifted right by paperWidth.paddingLeft() through BitmapUtil.padLeft
	 * and then scaled to paperWidth.maxPixelWidth().
	 */
	@NonNull
	public static byte[] createCentered60mmTicket(final String ticketName,
            final float price, final String startBusStopName,
            final String endBusStopName, final Bitmap logotopfigure,
            final String lastLine, final Bitmap pictureMultiTicketTop,
            final Bitmap pictureMultiTicketBottom, final Bitmap pictureAdvert,
            TicketType ticketType, PaperWidth paperWidth) {
		// Text goes in as code page 1252, so the bitmaps' data is not converted.
		Charset charset = Charset.forName("windows-1252");
		// The euro sign is replaced by text, so a name such as "Einzel 2€" prints as "Einzel 2
		// EUR".
		String comTicketName = ticketName.replace("€", " EUR");

		ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);

		builder.beginDocument();
		
		// Code page and international set are appended before any text, so the windows-1252 bytes
		// appended later are read in that code page.
		builder.appendCodePage(ICommandBuilder.CodePageType.CP1252);
		builder.appendInternational(ICommandBuilder.InternationalType.Germany);
		builder.appendCharacterSpace(0);
		
		// Top buffer and logo
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
		if (pictureMultiTicketTop != null) {
			// The top picture gets its own line feed so that the logo starts on a new line below
			// it.
			builder.appendBitmap(BitmapUtil.padLeft(pictureMultiTicketTop, paperWidth.paddingLeft()), false, paperWidth.maxPixelWidth(), true);
			builder.append("\n".getBytes(charset));
		}
		builder.appendBitmap(BitmapUtil.padLeft(logotopfigure, paperWidth.paddingLeft()), false, paperWidth.maxPixelWidth(), true);
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);

		// Ticketname and price
		builder.appendEmphasis(("\n" + comTicketName + "\n\n").getBytes(charset));
		// Price text from CommandUtil.formattedPrice, printed at twice the normal width and
		// height.
		builder.appendMultiple(CommandUtil.formattedPrice(price).getBytes(charset), 2, 2);

		//Show String for special type of Tickets
		if (ticketType == TicketType.WEEK || ticketType == TicketType.MONTH) {
		    // Only week and month tickets get this extra marker, at three times width and height;
		    // every other ticket type skips it.
		    builder.appendMultiple(CommandUtil.getTicketTypeCommandString(ticketType).getBytes(charset), 3, 3);
        }

		// Start, end and time info
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
		// The divider's length comes from CommandUtil.horizontalLine for the given paper width; it
		// is padded like the other text lines.
		builder.append(padLeft(CommandUtil.horizontalLine(paperWidth)).getBytes(charset));
		Date date = new Date();
		// Date and time are both formatted from the single Date above, so they describe the same
		// instant even across a minute boundary.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		builder.append(padLeft("Datum:\t" + sdf.format(date) + "\n").getBytes(charset));
		SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
		builder.append(padLeft("Zeit:\t" + stf.format(date) + "\n").getBytes(charset));
		// Stop names are inserted as given; by string concatenation a null name prints as "null".
		builder.append(padLeft("Einstieg: \t" + startBusStopName + "\n").getBytes(charset));
		builder.append(padLeft("Ausstieg: \t" + endBusStopName + "\n").getBytes(charset));
		// In the wrap after this divider, the regex counts from the start of the padded string, so
		// the first line holds the 7 pad spaces plus 28 text characters. A 70-character text
		// padded to 77 becomes lines with 28, 35 and 7 text characters, and each line after a
		// break begins with the 7 spaces.
		builder.append(padLeft(CommandUtil.horizontalLine(paperWidth)).getBytes(charset));
		// wrap the last line every 35 characters, keeping the left padding
        builder.append(padLeft(lastLine).replaceAll("(.{35})", "$1\n"+ LEFT_PAD_SPACES).getBytes(charset));
		
		builder.append("\n\n".getBytes(charset));
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
		// Advert and bottom pictures are optional and print in that order, each padded and scaled
		// like the logo.
		if (pictureAdvert != null) {
			builder.appendBitmap(BitmapUtil.padLeft(pictureAdvert, paperWidth.paddingLeft()), false, paperWidth.maxPixelWidth(), true);
		}
		if (pictureMultiTicketBottom != null) {
			builder.appendBitmap(BitmapUtil.padLeft(pictureMultiTicketBottom, paperWidth.paddingLeft()), false, paperWidth.maxPixelWidth(), true);
		}

		// Four blank lines are fed before the partial cut with feed.
		builder.append("\n\n\n\n".getBytes());
		
		builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

		builder.endDocument();
		
		// getCommands returns everything appended between beginDocument and endDocument as one
		// array.
		return builder.getCommands();
	}

	/**
	 * Builds the same ticket layout as createCentered60mmTicket, but bitmaps are scaled to
	 * maxPixelWidth and not shifted, and the top picture gets no line feed after it. Date and time
	 * come from CommandUtil.dateAndTime and the stop lines from CommandUtil.einAusstieg. The
	 * closing text is centered and appended whole instead of wrapped at 35 characters.
	 */
	@NonNull
	public static byte[] create(final String ticketName, final float price,
			final String startBusStopName, final String endBusStopName,
			final Bitmap logotopfigure, final String lastLine,
            final Bitmap pictureMultiTicketTop,
            final Bitmap pictureMultiTicketBottom,
            final Bitmap pictureAdvert, TicketType ticketType,
			PaperWidth paperWidth) {
		// Text goes in as code page 1252, so the bitmaps' data is not converted.
		Charset charset = Charset.forName("windows-1252");
		String comTicketName = ticketName.replace("€", " EUR");

        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);

		builder.beginDocument();
		
		builder.appendCodePage(ICommandBuilder.CodePageType.CP1252);
		builder.appendInternational(ICommandBuilder.InternationalType.Germany);
		builder.appendCharacterSpace(0);
		
		// Top buffer and logo
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
		if (pictureMultiTicketTop != null) {
			builder.appendBitmap(pictureMultiTicketTop, false, paperWidth.maxPixelWidth(), true);
		}
		
		builder.appendBitmap(logotopfigure, false, paperWidth.maxPixelWidth(), true);

		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
		// No newline comes before the name here, so it follows the logo bitmap directly.
		builder.appendEmphasis((comTicketName + "\n\n").getBytes(charset));
		
		// Ticketname and price
		builder.appendMultiple(CommandUtil.formattedPrice(price).getBytes(charset), 2, 2);
		
		//Show String for special type of Tickets
		if (ticketType == TicketType.WEEK || ticketType == TicketType.MONTH) {
			builder.appendMultiple(CommandUtil.getTicketTypeCommandString(ticketType).getBytes(charset), 3, 3);
		}

		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
		builder.append(CommandUtil.horizontalLine(paperWidth).getBytes(charset));
		
		// Start, end and time info
		builder.append(CommandUtil.dateAndTime());
		builder.append(new String(CommandUtil.einAusstieg(startBusStopName, endBusStopName)).getBytes(charset));
		builder.append(CommandUtil.horizontalLine(paperWidth).getBytes(charset));
		// The closing text is centered and not padded, unlike the route block above it.
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
		builder.append(lastLine.getBytes(charset));
		
		builder.append("\n\n".getBytes(charset));
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
		if (pictureAdvert != null) {
			builder.appendBitmap(pictureAdvert, false, paperWidth.maxPixelWidth(), true);
		}
		if (pictureMultiTicketBottom != null) {
			builder.appendBitmap(pictureMultiTicketBottom, false, paperWidth.maxPixelWidth(), true);
		}

		builder.append("\n\n\n\n".getBytes());
		
		builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

		builder.endDocument();
		
		return builder.getCommands();
	}

    /**
     * Only prefixes LEFT_PAD_SPACES; a null line gives the seven spaces followed by "null".
     */
    private static String padLeft(String line) {
		return LEFT_PAD_SPACES + line;
	}
}
