/*
 * Builds a driver's statistics receipt as printer command bytes for three printer types. Each
 * receipt lists the driver name, the current date, a column header, one line per StatisticData
 * from statistics.getStats() and the totals of ticket count and income. tsp700IIStatistics uses
 * the StarIoExt Star Line builder at 80 mm width. miniStatistics and mPopStatistics collect raw
 * bytes in a CommandDataList; the former passes them through CommandUtil.fixCP850, and the latter
 * adds the logo through CommandUtil.appendMPopBitmap. Each call reads the date at call time and
 * keeps no state between calls.
 */
package com.android.BuergerBus.TicketPrinter.commands;

import android.graphics.Bitmap;

import com.android.BuergerBus.TicketPrinter.PaperWidth;
import com.android.BuergerBus.fileOperations.elements.StatisticData;
import com.android.BuergerBus.fileOperations.elements.Statistics;
import com.android.BuergerBus.util.NumUtil;
import com.android.BuergerBus.util.StringUtil;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class StatisticsCommandCreator {
	/**
	 * The Star Line receipt always scales the logo to PaperWidth.WIDTH_80_MM, whatever width the
	 * caller uses elsewhere. Each statistics row is printed as StatisticData.toString() returns
	 * it.
	 */
	public static byte[] tsp700IIStatistics(Statistics statistics, String driverName, Bitmap logotopfigure) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		// Always two decimals, so 12.5 prints as 12.50, or 12,50 when the default locale is
		// German.
		DecimalFormat df = new DecimalFormat("0.00");
		// Text goes in as code page 1252, so the logo's bitmap data is not converted.
		Charset charset = Charset.forName("windows-1252");

		ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);

		builder.beginDocument();
		
		// The code page is set before any text, so the windows-1252 bytes below are read in that
		// code page.
		builder.appendCodePage(ICommandBuilder.CodePageType.CP1252);
		builder.appendInternational(ICommandBuilder.InternationalType.Germany);
		builder.appendCharacterSpace(0);
		
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
		builder.appendBitmap(logotopfigure, false, PaperWidth.WIDTH_80_MM.maxPixelWidth(), true);
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);

		builder.append("--- Statistik ---\n".getBytes(charset));
		
		builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
		
		builder.append(("Fahrer: " + driverName + "\n").getBytes(charset));
		builder.append((sdf.format(new Date()) + "\n\n").getBytes(charset));
		builder.append(("Ticketart       Anzahl Einnahmen\n").getBytes(charset));
		
		for (StatisticData data : statistics.getStats()) {
			builder.append((data.toString() + "\n").getBytes(charset));
		}
		
		builder.append(("--------------------------------\n").getBytes(charset));
		// Both total labels are 20 characters including their trailing spaces, so the two values
		// start at the same column.
		builder.append(("Tickets gesamt:     " + statistics.getTotalTicketCount() + "\n").getBytes(charset));
		builder.append(("Einnahmen gesamt:   " + df.format(statistics.getTotalIncome()) + "\n").getBytes(charset));
		builder.append("\n\n\n\n".getBytes(charset));
		
		builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

		builder.endDocument();
		
		return builder.getCommands();
	}
	
	/**
	 * Builds the same receipt for a 58 mm printer from raw bytes. Logo commands come first from
	 * CommandUtil.bitmapPrintCommands, then escape sequences and text encoded with the platform
	 * default charset.
	 */
	public static byte[] miniStatistics(Statistics statistics, String driverName, Bitmap logotopfigure) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		DecimalFormat df = new DecimalFormat("0.00");
		
		CommandDataList list = new CommandDataList();
		
		list.add(CommandUtil.bitmapPrintCommands(logotopfigure, PaperWidth.WIDTH_58_MM));
		list.add(0x1D, 'W', 0xFFFFFF80, 3);
		
		list.add(0x1B, 0x61, 1);
		list.add(0x1B, 0x52, 2);
		
		list.add("--- Statistik ---\n".getBytes());
		
		list.add(0x1B, 0x61, 0);
		list.add(("Fahrer: " + driverName + "\n").getBytes());
		list.add((sdf.format(new Date()) + "\n\n").getBytes());
		list.add(("Ticketart       Anzahl Einnahmen\n").getBytes());
		
		for (StatisticData data : statistics.getStats()) {
			list.add((data.toString() + "\n").getBytes());
		}
		
		list.add(("--------------------------------\n").getBytes());
		list.add(("Tickets gesamt:     " + statistics.getTotalTicketCount() + "\n").getBytes());
		list.add(("Einnahmen gesamt:   " + df.format(statistics.getTotalIncome()) + "\n").getBytes());
		list.add("\n\n\n\n".getBytes());
		
		// src and commands are both sized from list.size(), so fixCP850 gets an input and an
		// output of equal length and the result holds one byte per collected byte.
		Byte[] src = new Byte[list.size()];

		byte[] commands = new byte[list.size()];
		
		list.toArray(src);
		
		// ArrayUtils.toPrimitive unboxes the Byte[] copy of the list into a byte[] for fixCP850,
		// which fills commands.
		CommandUtil.fixCP850(ArrayUtils.toPrimitive(src), commands);
		
		return commands;
	}

	/**
	 * For this printer, text is added as strings to a list bound to windows-1252. The totals lines
	 * are aligned by padding each label to 31 minus the value's digit count.
	 */
	public static byte[] mPopStatistics(Statistics statistics, String driverName, Bitmap logotopfigure) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        DecimalFormat df = new DecimalFormat("0.00");
        String sumTickets;
        String totalIncome;
        // Target line width in characters for each totals line.
        int maxStringSize = 31;

        // Text goes in as code page 1252, so the logo's bitmap data is not converted.
        CommandDataList list = new CommandDataList(Charset.forName("windows-1252"));

        CommandUtil.appendMPopBitmap(list, logotopfigure);

        list.add(0x1B, 0x20, 0);        //Spaltenabstand auf 0 setzen

		list.add(0x1B, 0x1D, 0x61, 1);
		
		list.add(0x1B, 0x1D, 0x74, 32);
		list.add("\n\n");
		list.add("--- Statistik ---\n\n\n");
		
		list.add(0x1B, 0x1D, 0x61, 0);

		list.add("Fahrer: " + driverName + "\n");
		list.add(sdf.format(new Date()) + "\n\n");
		list.add(("Ticketart       Anzahl Einnahmen\n"));
		
		for (StatisticData data : statistics.getStats()) {
			list.add(data.toString() + "\n");
		}

		list.add("\n");
        // For example, 125 tickets has 3 digits, so size is 28, and that size is passed to
        // padStringRight for the 15-character label "Tickets gesamt:" before the count is
        // appended.
        int digits = NumUtil.getNumDigits(statistics.getTotalTicketCount());
        int size = maxStringSize - digits;
        sumTickets = StringUtil.padStringRight("Tickets gesamt:", size, ' ', size);
		list.add(sumTickets + statistics.getTotalTicketCount() + "\n");
		// Here the digit count comes from NumUtil.getNumDigits on the raw income, while the
		// printed value is the df.format text with a separator and two decimals.
		digits = NumUtil.getNumDigits(statistics.getTotalIncome());
        size = maxStringSize - digits;
        totalIncome = StringUtil.padStringRight("Einnahmen gesamt:", size, ' ', size);
		list.add(totalIncome + df.format(statistics.getTotalIncome()) + "\n");
		
		list.add("\n\n\n\n\n\n");
		
		list.add(27, 100, 3);

		// getByteArray returns everything added to the list, in the order it was added.
		return list.getByteArray();
	}
}
