/*
 * Holds the ordered row fields of an export and yields their display names as an array, position
 * for position.
 */
package com.zoho.za.ueba.client.api.export;

import java.util.ArrayList;
import java.util.List;

public class FieldDetails
{
    private List<ReportsFieldInfo<?>> rowFieldList = new ArrayList<>();

    public List<ReportsFieldInfo<?>> getRowFieldList()
    {
        return rowFieldList;
    }

    public void setRowFieldList(ArrayList<ReportsFieldInfo<?>> rowFieldList)
    {
        // Null becomes an empty list, so getRowFieldsAsString then returns an empty array.
        this.rowFieldList = (rowFieldList != null) ? rowFieldList : new ArrayList<>();
    }

    public String[] getRowFieldsAsString()
    {
        String[] names = new String[rowFieldList.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = rowFieldList.get(i).getDisplayName();
        }
        return names;
    }
}
