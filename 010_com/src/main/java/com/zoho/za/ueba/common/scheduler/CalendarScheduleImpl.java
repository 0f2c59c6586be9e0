/*
 * Holds a calendar-based recurrence (repeat frequency, time of day, weekday or weekday mask, week,
 * day of month and month) and turns it into a "Calendar" persistence row and a first fire time.
 * Setters only store values, except setDateOfMonth, which rewrites days 29 to 31 as an offset from
 * the month's end and sets the reverse flag. Both getConfigRow and getInitialScheduleTime call
 * validate first, so a repeat frequency and the inherited units of time must be set before either
 * is called. The fire time starts from now and applies each set field in turn, rolling forward a
 * week, month or year when a weekday, day-of-month or month result falls before now.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.util.Date;

import org.joda.time.DateTime;

public class CalendarScheduleImpl extends UEBABaseScheduleImpl
{
	private RepeatFrequency repeatFrequency = null;
	private int dayOfWeek = -1; //one based days of the week. Local based 1=sunday.

	private int dateOfMonth = -1; //valid range 1-31, 29-31 would need to be converted to the corresponding "this many days before the end of this month" values
	private int monthOfYear = -1;
	private int yearOfDecade = -1;
	/**
	 * Counted in the units returned by getUnitsOfTime; getInitialScheduleTime scales it to
	 * milliseconds past midnight.
	 */
	private long timeOfDay = 0;
	/**
	 * Minus one leaves the week of the weekyear unchanged when the first fire time is computed.
	 */
	private long week = -1;

	private boolean useDateInReverse = false; //This is necessary to deal with how Calendar is set up for "this many days before end of month".

	public static enum RepeatFrequency
	{
		DAILY("DAILY"),
		WEEKLY("WEEKLY"),
		MONTHLY("MONTHLY");

		String frequency = null;
		private RepeatFrequency(String type)
		{
			this.frequency = type;
		}
		public String getFrequency() 
		{
			return this.frequency;
		}
	}

	public CalendarScheduleImpl(String scheduleName, String className) 
	{
		this(scheduleName,className,"No description");
	}

	public CalendarScheduleImpl(String scheduleName, String className, String scheduleDescription)
	{
		super(scheduleName, className, scheduleDescription);
	}

	@Override
	public Row getConfigRow() throws Exception
	{
		// Without a frequency or unit of time no row is built, and the method throws instead of
		// returning a partial row.
		if(validate())
		{
			Row row = new Row("Calendar");
			row.set("SCHEDULE_ID", this.scheduleRow.get("SCHEDULE_ID"));
			row.set("REPEAT_FREQUENCY",	this.getRepeatFrequency().getFrequency());
			row.set("TIME_OF_DAY", this.getTimeOfDay());
			row.set("UNIT_OF_TIME",	this.getUnitsOfTime().getCondnString());
			row.set("DAY_OF_WEEK", this.getDayOfWeek());
			row.set("WEEK",	this.getWeek());
			row.set("DATE_OF_MONTH", this.getDateOfMonth());
			row.set("MONTH_OF_YEAR", this.getMonthOfYear());
			row.set("YEAR_OF_DECADE", this.getYearOfDecade());
			row.set("USE_DATE_IN_REVERSE", this.useDateInReverse());
			return row;
		}
		throw new Exception("Exception in CalendarScheduleImpl.getConfigRow()");
	}

	public void setRepeatFrequency(RepeatFrequency frequency)
	{
		this.repeatFrequency = frequency;
	}

	public RepeatFrequency getRepeatFrequency()
	{
		return this.repeatFrequency;
	}

	public long getTimeOfDay()
	{
		return this.timeOfDay;
	}

	public void setTimeOfDay(long timeOfDay)
	{
		this.timeOfDay = timeOfDay;
	}

	public int getDayOfWeek()
	{
		return this.dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek)
	{
		this.dayOfWeek = dayOfWeek;
	}

	public Long getWeek() 
	{
		return this.week;
	}

	public void setWeek(long week)
	{
		this.week = week;	
	}
	
	public int getDateOfMonth()
	{
		return this.dateOfMonth;
	}

	public void setDateOfMonth(int dateOfMonth)
	{
		// Example: 31 is stored as 0 and 29 as 2, with the reverse flag set;
		// getInitialScheduleTime subtracts the stored value from the month's last day, so 0 gives
		// the last day in any month. Days below 29 are stored as given and clear the flag.
		if (dateOfMonth >= 29)
		{
			dateOfMonth = 31-dateOfMonth;
			setUseDateInReverse(true);
		}
		else
		{
			setUseDateInReverse(false);
		}
		this.dateOfMonth = dateOfMonth;
	}

	public int getMonthOfYear()
	{
		return this.monthOfYear;
	}

	public void setMonthOfYear(int monthOfYear)
	{
		this.monthOfYear = monthOfYear;
	}

	public int getYearOfDecade()
	{
		return this.yearOfDecade;
	}

	public void setYearOfDecade(int yearOfDecade)
	{
		this.yearOfDecade = yearOfDecade;
	}
	
	public boolean useDateInReverse()
	{
		return this.useDateInReverse;
	}

	public void setUseDateInReverse(boolean useDateInReverse)
	{
		this.useDateInReverse = useDateInReverse;
	}

	
	@Override
	public java.util.Date getInitialScheduleTime() 
	{
		Date currentDate = new Date();
		
		// Without a frequency and unit the schedule cannot be resolved, so the current time is
		// returned as the first run.
		if(!validate())return currentDate;
		

		Long currentMillis = System.currentTimeMillis();
		DateTime date = new DateTime(currentDate);
		
		// Replaces the clock time with timeOfDay scaled to milliseconds, e.g. HOURS with 2 gives
		// 7,200,000 ms, which is 02:00. Any other unit keeps the current clock time.
		switch(getUnitsOfTime())
		{
	    	case HOURS:
	    		date = date.withMillisOfDay(new Long(getTimeOfDay()).intValue() * 60 * 60 *1000);
	    		break;
	    		
	    	case MINUTES:
	    		date = date.withMillisOfDay(new Long(getTimeOfDay()).intValue() * 60  *1000);
	    		break;
	    		
	    	case SECONDS:
	    		date = date.withMillisOfDay(new Long(getTimeOfDay()).intValue() * 1000);
	    		break;
		}
		
		if(getDayOfWeek() > 0)
		{
			// Joda numbers Monday 1 to Sunday 7 while dayOfWeek counts Sunday as 1, so 1 maps to 7
			// and values 2 to 7 drop by one in the else branch.
			if(getDayOfWeek() == 1)
			{
				date = date.withDayOfWeek(7);
			}
			else if(getDayOfWeek() >= 8)
			{
				// Values of 8 and above are read as a mask of several days and decoded into an
				// array of day values.
				int[] daysOfWeekArray = CalendarRowConfig.decodeDaysOfWeekMask(getDayOfWeek());
				
				int currentDayOfWeek = date.getDayOfWeek();
				
				// Converts today into the decoded scale, where Monday is 7 and each other Joda day
				// drops by one; decoded values map back by adding one, with 8 wrapping to Monday.
				if(currentDayOfWeek == 1)
				{
					currentDayOfWeek = 7;
				}
				else
				{
					currentDayOfWeek --;
				}
				
				// pick the first selected day that is not already past
				int i;
				// Example: now is Wednesday 10:00, time of day 09:00, decoded entries 2 and 4
				// (Wednesday, Friday). Today is 2; Wednesday 09:00 is before now, so Friday 09:00
				// is taken.
				for(i = 0; i < daysOfWeekArray.length; i++)
				{
					if(currentDayOfWeek <= daysOfWeekArray[i])
					{
						DateTime datecheck = null;
						if((daysOfWeekArray[i] + 1) == 8)
						{
							datecheck = date.withDayOfWeek(1);
						}
						else
						{
							datecheck = date.withDayOfWeek((daysOfWeekArray[i] + 1));
						}
						
						if(datecheck.getMillis() >= currentMillis)
						{
							date = date.withDayOfWeek(datecheck.getDayOfWeek());
							break;
						}
					}
				}
				// No entry was still ahead this week, so the first entry is used and, if that
				// lands before now, the check below moves it a week on.
				if(i == daysOfWeekArray.length)
				{
					if((daysOfWeekArray[0] + 1) == 8)
					{
						date = date.withDayOfWeek(1);
					}
					else
					{
						date = date.withDayOfWeek(daysOfWeekArray[0] + 1);
					}
				}
			}
			else
			{
				date = date.withDayOfWeek(getDayOfWeek() - 1);
			}
			
			// Shared by all weekday branches: a weekday already past this week rolls to the same
			// day next week.
			if(date.getMillis() < currentMillis)
			{
				date = date.plusWeeks(1);
			}
		}
		
		if(getWeek() > -1)
		{
			// No roll-forward follows this step.
			date = date.withWeekOfWeekyear(getWeek().intValue());
		}
		
		if(getDateOfMonth() > -1)
		{
			if(useDateInReverse())
			{
				// Last day of the current month minus the stored offset; a stored 0 in April gives
				// the 30th.
				date = date.withDayOfMonth(date.getChronology().dayOfMonth().getMaximumValue(date.getMillis()) - getDateOfMonth());
			}
			else
			{
				date = date.withDayOfMonth(getDateOfMonth());
			}
			// A day already past this month moves to the same day of the next month.
			if(date.getMillis() < currentMillis)
			{
				date = date.plusMonths(1);
			}
		}
		
		if(getMonthOfYear() > -1)
		{
			// Joda months run 1 to 12; a month already past moves to the next year.
			date = date.withMonthOfYear(getMonthOfYear());
			if(date.getMillis() < currentMillis)
			{
				date = date.plusYears(1);
			}
		}
		
		return date.toDate();
	}

	/**
	 * Only the repeat frequency and units of time are required; other fields may stay at their
	 * unset defaults.
	 */
	private boolean validate() {
		if(getRepeatFrequency() == null)
		{
			return false;
		}
		else if(getUnitsOfTime() == null)
		{
			return false;
		}
		return true;
	}
}
