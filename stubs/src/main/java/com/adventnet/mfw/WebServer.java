// Stand-in for the maker's app server's web container (its embedded Tomcat): an Apache Tomcat 9 from Maven Central.
package com.adventnet.mfw;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The host's web server. {@code <home>/conf/server.xml} holds {@code <Server><Service><Connector name="HTTP"
 * address="127.0.0.1" port="…"/></Service></Server>} (without the file or a connector no web server runs); each
 * folder of {@code <home>/webapps} is a web application (its {@code WEB-INF/web.xml}) at the context path of its
 * name, whose classes come from the host's class loader.
 */
public final class WebServer {
    private static final Logger LOG = Logger.getLogger(WebServer.class.getName());
    private static Tomcat tomcat;

    private WebServer() {
    }

    public static synchronized void start(File home, ClassLoader loader) throws Exception {
        File conf = new File(home, "conf" + File.separator + "server.xml");
        if (!conf.isFile()) {
            return;
        }
        NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conf).getElementsByTagName("Connector");
        if (connectors.getLength() == 0) {
            return;
        }
        Tomcat t = new Tomcat();
        File work = new File(home, "work" + File.separator + "tomcat");
        work.mkdirs();
        t.setBaseDir(work.getAbsolutePath());
        t.setAddDefaultWebXmlToWebapp(false);
        for (int i = 0; i < connectors.getLength(); i++) {
            Element e = (Element) connectors.item(i);
            Connector c = new Connector();
            c.setPort(Integer.parseInt(e.getAttribute("port")));
            c.setProperty("address", e.hasAttribute("address") ? e.getAttribute("address") : "127.0.0.1");
            t.getService().addConnector(c);
            if (i == 0) {
                t.setConnector(c);
            }
        }
        File[] apps = new File(home, "webapps").listFiles(f -> new File(f, "WEB-INF" + File.separator + "web.xml").isFile());
        if (apps != null) {
            for (File app : apps) {
                Context ctx = t.addWebapp("/" + app.getName(), app.getAbsolutePath());
                ctx.setParentClassLoader(loader);
                ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
                Tomcat.addDefaultMimeTypeMappings(ctx);
                Tomcat.addServlet(ctx, "default", new DefaultServlet());
                ctx.addServletMappingDecoded("/", "default");
            }
        }
        t.start();
        tomcat = t;
        LOG.info("Web server started on " + ((Element) connectors.item(0)).getAttribute("port"));
    }

    public static synchronized void stop() {
        if (tomcat != null) {
            try {
                tomcat.stop();
                tomcat.destroy();
            } catch (LifecycleException e) {
                LOG.warning("Stopping the web server: " + e);
            }
            tomcat = null;
        }
    }
}
