/*
 * Exercises correlation rules built from term queries on the EVENT field. Creating a Correlation
 * and appending Query objects is enough for CorrelationProcessor.process to find the rule: process
 * takes a query name and one document, and calls the Callback with the rule name and, per query
 * name, the matched documents once a whole chain is satisfied. A second test checks that a rule
 * still reports when its sequence time runs out while another rule's callback is running. A third
 * checks the TTL value wrappers after expiry.
 */
package com.zoho.za.dae.correlation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Closeable;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.zoho.za.commons.ttl.TTLBoolean;
import com.zoho.za.commons.ttl.TTLClosable;
import com.zoho.za.commons.ttl.TTLNullable;

/** Correlation rules: queries matched in sequence, each the number of times its Relation asks, within their TTL. */
class CorrelationTest {

    /**
     * The query's name doubles as the EVENT value it matches, so process called with that name and
     * a document of that EVENT hits the same query.
     */
    static Query query(String name, Relation relation) {
        Query query = new Query();
        query.setQuery(name, QueryBuilders.termQuery("EVENT", name));
        query.setRelation(relation);
        return query;
    }

    static void match(String query, String user, List<String> calls) throws Exception {
        // The callback flattens each hit into rule name, number of failedLogon matches and the
        // logon document's user. For example, rule bruteForce after two failed logons gives
        // bruteForce2 followed by that user name.
        CorrelationProcessor.process(query, XContentFactory.jsonBuilder().startObject().field("EVENT", query).field("USERNAME", user).endObject(),
                (name, fields) -> calls.add(name + fields.get("failedLogon").size() + new JSONObject(fields.get("logon").get(0).toString()).get("USERNAME")));
    }

    @Test
    void callsBackWhenTheQueriesMatchInSequence() throws Exception {
        // The failed-logon query must match twice within 60000 ms before the chain moves on to
        // logon.
        Query failed = query("failedLogon", new Relation(60000, 2));
        Query logon = query("logon", new Relation(60000));
        // The Correlation is not kept in a variable, so its constructor and append must register
        // it where process looks.
        new Correlation("bruteForce").append(failed).append(logon);
        List<String> calls = new ArrayList<>();
        match("logon", "alice", calls);       // out of sequence: dropped
        match("failedLogon", "alice", calls); // once of twice: not yet matched
        match("failedLogon", "alice", calls);
        assertTrue(calls.isEmpty());
        match("logon", "alice", calls);
        assertEquals(List.of("bruteForce2alice"), calls);
    }

    @Test
    void aSequenceTtlExpiringDuringACallbackLosesNoOtherCorrelation() throws Exception {
        Query scan = query("portScan", new Relation(60000));
        Query login = query("rootLogin", new Relation(60000));
        // Both rules chain the same two queries and allow 200 ms between them, so one rootLogin
        // event completes both.
        new Correlation("scanThenLogin").append(scan, login, new Relation(200));
        new Correlation("scanThenRootLogin").append(scan, login, new Relation(200));
        List<String> calls = new ArrayList<>();
        Callback slowNotification = (name, fields) -> {
            try {
                // Only the first notification sleeps. The 200 ms sequence window runs out while
                // the first rule is being notified, and the second rule must still be delivered.
                if (calls.isEmpty()) Thread.sleep(1000); // past the 200 ms of the sequence
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            calls.add(name);
        };
        CorrelationProcessor.process("portScan", XContentFactory.jsonBuilder().startObject().field("EVENT", "portScan").endObject(), slowNotification);
        CorrelationProcessor.process("rootLogin", XContentFactory.jsonBuilder().startObject().field("EVENT", "rootLogin").endObject(), slowNotification);
        // The assertion compares sets because the order in which the two rules are notified is not
        // fixed.
        assertEquals(Set.of("scanThenLogin", "scanThenRootLogin"), new HashSet<>(calls));
    }

    @Test
    void ttlValuesExpire() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        TTLBoolean flag = new TTLBoolean(true, 100, TimeUnit.MILLISECONDS, false);
        TTLNullable<String> nullable = new TTLNullable<>("value", 100, TimeUnit.MILLISECONDS, false);
        TTLClosable<Closeable> closable = new TTLClosable<>(() -> closed.set(true), 100, TimeUnit.MILLISECONDS, false);
        // The sleep is four times the 100 ms TTL, which leaves margin for the expiry to run.
        Thread.sleep(400);
        // After expiry the boolean reads false and the closable's resource has been closed.
        assertEquals(List.of(false, true), Arrays.asList(flag.getValue(), closed.get()));
        assertNull(nullable.getValue());
    }
}
