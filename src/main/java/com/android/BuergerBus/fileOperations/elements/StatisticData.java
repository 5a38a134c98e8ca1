/*
 * Holds one statistics row: item label, count, unit value, and cancelled and count-in-stats flags.
 * Income is derived as count times value. It is shown either as a plain two-decimal string or as a
 * padded text line for fixed-width output.
 */
package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.util.NumUtil;
import com.android.BuergerBus.util.StringUtil;

import java.text.DecimalFormat;

public class StatisticData {
	/** Zahlenformat der Ein-, Auszahlungsbeträge */
	private static final String INCOME_PATTERN = "0.00";
	
	private String itemType;
	private int count;
	private double value;
	private boolean isCancelled;
	private boolean countInStats;
	
	
	public StatisticData(String itemType, int count, double value) {
		this(itemType, count, value, false,true);
	}
	
	public StatisticData(String itemType, int count, double value, boolean isCancelled,
            boolean countInStats) {
		// Replaces each euro sign in the label, e.g. "Einzel 2€" becomes "Einzel 2 EUR".
		this.itemType = itemType.replace("€", " EUR");
		this.count = count;
		this.value = value;
		this.isCancelled = isCancelled;
		this.countInStats = countInStats;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public double getIncome() {
		return count * value;
	}
	
	/**
	 * A cancelled row shows "0.00" instead of its product; the separator follows the default
	 * locale of DecimalFormat.
	 */
	public String getIncomeFormatted() {
		DecimalFormat df = new DecimalFormat(INCOME_PATTERN);

		if(isCancelled())
			return df.format(0.0);
		else
			return df.format(getIncome());
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}
	
	/**
	 * Unlike getIncomeFormatted, this does not zero cancelled rows.
	 */
	@Override
	public String toString() {
		DecimalFormat df = new DecimalFormat(INCOME_PATTERN);
			
		String incomeStr = " " + df.format(getIncome());
		int numIncomeDigs = NumUtil.getNumDigits(getIncome());
		int numCountDigs = NumUtil.getNumDigits(count);
		
		// Column widths depend on digit counts: with count 12 the label is padded to 17, and the
		// count column widens as the income has fewer digits.
		return StringUtil.padStringRight(itemType, 19-numCountDigs, ' ', 19-numCountDigs) + " "
			+ StringUtil.padStringRight(count + "", 9+numCountDigs-numIncomeDigs,
					' ', 9+numCountDigs-numIncomeDigs) + " " + incomeStr;
	}

	public boolean isCountInStats() {
		return countInStats;
	}

	public void setCountInStats(boolean countInStats) {
		this.countInStats = countInStats;
	}
}
