/*
 * Runs three command-line tools of the Elasticsearch node on a throwaway folder laid out as an ES
 * home with bin, config and data folders. MemoryHandler is given the bin folder and rewrites the
 * heap sizes in config, capped at a third of the RAM read from RAM_MEM. GenerateCertificates
 * writes a certificate set into the config beside the bin folder it is given. The Java version
 * checker is called on strings directly.
 */
package com.zoho.za.dae.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.za.dae.elastic.MemoryConfig.MemoryHandler;
import com.zoho.za.dae.elastic.security.CertificateValidator;
import com.zoho.za.dae.elastic.security.GenerateCertificates;
import com.zoho.za.dae.utils.ESJavaVersionChecker;

/** The node's tools that run from its ES/bin folder: heap sizing, TLS certificates, the Java version check. */
class ToolsTest {

    /**
     * A fresh folder for each test, so each test builds its own ES home.
     */
    @TempDir
    Path es;

    /**
     * Writes a wrapper conf setting init and max heap to the given value and an elasticsearch.yml
     * pointing path.data at the data folder, where the node lock is placed; returns the bin folder
     * the tools take.
     */
    private Path esHome(String maxMemory) throws Exception {
        Files.createDirectories(es.resolve("bin"));
        Path config = Files.createDirectories(es.resolve("config"));
        Files.writeString(config.resolve("es-additional-wrapper.conf"), "wrapper.java.initmemory=" + maxMemory + "\nwrapper.java.maxmemory=" + maxMemory + "\n");
        Files.writeString(config.resolve("elasticsearch.yml"), "path.data: [\"" + es.resolve("data") + "\"]\n");
        return es.resolve("bin");
    }

    @Test
    void memoryHandlerRaisesTheHeapByOneGigabyteAndDeletesTheNodeLock() throws Exception {
        Path bin = esHome("256");
        Path lock = Files.createDirectories(es.resolve("data/nodes/0")).resolve("node.lock");
        Files.createFile(lock);
        System.setProperty("RAM_MEM", "6291456 kB"); // 6 GB: a third of it is 2048 MB
        try {
            MemoryHandler.main(new String[] {bin.toString()});
            String conf = Files.readString(es.resolve("config/es-additional-wrapper.conf"));
            // 256 + 1024 = 1280, under the 2048 cap, so both sizes become 1280.
            assertTrue(conf.contains("wrapper.java.maxmemory=1280") && conf.contains("wrapper.java.initmemory=1280"), conf);
            // The earlier conf is kept in a backUp folder under bin.
            assertTrue(Files.exists(bin.resolve("backUp/es-additional-wrapper.conf")));
            // The node.lock under the configured data path is deleted.
            assertFalse(Files.exists(lock));

            MemoryHandler.main(new String[] {bin.toString()}); // 1280 + 1024 is more than a third of the RAM: the third
            assertTrue(Files.readString(es.resolve("config/es-additional-wrapper.conf")).contains("wrapper.java.maxmemory=2048"));
        } finally {
            // Cleared in finally so no other test sees RAM_MEM.
            System.clearProperty("RAM_MEM");
        }
    }

    @Test
    void generatedCertificatesValidateAndAForeignOneDoesNot() throws Exception {
        // A second ES home with its own root, so its client certificate is signed by a different
        // CA.
        Path other = Files.createDirectories(es.resolve("other/bin"));
        GenerateCertificates.main(new String[] {other.toString()});
        Path bin = Files.createDirectories(es.resolve("bin"));
        GenerateCertificates.main(new String[] {bin.toString()});
        Path certs = es.resolve("config/certificates");
        assertTrue(CertificateValidator.validateCertificates(certs.resolve("root_ca.pem").toString(), certs.resolve("client.pem").toString(),
                certs.resolve("localnode.pem").toString()));
        // The foreign client certificate fails the signature check against this root and throws
        // instead of returning false.
        assertThrows(SignatureException.class, () -> CertificateValidator.validateCertificates(certs.resolve("root_ca.pem").toString(),
                es.resolve("other/config/certificates/client.pem").toString(), certs.resolve("localnode.pem").toString()));
    }

    @Test
    void javaVersionCheckerWantsJava8OrLater() {
        // trimVersion is applied to the full version strings; the raw "1.7" and "17-ea" below are
        // refused.
        assertTrue(ESJavaVersionChecker.checkVersion(ESJavaVersionChecker.trimVersion("1.8.0_201")));
        assertTrue(ESJavaVersionChecker.checkVersion(ESJavaVersionChecker.trimVersion("17.0.2")));
        assertFalse(ESJavaVersionChecker.checkVersion("1.7"));
        assertFalse(ESJavaVersionChecker.checkVersion("17-ea"));
    }
}
