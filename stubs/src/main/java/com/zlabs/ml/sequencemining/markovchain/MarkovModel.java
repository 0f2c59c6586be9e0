// Stand-in for the maker's ZLabs ML library (Markov-chain model state): no registry serves it.
package com.zlabs.ml.sequencemining.markovchain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * First-order Markov chain over the items of a line: start counts, transition counts and the distinct training
 * lines with their frequencies (for the threshold). Probabilities use add-one smoothing over the vocabulary.
 */
class MarkovModel implements Serializable {

    private static final long serialVersionUID = 1L;

    MarkovParameters.ThresholdType thresholdType;
    double thresholdValue;
    int nFields;
    double threshold = Double.NEGATIVE_INFINITY;

    final Map<String, Long> starts = new HashMap<>();
    long totalStarts;
    final Map<String, Map<String, Long>> transitions = new HashMap<>();
    final Map<String, Long> outgoing = new HashMap<>();
    final Set<String> vocabulary = new HashSet<>();
    final Map<List<String>, Long> sequences = new HashMap<>();

    MarkovModel(MarkovParameters.ThresholdType thresholdType, double thresholdValue, int nFields) {
        this.thresholdType = thresholdType == null ? MarkovParameters.ThresholdType.MINIMUM : thresholdType;
        this.thresholdValue = thresholdValue;
        this.nFields = nFields;
    }

    List<String> tokens(String line, String delimiter) {
        List<String> tokens = new ArrayList<>();
        if (line == null) {
            return tokens;
        }
        String d = (delimiter == null || delimiter.isEmpty()) ? "," : delimiter;
        int from = 0;
        while (from <= line.length()) {
            int at = line.indexOf(d, from);
            String token = (at < 0 ? line.substring(from) : line.substring(from, at)).trim();
            if (!token.isEmpty()) {
                tokens.add(token);
            }
            if (at < 0) {
                break;
            }
            from = at + d.length();
        }
        if (nFields > 0 && tokens.size() > nFields) {
            return new ArrayList<>(tokens.subList(0, nFields));
        }
        return tokens;
    }

    void add(List<String> tokens, long weight) {
        if (tokens.isEmpty() || weight <= 0) {
            return;
        }
        vocabulary.addAll(tokens);
        starts.merge(tokens.get(0), weight, Long::sum);
        totalStarts += weight;
        for (int i = 1; i < tokens.size(); i++) {
            String from = tokens.get(i - 1);
            transitions.computeIfAbsent(from, k -> new HashMap<>()).merge(tokens.get(i), weight, Long::sum);
            outgoing.merge(from, weight, Long::sum);
        }
        sequences.merge(tokens, weight, Long::sum);
    }

    double logProbability(List<String> tokens) {
        if (tokens.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        double v = vocabulary.size() + 1.0;
        double logp = Math.log((starts.getOrDefault(tokens.get(0), 0L) + 1.0) / (totalStarts + v));
        for (int i = 1; i < tokens.size(); i++) {
            String from = tokens.get(i - 1);
            Map<String, Long> next = transitions.get(from);
            long count = next == null ? 0L : next.getOrDefault(tokens.get(i), 0L);
            logp += Math.log((count + 1.0) / (outgoing.getOrDefault(from, 0L) + v));
        }
        return logp;
    }

    /** Recomputes the threshold from the log-probabilities of the training lines under the current counts. */
    void updateThreshold() {
        if (sequences.isEmpty()) {
            threshold = Double.NEGATIVE_INFINITY;
            return;
        }
        List<double[]> scored = new ArrayList<>();
        double total = 0;
        for (Map.Entry<List<String>, Long> e : sequences.entrySet()) {
            scored.add(new double[] {logProbability(e.getKey()), e.getValue()});
            total += e.getValue();
        }
        scored.sort((a, b) -> Double.compare(a[0], b[0]));
        if (thresholdType == MarkovParameters.ThresholdType.PERCENTILE) {
            double percentile = thresholdValue > 0 ? Math.min(thresholdValue, 100.0) : 5.0;
            double target = total * percentile / 100.0, seen = 0;
            threshold = scored.get(0)[0];
            for (double[] s : scored) {
                seen += s[1];
                threshold = s[0];
                if (seen >= target) {
                    break;
                }
            }
        } else if (thresholdType == MarkovParameters.ThresholdType.STANDARD_DEVIATION) {
            double k = thresholdValue > 0 ? thresholdValue : 3.0, mean = 0, var = 0;
            for (double[] s : scored) {
                mean += s[0] * s[1];
            }
            mean /= total;
            for (double[] s : scored) {
                var += (s[0] - mean) * (s[0] - mean) * s[1];
            }
            threshold = mean - k * Math.sqrt(var / total);
        } else {
            threshold = scored.get(0)[0];
        }
    }

    /** Items seen after the given item, most frequent first. */
    List<String> next(String item) {
        List<String> result = new ArrayList<>();
        Map<String, Long> next = transitions.get(item);
        if (next != null) {
            List<Map.Entry<String, Long>> entries = new ArrayList<>(next.entrySet());
            entries.sort((a, b) -> b.getValue().equals(a.getValue()) ? a.getKey().compareTo(b.getKey()) : Long.compare(b.getValue(), a.getValue()));
            for (Map.Entry<String, Long> e : entries) {
                result.add(e.getKey());
            }
        }
        return result;
    }
}
