/*
 * Extends FieldInfo with report display settings: a display name, flags that mark predefined, view
 * and alert fields, a size, and a sort order chosen from four constants. covertData turns values
 * into display text.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.client.api.common.FieldInfo;

import java.util.TimeZone;

public class ReportsFieldInfo<T> extends FieldInfo<T>
{
    private String displayName = null;
    private boolean isPredefined = false;
    private boolean isViewField = false;
    private boolean isAlertField = false;
    public static final int COUNT_TOP = 1;
    public static final int COUNT_LEAST = 2;
    public static final int VALUE_ASC = 3;
    public static final int VALUE_DESC = 4;
    /**
     * Stays -1 until setSize is called, and this class never checks the value.
     */
    private int size = -1;
	private int sort = COUNT_TOP;

    public String getDisplayName ()
    {
        // Falls back to fieldKey, which must then hold a String, or the cast throws
        // ClassCastException.
        if (displayName != null)
        {
            return displayName;
        }
        return (String) fieldKey;
    }

    public void setDisplayName (String displayName)
    {
        this.displayName = displayName;
    }

    public boolean isPredefined ()
    {
        return isPredefined;
    }

    public void setIsPredefined (boolean isPredefined)
    {
        this.isPredefined = isPredefined;
    }

    public boolean isViewField ()
    {
        return isViewField;
    }

    public void setIsViewField (boolean isViewField)
    {
        this.isViewField = isViewField;
    }
    
    public boolean isAlertField ()
    {
        return isAlertField;
    }

    public void setIsAlertField (boolean isAlertField)
    {
        this.isAlertField = isAlertField;
    }

    @Override
    public String toString()
    {
         return "<ReportsFieldInfo NAME="+fieldKey+" FIELD_ID="+fieldID+" DISAPLY_NAME="+displayName+" IS_PRDEFINED="+isPredefined+" IS_ALERTFIELD="+isAlertField+" IS_VIEWFIELD="+isViewField+" >";
    }

    /**
     * data must be non-null, since toString is called on it. Any value with non-empty text is
     * returned unchanged rather than converted to a String.
     */
    public Object covertData(Object data, boolean isWindows, TimeZone timeZone)
    {
        //Show a dash when there is no value
        data = data.toString().isEmpty()?"-":data;
        return data;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public void setSortBy(String string)
    {
        // Matching is exact and case-sensitive. An unknown or null string leaves the previous
        // order in place, which is COUNT_TOP by default.
        if("COUNT_TOP".equals(string))
        {
            this.sort =COUNT_TOP;
        }
        else if("COUNT_LEAST".equals(string))
        {
            this.sort =COUNT_LEAST;
        }
        else if("VALUE_ASC".equals(string))
        {
            this.sort =VALUE_ASC;
        }
        else if("VALUE_DESC".equals(string))
        {
            this.sort =VALUE_DESC;
        }
    }

    public int getSize()
    {
        return size;
    }

    public int getSortBy()
    {
        return sort;
    }
    
}
