// Stand-in for the Elasticsearch 6.2 distribution's launcher and modules: a node of Maven Central's jars with transport-netty4
// and reindex (delete/update by query).
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.transport.Netty4Plugin;

/** Runs a node: path.home the es.path.home property, the config of ES_PATH_CONF, -Ename=value settings; stops on SIGTERM. */
public class ESNode {
    public static void main(String[] args) throws Exception {
        Map<String, String> props = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (a.startsWith("-E") && eq > 2) {
                props.put(a.substring(2, eq), a.substring(eq + 1));
            }
        }
        LogConfigurator.configureWithoutConfig(Settings.EMPTY);
        Environment env = InternalSettingsPreparer.prepareEnvironment(
                Settings.builder().put("path.home", System.getProperty("es.path.home")).build(), null, props,
                Paths.get(System.getenv("ES_PATH_CONF")));
        Node node = new Node(env, Arrays.asList(Netty4Plugin.class, ReindexPlugin.class)) { };
        CountDownLatch closed = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            closed.countDown();
        }));
        node.start();
        closed.await();
    }
}
