/*
 * Turns two-column rows into 500x300 RGB chart images using JFreeChart. genrateGraphList and
 * getChart first read an ImpGraphProperties row through getChartProperties, taken either from a
 * DataObject in the caller's map or from the database. They then use the graph type to pick a
 * category or pie data set and build the chart with getjFreeChart. The chart is styled by
 * createCategoryBasedChart or createPieBasedChart and rendered. genrateGraph skips the lookup and
 * always draws a plain pie. Exceptions are logged and turn into a null image rather than reaching
 * the caller, except where noted.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class PreDefReportChart {

	private static final Logger LOGGER = Logger.getLogger(PreDefReportChart.class.getName());
	/**
	 * Graph types that take a CategoryDataset; membership here decides which data set builder and
	 * styling method the callers use, and each name matches a case in getjFreeChart.
	 */
	private static List categoryDataList = new ArrayList();
	private static List pieDataList = new ArrayList();

	static {
		categoryDataList.add("stackedBarVertical");
		categoryDataList.add("stackedBarHorizontal");
		categoryDataList.add("stackedBar3DVertical");
		categoryDataList.add("stackedBar3DHorizontal");
		categoryDataList.add("BarVertical");
		categoryDataList.add("BarHorizontal");
		categoryDataList.add("Bar3DHorizontal");
		categoryDataList.add("Bar3DVertical");
		categoryDataList.add("Area");
		categoryDataList.add("stackedArea");
		categoryDataList.add("Line");
		categoryDataList.add("Line3D");
		categoryDataList.add("WaterfallChart");

		// Graph types that take a PieDataset.
		pieDataList.add("Pie");
		pieDataList.add("Pie3D");
		pieDataList.add("Ring");

	}

	/**
	 * Each element of valueList must be a List with a Comparable category at index 0 and a Number
	 * at index 1; all go into one series keyed by fieldName. Example: [["a",3],["b",5]] with
	 * fieldName "user" gives series "user" with a=3 and b=5. A repeated category replaces the
	 * earlier value, and an empty list gives an empty data set.
	 */
	public static Dataset generatecategoryDataSet(List valueList,String fieldName) {
		DefaultCategoryDataset graphcategoryDataset = new DefaultCategoryDataset();
		for (Object obj : valueList) {
			List subList = (List) obj;
			Comparable xColumn = (Comparable) subList.get(0);
			Number yColumn = (Number) subList.get(1);
			graphcategoryDataset.setValue(yColumn, fieldName, xColumn);
		}
		return graphcategoryDataset;
	}

	/**
	 * Same row shape as generatecategoryDataSet, one pie section per key; a repeated key replaces
	 * its value and an empty list yields an empty data set.
	 */
	public static Dataset generatepieDataSet(List valueList) {
		DefaultPieDataset pieDataset = new DefaultPieDataset();
		for (Object obj : valueList) {
			List subList = (List) obj;
			Comparable xColumn = (Comparable) subList.get(0);
			Number yColumn = (Number) subList.get(1);
			pieDataset.setValue(xColumn, yColumn);
		}
		return pieDataset;
	}

	/**
	 * Returns null for a type with no case, or when the data set is the wrong kind for the type
	 * (the ClassCastException is logged).
	 */
	private static JFreeChart getjFreeChart(String gtype, String xLabel, String yLabel, Dataset graphDataset) {
		JFreeChart gChart = null;
		try {
			// Orientation is vertical only when the name contains "Vertical", so "Area", "Line3D"
			// and "WaterfallChart" come out horizontal.
			PlotOrientation plotOrient = PlotOrientation.HORIZONTAL;
			if (gtype.contains("Vertical")) {
				plotOrient = PlotOrientation.VERTICAL;
			}
			switch (gtype) {
				case "stackedBarVertical":
				case "stackedBarHorizontal":
					gChart = ChartFactory.createStackedBarChart("", xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false,false);
					break;
				case "stackedBar3DVertical":
				case "stackedBar3DHorizontal":
					gChart = ChartFactory.createStackedBarChart3D("", xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false,false);
					break;
				case "BarVertical":
				case "BarHorizontal":
					gChart = ChartFactory.createBarChart("", xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false, false);
					break;
				case "Bar3DHorizontal":
				case "Bar3DVertical":
					gChart = ChartFactory.createBarChart3D("", xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false, false);
					break;
				case "Area":
				case "stackedArea":
					// "stackedArea" is drawn with the same non-stacked area chart as "Area".
					gChart = ChartFactory.createAreaChart("", xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false, false);
					break;
				case "Line":
					// Plain "Line" ignores plotOrient and is always vertical; its renderer then
					// gets shapes shown at each data point.
					gChart = ChartFactory.createLineChart("", xLabel, yLabel, (CategoryDataset) graphDataset, PlotOrientation.VERTICAL,false, false, false);
					CategoryPlot plot = (CategoryPlot) gChart.getCategoryPlot();
					LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
					renderer.setShapesVisible(true);
					plot.setRenderer(renderer);
					break;
				case "Line3D":
					gChart = ChartFactory.createLineChart3D("", xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false, false);
					break;
				case "WaterfallChart":
					gChart = ChartFactory.createWaterfallChart("", xLabel, yLabel, (CategoryDataset) graphDataset, plotOrient, false, false, false);
					break;
				case "Pie":
					// Only plain "Pie" is created with a legend, which createPieBasedChart later
					// styles; every other type has none.
					gChart = ChartFactory.createPieChart("", (PieDataset) graphDataset, true, false, false);
					break;
				case "Pie3D":
					gChart = ChartFactory.createPieChart3D("", (PieDataset) graphDataset, false, false, false);
					break;
				case "Ring":
					gChart = ChartFactory.createRingChart("", (PieDataset) graphDataset, false, false, false);
					break;

			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return gChart;
	}

	/**
	 * The caller supplies the rows; map needs "Rbb_Name" and "predef_export". A missing
	 * "predef_export" throws inside the try, so it is logged and null is returned.
	 */
	public static BufferedImage genrateGraphList(List tableData,HashMap map,String repType) {

		ADSResourceBundle rb = null;
		JFreeChart chart = null;

		try{
			String rbbName = (String) map.get("Rbb_Name");
			// Only the exact string "true" makes getChartProperties take the properties from the
			// map's "graphdataObj" instead of querying the database.
			boolean preExport = map.get("predef_export").equals("true") ? true : false;
			HashMap chartProp = getChartProperties(rbbName, preExport,map);
			String gtype = (String) chartProp.get("gtype");
			String fieldname = (String) chartProp.get("fieldname");
			LOGGER.log(Level.FINER, "Graph type is "+gtype+" and field name is "+fieldname);
			String units = (String) chartProp.get("units");
			String criteria = (String) chartProp.get("criteria");
			// An empty type means no chart. When no properties row was found, gtype is null, fails
			// both list checks below, and also returns null.
			if ("".equals(gtype)) {
				return null;
			}

			rb = UEBAI18N.getInstance().getBundle();

			String dis_field = null;
			try {
				// If the bundle has no text for the field name, the raw field name becomes the
				// axis label.
				dis_field = rb.getString(fieldname);
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				dis_field = fieldname;
			}

			// Category types are checked before pie types; any other type returns null.
			if (categoryDataList.contains(gtype)) {
				Dataset graphcategoryDataset = generatecategoryDataSet(tableData, fieldname);
				chart = getjFreeChart(gtype, dis_field, "Count", graphcategoryDataset);
				createCategoryBasedChart(chart, gtype, dis_field, "Count", rb);
			} else if (pieDataList.contains(gtype)) {
				Dataset pieDataset = generatepieDataSet(tableData);
				chart = getjFreeChart(gtype, dis_field, "Count", pieDataset);
				createPieBasedChart(chart);
			} else {
				return null;
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		if (chart == null) {
			return null;
		}
		// Fixed 500x300 size, with a fresh rendering-info object that is not kept.
		return chart.createBufferedImage(500, 300,BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
	}
	/**
	 * Same flow as genrateGraphList, but the rows come from topGraph instead of the caller.
	 */
	public static BufferedImage getChart(HashMap map) {

		LOGGER.log(Level.INFO,"PreDefReportChart getChart called.....");
		Long reportId = (Long) map.get("reportId");
		String rbbName = (String) map.get("Rbb_Name");
		LOGGER.log(Level.INFO,"PreDefReportChart getChart RBB is....."+rbbName);
		// Unlike genrateGraphList, "predef_export" is read before the try, so a missing entry
		// throws a NullPointerException to the caller instead of returning null.
		boolean preExport = map.get("predef_export").equals("true") ? true : false;

		ADSResourceBundle rb = null;
		JFreeChart chart = null;

		try {

			HashMap chartProp = getChartProperties(rbbName, preExport,map);
			String gtype = (String) chartProp.get("gtype");
			String fieldname = (String) chartProp.get("fieldname");
			String units = (String) chartProp.get("units");
			String criteria = (String) chartProp.get("criteria");

			if ("".equals(gtype)) {
				return null;
			}

			rb = UEBAI18N.getInstance().getBundle();

			String dis_field = null;
			try {
				dis_field = rb.getString(fieldname);
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				dis_field = fieldname;
			}

			// Pie types are checked first here; a type in neither list leaves chart null and the
			// method returns null.
			if (pieDataList.contains(gtype)) {
				// topGraph yields an empty list, so the chart is drawn with its no-data message.
				List valueArray = topGraph(criteria, fieldname, units,map);
				Dataset pieDataset = generatepieDataSet(valueArray);
				chart = getjFreeChart(gtype, dis_field, "Count", pieDataset);
				createPieBasedChart(chart);
			} else if (categoryDataList.contains(gtype)) {
				List valueArray = topGraph(criteria, fieldname, units,map);
				Dataset graphcategoryDataset = generatecategoryDataSet(valueArray, fieldname);
				chart = getjFreeChart(gtype, dis_field, "Count", graphcategoryDataset);
				createCategoryBasedChart(chart, gtype, dis_field, "Count", rb);
			}
		} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		if (chart == null) {
			return null;
		}
		return chart.createBufferedImage(500, 300,BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
	}

	/**
	 * Returns a map with "gtype", "fieldname", "units" and "criteria" from the ImpGraphProperties
	 * row for rbbname. When no row exists or anything fails, the map is empty, so every key reads
	 * as null.
	 */
	private static HashMap getChartProperties(String rbbname, boolean ispreExport, Map reportCtxt) {
		HashMap prop = new HashMap();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ImpGraphProperties"));
			query.addSelectColumn(new Column("ImpGraphProperties", "*"));
			Criteria crit1 = new Criteria(new Column("ImpGraphProperties", "RBBNAME"), rbbname, 0);
			query.setCriteria(crit1);

			DataObject doo = null;

			// remove() takes the DataObject out of the context, so a second call with the same map
			// gets null, throws at getRow, and returns an empty map.
			if(ispreExport)
				doo = (DataObject)reportCtxt.remove("graphdataObj");
			else
				doo = DataAccess.get(query);

			// Only the first ImpGraphProperties row in the DataObject is used.
			Row r = doo.getRow("ImpGraphProperties");

			if (r != null) {
				prop.put("gtype", r.get("GRAPHTYPE"));
				prop.put("fieldname", r.get("FIELDNAME"));
				prop.put("units", r.get("UNITS"));
				prop.put("criteria", r.get("GRAPH_CRITERIA"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return prop;
	}

	/**
	 * This method is used to create category based chart.
	 *
	 * @param chart
	 *            - JFreeChart object
	 * @param type
	 *            - Graph type
	 * @param xLabel
	 *            - x label
	 * @param yLabel
	 *            - y label
	 */
	public static void createCategoryBasedChart(JFreeChart chart, String type, String xLabel, String yLabel, ADSResourceBundle rb) {
		// Chart and plot share the same light grey background.
		chart.setBackgroundPaint(new Color(247, 247, 247));

		// The plot must be a CategoryPlot; a pie chart here would throw ClassCastException. rb
		// must not be null, because it supplies the no-data message.
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint(new Color(247, 247, 247));

		plot.setNoDataMessage(rb.getString("ueba.common.no_data"));
		CategoryAxis axis = plot.getDomainAxis();
		// Category labels are rotated upward by pi/8 (22.5 degrees) so long names fit under the
		// bars.
		axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8.0));
		axis.setLabelAngle(0.0);
		// Margins are fractions of the axis length: 2% at each end, and 10% split among the gaps
		// between categories.
		axis.setLowerMargin(0.02);
		axis.setUpperMargin(0.02);
		axis.setCategoryMargin(0.10);
		axis.setCategoryLabelPositionOffset(1);
		axis.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
		axis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
		if (xLabel != null) {
			axis.setLabel(xLabel);
		}

		plot.setDomainGridlinePaint(Color.black);
		plot.setOutlinePaint(null);
		plot.setOutlineStroke(null);
		plot.setDomainGridlinePaint(Color.black);
		plot.setRangeGridlinePaint(Color.black);

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Integer format and integer tick units keep the count axis from showing fractional ticks
		// such as 2.5.
		rangeAxis.setNumberFormatOverride(NumberFormat.getIntegerInstance());
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		rangeAxis.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
		rangeAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
		if (yLabel != null) {
			rangeAxis.setLabel(yLabel);
		}

		Font legendFont = new Font("SansSerif", Font.PLAIN, 9);
		LegendTitle legendTitle = chart.getLegend();
		// Category charts are all built without a legend, so this is usually null.
		if (legendTitle != null) {
			legendTitle.setItemFont(legendFont);
		}

		AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) plot.getRenderer();
		// Stacked, 3D and waterfall bar renderers also extend BarRenderer, so every bar type gets
		// a new CustomBarRenderer, with bars at most 8% of the axis wide. Settings on the
		// factory's renderer are dropped.
		if (renderer instanceof BarRenderer) {
			BarRenderer renderer2D = new CustomBarRenderer();
			renderer2D.setMaximumBarWidth(0.08);
			plot.setRenderer(renderer2D);
		} else if (renderer instanceof AreaRenderer) {
			// Series 0 is the only series generatecategoryDataSet creates, so the whole area or
			// line is green.
			renderer.setSeriesPaint(0, Color.green);
		} else if (renderer instanceof LineAndShapeRenderer) {
			renderer.setSeriesPaint(0, Color.green);

		}
	}

	/**
	 * This method is used to create pie based chart.
	 *
	 * @param chart
	 *            - JFreeChart object
	 *
	 */
	private static void createPieBasedChart(JFreeChart chart) {
		// PiePlot3D extends PiePlot, so the 3D test must come first or the flat branch would catch
		// both; ring plots take the flat branch.
		PiePlot plot = (PiePlot) chart.getPlot();
		// Unlike category charts, the no-data text here is a fixed literal, not a bundle lookup.
		plot.setNoDataMessage("noData");
		if (plot instanceof PiePlot3D) {
			chart.setBackgroundPaint(new Color(247, 247, 247));
			plot.setBackgroundPaint(new Color(247, 247, 247));
			// 0.7 alpha makes the 3D sections slightly translucent.
			plot.setForegroundAlpha(0.7f);
			// start from 6 o'clock
			plot.setStartAngle(270);
			// perfect circle
			plot.setCircular(true);
			// no margin space around the pie
			plot.setInteriorGap(0.00);
			// border color and stroke around the pie chart
			plot.setOutlinePaint(null);
			plot.setOutlineStroke(null);
			// shadow offset around the pie chart
			plot.setShadowXOffset(0.0);
			plot.setShadowYOffset(0.0);
			// distance between Pie and the label around the pie
			plot.setLabelGap(0.01);
			plot.setLabelLinkMargin(0.0);
			plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
			((PiePlot3D) plot).setDepthFactor(0.5);
		}
		else if (plot instanceof PiePlot) {
			chart.setBackgroundPaint(new Color(255, 255, 255));
			plot.setBackgroundPaint(new Color(255, 255, 255));
			plot.setOutlinePaint(null); // remove border lines
			plot.setLabelBackgroundPaint(new Color(255, 255, 255));
			plot.setLabelShadowPaint(new Color(255, 255, 255));
			plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 11));
			// Zero-valued sections are skipped, so they get neither a slice nor a label.
			plot.setIgnoreZeroValues(true);
			plot.setLegendItemShape(Plot.DEFAULT_LEGEND_ITEM_BOX);
		}

		// These settings apply to every pie type, after either branch.
		plot.setSectionOutlinePaint(null);
		plot.setSectionOutlineStroke(null);
		plot.setLabelGenerator(new PieLabelGenerator());

		// Only a plain "Pie" chart has a legend, so only it gets the legend border, font and label
		// generator.
		LegendTitle legendTitle = chart.getLegend();
		if (legendTitle != null) {
			legendTitle.setBorder(BlockBorder.NONE);
			legendTitle.setItemFont(new Font("SansSerif", Font.PLAIN, 12));
			plot.setLegendLabelGenerator(new PieLegendLabelGenerator());
		}
	}

	/**
	 * Returns an immutable empty list whatever the arguments.
	 */
	private static List topGraph(String graphCriteria,String groupField, String units, Map rptCtxt)
	{
		return Collections.emptyList();
	}

	/**
	 * Always draws a plain pie labelled "Report"/"Count" from the caller's rows. Any failure,
	 * including a null chart reaching createPieBasedChart, is caught and returns null.
	 */
	public static BufferedImage genrateGraph(List tableData,HashMap map) {

		JFreeChart chart=null;

		try{
			Dataset pieDataset = generatepieDataSet(tableData);
			chart = getjFreeChart("Pie", "Report", "Count", pieDataset);
			createPieBasedChart(chart);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return null;
		}

		return chart.createBufferedImage(500, 300,BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
	}
}
