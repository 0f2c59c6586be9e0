// Stand-in for the maker's product framework (WrapperUtil): no registry serves it.
package com.manageengine.ads.fw.util;

import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The product's Windows service, installed through the Java Service Wrapper's script in the bin folder. */
public final class WrapperUtil {
    private static final Logger LOGGER = Logger.getLogger(WrapperUtil.class.getName());

    private WrapperUtil() {
    }

    /**
     * Installs the service to run as {@code DOMAIN\ACCOUNT_NAME} with PASSWORD, by running InstallService.bat with
     * the wrapper's account settings; true when the script succeeds. Only Windows has such services: elsewhere,
     * and when the script is missing, nothing is installed and the answer is false.
     */
    public static boolean installServiceWithCredentials(JSONObject details) {
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            LOGGER.info("A Windows service can only be installed on Windows");
            return false;
        }
        File bin = new File(System.getProperty("server.home", new File("").getAbsoluteFile().getParent()), "bin");
        File script = new File(bin, "InstallService.bat");
        if (!script.isFile()) {
            LOGGER.log(Level.WARNING, "No {0}", script);
            return false;
        }
        String domain = details.optString("DOMAIN", "").trim();
        String account = details.getString("ACCOUNT_NAME").trim();
        String user = domain.isEmpty() || ".".equals(domain) ? ".\\" + account : domain + "\\" + account;
        List<String> cmd = Arrays.asList("cmd", "/c", script.getAbsolutePath(), "wrapper.ntservice.account=" + user,
                "wrapper.ntservice.password=" + details.getString("PASSWORD"), "wrapper.ntservice.interactive=FALSE");
        try {
            Process p = new ProcessBuilder(cmd).directory(bin).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(5, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                return false;
            }
            return p.exitValue() == 0;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not install the service", e);
            return false;
        }
    }
}
