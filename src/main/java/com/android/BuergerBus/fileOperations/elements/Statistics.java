/*
 * Aggregates a list of StatisticData rows into totals; the list is held by reference and an empty
 * list yields 0 for both.
 */
package com.android.BuergerBus.fileOperations.elements;

import java.util.List;

public class Statistics {
	
	private List<StatisticData> stats;


	public Statistics(List<StatisticData> stats) {
		super();
		this.stats = stats;
	}
	
	/**
	 * Liefert die Summe der verkauften Tickets.
	 * @return Ticketanzahl
	 */
	public int getTotalTicketCount() {
		int totalTicketCount = 0;
		
		for(StatisticData sd : stats) {
			if(!sd.isCancelled() && sd.isCountInStats())
				totalTicketCount += sd.getCount();
		}
		
		return totalTicketCount;
	}
	
	/**
	 * Liefert die Summe der erworbenen Geldmittel
	 * @return Geldmittelsumme
	 */
	public float getTotalIncome() {
		float totalIncome = 0;
		
		for(StatisticData sd : stats) {
			// Rows excluded from stats still add income here; only cancelled rows are skipped, and
			// the sum is kept in float.
			if(!sd.isCancelled())
				totalIncome += sd.getIncome();
		}
		
		return totalIncome;
	}

	public List<StatisticData> getStats() {
		return stats;
	}

	public void setStats(List<StatisticData> stats) {
		this.stats = stats;
	}

}
