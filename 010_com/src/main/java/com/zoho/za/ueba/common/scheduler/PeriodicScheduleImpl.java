/*
 * Describes a fixed-interval schedule with a period, an optional end date and a start date that
 * defaults to creation time. It turns these into a "Periodic" persistence row, which
 * getConfigRow() builds only after validate() confirms that a period and a unit of time are set
 * and throws otherwise.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.persistence.Row;

import java.util.Date;

public class PeriodicScheduleImpl extends UEBABaseScheduleImpl
{
	private Date	startDate = new Date();
	private Date	endDate = null;
	private Long	timePeriod = null;
	
	public PeriodicScheduleImpl(String scheduleName, String className)
	{
		this(scheduleName,className,"No description");
	}

	public PeriodicScheduleImpl(String scheduleName, String className,String description)
	{
		super(scheduleName, className, description);
	}
	
	@Override
	public Row getConfigRow() throws Exception
	{
		if(validate())
		{
			Row row = new Row("Periodic");
			row.set("SCHEDULE_ID", this.scheduleRow.get("SCHEDULE_ID"));
			// A null start date leaves START_DATE unset, while a null end date is written
			// explicitly as null. Both dates are formatted with the inherited DATEFORMAT.
			if(this.getStartDate() != null)
			{
				row.set("START_DATE", this.DATEFORMAT.format(this.getStartDate()));
			}	
			row.set("END_DATE", this.endDate == null ? null : this.DATEFORMAT.format(this.endDate));
			row.set("TIME_PERIOD", this.getTimePeriod());
			row.set("UNIT_OF_TIME",	this.getUnitsOfTime().getCondnString());
			row.set("EXECUTE_IMMEDIATELY", this.isExecuteImediately());
			return row;
		}
		throw new Exception("Exception in PeriodicScheduleImpl.getConfigRow()");
	}

	private boolean validate() 
	{
		if(this.getTimePeriod() != null && this.getUnitsOfTime() != null)
		{
			return true;
		}
		return false;
	}

	public Date getStartDate() 
	{
		return startDate;
	}

	public void setStartDate(Date startDate) 
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate) 
	{
		this.endDate = endDate;
	}
	
	public Long getTimePeriod() 
	{
		return timePeriod;
	}

	/**
	 * The long parameter is boxed, so once set the period is non-null and validate() can pass.
	 */
	public void setTimePeriod(long timePeriod) 
	{
		this.timePeriod = timePeriod;
	}

}
