/*
 * Holds Long identifiers for two roles, a module, an action and an action type, each fetched once
 * through DataObjectUtil.getUVHValues from a table name and a table:column:value key.
 */
package com.zoho.za.ueba.common.constants;

import com.zoho.za.ueba.client.util.DataObjectUtil;

public class UVHConstants 
{
    private UVHConstants() {}

    //    Roles
    public static final Long ROLE_ADMIN = DataObjectUtil.getUVHValues(TableName.ADS_ROLES,TableName.ADS_ROLES+":ROLE_ID:1");
    public static final Long ROLE_OPERATOR = DataObjectUtil.getUVHValues(TableName.ADS_ROLES,TableName.ADS_ROLES+":ROLE_ID:2");

    //Modules
    public static final Long MODULE_CUSTOM_REPORT = DataObjectUtil.getUVHValues(TableName.MODULE_TABLE,TableName.MODULE_TABLE+":MODULE_ID:CUSTOM");

    // Actions
    public static final Long ADSACTION_SETTINGS = DataObjectUtil.getUVHValues(TableName.ADS_ACTIONS,TableName.ADS_ACTIONS+":ACTION_ID:ID_SETTINGS");

    // Action Types
    public static final Long ADSACTIONTYPE_LHS_MENU = DataObjectUtil.getUVHValues(TableName.ADS_ACTION_TYPES,TableName.ADS_ACTION_TYPES+":TYPE_ID:LHS_MENU");
}
