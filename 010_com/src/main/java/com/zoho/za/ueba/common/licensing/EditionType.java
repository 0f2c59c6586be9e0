/*
 * The ordinals, Free 0 through ExtendedTrial 3, serve as LicenseUtil's subscription codes.
 */
package com.zoho.za.ueba.common.licensing;

public enum EditionType
{
	Free,
	Trial,
	Standard,
	ExtendedTrial;
}
