/*
 * Ties this module into the host framework's service lifecycle. create first loads product details
 * and variables, then reads the indexPath value from IndexConfigurations into DAEUtils. Next it
 * renames local search-node rows from "localhost" to the real host name and starts
 * StandaloneService. A failure in the first two steps is printed and does not stop create. start
 * brings up the threat executors, the MapDB threat content and the event tree; destroy hands off
 * to StandaloneService, and stop does nothing.
 */
package com.zoho.za.dae.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.retriever.EventTreeManager;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.action.ThreatScheduleExecutorServiceAPI;
import com.zoho.za.dae.threat.data.MapDBThreatContent;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.Iterator;

public class DAEService implements Service
{

    @Override
    public void create(DataObject arg0) throws Exception
    {
        try
        {
            DAEUtils.loadBundledProductDetails();
            DAEUtils.reloadVariables();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

        }

        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("IndexConfigurations"));
            sql.addSelectColumn(Column.getColumn("IndexConfigurations", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("IndexConfigurations", "CONF_NAME"), "indexPath", QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(sql);
            // The query matches the single CONF_NAME "indexPath"; its CONF_VALUE becomes the old
            // indices path.
            Row row = dataObject.getFirstRow("IndexConfigurations");
            String oldIndicesPath = (String)row.get("CONF_VALUE");
            DAEUtils.setOldIndicesPath(oldIndicesPath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        updateHostDetailsInESTable();
        StandaloneService.init();

    }

    /**
     * Rewrites node rows whose HOST_NAME is "localhost". For host Srv01, the node name
     * localhost-node1 becomes srv01-node1 and the host becomes srv01. All rows are written back in
     * one update, and any error is only printed.
     */
    private void updateHostDetailsInESTable()
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"), "localhost", QueryConstants.EQUAL);  //No i18n
            DataObject dO = DataAccess.get(ESConstants.getEsnodeDetailsTable(), crit);
            int size = dO.size(ESConstants.getEsnodeDetailsTable());
            // A size of -1 ends the method early, before anything is changed or written.
            if (size == -1)
            {
                return;
            }
            Iterator itr = dO.getRows(ESConstants.getEsnodeDetailsTable());
            while (itr.hasNext())
            {
                Row row = (Row)itr.next();
                row.set("HOST_NAME", ESClusterUtil.getlocalHostName().toLowerCase());  //No i18n
                String nodeName = row.get("NODE_NAME").toString();  //No i18n
                nodeName = nodeName.replace("localhost", ESClusterUtil.getlocalHostName());
                row.set("NODE_NAME", nodeName.toLowerCase());
                dO.updateRow(row);
            }
            DataAccess.update(dO);
        }
        catch (Exception e)
        {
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
        // The order is threat action executor, schedule executor, threat content, event tree; an
        // exception stops the rest and reaches the caller.
        ThreatActionExecutorServiceAPI.init();
        ThreatScheduleExecutorServiceAPI.initStatic();
        MapDBThreatContent.init();
        EventTreeManager.frameEventTree();
    }

    @Override
    public void stop() throws Exception
    {
    }

}
