/*
 * Holds the outcome of scoring one event against a model: score, actual and expected values,
 * average, interval and period. setEmaAnomaly stores the seasonal sub-scores and copies the values
 * of the highest-scoring one into this object, overwriting any values set earlier.
 */
package com.zoho.za.ano.ml.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;

/**
 * Result of analysing one event against a model.
 */
public class Score {
	private final Model model;
	private double score;
	private double actualValue;
	private double expectedValue;
	private double average;
	private int interval;
	private EMAParameters.Period period;
	/**
	 * Starts as an empty list, so a score that never receives EMA anomalies still holds an empty
	 * list rather than null.
	 */
	private List<Score> emaAnomaly = new ArrayList<Score>();
	private Map<String, List<String>> topNEvents;

	public Score(Model model) {
		this.model = model;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public double getActualValue() {
		return actualValue;
	}

	public void setActualValue(double actualValue) {
		this.actualValue = actualValue;
	}

	public double getExpectedValue() {
		return expectedValue;
	}

	public void setExpectedValue(double expectedValue) {
		this.expectedValue = expectedValue;
	}

	public void setAverage(double average) {
		this.average = average;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public EMAParameters.Period getPeriod() {
		return period;
	}

	public void setPeriod(EMAParameters.Period period) {
		this.period = period;
	}

	/**
	 * Sets the seasonal (EMA) anomalies of the event; the highest scoring one becomes this score's values.
	 */
	public void setEmaAnomaly(List<Score> emaAnomaly) {
		this.emaAnomaly = emaAnomaly;
		for (Score anomaly : emaAnomaly) {
			// While period is null, every anomaly is taken. After that, an anomaly replaces the
			// current values only if its score is strictly higher, so ties keep the earlier one.
			// For example, with period unset and scores 2.0, 5.0, 5.0 (each with a period), the
			// first sets 2.0, the second raises it to 5.0 and the third is skipped. An empty list
			// changes nothing but the stored list.
			if (this.period == null || anomaly.getScore() > this.score) {
				this.score = anomaly.getScore();
				this.actualValue = anomaly.getActualValue();
				this.expectedValue = anomaly.getExpectedValue();
				this.period = anomaly.getPeriod();
			}
		}
	}

	public Map<String, List<String>> getTopNEvents() {
		return topNEvents;
	}

	public void setTopNEvents(Map<String, List<String>> topNEvents) {
		this.topNEvents = topNEvents;
	}
}
