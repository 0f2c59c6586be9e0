/*
 * Builds the JSON behind the risk score card settings screen and writes edits from it back to two
 * tables: UEBACardCatalog, one row per card, and UEBACardDetails, one weighted parent-to-child
 * mapping row per link. The read paths query those tables and shape rows into top-card lists, a
 * nested card tree, a flat parent-to-child map, name lists and a paged anomaly-card table, with
 * each name key turned into display text through the request's resource bundle. The write path
 * runs updateRSCValues, then updateRSCDetails, then updateRSCDetailsRecursive. All cards and
 * mappings are loaded into one DataObject, changed in memory, and saved only if the whole walk
 * succeeds. Each entry point catches exceptions, logs them and returns whatever it had built so
 * far.
 */
package com.zoho.za.ueba.client.api.settings.risk;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class RiskHandler {

    private RiskHandler() {
    }

    /**
     * Wraps the topCards list under the key "topCards". If building the list throws, the returned
     * object lacks that key.
     */
    static JSONObject rscTopCards(ClientRequest cReq) {
        JSONObject layoutData = new JSONObject();
        try {
            JSONArray topCards = topCards(cReq);
            layoutData.put("topCards", topCards);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return layoutData;
    }

    /**
     * Selects the cards flagged TO_DISPLAY, ordered by CARD_ID descending (false is the ascending
     * flag, as the sort code in anomalyCardsQuery shows). Both readers below take column 1 as the
     * id and column 2 as the name key, so the select order must stay as it is.
     */
    private static SelectQuery topCardsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "TO_DISPLAY"), true,
                QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"), false));
        return query;
    }

    /**
     * Turns each displayed card into {CARD_ID, CARD_NAME}. The CARD_NAME column holds a resource
     * key, which the bundle turns into display text. On failure the rows read so far are returned,
     * and the finally block closes the dataset and connection in every case.
     */
    private static JSONArray topCards(ClientRequest cReq) {
        JSONArray topCards = new JSONArray();
        Connection connection = null;
        DataSet dataset = null;
        try {
            ADSResourceBundle rb = cReq.getRb();
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(topCardsQuery(), connection);
            while (dataset.next()) {
                JSONObject cardObj = new JSONObject();
                cardObj.put("CARD_ID", dataset.getValue(1));
                cardObj.put("CARD_NAME", rb.getString(dataset.getAsString(2)));
                topCards.put(cardObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return topCards;
    }

    /**
     * Runs the same query as topCards but names the fields "id" and "value", the shape a dropdown
     * list consumes.
     */
    public static JSONArray topCardsDropDown(ClientRequest cReq) {
        JSONArray topCards = new JSONArray();
        Connection connection = null;
        DataSet dataset = null;
        try {
            ADSResourceBundle rb = cReq.getRb();
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(topCardsQuery(), connection);
            while (dataset.next()) {
                JSONObject cardObj = new JSONObject();
                cardObj.put("id", dataset.getValue(1));
                cardObj.put("value", rb.getString(dataset.getAsString(2)));
                topCards.put(cardObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return topCards;
    }

    /**
     * Loads every mapping row, left-joined to its child's catalog row, into one DataObject so the
     * recursion can filter in memory without further queries. Rows are sorted by the localized
     * name column, ascending. Only group children reach the result's top level, because leaf cards
     * directly under cardId go into a throwaway array.
     */
    static JSONArray rscLayoutData(Integer cardId, ClientRequest cReq) {
        JSONArray cardMapHierarchy = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardDetails"));
            query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
            query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
            query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
            query.addSelectColumn(Column.getColumn("UEBACardCatalog", "IS_CARD_GROUP"));
            query.addSelectColumn(Column.getColumn("UEBACardCatalog", "TO_DISPLAY"));
            query.addJoin(new Join("UEBACardDetails", "UEBACardCatalog", new String[]{"CHILD_CARD_ID"},
                    new String[]{"CARD_ID"}, Join.LEFT_JOIN));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME" + cReq.languageSuffix()), true));

            // The sort order set above decides the order in which the recursion meets siblings,
            // and so their order in the JSON.
            DataObject dobj = CommonUtil.getPersistence().get(query);
            cardMappingHierarchy(dobj, cardId, cardMapHierarchy, new JSONArray(), cReq.getRb());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cardMapHierarchy;
    }

    /**
     * Depth-first walk from cardId. Each mapping row whose PARENT_CARD_ID equals cardId becomes an
     * object holding the client weight, client decay, deleted flag and localized name. Group
     * children recurse and go into cardGroups; other children go into anomalyCards. Example: group
     * 1 maps to group 2 and leaf 3, and group 2 maps to leaf 4. The walk gives cardGroups [{2,
     * childCardAnomalies:[4]}] and anomalyCards [3]. The mappings must form a tree, since a cycle
     * would recurse without end.
     */
    private static void cardMappingHierarchy(DataObject dObj, Integer cardId, JSONArray cardGroups,
            JSONArray anomalyCards, ADSResourceBundle rb) {
        try {
            Criteria crit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), cardId,
                    QueryConstants.EQUAL);
            Iterator itr = dObj.getRows("UEBACardDetails", crit);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject cardObj = new JSONObject();
                // CHILD_CARD_ID goes through toString and parseInt, so the value must fit in an
                // int.
                Integer childCardId = Integer.parseInt(row.get("CHILD_CARD_ID").toString());
                cardObj.put("CARD_ID", childCardId);
                cardObj.put("WEIGHT_WITH_PARENT", row.get("WEIGHT_CLIENT"));
                cardObj.put("DECAY_WITH_PARENT", row.get("DECAY_FACTOR_CLIENT"));
                cardObj.put("IS_DELETED", row.get("IS_DELETED"));
                // The child's catalog row supplies the group flag and name; it comes from the same
                // DataObject, filled by the left join.
                Row cardRow = dObj.getRow("UEBACardCatalog",
                        new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), childCardId, QueryConstants.EQUAL));
                boolean isCardGroup = Boolean.parseBoolean(cardRow.get("IS_CARD_GROUP").toString());
                cardObj.put("IS_CARD_GROUP", isCardGroup);
                cardObj.put("CARD_NAME", rb.getString(cardRow.get("CARD_NAME").toString()));
                if (isCardGroup) {
                    JSONArray cardGroupsInner = new JSONArray();
                    JSONArray anomalyCardsInner = new JSONArray();
                    cardMappingHierarchy(dObj, childCardId, cardGroupsInner, anomalyCardsInner, rb);
                    // Child arrays are attached only when non-empty, so a group with no children
                    // carries neither key.
                    if (cardGroupsInner.length() > 0) {
                        cardObj.put("childCardgroups", cardGroupsInner);
                    }
                    if (anomalyCardsInner.length() > 0) {
                        cardObj.put("childCardAnomalies", anomalyCardsInner);
                    }
                    cardGroups.put(cardObj);
                } else {
                    anomalyCards.put(cardObj);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Combines the flat mapping map with the two name collections from cardNamesDetails into one
     * response.
     */
    static JSONObject rscCardsDetails(ClientRequest cReq) {
        JSONObject cardDetails = new JSONObject();
        try {
            ADSResourceBundle rb = cReq.getRb();
            cardDetails.put("cardMappings", cardMappingDetails(cReq.getRb(), cReq.languageSuffix()));
            JSONObject cardNameDtls = cardNamesDetails(rb);
            cardDetails.put("cardNames", cardNameDtls.get("cardNames"));
            cardDetails.put("unUsedCardNames", cardNameDtls.get("unUsedCardNames"));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cardDetails;
    }

    /**
     * Builds {parentId: {childId: mapping}} from every mapping row, each keyed by string ids.
     * Example: rows (1,2) and (1,3) give {"1": {"2": {...}, "3": {...}}}. Rows come sorted by
     * localized card name descending, and the name is read from column 6, so the select order
     * matters.
     */
    private static JSONObject cardMappingDetails(ADSResourceBundle rb, String languageSuffix) {
        Table childCardMapper = Table.getTable("UEBACardDetails", "childCardMapper");
        Table cardCatalog = Table.getTable("UEBACardCatalog", "cardCatalog");
        SelectQuery query = new SelectQueryImpl(childCardMapper);
        // If building the query throws, the error is logged and the partly built query still runs
        // below.
        try {
            query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "PARENT_CARD_ID"));
            query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "CHILD_CARD_ID"));
            query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "WEIGHT_CLIENT"));
            query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "DECAY_FACTOR_CLIENT"));
            query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "IS_DELETED"));
            query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "CARD_NAME"));

            query.addJoin(new Join(childCardMapper, cardCatalog, new String[]{"CHILD_CARD_ID"},
                    new String[]{"CARD_ID"}, Join.LEFT_JOIN));
            query.addSortColumn(new SortColumn(Column.getColumn(cardCatalog.getTableAlias(), "CARD_NAME" + languageSuffix), false));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        Connection connection = null;
        DataSet dataset = null;
        JSONObject cardMapperObj = new JSONObject();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataset.next()) {
                JSONObject cardMap = new JSONObject();
                String parentCardId = dataset.getAsString(1);
                String childCardId = dataset.getAsString(2);
                cardMap.put("PARENT_CARD_ID", parentCardId);
                cardMap.put("CHILD_CARD_ID", childCardId);
                cardMap.put("WEIGHT_CLIENT", dataset.getValue(3));
                cardMap.put("DECAY_FACTOR_CLIENT", dataset.getValue(4));
                cardMap.put("CARD_NAME", rb.getString(dataset.getAsString(6)));
                // optJSONObject gives null for a parent not seen yet, so the first child of each
                // parent creates the inner object. Later children add to the same object, and
                // putting it back under the same key changes nothing.
                JSONObject parentCardObj = cardMapperObj.optJSONObject(parentCardId);
                if (parentCardObj == null) {
                    parentCardObj = new JSONObject();
                }
                parentCardObj.put(childCardId, cardMap);
                cardMapperObj.put(parentCardId, parentCardObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return cardMapperObj;
    }

    /**
     * Unions two left joins of the catalog: one with the card as a parent in UEBACardDetails, one
     * with it as a child. Each card therefore shows up with a related id and that mapping's
     * IS_DELETED, or with nulls when it has no mapping on that side. cardNames maps each localized
     * name to the first card id seen with it. unUsedCardNames lists names with no live
     * (non-deleted) mapping.
     */
    private static JSONObject cardNamesDetails(ADSResourceBundle rb) {
        SelectQuery query1 = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
        query1.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
        query1.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
        query1.addSelectColumn(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"));
        query1.addSelectColumn(Column.getColumn("UEBACardDetails", "IS_DELETED"));
        query1.addJoin(new Join("UEBACardCatalog", "UEBACardDetails", new String[]{"CARD_ID"},
                new String[]{"PARENT_CARD_ID"}, Join.LEFT_JOIN));

        SelectQuery query2 = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
        query2.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
        query2.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
        query2.addSelectColumn(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"));
        query2.addSelectColumn(Column.getColumn("UEBACardDetails", "IS_DELETED"));
        query2.addJoin(new Join("UEBACardCatalog", "UEBACardDetails", new String[]{"CARD_ID"},
                new String[]{"CHILD_CARD_ID"}, Join.LEFT_JOIN));
        UnionQueryImpl impl = new UnionQueryImpl(query1, query2, false);

        JSONObject cardNameDetails = new JSONObject();
        JSONObject cardNames = new JSONObject();
        List<String> unUsedCards = new ArrayList<>();

        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(impl, connection);
            while (dataset.next()) {
                String cardId = dataset.getValue(1).toString();
                String cardName = rb.getString(dataset.getAsString(2));
                Object relationCard = dataset.getValue(3);
                // A live mapping marks the name as used, and it is removed from unUsedCards even
                // if an earlier row added it. Example: card "A" with id 5 first gives a row with a
                // null relation, so unUsed is [A] and names is {A:5}. A later row with parent 1
                // and not deleted removes A from unUsed. In the reverse order, the null row finds
                // A already in cardNames and is skipped. Either way A ends up used.
                if (relationCard != null && !dataset.getAsBoolean(4)) {
                    unUsedCards.remove(cardName);
                    if (!cardNames.has(cardName)) {
                        cardNames.put(cardName, cardId);
                    }
                } else {
                    // Names already in cardNames are never added to the unused list, so the result
                    // does not depend on row order.
                    if (!unUsedCards.contains(cardName) && !cardNames.has(cardName)) {
                        unUsedCards.add(cardName);
                        cardNames.put(cardName, cardId);
                    }
                }
            }
            cardNameDetails.put("cardNames", cardNames);
            cardNameDetails.put("unUsedCardNames", new JSONArray(unUsedCards));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return cardNameDetails;
    }

    /**
     * Feeds the "AnomalyCardsTable" popup. It reads sort, paging and search settings from the
     * request objects, builds a paged query, and runs it through the TableViewManager bean. Each
     * model row becomes a map of id, name, and localized sub-category and category. It also writes
     * the total record count into tableNavigate, so the caller's object is changed.
     */
    static JSONObject anomalyCardsPopupTableData(Integer topCardId, JSONArray excludeCards,
            JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
        JSONObject tableData = new JSONObject();
        try {
            ADSResourceBundle rb = cReq.getRb();
            String tableviewid = "AnomalyCardsTable";
            // The table's basic input data is built first; the sort and paging values below are
            // read from the same objects afterwards.
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
            String searchColumn = null;
            Object searchValue = null;
            String sortcolumn = tableInputParams.get("sortColumn").toString();
            String sortorder = tableInputParams.get("sortOrder").toString();
            // start and rangevalue arrive as strings; a non-numeric value throws, and the empty
            // tableData is returned.
            int start = Integer.parseInt(tableNavigate.get("start").toString());
            int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());

            JSONObject searchdata = tableInputParams.getJSONObject("searchData");
            // Only the first key in searchData is used as the search column; any other keys are
            // ignored.
            Iterator keys = searchdata.keys();
            if (keys.hasNext()) {
                searchColumn = keys.next().toString();
                searchValue = searchdata.get(searchColumn);
            }
            SelectQuery query = anomalyCardsQuery(topCardId, excludeCards, searchColumn, searchValue, sortcolumn, sortorder, start, range, cReq.languageSuffix());
            List<HashMap> tableDataArray = new ArrayList<>();
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            // The row count covers only the current page. getTotalRecordsCount, read below, covers
            // all matching rows for paging.
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                HashMap<String, Object> cardMap = new HashMap<>();
                // Model column indexes 0 to 3 follow the select order in anomalyCardsQuery: id,
                // localized name, sub-category, category.
                cardMap.put("CARD_ID", model.getValueAt(i, 0));
                cardMap.put("CARD_NAME", model.getValueAt(i, 1));
                Object subCategory = model.getValueAt(i, 2);
                // Cards with no linked model have a null sub-category from the left joins. They
                // get neither category field, and the category lookup is skipped.
                if (subCategory != null) {
                    cardMap.put("SUB_CATEGORY", rb.getString(subCategory.toString() + ".sub_category_name"));
                    cardMap.put("CATEGORY", rb.getString(model.getValueAt(i, 3).toString()));
                }
                tableDataArray.add(cardMap);
            }
            tableNavigate.put("totalcount", model.getTotalRecordsCount());
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, tableDataArray,
                    tableInputParams, tableNavigate, "CARD_ID", null, cReq);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Lists non-group cards that can be added under topCardId. Left joins chain catalog, model,
     * sub-category, group and category, so cards without a model still appear, with null category
     * columns. Cards already chosen, given in excludeCards, are filtered out with NOT_IN. The
     * result is sorted as the client asked and cut to the page given by start and range.
     */
    private static SelectQuery anomalyCardsQuery(Integer topCardId, JSONArray excludeCards, String searchColumn,
            Object searchValue, String sortcolumn, String sortorder, int start, int range, String languageSuffix) throws JSONException {
        // The localized name column is used for the select, search and sort. The exclusion on the
        // overall-anomaly card instead matches the base CARD_NAME column, which holds the resource
        // key.
        String cardName = "CARD_NAME" + languageSuffix;
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", cardName));
        query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
        query.addJoin(new Join("UEBACardCatalog", "ModelTable", new String[]{"MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ModelTable", "SubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SubCategory", "SubCategoryGroup", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "IS_CARD_GROUP"), false,
                QueryConstants.EQUAL);
        // Under the overall-anomaly top card, every leaf card except that card itself is offered.
        // Under any other top card, only cards not flagged TO_DISPLAY are offered.
        if (DashboardUtil.isOverAllAnomalyCard(topCardId)) {
            criteria = criteria.and(new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME"), "ueba.cards.cardnames.over_all_anomaly_card", QueryConstants.NOT_EQUAL));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("UEBACardCatalog", "TO_DISPLAY"), false,
                    QueryConstants.EQUAL));
        }
        if (excludeCards.length() > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"),
                    JSONUtil.toLongArray(excludeCards), QueryConstants.NOT_IN));
        }
        // Search applies only when the chosen column is CARD_NAME and the value is not empty.
        if (searchColumn != null && !searchValue.toString().equalsIgnoreCase("") && searchColumn.equals("CARD_NAME")) {
            criteria = criteria.and(new Criteria(Column.getColumn("UEBACardCatalog", cardName),
                    searchValue, 12, false));
        }
        query.setCriteria(criteria);
        if (sortcolumn != null) {
            SortColumn sortcol = null;
            // Any sort order other than "ASC", in any case, sorts descending.
            boolean sortOrder = sortorder.equalsIgnoreCase("ASC");
            if (sortcolumn.equalsIgnoreCase("CARD_NAME")) {
                sortcol = new SortColumn(Column.getColumn("UEBACardCatalog", cardName), sortOrder);
            } else if (sortcolumn.equalsIgnoreCase("SUB_CATEGORY")) {
                sortcol = new SortColumn(Column.getColumn("SubCategory", sortcolumn), sortOrder);
            } else if (sortcolumn.equalsIgnoreCase("CATEGORY")) {
                sortcol = new SortColumn(Column.getColumn("CategoryTable", sortcolumn), sortOrder);
            }
            query.addSortColumn(sortcol);
        }
        // Range takes the start row and the number of rows to return.
        query.setRange(new Range(start, range));

        return query;
    }

    /**
     * Refuses edits while AnalyticsTask reports a risk table update, returning status false with
     * result "risk_updation". Otherwise status is the outcome of updateRSCDetails, and no "result"
     * key is set.
     */
    static JSONObject updateRSCValues(Integer topCard, JSONObject rscDetails, ClientRequest cReq) {
        JSONObject resultObj = new JSONObject();
        try {
            if (AnalyticsTask.getInstance().isRiskTablesUpdate()) {
                resultObj.put("status", false);
                resultObj.put("result", "risk_updation");
            } else {
                resultObj.put("status", updateRSCDetails(topCard, rscDetails, cReq));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return resultObj;
    }

    /**
     * Loads every card, left-joined to the mappings where it is the parent, into one DataObject so
     * the recursion can find and change rows in memory. The DataObject is written back only when
     * the whole recursive walk returns true. The localized name columns come from UEBAI18N, so
     * renames and new cards fill every language column.
     */
    private static boolean updateRSCDetails(Integer topCard, JSONObject rscDetails, ClientRequest cReq) {
        boolean result = false;
        try {
            List<String> cardNameKeys = UEBAI18N.getLocaleColumnsList("CARD_NAME");
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
            query.addSelectColumn(Column.getColumn("UEBACardCatalog", "*"));
            query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
            query.addJoin(new Join("UEBACardCatalog", "UEBACardDetails", new String[]{"CARD_ID"},
                    new String[]{"PARENT_CARD_ID"}, Join.LEFT_JOIN));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // The walk starts at the top card's id as a string, which must be a key in rscDetails.
            // cardIdMap starts empty and fills as new cards get database ids.
            if (updateRSCDetailsRecursive(dObj, topCard.toString(), rscDetails, new HashMap<>(), cardNameKeys, cReq.languageSuffix())) {
                CommonUtil.getPersistence().update(dObj);
                LogWriter.RISK.log(Level.FINE, "RSC Updated Values topCardId: {0}, Object : {1}", new Object[]{topCard, rscDetails.toString()});
                result = true;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * rscDetails has the shape {parentId: {childId: {CARD_NAME, WEIGHT_CLIENT,
     * DECAY_FACTOR_CLIENT, IS_DELETED, IS_NEW}}}, matching cardMappingDetails. A child id starting
     * with "newcard" stands for a card not yet in the database. After creating that card, the
     * method records its generated id in cardIdMap under the client key. Each child is handled and
     * then recursed into at once, so a new group is mapped before its own children look it up as
     * parent. A parent with no entry in rscDetails is a leaf and returns true.
     */
    private static boolean updateRSCDetailsRecursive(DataObject dObj, String parentCardId, JSONObject rscDetails,
            Map<String, String> cardIdMap, List<String> cardNameKeys, String languageSuffix) {
        boolean result = false;
        try {
            // Resolves a client key to its generated id when one was created; real ids pass
            // through unchanged.
            String parentCardIdDb = cardIdMap.getOrDefault(parentCardId, parentCardId);
            JSONObject childMappings = rscDetails.optJSONObject(parentCardId);
            if (childMappings != null) {
                Iterator childCardIds = childMappings.keys();
                boolean parentHasChange = false;
                while (childCardIds.hasNext()) {
                    String childCardIdStr = (String) childCardIds.next();
                    String childCardIdDb = cardIdMap.getOrDefault(childCardIdStr, childCardIdStr);
                    JSONObject childMap = childMappings.getJSONObject(childCardIdStr);
                    boolean isDeleted = childMap.optBoolean("IS_DELETED");
                    boolean isNew = childMap.optBoolean("IS_NEW");
                    // For a new link, an existing card id reuses the catalog row. A "newcard" key,
                    // or an id with no catalog row, creates a custom group card instead. The link
                    // row is then created, or an existing one, including a soft-deleted one, is
                    // revived with the client weight and decay.
                    if (isNew) {
                        Row cardRow = null;
                        if (!childCardIdStr.startsWith("newcard")) {
                            Criteria cardCrit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"),
                                    Long.parseLong(childCardIdDb), QueryConstants.EQUAL);
                            cardRow = dObj.getRow("UEBACardCatalog", cardCrit);
                        }
                        if (cardRow == null) {
                            Row newCardRow = new Row("UEBACardCatalog");
                            String cardName = childMap.getString("CARD_NAME");
                            // A name held by a card with live mappings throws here. The catch
                            // returns false, which aborts the whole update so nothing is saved.
                            if (isCardNameInUse(dObj, cardName, cardNameKeys)) {
                                throw new Exception("Card Name already Exist");
                            }
                            // The same name is stored in every locale column, since the client
                            // sends a single name.
                            for (String cardNameKey : cardNameKeys) {
                                newCardRow.set(cardNameKey, cardName);
                            }
                            newCardRow.set("RISK_SCORE_DENOM", 1.0);
                            newCardRow.set("CARD_CATEGORY", "custom_card");
                            newCardRow.set("HAS_CHANGED", false);
                            newCardRow.set("TO_DISPLAY", false);
                            newCardRow.set("SESSION_PERIOD", 24);
                            newCardRow.set("SESSION_DECAY_FACTOR", 0.5);
                            newCardRow.set("IS_CARD_GROUP", true);
                            dObj.addRow(newCardRow);
                            // Generated values must be filled before reading CARD_ID on the next
                            // line; the new id is needed for the mapping row and for cardIdMap.
                            DataAccess.fillGeneratedValues(dObj);
                            String newCardId = newCardRow.get("CARD_ID").toString();
                            childCardIdDb = newCardId;
                            cardIdMap.put(childCardIdStr, newCardId);
                        }
                        Row newCardMapRow = null;
                        // A card just created under a "newcard" key cannot have mapping rows yet,
                        // so the lookup is skipped and a new row is always added.
                        if (!childCardIdStr.startsWith("newcard")) {
                            Criteria mapCrit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"),
                                    Long.parseLong(parentCardIdDb), QueryConstants.EQUAL);
                            mapCrit = mapCrit.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"),
                                    Long.parseLong(childCardIdDb), QueryConstants.EQUAL));
                            newCardMapRow = dObj.getRow("UEBACardDetails", mapCrit);
                        }
                        if (newCardMapRow == null) {
                            newCardMapRow = new Row("UEBACardDetails");
                            newCardMapRow.set("PARENT_CARD_ID", Long.parseLong(parentCardIdDb));
                            newCardMapRow.set("CHILD_CARD_ID", Long.parseLong(childCardIdDb));
                            // Server-side WEIGHT and DECAY_FACTOR start at 0.0, while the client
                            // values go into the *_CLIENT columns.
                            newCardMapRow.set("WEIGHT", 0.0);
                            newCardMapRow.set("DECAY_FACTOR", 0.0);
                            newCardMapRow.set("MERGE_LOGIC", 1);
                            newCardMapRow.set("WEIGHT_CLIENT", childMap.get("WEIGHT_CLIENT"));
                            newCardMapRow.set("DECAY_FACTOR_CLIENT", childMap.get("DECAY_FACTOR_CLIENT"));
                            newCardMapRow.set("IS_DELETED", false);
                            dObj.addRow(newCardMapRow);
                        } else {
                            newCardMapRow.set("WEIGHT_CLIENT", childMap.get("WEIGHT_CLIENT"));
                            newCardMapRow.set("DECAY_FACTOR_CLIENT", childMap.get("DECAY_FACTOR_CLIENT"));
                            newCardMapRow.set("IS_DELETED", false);
                            dObj.updateRow(newCardMapRow);
                        }
                        parentHasChange = true;
                    } else {
                        // Existing link: the name is compared against the current language's
                        // column and, if different, written to all locale columns. A rename alone
                        // does not set parentHasChange; only changes to the mapping row do.
                        Criteria cardCrit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"),
                                Long.parseLong(childCardIdDb), QueryConstants.EQUAL);
                        Row cardRow = dObj.getRow("UEBACardCatalog", cardCrit);
                        if (cardRow != null) {
                            String cardNameDb = cardRow.get("CARD_NAME" + languageSuffix).toString();
                            String cardNameRSC = childMap.getString("CARD_NAME");
                            if (!cardNameDb.equals(cardNameRSC)) {
                                for (String cardNameKey : cardNameKeys) {
                                    cardRow.set(cardNameKey, cardNameRSC);
                                }
                                dObj.updateRow(cardRow);
                            }
                        }
                        Criteria cardMapCrit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"),
                                Long.parseLong(parentCardIdDb), QueryConstants.EQUAL);
                        cardMapCrit = cardMapCrit.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"),
                                Long.parseLong(childCardIdDb), QueryConstants.EQUAL));
                        Row cardMapRow = dObj.getRow("UEBACardDetails", cardMapCrit);
                        // Deletion is soft: the row stays, with IS_DELETED true, client weight 0.0
                        // and client decay 100.0. A missing mapping row is ignored.
                        if (isDeleted) {
                            if (cardMapRow != null) {
                                cardMapRow.set("IS_DELETED", true);
                                cardMapRow.set("WEIGHT_CLIENT", 0.0);
                                cardMapRow.set("DECAY_FACTOR_CLIENT", 100.0);
                                dObj.updateRow(cardMapRow);
                                parentHasChange = true;
                            }
                        } else {
                            if (cardMapRow != null) {
                                // getDouble throws when a value is missing, and that makes the
                                // whole walk return false.
                                Double weigthRSC = childMap.getDouble("WEIGHT_CLIENT");
                                Double decayRSC = childMap.getDouble("DECAY_FACTOR_CLIENT");
                                Double weightDb = Double.parseDouble(cardMapRow.get("WEIGHT_CLIENT").toString());
                                Double decayDb = Double.parseDouble(cardMapRow.get("DECAY_FACTOR_CLIENT").toString());
                                // Double.equals compares exact values after parsing. Example: a
                                // stored "0.5" and a client 0.5 are equal, so no update is made
                                // and parentHasChange stays false.
                                if (!weightDb.equals(weigthRSC) || !decayDb.equals(decayRSC)) {
                                    cardMapRow.set("WEIGHT_CLIENT", weigthRSC);
                                    cardMapRow.set("DECAY_FACTOR_CLIENT", decayRSC);
                                    dObj.updateRow(cardMapRow);
                                    parentHasChange = true;
                                }
                            }
                        }
                    }
                    // Process the child's own mappings; a failure there aborts the whole update
                    if (!updateRSCDetailsRecursive(dObj, childCardIdStr, rscDetails, cardIdMap, cardNameKeys, languageSuffix)) {
                        // Returning false here skips the parent's HAS_CHANGED update below and
                        // passes the failure up to updateRSCDetails, which then does not persist.
                        return false;
                    }
                }
                // The parent card must exist in the catalog, or reading HAS_CHANGED throws and the
                // walk returns false. The flag is ORed, so a flag already set is never cleared
                // here.
                Row parentCardRow = dObj.getRow("UEBACardCatalog", new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"),
                        Long.parseLong(parentCardIdDb), QueryConstants.EQUAL));
                parentCardRow.set("HAS_CHANGED", ((boolean) parentCardRow.get("HAS_CHANGED") || parentHasChange));
                dObj.updateRow(parentCardRow);
            }
            // Reached both after handling every child and when the parent has no entry in
            // rscDetails.
            result = true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Builds an OR across all locale name columns and takes a matching catalog row. The name
     * counts as in use only if that card has a non-deleted mapping as parent or child. A name held
     * only by a card with no live mappings is reported free. Exceptions are logged and give false.
     */
    private static boolean isCardNameInUse(DataObject dObj, String cardName, List<String> cardNameKeys) {
        boolean status = false;
        Criteria criteria = null;
        for (String cardname : cardNameKeys) {
            criteria = DBUtil.combineCriteriaByOR(criteria, new Criteria(Column.getColumn("UEBACardCatalog", cardname),
                    cardName, QueryConstants.EQUAL));
        }
        try {
            Row row = dObj.getRow("UEBACardCatalog", criteria);
            if (row != null) {
                criteria = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), row.get("CARD_ID"),
                        QueryConstants.EQUAL);
                criteria = criteria.or(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), row.get("CARD_ID"),
                        QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "IS_DELETED"), false,
                        QueryConstants.EQUAL));
                status = dObj.getRows("UEBACardDetails", criteria).hasNext();
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return status;
    }

}
