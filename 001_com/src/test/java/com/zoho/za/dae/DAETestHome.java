package com.zoho.za.dae;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Test helper: a DAE home (server.home) of a test's own, on a database of its own that is dropped first. */
public final class DAETestHome {
    private DAETestHome() {
    }

    /** Drops the database, writes the home's conf (database_params.conf naming it, the build's product.conf), sets server.home; gives the conf folder. */
    public static Path prepare(Path serverHome, String database) throws Exception {
        // Local PostgreSQL as the postgres user with an empty password.
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement statement = admin.createStatement()) {
            // FORCE ends sessions left over from an earlier run. The name is concatenated, so it
            // must be a plain identifier.
            statement.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        }
        Path conf = Files.createDirectories(serverHome.resolve("conf"));
        Files.writeString(conf.resolve("database_params.conf"), "url=jdbc:postgresql://127.0.0.1:5432/" + database + "\n");
        // Resolved against the working directory, which must sit beside the conf folder.
        Files.copy(Path.of("..", "conf", "product.conf"), conf.resolve("product.conf"));
        System.setProperty("server.home", serverHome.toString());
        return conf;
    }
}
