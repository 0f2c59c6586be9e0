/*
 * Tests the database-change window and the data migration together, across two JVMs. The parent
 * drops three scratch databases and writes a test home whose conf points at the source database.
 * It then starts Xvfb and runs this class's main in a child JVM bound to that display. The child
 * finds the window, drives it through reflection and synthetic mouse events, and prints one line
 * per dialog message it reads. The parent asserts on those lines and the exit code, then checks
 * the migrated rows, the database Save created and the rewritten conf, before dropping all three
 * databases.
 */
package com.zoho.za.ueba.common.db.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * ChangeDBServerGUI.main([false]) under an Xvfb that the test starts on a free display: the window (in a JVM of its own,
 * driven by {@link #main}) checks the connection to the local PostgreSQL, to a closed port and with no database name;
 * then the data migration of ChangeDBServer/DBMigrationUtil to a second PostgreSQL database, and the window's Save.
 */
class ChangeDBServerGUITest {
    /**
     * Base URL with the database name appended. Every connection here uses user postgres with an
     * empty password.
     */
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";

    @Test
    void windowChecksConnectionsAndTheDataMovesToASecondDatabase() throws Exception {
        // Dropping first means the child's first createDB finds no destination database.
        for (String db : new String[] {"changedb_source_test", "changedb_dest_test", "changedb_saved_test"}) {
            sql("postgres", "DROP DATABASE IF EXISTS " + db);
        }
        File home = new File("target/cdb-home").getAbsoluteFile();
        Files.createDirectories(home.toPath().resolve("conf"));
        // Save rewrites this file, and the url it holds afterwards is asserted near the end.
        Files.writeString(home.toPath().resolve("conf/database_params.conf"), "url=" + PG + "changedb_source_test\nusername=postgres\npassword=\n");
        Files.createDirectories(home.toPath().resolve("resources/ChangeDB"));
        // The message file is taken from home/resources relative to the working directory and
        // copied to the same relative path under the test home.
        Files.copy(new File("home/resources/ChangeDB/CdbMessage.properties").toPath(), home.toPath().resolve("resources/ChangeDB/CdbMessage.properties"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // With -displayfd 1, Xvfb picks a free display number and writes it to its standard
        // output, which is read next.
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp").start();
        try {
            String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
            // The child runs on the same classpath, with server.home set to the test home.
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + home,
                    "-cp", System.getProperty("java.class.path"), ChangeDBServerGUITest.class.getName()).redirectErrorStream(true);
            pb.environment().put("DISPLAY", ":" + display.trim());
            Process gui = pb.start();
            // readAllBytes returns only once the child closes its output. Error output is merged
            // in, so stack traces appear in the assertion messages.
            String out = new String(gui.getInputStream().readAllBytes());
            assertTrue(gui.waitFor(180, TimeUnit.SECONDS));
            // main ends with System.exit(3) after drive returns or throws. A 0 here therefore
            // means the JVM was ended during drive, which the Save step is expected to do.
            assertEquals(0, gui.exitValue(), out);
            // The line is built as address, port, database and user joined by single spaces. The
            // double space therefore shows that the database field starts empty.
            assertTrue(out.contains("prefilled: 127.0.0.1 5432  postgres"), out);
            assertTrue(out.contains("local PostgreSQL: Connection established successfully."), out);
            assertTrue(out.contains("closed port: Unable to connect to the database server."), out);
            assertTrue(out.contains("no database: Please enter the database name."), out);
            // The second createDB call with the same arguments must report that the database
            // already exists.
            assertTrue(out.contains("createDB: Successfully Executed; again: Database changedb_dest_test already exist"), out);
            assertTrue(out.contains("migrated, counts checked"), out);
            assertTrue(out.contains("save: PostgreSQL Server configured successfully."), out);
        } finally {
            // Xvfb is stopped even when an assertion fails.
            xvfb.destroy();
            xvfb.waitFor(30, TimeUnit.SECONDS);
        }
        // These checks run after the child has exited: the admin login and the aaauserstatus row
        // count must match the source.
        assertEquals("admin", sql("changedb_dest_test", "SELECT name FROM aaalogin WHERE login_id = 1"));
        assertEquals(sql("changedb_source_test", "SELECT COUNT(*) FROM aaauserstatus"), sql("changedb_dest_test", "SELECT COUNT(*) FROM aaauserstatus"));
        assertEquals("1", sql("postgres", "SELECT COUNT(*) FROM pg_database WHERE datname = 'changedb_saved_test'"));
        Properties conf = new Properties();
        try (var in = Files.newInputStream(home.toPath().resolve("conf/database_params.conf"))) {
            conf.load(in);
        }
        assertEquals(PG + "changedb_saved_test", conf.getProperty("url"));
        // These drops have no IF EXISTS, so a database that is missing fails the test here.
        for (String db : new String[] {"changedb_source_test", "changedb_dest_test", "changedb_saved_test"}) {
            sql("postgres", "DROP DATABASE " + db);
        }
    }

    /**
     * Returns the first column of the first row. It returns null when the statement yields no
     * result set or no rows.
     */
    private static String sql(String db, String statement) throws Exception {
        try (Connection c = DriverManager.getConnection(PG + db, "postgres", ""); Statement st = c.createStatement()) {
            if (!st.execute(statement)) {
                return null;
            }
            try (ResultSet rs = st.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Runs in the JVM on Xvfb: opens the window as its main does and drives it; prints what it shows. */
    public static void main(String[] args) {
        try {
            drive();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The explicit exit ends the JVM even though the window's threads are still running, and
        // the exit code 3 tells the parent that drive did not end through Save.
        System.exit(3);
    }

    private static void drive() throws Exception {
        // The window is not returned by main, so frames are polled every 200 ms until a showing
        // ChangeDBServerGUI appears. There is no timeout on this loop.
        ChangeDBServerGUI.main(new String[] {"false"});
        ChangeDBServerGUI window = null;
        while (window == null) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ChangeDBServerGUI && f.isShowing()) {
                    window = (ChangeDBServerGUI) f;
                }
            }
            Thread.sleep(200);
        }
        ChangeDBServerGUI w = window;
        // Fields are found by their private names through reflection, so renaming one in
        // ChangeDBServerGUI breaks this driver.
        System.out.println("prefilled: " + text(w, "serverAddress") + " " + text(w, "port") + " " + text(w, "database") + " " + text(w, "userName"));
        // The text is set on the event thread with invokeAndWait, so the edit is complete before
        // the button is pressed.
        SwingUtilities.invokeAndWait(() -> field(w, "database").setText("changedb_source_test"));
        System.out.println("local PostgreSQL: " + press(w, "testButton", MouseEvent.MOUSE_RELEASED));
        // Nothing listens on a port that was just bound and released, so the connection test
        // fails.
        SwingUtilities.invokeAndWait(() -> field(w, "port").setText(String.valueOf(freePort())));
        System.out.println("closed port: " + press(w, "testButton", MouseEvent.MOUSE_RELEASED));
        SwingUtilities.invokeAndWait(() -> {
            field(w, "port").setText("5432");
            field(w, "database").setText("");
        });
        System.out.println("no database: " + press(w, "testButton", MouseEvent.MOUSE_RELEASED));

        // the migration steps of the window's Save (its MSSQL branch), here to a second PostgreSQL database
        String created = ChangeDBServer.createDB("postgres", "127.0.0.1", "5432", "changedb_dest_test", false, "postgres", "", null);
        // createDB is called again with the same arguments to get the already-exists message.
        System.out.println("createDB: " + created + "; again: " + ChangeDBServer.createDB("postgres", "127.0.0.1", "5432", "changedb_dest_test", false, "postgres", "", null));
        // The destination parameters come from the same connection details, and the tables are
        // migrated into the database they describe. The "counts checked" line only means these
        // calls returned without throwing. The parent compares the counts itself afterwards.
        Properties dest = ChangeDBServer.getUpdatedDBParams("postgres", "127.0.0.1", "5432", "changedb_dest_test", false, "postgres", "", null);
        com.adventnet.db.migration.util.DBMigrationUtil.migrateTables("postgres", dest);
        ChangeDBServer.getInstance().postMigrationTasks();
        System.out.println("migrated, counts checked");

        // Save: the PostgreSQL branch creates the database and writes the settings, then the tool exits
        SwingUtilities.invokeAndWait(() -> field(w, "database").setText("changedb_saved_test"));
        // Save is pressed with a click event, while the test button above is sent a release event.
        System.out.println("save: " + press(w, "saveButton", MouseEvent.MOUSE_CLICKED));
        // This pause gives Save time to finish and exit. If it never exits, main's exit(3) fails
        // the parent's exit-code check.
        Thread.sleep(60000);
    }

    private static int freePort() {
        // Binding port 0 lets the system choose a free port, and the socket is closed on return.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the button and answers the message of the dialog it opens (then closes the dialog). */
    private static String press(ChangeDBServerGUI w, String button, int id) throws Exception {
        JButton b = (JButton) get(w, button);
        // The event is dispatched with invokeLater, so this thread is not held by a modal dialog
        // the handler may open. It is a button-1 event at (5,5) with a click count of 1.
        SwingUtilities.invokeLater(() -> b.dispatchEvent(new MouseEvent(b, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        // Polls every 200 ms for up to 60 s. The first showing JDialog that holds a JOptionPane
        // has its message taken and is disposed. On timeout the result is "no dialog", which then
        // fails the parent's message checks.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Window d : Window.getWindows()) {
                JOptionPane pane = d instanceof JDialog && d.isShowing() ? pane((JDialog) d) : null;
                if (pane != null) {
                    String message = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeAndWait(d::dispose);
                    return message;
                }
            }
        }
        return "no dialog";
    }

    /**
     * Depth-first search of nested containers; returns null when there is no option pane.
     */
    private static JOptionPane pane(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            }
            if (child instanceof Container) {
                JOptionPane p = pane((Container) child);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    private static String text(ChangeDBServerGUI w, String name) {
        return field(w, name).getText();
    }

    private static JTextField field(ChangeDBServerGUI w, String name) {
        return (JTextField) get(w, name);
    }

    /**
     * A missing or inaccessible field surfaces as an IllegalStateException.
     */
    private static Object get(ChangeDBServerGUI w, String name) {
        try {
            java.lang.reflect.Field f = ChangeDBServerGUI.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(w);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
