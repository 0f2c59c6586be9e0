/*
 * Runs the MigrateIndex tool as a separate JVM against a temporary DAE home whose
 * IndexConfigurations indexPath row points at a new, empty folder. The test then writes a
 * cold.properties listing two day-stamped archives, only one of which exists on disk. run feeds
 * one answer line to the child's standard input and returns its combined output, failing on a
 * non-zero exit. day builds the epoch-second keys that cold.properties and the archive names
 * share. The test covers the list output, the consent prompt's no, invalid and yes answers, and a
 * date range that matches nothing.
 */
package com.adventnet.logsearch.index.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.DAETestHome;

/** The command-line tool MigrateIndex over the old index folder that IndexConfigurations.indexPath names: list, a date, a date range. */
class MigrateIndexTest {

    private static final String DATABASE = "dae_migrateindex_test";

    @TempDir
    static Path serverHome;

    /** Runs the tool as its command line does (from the DAE home's bin folder), answering the consent question; its log. */
    static String run(String answer, String... args) throws Exception {
        // The classpath entries are relative to the working directory the child inherits, so they
        // resolve only when the test runs from the home's bin folder; server.home points the tool
        // at the temporary home.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dserver.home=" + serverHome, "-cp", "../lib/*" + File.pathSeparator + "../lib/classes", MigrateIndex.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The answer is written and stdin closed before any output is read, so a consent prompt
        // cannot block; an empty answer still sends a bare newline.
        process.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured output is the assertion message, so a non-zero exit shows the tool's whole
        // log.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    static long day(String date) {
        // The result is in seconds, not milliseconds, at local midnight in the JVM's default zone,
        // as used in both keys and file names.
        return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    @Test
    void listsAndMigratesColdIndicesByDate() throws Exception {
        DAETestHome.prepare(serverHome, DATABASE);
        Path indexes = Files.createDirectories(serverHome.resolve("old/indexes"));
        // The indexPath row is repointed before any properties file exists, so the first list run
        // sees nothing to migrate.
        DBManager.executeUPDATEQuery("IndexConfigurations", DBManager.formCriteriaMap(Map.of("CONF_NAME", "indexPath")), "CONF_VALUE", indexes.toString());

        // nothing left to migrate: no cold.properties nor hot.properties
        assertTrue(run("", "list").contains("No properties file found, looks like all your indices have been migrated"));

        Path cold = Files.createDirectories(indexes.resolve("univindexes/cold"));
        Files.write(cold.resolve("univ_" + day("2024-01-05") + ".gz"), new byte[2048]);
        // There are two entries but only the later day's archive exists, so a run for that one
        // date counts exactly one file.
        Files.writeString(indexes.resolve("cold.properties"), day("2024-01-02") + "=univ_" + day("2024-01-02") + ".gz,\n"
                + day("2024-01-05") + "=univ_" + day("2024-01-05") + ".gz,\n");

        String list = run("", "list");
        // The later day must come before the earlier one in the listing, and the earlier day must
        // still appear.
        assertTrue(list.indexOf("2024-01-05") < list.indexOf("2024-01-02") && list.contains("2024-01-02"), list);
        assertTrue(new File(indexes.toFile(), "migration.lock").exists(), "TouchFileTask marks a running migration");

        String single = run("n", "2024-01-05");
        assertTrue(single.contains("Total number of files   :: 1"), single);
        assertTrue(single.contains("Cold consent denied by the user"), single);
        assertTrue(run("maybe", "2024-01-05").contains("Your answer maybe is not valid"));
        // The range lies wholly before both entries.
        assertTrue(run("", "2023-06-01", "2023-06-30").contains("No files to be migrated for the given time range"));
        assertTrue(Files.exists(cold.resolve("univ_" + day("2024-01-05") + ".gz")), "nothing migrated without consent");

        // with consent, an archive that is not gzip is not taken for an extracted index
        String unreadable = run("y", "2024-01-05");
        // The archive is 2048 zero bytes, which is not a valid gzip stream, so even with consent
        // no migration is reported.
        assertFalse(unreadable.contains("Migration Initiated for"), unreadable);
    }
}
