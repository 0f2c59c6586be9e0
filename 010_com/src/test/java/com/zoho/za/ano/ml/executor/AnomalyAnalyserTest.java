package com.zoho.za.ano.ml.executor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import redis.clients.jedis.Jedis;

/** The UEBA's ML engine (AnomalyAnalyser) with the shipped ml.properties, its models in Redis (database 13) and on disk. */
public class AnomalyAnalyserTest {
    /**
     * The same zone turns event times into epoch millis and is given to the engine config, so an
     * hour set here is the hour the engine buckets.
     */
    private static final ZoneId ZONE = ZoneId.of("UTC");
    private static final LocalDateTime START = LocalDateTime.of(2026, 11, 2, 0, 0);

    /**
     * TIME is stored as a decimal string of epoch milliseconds, as the engine reads every event
     * value as a string.
     */
    private static Event event(String user, String host, LocalDateTime time) {
        Event e = new Event();
        e.put("USER", user);
        e.put("HOST", host);
        e.put("TIME", String.valueOf(time.atZone(ZONE).toInstant().toEpochMilli()));
        return e;
    }

    /**
     * Wraps one event as a Model to analyse against a model already trained under modelId; fields
     * names the event keys the engine reads, and scheme and priority match the training call.
     */
    private static Model model(String modelId, Model.MLAlgorithm algorithm, Event event, String... fields) {
        Model m = new Model();
        m.setModelId(modelId);
        m.setAlgorithm(algorithm);
        m.setScheme(Model.EncodingScheme.NULL);
        m.setPriority(Model.Priority.LOW);
        m.setEvent(event);
        for (String f : fields) {
            m.addField(f);
        }
        return m;
    }

    @Test
    void trainedOnRegularActivityFlagsAnOutOfPatternEvent(@TempDir Path dir) throws Exception {
        // The path is relative to the working directory, so the test must run where home/ml/conf
        // exists; only the database number is changed.
        String props = Files.readString(Path.of("home/ml/conf/ml.properties")).replace("REDIS_DATABASE=0", "REDIS_DATABASE=13");
        Path propsFile = Files.writeString(dir.resolve("ml.properties"), props);
        AnomalyAnalyzerConfig config = new AnomalyAnalyzerConfig();
        config.setMaxAllowedThreads(2);
        config.setModelStorePath(dir.resolve("models").toString());
        config.setPropertiesFilePath(propsFile.toString());
        config.setZoneId(ZONE);
        config.setRedisPort(6379);
        // Every later call assumes a successful init and a reachable Redis, so the test stops here
        // otherwise.
        assertTrue(AnomalyAnalyser.init(config));
        assertTrue(AnomalyAnalyser.isRedisUp());
        List<String> ids = new ArrayList<>();
        try {
            // regular activity over two weeks: alice on ws1 and bob on ws2, office hours
            List<Event> events = new ArrayList<>();
            // Days 0 to 13 and hours 9 to 16 give 14 × 8 × 2 = 224 events, two per office hour,
            // the second user's at half past.
            for (int day = 0; day < 14; day++) {
                for (int hour = 9; hour < 17; hour++) {
                    events.add(event("alice", "ws1", START.plusDays(day).withHour(hour)));
                    events.add(event("bob", "ws2", START.plusDays(day).withHour(hour).withMinute(30)));
                }
            }
            List<String> fields = Arrays.asList("USER", "HOST", "TIME");
            String markovId = AnomalyAnalyser.train(events, fields, Model.MLAlgorithm.MARKOV_CHAIN, Model.EncodingScheme.NULL,
                    Model.Priority.LOW, MarkovParameters.ThresholdType.MINIMUM);
            ids.add(markovId);
            // The trained model is expected on disk as markovModel.ser under modelStorePath/<id>.
            File onDisk = dir.resolve("models").resolve(markovId).resolve("markovModel.ser").toFile();
            assertTrue(onDisk.isFile());

            LocalDateTime next = START.plusDays(14);
            // A known user on the usual host at 10:00 analyses to null, which means no anomaly.
            assertNull(AnomalyAnalyser.analyze(model(markovId, Model.MLAlgorithm.MARKOV_CHAIN, event("alice", "ws1", next.withHour(10)), "USER", "HOST", "TIME")));
            // A new host at 03:00 must score in (0, 1], and the top events it is compared with
            // must name the usual host.
            Score odd = AnomalyAnalyser.analyze(model(markovId, Model.MLAlgorithm.MARKOV_CHAIN, event("alice", "dc01", next.withHour(3)), "USER", "HOST", "TIME"));
            assertNotNull(odd);
            assertTrue(odd.getScore() > 0 && odd.getScore() <= 1);
            assertTrue(odd.getTopNEvents().toString().contains("ws1"), odd.getTopNEvents().toString());

            // analysing with Redis up keeps the update in Redis; syncModel writes it back to the model store
            assertTrue(onDisk.delete());
            // The file was deleted just before, so its reappearance can only come from syncModel.
            AnomalyAnalyser.syncModel(markovId, Model.MLAlgorithm.MARKOV_CHAIN, Model.EncodingScheme.NULL);
            assertTrue(onDisk.isFile());

            // event counts (EMA): the threshold of 10:00 the next day, then a burst at night is flagged
            String emaId = AnomalyAnalyser.train(events, fields, Model.MLAlgorithm.EMA, Model.EncodingScheme.NULL, Model.Priority.LOW, null);
            ids.add(emaId);
            // Training held two events in every office hour, and the threshold asserted for slot
            // 10 lies in [2, 3).
            double threshold = AnomalyAnalyser.getThreshold(emaId, Model.Priority.LOW, EMAParameters.Period.INTERVAL, 10);
            assertTrue(threshold >= 2 && threshold < 3, "threshold " + threshold);
            assertNull(AnomalyAnalyser.analyze(model(emaId, Model.MLAlgorithm.EMA, event("alice", "ws1", next.withHour(9)), "TIME")));
            Score burst = null;
            // Events are sent one minute apart in a night hour with no training events; the loop
            // ends at the first non-null Score, and after 40 without one the assertion below
            // fails.
            for (int i = 0; i < 40 && burst == null; i++) {
                burst = AnomalyAnalyser.analyze(model(emaId, Model.MLAlgorithm.EMA, event("alice", "ws1", next.withHour(3).withMinute(i)), "TIME"));
            }
            assertNotNull(burst);
            // Only checks that updating with four known events does not throw.
            AnomalyAnalyser.update(emaId, events.subList(0, 4), fields, Model.MLAlgorithm.EMA, Model.EncodingScheme.NULL, Model.Priority.LOW, null);

            // what the engine refuses: no events to train on, a negative period
            assertThrows(Exception.class, () -> AnomalyAnalyser.train(null, fields, Model.MLAlgorithm.MARKOV_CHAIN, Model.EncodingScheme.NULL,
                    Model.Priority.LOW, MarkovParameters.ThresholdType.MINIMUM));
            // Any exception type passes: train with null events and getThreshold with period -1
            // must both fail.
            assertThrows(Exception.class, () -> AnomalyAnalyser.getThreshold(emaId, Model.Priority.LOW, EMAParameters.Period.DAILY, -1));
        } finally {
            // Shutdown comes first so the engine does not write keys back while they are deleted.
            AnomalyAnalyser.shutdown();
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.select(13);
                for (String id : ids) {
                    // KEYS matches every key in database 13 starting with the model id.
                    for (String key : jedis.keys(id + "*")) {
                        jedis.del(key);
                    }
                }
            }
        }
        // Runs after shutdown: the model store must still hold the saved models.
        assertFalse(dir.resolve("models").toFile().list().length == 0);
    }
}
