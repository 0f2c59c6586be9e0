package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.util.CommonUtil;

public class UEBAAuthHandler
{
	private UEBAAuthHandler()
	{
	}

	/**
	 * The account of a login: its AaaLogin row with the AaaPasswordStatus row (UPDATEDTIME: last change of the password).
	 * The service name is accepted for every account (one realm).
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("AaaPasswordStatus", "*"));
		query.addJoin(new Join("AaaLogin", "AaaPasswordStatus", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
		if (domainName != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
		}
		query.setCriteria(criteria);
		return CommonUtil.getPersistence().get(query);
	}
}
