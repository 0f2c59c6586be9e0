/*
 * The chart kinds a ChartDetails can carry; BAR is its default.
 */
package com.zoho.za.ueba.client.api.export;

public enum ChartType 
{
	PIE,
	BAR;
}
