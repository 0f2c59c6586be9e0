/*
 * Maps syslog severity numbers 0 to 7 to named levels, with OTHERS for any other number.
 */
package com.zoho.za.ueba.client.api.es.esdataprocess.logseverities;

public enum SysLogSeverity 
{
	EMERGENCY(0),ALERT(1),CRITICAL(2),ERROR(3),WARNING(4),NOTICE(5),INFORMATION(6),DEBUG(7),OTHERS(-1);
	
	SysLogSeverity(int value){
		
			this.value = value;
		}

	/**
	 * Unmatched numbers such as 9 yield OTHERS, never null.
	 */
	public static SysLogSeverity getType(int val)
	{
		for(SysLogSeverity sev : values())
		{
			if(sev.value == val)
			{
				return sev;
			}
		}
		return SysLogSeverity.OTHERS;
	}
	
	private final int value;
	 
    public int getValue() {return value;}
	}
