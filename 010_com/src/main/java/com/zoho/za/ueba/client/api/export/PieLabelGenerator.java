package com.zoho.za.ueba.client.api.export;

import java.text.AttributedString;
import java.text.NumberFormat;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

/**
 * Label of a section of an exported pie chart: its share of the whole (e.g. 12.5%); none for an empty section.
 */
public class PieLabelGenerator implements PieSectionLabelGenerator
{
	public String generateSectionLabel(PieDataset dataset, Comparable key)
	{
		Number value = dataset.getValue(key);
		double total = DatasetUtilities.calculatePieDatasetTotal(dataset);
		if (value == null || value.doubleValue() <= 0 || total <= 0)
		{
			return null;
		}
		NumberFormat percent = NumberFormat.getPercentInstance();
		percent.setMaximumFractionDigits(1);
		return percent.format(value.doubleValue() / total);
	}

	public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key)
	{
		return null;
	}
}
