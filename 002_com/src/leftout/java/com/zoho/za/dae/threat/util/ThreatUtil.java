/*
 * Keeps each whitelisted threat source both in a MapDB map chosen by feed type and as a row in the
 * WhiteListedSources table. Adding writes the map first and the table second, and removes the map
 * entry again if the table write fails. Deleting removes the table rows first and the map entry
 * second. Both paths file an IP value containing a hyphen under CIDR before choosing the map.
 */
package com.zoho.za.dae.threat.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.constants.MapDBMapName;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.data.MapDBThreatContent;

import org.json.JSONObject;

public class ThreatUtil {

	public static JSONObject addWhitelistedSource(ThreatSourceValue whiteListedParams, String description,
			String whiteListedBy) throws Exception {
		// A hyphenated IP value, such as a start-end range, is treated as CIDR, and the map name
		// becomes WHITELISTED_ plus that type, e.g. WHITELISTED_CIDR; valueOf throws if no such
		// constant exists.
		ThreatSourceValue newWhiteListedParams = new ThreatSourceValue(whiteListedParams.threatValue.contains("-") && whiteListedParams.threatFeedType.equals(ThreatFeedType.IP)
				? ThreatFeedType.CIDR : whiteListedParams.threatFeedType,whiteListedParams.threatValue);
		JSONObject jSONObject = MapDBThreatContent.mapAddWhitelistedSource(newWhiteListedParams,
				MapDBMapName.valueOf("WHITELISTED_" + newWhiteListedParams.threatFeedType));
		// A table row is written only when the map accepted the entry, or when the reply lists
		// overlapping ranges with OVERLAP_RANGE_TYPE 2; otherwise nothing is persisted and the
		// map's reply is returned as is.
		if (jSONObject.getString("STATUS").equalsIgnoreCase("Success")) { // Added to mapDB
			addWhitelistedSourcetoDB(whiteListedParams, description, whiteListedBy,MapDBMapName.valueOf("WHITELISTED_" + newWhiteListedParams.threatFeedType));
		} else if (jSONObject.has("OVERLAPPED_RANGES") && jSONObject.getInt("OVERLAP_RANGE_TYPE") == 2) {
			addWhitelistedSourcetoDB(whiteListedParams, description, whiteListedBy,MapDBMapName.valueOf("WHITELISTED_" + newWhiteListedParams.threatFeedType));
		}
		return jSONObject;
	}

	private static void addWhitelistedSourcetoDB(ThreatSourceValue whiteListedParams, String description, String whiteListedBy, MapDBMapName mapType)  throws Exception {
		try {
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("WhiteListedSources");
			row.set("WHITELISTED_SOURCE", whiteListedParams.threatValue);
			row.set("WHITELISTED_DESCRIPTION", description);
			// The row keeps the caller's feed type, not the CIDR type that may have been used for
			// the map.
			row.set("WHITELISTED_SOURCE_TYPE", whiteListedParams.threatFeedType);
			row.set("WHITELISTED_TIME", System.currentTimeMillis());
			row.set("WHITELISTED_BY", whiteListedBy);
			dataObject.addRow(row);
			Persistence persistence = DBManager.getPersistence();
			persistence.add(dataObject);
		}  catch (Exception e) {
			// Rolls the map entry back so the map and the table stay in step, then rethrows the
			// same exception.
			MapDBThreatContent.mapRemoveWhitelistedSource(whiteListedParams,mapType);
			throw e;
		}
	}

	public static void deleteWhitelistedSources(ThreatSourceValue whiteListedParams) throws Exception {
		Persistence persistence = DBManager.getPersistence();
		DeleteQuery deleteQuery = new DeleteQueryImpl("WhiteListedSources");
		// Matches on the source value alone, so every row holding this value is deleted whatever
		// its type.
		Criteria criteria = new Criteria(Column.getColumn("WhiteListedSources", "WHITELISTED_SOURCE"),whiteListedParams.threatValue,
				0);
		deleteQuery.setCriteria(criteria);
		persistence.delete(deleteQuery);
		ThreatSourceValue newWhiteListedParams = new ThreatSourceValue(whiteListedParams.threatValue.contains("-") && whiteListedParams.threatFeedType.equals(ThreatFeedType.IP)
				? ThreatFeedType.CIDR : whiteListedParams.threatFeedType,whiteListedParams.threatValue);
		MapDBThreatContent.mapRemoveWhitelistedSource(newWhiteListedParams,MapDBMapName.valueOf("WHITELISTED_" + newWhiteListedParams.threatFeedType));
	}
	
	public static void updateDescription(String source, String data) throws Exception {

		Persistence persistence = DBManager.getPersistence();
		UpdateQuery uq = new UpdateQueryImpl("WhiteListedSources");
		// The source argument is compared against the row ID column, not against the source value.
		Criteria crt = new Criteria(Column.getColumn("WhiteListedSources", "WHITELISTED_SOURCE_ID"),source, 0);
		uq.setCriteria(crt);
		uq.setUpdateColumn("WHITELISTED_DESCRIPTION", data);
		persistence.update(uq);
	}
}
