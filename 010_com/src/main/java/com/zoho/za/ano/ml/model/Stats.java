/*
 * Keeps rolling counters: one value list per constructor slot, advanced by incrementWeeks, which
 * pads each list with 0 and drops old entries past five weeks, plus per-month 35-slot day-presence
 * arrays filled by addDailyEntry with older months evicted.
 */
package com.zoho.za.ano.ml.model;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Stats implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<List<Integer>> weekendCount;
	private int noOfWeeks;
	private int incrementDate = 0;
	private Map<Integer, int[]> dailyCount;
	private int dayIndex = -1;

	public Stats(int daysInWeekend) {
		if (daysInWeekend > 0) {
			this.weekendCount = new ArrayList<List<Integer>>();
			for (int i = 0; i < daysInWeekend; i++) {
				List<Integer> list = new LinkedList<Integer>();
				this.weekendCount.add(list);
			}
		}
		this.noOfWeeks = 0;
		this.dailyCount = new HashMap<Integer, int[]>();
	}

	public List<List<Integer>> getWeekendCount() {
		return weekendCount;
	}

	public int getNoOfWeeks() {
		return noOfWeeks;
	}

	public Map<Integer, int[]> getDailyCount() {
		return dailyCount;
	}

	public int getDayIndex() {
		return dayIndex;
	}

	/**
	 * Needs a positive constructor count and an index below it; a value equal to the list's last
	 * entry is skipped, compared numerically after unboxing.
	 */
	public void addEntry(int index, int value) {
		List<Integer> list = this.weekendCount.get(index);
		if (list.size() == 0 || list.get(list.size() - 1) != value) {
			list.add(value);
		} else {
			return;
		}
	}

	public void addDailyEntry(DayOfWeek day, int dayOfMonth, int month) {
		// Slot is the week-of-month row times seven plus the weekday: the 15th on a Wednesday
		// gives 2*7+2=16, and the 31st on a Sunday gives 34, the last slot.
		dayIndex = ((dayOfMonth - 1) / 7) * 7 + day.getValue() - 1;
		if (dailyCount.containsKey(month)) {
			int[] count = dailyCount.get(month);
			count[dayIndex] = 1;
		} else {
			int[] count = new int[35];
			count[dayIndex] = 1;
			dailyCount.put(month, count);
			// keep only the last four months, wrapping around the year
			if (dailyCount.size() > 4) {
				// Eviction runs only when a month is first seen, removing the month four back: 7
				// drops 3, 2 drops 10.
				if (month > 4) {
					dailyCount.remove(month - 4);
				} else {
					dailyCount.remove(month + 8);
				}
			}
		}
	}

	public void incrementWeeks(int dayOfMonth) {
		// Repeated calls with the same day of month count as one week; the initial 0 lets the
		// first call through.
		if (dayOfMonth == this.incrementDate) {
			return;
		}
		this.incrementDate = dayOfMonth;
		this.noOfWeeks++;
		for (int i = 0; this.weekendCount != null && i < this.weekendCount.size(); i++) {
			List<Integer> list = this.weekendCount.get(i);
			if (list.size() < this.noOfWeeks) {
				list.add(0);
			}
			// Once the week count passes five, one oldest entry per extra week is removed before
			// the count is capped at five.
			for (int j = this.noOfWeeks; j > 5; j--) {
				list.remove(0);
			}
		}
		if (this.noOfWeeks > 5) {
			this.noOfWeeks = 5;
		}
	}
}
