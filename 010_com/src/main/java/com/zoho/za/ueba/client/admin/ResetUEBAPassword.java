/*
 * Command-line tool that starts the persistence layer on its own and sets the "admin" account's
 * password back to "admin". It then unblocks the admin account and marks its AaaUserStatus row
 * ACTIVE. On any failure it prints a message and rethrows, and in every case it stops the database
 * before returning.
 */
package com.zoho.za.ueba.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.PrintWriter;

public class ResetUEBAPassword {

    public static void main(String[] args) throws Exception {
        PrintWriter out = new PrintWriter(System.out, true);
        StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
        try {
            standAlonePersistence.startServer();
            AuthUtil.changePasswordForUser("admin", "System", null, "admin", "Log360 UEBA Authentication");

            ADSAuthenticatorUtil.unblockAdminAccount();
            // Finds the admin's USER_ID by login NAME. If no row matches, the resulting exception
            // goes to the catch below and is reported.
            Row adminRow = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", 0)).getFirstRow("AaaLogin");
            Long adminId = (Long) adminRow.get("USER_ID");
            UpdateQueryImpl uQuery = new UpdateQueryImpl("AaaUserStatus");
            uQuery.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), adminId, 0));
            uQuery.setUpdateColumn("STATUS", "ACTIVE");
            DataAccess.update(uQuery);

        } catch (Exception e) {
            out.println("Password not Changed." + e);
            // The exception is wrapped and rethrown after printing, so the process ends with an
            // error and the success message below is never printed.
            throw new Exception(e);
        } finally {
            try {
                standAlonePersistence.stopDB();
            } catch (Exception ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            }
        }

        out.println("Password Changed to 'admin'");
        // Reached only after the finally block has stopped the database. The explicit exit ends
        // the JVM even if non-daemon threads remain.
        System.exit(0);
    }
}
