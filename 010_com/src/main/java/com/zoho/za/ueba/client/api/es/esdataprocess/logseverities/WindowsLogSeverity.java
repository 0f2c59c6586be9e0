/*
 * Maps Windows severity codes 0 to 4 to named levels; getType returns OTHERS for any other code,
 * and each constant keeps its code in value.
 */
package com.zoho.za.ueba.client.api.es.esdataprocess.logseverities;

public enum WindowsLogSeverity 
{
	ERROR(0),WARNING(1),INFORMATION(2),SUCCESS(3),FAILURE(4),OTHERS(-1);
	
	WindowsLogSeverity(int value){
		
			this.value = value;
		}

	public static WindowsLogSeverity getType(int val)
	{
		switch(val)
		{
		case 0: return WindowsLogSeverity.ERROR;
		case 1: return WindowsLogSeverity.WARNING;
		case 2: return WindowsLogSeverity.INFORMATION;
		case 3: return WindowsLogSeverity.SUCCESS;
		case 4: return WindowsLogSeverity.FAILURE;
		default : return WindowsLogSeverity.OTHERS;
		}
	}
	
	private final int value;
	 
    public int getValue() {return value;}
	}
