package com.zoho.za.ueba.server.report;

public enum AnomalyType 
{
	/**
	 * The numeric codes are what getAnomalyType maps back, so they must stay in step with that
	 * method.
	 */
	TIME(1, "ueba.reports.time_anomaly"),
	COUNT(2,"ueba.reports.count_anomaly"),
	PATTERN(3,"ueba.reports.pattern_anomaly");
	
	private int type;
	private String nameKey;
	
	AnomalyType(int type , String nameKey){
		this.type=type;
		this.nameKey=nameKey;
	}
	public int getType() {
		return type;
	}	
	
	public String getNameKey() {
		return this.nameKey;
	}
	
	/**
	 * This static method returns the AnomalyType with the corresponding integer anomalytype
	 * @param anomalytype Integer specifying the type of AnomalyType
	 * @return AnomalyType 
	 */
	public static AnomalyType getAnomalyType(int anomalytype) 
	{ 
		if(anomalytype==1)
		{
			return TIME;
		}
		if(anomalytype==2)
		{
			return COUNT;
		}
		if(anomalytype==3)
		{
			return PATTERN;
		}
		else
		{
			return null;
		}
	 }
}
