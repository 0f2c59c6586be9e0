package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public class ReportDataSource implements JRDataSource
{

    /**
     * The table data
     */
    protected ArrayList<Object> tableData = new ArrayList<Object>();

    /**
     * Starts at -1 so the first next() moves to row 0 before any field is read.
     */
    protected int index = -1;

    protected ReportStatusUpdater status = null;

    /**
     * Gets the field value for the current position.
     * @return the field value as a String, "" for a non-numeric field name, or null if it is missing.
     */

    public Object getFieldValue(JRField field)
    {
        try
        {
            // Field names are 1-based column numbers: field "3" reads element 2 of the current
            // row.
            int fieldId = Integer.valueOf(field.getName());
            Object data = ((ArrayList) tableData.get(index)).get(fieldId - 1);

            if (data instanceof String)
            {
                return data;
            }
            else
            {
                // Non-String values are converted with String.valueOf, so a null cell becomes the
                // text "null".
                return String.valueOf(data);
            }
        }
        catch (NumberFormatException e)
        {
            return "";
        }
        catch (IndexOutOfBoundsException e)
        {
            // Also reached when next() has not been called yet, since index -1 is out of range.
            return null;
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Moves the cursor to the next position.
     * @return true if there is a next position, false if the cursor is out of data.
     */

    public boolean next()
    {
        // A force stop ends the iteration without moving the cursor.
        if (status != null && status.isForceStop())
        {
            return false;
        }
        index += 1;
        if (index < tableData.size())
        {
            if (status != null)
            {
                // One completed entry is counted for each row handed out.
                status.incrementCompletedEntries();
            }
            return true;
        }
        return false;
    }

    /**
     * Adds a row of data.
     * @param list the column values of the row
     */

    public void addRow(ArrayList list)
    {
        tableData.add(list);
    }

    /**
     * Returns all added rows.
     * @return ArrayList
     */

    public ArrayList getDataList()
    {
        return tableData;
    }

    /**
     * status must be non-null. The rows held now are added to any total already on the updater:
     * 100 existing plus 40 rows gives 140. Rows added later are not counted.
     */
    public void setStatusUpdater(ReportStatusUpdater status)
    {
        this.status = status;
        status.updateReportStatus(1);

        long total = status.getTotalEntries();
        if (total != 0)
        {
            status.setTotalEntries(total + tableData.size());
        }
        else
        {
            status.setTotalEntries(tableData.size());
        }
    }

}
