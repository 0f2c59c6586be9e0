/*
 * Builds the type-specific part of an alert profile from its database row, choosing the class by
 * comparing the stored ALERT_PROFILE_TYPE with enum ordinals. It returns null for an unknown code,
 * or when construction throws, in which case the exception is logged.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;

public class AlertProfileTypeFactory {

	private AlertProfileTypeFactory() {}

	public static AlertProfileType getAlertTypeInstance(Row profileRow) {

		Integer type = (Integer) profileRow.get("ALERT_PROFILE_TYPE");
		AlertProfileType alertProfileType = null;

		try {
			if (type.equals(AlertProfileTypes.REPORT.ordinal())) {

				alertProfileType = new ReportBased(profileRow);

			} else if (type.equals(AlertProfileTypes.CARD.ordinal())) {

				alertProfileType = new CardBased(profileRow);

			} else if (type.equals(AlertProfileTypes.ENTITY.ordinal())) {

				alertProfileType = new EntityBased();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return alertProfileType;
	}

}
