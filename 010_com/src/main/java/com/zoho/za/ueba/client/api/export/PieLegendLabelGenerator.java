package com.zoho.za.ueba.client.api.export;

import java.text.AttributedString;
import java.text.NumberFormat;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

/**
 * Legend entry of a section of an exported pie chart: its key and value (e.g. admin (42)).
 */
public class PieLegendLabelGenerator implements PieSectionLabelGenerator
{
	public String generateSectionLabel(PieDataset dataset, Comparable key)
	{
		Number value = dataset.getValue(key);
		return String.valueOf(key) + " (" + (value == null ? "-" : NumberFormat.getInstance().format(value)) + ")";
	}

	public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key)
	{
		return null;
	}
}
