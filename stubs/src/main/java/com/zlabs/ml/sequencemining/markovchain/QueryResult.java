// Stand-in for the maker's ZLabs ML library (QueryResult): no registry serves it.
package com.zlabs.ml.sequencemining.markovchain;

import java.util.List;
import java.util.Map;

/** Answer of MarkovChain.runModel: log-probabilities per queried line, the model threshold, or the next items. */
public class QueryResult {

    private final double threshold;
    private final Map<String, Double> sequenceProbability;
    private final Map<String, List<String>> nextPossibleSequence;

    public QueryResult(double threshold, Map<String, Double> sequenceProbability, Map<String, List<String>> nextPossibleSequence) {
        this.threshold = threshold;
        this.sequenceProbability = sequenceProbability;
        this.nextPossibleSequence = nextPossibleSequence;
    }

    public double getThreshold() {
        return threshold;
    }

    public Map<String, Double> getSequenceProbability() {
        return sequenceProbability;
    }

    public Map<String, List<String>> getNextPossibleSequence() {
        return nextPossibleSequence;
    }
}
