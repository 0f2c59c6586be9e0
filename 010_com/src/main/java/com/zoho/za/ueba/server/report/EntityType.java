package com.zoho.za.ueba.server.report;

public enum EntityType 
{
	USER(0, "ueba.common.user"),
	HOST(1, "ueba.common.host");
	
	private int type;
	private String nameKey;
	
	EntityType(int type , String nameKey)
	{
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
	 * This static method returns the EntityType with the corresponding integer type
	 * @param type Integer specifying the type of EntityType
	 * @return EntityType
	 */
	public static EntityType getType(int type) 
	{ 
		if(type==0)
		{
			return USER;
		}
		else
		{
			return HOST;
		}
	 }
}
