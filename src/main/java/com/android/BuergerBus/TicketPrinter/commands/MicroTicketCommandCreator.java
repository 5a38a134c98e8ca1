/*
 * Builds the complete byte stream for one small day ticket. It appends printer control sequences,
 * bitmaps and text lines to a CommandDataList in print order. The collected bytes then pass
 * through CommandUtil.fixCP850 into an array of the same length. create is the only public entry
 * point, and each private helper returns one fragment, either a fixed control sequence or
 * formatted text. Alignment, emphasis and character expansion are switched on and off around the
 * parts that need them, so the order of appends decides how each part looks.
 */
package com.android.BuergerBus.TicketPrinter.commands;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.android.BuergerBus.TicketPrinter.PaperWidth;
import com.android.BuergerBus.db.enums.TicketType;

import org.apache.commons.lang3.ArrayUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to create the necessary byte commands to print one of the so called "micro-tickets" (kleiner Tagesticket)
 */
public class MicroTicketCommandCreator {

	@NonNull
	public static byte[] create(String ticketName, float ticketPrice, String startBusStopName, String endBusStopName, Bitmap logo, String lastLine, Bitmap pictureMultiTicketTop, Bitmap pictureMultiTicketBottom, Bitmap pictureAdvert, TicketType ticketType, PaperWidth paperWidth) {
		CommandDataList commands = new CommandDataList();
		commands.add(pageAreaSettings(paperWidth));
		commands.add(centerAlignment());
		// The top image, advert and bottom image are optional and are skipped when null; the logo
		// is always added.
		if(pictureMultiTicketTop != null) {
			commands.add(CommandUtil.bitmapPrintCommands(pictureMultiTicketTop, paperWidth));
		}
		commands.add(CommandUtil.bitmapPrintCommands(logo, paperWidth));
		commands.add(pageAreaSettings(paperWidth));
		commands.add(centerAlignment());
		commands.add(germanCharacterSet());
		commands.add(emphasizedPrintingOn());
		// Code page 850 has no euro sign, so it is spelled out as text before the bytes are
		// converted.
		commands.add(ticketName.replace("\u20AC", " EUR") + "\n\n");
		commands.add(emphasizedPrintingOff());
		commands.add(priceCharacterExpansionOn());
		commands.add(formattedPrice(ticketPrice));
		// Only week and month tickets get an extra bold, expanded type line; every other type goes
		// straight from the price to resetting the expansion.
		if (ticketType == TicketType.WEEK || ticketType == TicketType.MONTH) {
			commands.add(emphasizedPrintingOn());
			commands.add(ticketTypeCharacterExpansion());
			commands.add(CommandUtil.getTicketTypeCommand(ticketType));
			commands.add(emphasizedPrintingOff());
		}
		// Resets the expansion that was switched on before the price in both branches, so the
		// rules, date and stop lines print at normal size.
		commands.add(characterExpansionOff());
		commands.add(leftAlignment());
		commands.add(horizontalLine(paperWidth));
		commands.add(dateAndTime());
		commands.add(einAusstieg(startBusStopName, endBusStopName));
		commands.add(horizontalLine(paperWidth));
		commands.add(centerAlignment());
		commands.add(lastLine);
		commands.add("\n\n".getBytes());
		if (pictureAdvert != null) {
			commands.add(pageAreaSettings(paperWidth));
			commands.add(centerAlignment());
			commands.add(CommandUtil.bitmapPrintCommands(pictureAdvert, paperWidth));
		}
		if (pictureMultiTicketBottom != null) {
			commands.add(pageAreaSettings(paperWidth));
			commands.add(centerAlignment());
			commands.add(CommandUtil.bitmapPrintCommands(pictureMultiTicketBottom, paperWidth));
		}
		commands.add("\n\n\n\n".getBytes());

		// adapt the encoding of the ticket data to code page 850
		Byte[] commandsSrc = new Byte[commands.size()];
		byte[] result = new byte[commands.size()];
		commands.toArray(commandsSrc);
		// result holds one byte for each collected command byte, and fixCP850 fills it from the
		// unboxed copy.
		CommandUtil.fixCP850(ArrayUtils.toPrimitive(commandsSrc), result);
		return result;
	}

	@NonNull
	private static String horizontalLine(PaperWidth paperWidth) {
		// 80 mm paper gets the longer dash rule, and every other width falls back to the shorter
		// one.
		switch (paperWidth) {
			case WIDTH_80_MM:
				return "-----------------------------------------------\n";
			default:
				return "--------------------------------\n";
		}
	}

	private static byte[] pageAreaSettings(PaperWidth paperWidth) {
		switch (paperWidth) {
			case WIDTH_80_MM:
				return new byte[] {0x1D, 0x57, (byte)0x80,0x31};
			default:
				return new byte[]{0x1D, 0x57, (byte) 0x80, 0x31};
		}
	}

	private static byte[] dateAndTime() {
		// The date and time lines both format this single instant, so they always match each
		// other.
		Date now = new Date();
		CommandDataList commands = new CommandDataList();
		commands.add("Datum:\t" + new SimpleDateFormat("dd.MM.yyyy").format(now) + "\n");
		commands.add("Zeit:\t" + new SimpleDateFormat("HH:mm").format(now) + "\n");

		return commands.getByteArray();
	}

	private static byte[] einAusstieg(String startBusStopName, String endBusStopName) {
		CommandDataList commands = new CommandDataList();
		commands.add("Einstieg: \t" + startBusStopName + "\n");
		commands.add("Ausstieg: \t" + endBusStopName + "\n");
		return commands.getByteArray();
	}

	@NonNull
	private static String formattedPrice(float ticketPrice) {
		// The pattern always shows two decimals, rounds half-even and uses the default locale's
		// separator: 2.5f becomes "2.50" (or "2,50" under a German locale), followed by two
		// newlines.
		return new DecimalFormat("0.00").format(ticketPrice) + "\n\n";
	}

	private static int[] ticketTypeCharacterExpansion() {
		return new int[] {0x1D, 0x40, 0x20};
	}

	private static int[] centerAlignment() {
		return new int[] {0x1B, 0x61, 1};
	}

	private static int[] leftAlignment() {
		return new int[] {0x1B, 0x61, 0};
	}

	private static int[] characterExpansionOff() {
		return new int[] {0x1D, 0x21, 0};
	}

	private static int[] priceCharacterExpansionOn() {
		return new int[] {0x1D, 0x21, 0x11};
	}

	private static byte[] germanCharacterSet() {
		return new byte[] {0x1B, 0x52, 2};
	}

	private static byte[]  emphasizedPrintingOn() {
		return new byte[] {0x1B, 0x45, 1};
	}

	private static byte[] emphasizedPrintingOff() {
		return new byte[] {0x1B, 0x45, 0};
	}
}
