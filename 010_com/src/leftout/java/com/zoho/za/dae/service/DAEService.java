/*
 * Hooks the engine into the service lifecycle. create reads the stored indexPath configuration
 * value and gives it to DAEUtils before StandaloneService.init runs. start then registers the IP
 * fields and builds the event tree. destroy delegates to StandaloneService, and stop does nothing.
 */
package com.zoho.za.dae.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.retriever.EventTreeManager;
import com.zoho.za.dae.threat.ThreatManager;
import com.zoho.za.dae.utils.DAEUtils;

public class DAEService implements Service 
{
	@Override
	public void create(DataObject dataObj) throws Exception 
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("IndexConfigurations")); 
		sql.addSelectColumn(Column.getColumn("IndexConfigurations", "*")); 
		sql.setCriteria(new Criteria(Column.getColumn("IndexConfigurations", "CONF_NAME"), "indexPath", 0));
		DataObject dataObject = DataAccess.get(sql);
		// The first matching row is used; the path must be set before init starts the node and
		// indexer.
		Row row = dataObject.getFirstRow("IndexConfigurations");
		String oldIndicesPath = (String) row.get("CONF_VALUE");
		DAEUtils.setOldIndicesPath(oldIndicesPath);
		StandaloneService.init();
	}

	@Override
	public void destroy() {
		StandaloneService.destroy();
	}

	@Override
	public void start() throws Exception {
		// Both column names are registered together as IP-bearing fields for threat handling.
		String[] ipFields = { "REMOTEIP", "REMOTEHOST" };
		ThreatManager.addIpField(ipFields);
		EventTreeManager.frameEventTree();
	}

	@Override
	public void stop() throws Exception {
		
		
	}
	
}
