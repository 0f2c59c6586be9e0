// Stand-in for the maker's app server (Starter): no registry serves it.
package com.adventnet.mfw;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.taskengine.internal.SchedulerBean;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's main: {@code java com.adventnet.mfw.Starter [serverHome]}.
 * <ol>
 * <li>{@code server.home} is the argument, else the {@code server.home} system property, else the parent of the
 * working directory (the host is started from {@code <home>/bin}); the jars of {@code <home>/lib}, if any, are added
 * to the context class loader ({@link #LoadJars()}).</li>
 * <li>The persistence is initialised from {@code <home>/conf/database_params.conf} (tables are created on a cold
 * start).</li>
 * <li>The services file {@code <home>/conf/services.conf} is read: one fully qualified class name of a
 * {@link Service} per line (public no-argument constructor); blank lines are ignored and {@code #} starts a comment
 * (a whole line or the rest of a line). Each service is instantiated and {@code create}d, in file order, then each is
 * {@code start}ed, in file order. Without the file no service is run.</li>
 * <li>The task engine ({@link SchedulerBean}) is started, so scheduled tasks can use the started services.</li>
 * <li>The web server ({@link WebServer}): when {@code <home>/conf/server.xml} names a {@code Connector}, an embedded
 * Tomcat listens there and serves each folder of {@code <home>/webapps} as the context of that name.</li>
 * <li>On JVM shutdown (a shutdown hook): the web server and the task engine are stopped, then the started services are {@code stop}ped
 * and the created ones {@code destroy}ed, in reverse order.</li>
 * </ol>
 * A failure to load, create or start a service ends the JVM with status 1 (after the shutdown steps above).
 */
public final class Starter {
    private static final Logger LOG = Logger.getLogger(Starter.class.getName());
    private static final List<Service> CREATED = new ArrayList<>();
    private static final List<Service> STARTED = new ArrayList<>();

    private Starter() {
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("server.home", new File(args[0]).getAbsolutePath());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Starter::shutdown, "host-shutdown"));
        try {
            LoadJars();
            String home = System.getProperty("server.home");
            PersistenceInitializer.initializeDB(home + File.separator + "conf");
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            List<String> names = readServices(new File(home, "conf" + File.separator + "services.conf"));
            for (String name : names) {
                Service service = (Service) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
                LOG.info("Creating service " + name);
                service.create(persistence.constructDataObject());
                synchronized (CREATED) {
                    CREATED.add(service);
                }
            }
            for (Service service : new ArrayList<>(CREATED)) {
                LOG.info("Starting service " + service.getClass().getName());
                service.start();
                synchronized (CREATED) {
                    STARTED.add(service);
                }
            }
            SchedulerBean.startEngine();
            WebServer.start(new File(home), loader);
            LOG.info("Server started: " + names.size() + " service(s), home " + home);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Server startup failed", e);
            System.exit(1);
        }
    }

    /**
     * Sets up the class path of a standalone tool: resolves {@code server.home} (the system property, else the
     * parent of the working directory) and makes a class loader over the jars of {@code <home>/lib} the thread's
     * context class loader. Repeated calls do nothing more.
     */
    public static synchronized void LoadJars() {
        if (System.getProperty("server.home") == null) {
            File parent = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
            System.setProperty("server.home", (parent != null ? parent : new File(".").getAbsoluteFile()).getPath());
        }
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        if (current instanceof LibLoader) {
            return;
        }
        File[] jars = new File(System.getProperty("server.home"), "lib").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            return;
        }
        Arrays.sort(jars);
        URL[] urls = new URL[jars.length];
        try {
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        Thread.currentThread().setContextClassLoader(new LibLoader(urls, current != null ? current : Starter.class.getClassLoader()));
    }

    private static List<String> readServices(File file) throws IOException {
        List<String> names = new ArrayList<>();
        if (!file.isFile()) {
            LOG.warning("No services file " + file + ": no service is run");
            return names;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String name = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static void shutdown() {
        WebServer.stop();
        SchedulerBean.stopEngine();
        List<Service> started;
        List<Service> created;
        synchronized (CREATED) {
            started = new ArrayList<>(STARTED);
            created = new ArrayList<>(CREATED);
            STARTED.clear();
            CREATED.clear();
        }
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                LOG.info("Stopping service " + started.get(i).getClass().getName());
                started.get(i).stop();
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Stopping " + started.get(i).getClass().getName() + " failed", e);
            }
        }
        for (int i = created.size() - 1; i >= 0; i--) {
            try {
                created.get(i).destroy();
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Destroying " + created.get(i).getClass().getName() + " failed", e);
            }
        }
    }

    /** The class loader over {@code <home>/lib}. */
    private static final class LibLoader extends URLClassLoader {
        LibLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }
    }
}
