/*
 * Implements the platform Service lifecycle for this engine. create loads product details and
 * variables, then reads the stored "indexPath" configuration value and records it as the old
 * indices path. It then rewrites this machine's rows in the node details table to the current
 * local host name and finally runs StandaloneService.init. start brings up the threat executors,
 * the threat store and the event tree, then checks for unmapped indices on a separate thread.
 * destroy delegates teardown to StandaloneService, and stop does nothing.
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
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.elastic.retriever.EventTreeManager;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.action.ThreatScheduleExecutorServiceAPI;
import com.zoho.za.dae.threat.data.ThreatStore;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DAEService implements Service
{
	private static final Logger LOGGER = Logger.getLogger(DAEService.class.getName());
	
	public DAEService()
	{
	}

	@Override
	public void create(DataObject arg0) throws Exception 
	{
		// Failures in these two loads are only printed, so create continues with whatever state
		// they left.
		try
		{	
			DAEUtils.loadBundledProductDetails();
			DAEUtils.reloadVariables();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("IndexConfigurations"));
			sql.addSelectColumn(Column.getColumn("IndexConfigurations", "*"));
			// Selects the IndexConfigurations rows whose CONF_NAME is "indexPath"; only the first
			// row's CONF_VALUE is used.
			Criteria crit = new Criteria(Column.getColumn("IndexConfigurations", "CONF_NAME"), "indexPath", 0);
			sql.setCriteria(crit);
			DataObject dataObject = DataAccess.get(sql);
			Row row = dataObject.getFirstRow("IndexConfigurations");
			String oldIndicesPath = (String) row.get("CONF_VALUE");
			DAEUtils.setOldIndicesPath(oldIndicesPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike the steps above, an exception from StandaloneService.init is not caught and
		// propagates out of create.
		updateHostDetailsInESTable();
		StandaloneService.init();
	}
	
	/**
	 * Loads node rows filtered on HOST_NAME against the lowercased local host name and on ISMASTER
	 * being true. It renames the host in the matching rows and writes all changes back in one
	 * update. Errors are printed, not thrown.
	 */
	private void updateHostDetailsInESTable() {
		try {
			Criteria crit = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"),
					ESClusterUtil.getlocalHostName().toLowerCase(), 1);
			crit = crit.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), true, 0));
			DataObject dO = DataAccess.get(ESConstants.getEsnodeDetailsTable(), crit);
			int size = dO.size(ESConstants.getEsnodeDetailsTable());
			// A size of -1 ends the method with nothing changed.
			if (size == -1) {
				return;
			}
			Iterator itr = dO.getRows(ESConstants.getEsnodeDetailsTable());
			boolean isDOUpdated = false;
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				String hostname = row.get("HOST_NAME").toString();
				String nodename = row.get("NODE_NAME").toString();

				// Example: node "localhost-node1" on a host named "Srv01" becomes host "srv01" and
				// node "srv01-node1", because the whole node name is lowercased after the replace.
				if (hostname.equalsIgnoreCase("localhost")) {
					row.set("HOST_NAME", ESClusterUtil.getlocalHostName().toLowerCase());
					String nodeName = row.get("NODE_NAME").toString();
					nodeName = nodeName.replace("localhost", ESClusterUtil.getlocalHostName());
					row.set("NODE_NAME", nodeName.toLowerCase());
					LOGGER.log(Level.INFO, "Updated localhost details in ESNodesDetails table");
					dO.updateRow(row);
					isDOUpdated = true;
				} else if (row.get("PRODUCTNAME").toString().equalsIgnoreCase(CommonUtil.getProductName().replace("ManageEngine", "").trim())) {
					LOGGER.log(Level.INFO,
							"Updated host details in ESNodesDetails table from " + hostname + " to " + ESClusterUtil.getlocalHostName().toLowerCase());
					row.set("HOST_NAME", ESClusterUtil.getlocalHostName().toLowerCase());
					row.set("NODE_NAME", nodename.replace(hostname, ESClusterUtil.getlocalHostName().toLowerCase()));
					dO.updateRow(row);
					isDOUpdated = true;
				}
			}
			// The database is written once and only when at least one row changed.
			if (isDOUpdated) {
				DataAccess.update(dO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void destroy() 
	{
		StandaloneService.destroy();
	}

	@Override
	public void start() throws Exception 
	{
		// Runs in this order; an exception from any step leaves the later ones, and the background
		// thread, unstarted.
		ThreatActionExecutorServiceAPI.init();
		ThreatScheduleExecutorServiceAPI.initStatic();
		ThreatStore.init();
		EventTreeManager.frameEventTree();
		// Runs the unmapped-index check on its own thread so start returns without waiting for it.
		new Thread()
		{
			@Override
			public void run()
			{
				ReIndexingUtil.findUnmappedIndices();
			}
		}.start();
	}

	@Override
	public void stop() throws Exception {}
}
