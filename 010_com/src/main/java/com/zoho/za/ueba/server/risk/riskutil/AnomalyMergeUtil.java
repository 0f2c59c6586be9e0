/*
 * Maps a merge-logic code to a yes/no decision. Codes 1 and any unknown code give true, 2 gives
 * false, and 3 asks whether latest is greater than previous.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class AnomalyMergeUtil
{

	private AnomalyMergeUtil()
	{

	}

	public static boolean applyMerge(int mergeLogic, float latest, float previous)
	{
		try
		{
			switch(mergeLogic)
			{
				case 1:
					return true;
				case 2:
					return false;
				case 3:
					return latest > previous;
				default:
					return true;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
