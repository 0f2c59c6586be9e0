/*
 * Turns report search settings into Elasticsearch query text. getFormedQuery combines the time
 * range and the host or app access rules from a SearchQueryParams with optional query-string
 * criteria, and serializes the result as one bool query in JSON. parseQuery turns a JSON array of
 * filters into Lucene-style query-string text. It adds numeric indexes to severity names so that
 * either form matches.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsQueryBuilder
{
    
    private static final Logger LOGGER = Logger.getLogger(ReportsQueryBuilder.class.getName());
    
    /**
     * A severity's number is its position in this list, so the order matters. For example,
     * "warning" is 1 here but 4 in SYS_SEVERITY.
     */
    private static final List<String> WIN_SEVERITY   = Arrays.asList("error", "warning", "information", "success", "failure");
    private static final List<String> SYS_SEVERITY   = Arrays.asList("emergency", "alert", "critical", "error", "warning", "notice", "information", "debug");
    
    public static String getFormedQuery(String criteria, SearchQueryParams sqp)
    {
        BoolQueryBuilder resultQueryBuilder=QueryBuilders.boolQuery();
        //Time Range
        RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(sqp.getStartTime()).to(sqp.getEndTime());
        resultQueryBuilder.must(timeRangeQueryBuilder);
        //Hosts and apps the user may access
        Map<String, Collection<?>> accessMap = sqp.getAccessMap();
        if((accessMap!=null) && (accessMap.containsKey("HOSTID") || accessMap.containsKey("APPID")))
        {
            // With only should clauses inside, this inner bool query needs at least one of them to
            // match, so a document passes if either its HOSTID or its APPID is in the allowed
            // collection.
            BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();
            if(accessMap.containsKey("HOSTID"))
            {
                TermsQueryBuilder selAppsBuilder = QueryBuilders.termsQuery("HOSTID", accessMap.get("HOSTID"));
                accessConstrainQuery.should(selAppsBuilder);
            }
            if(accessMap.containsKey("APPID"))
            {
                TermsQueryBuilder selAppsBuilder = QueryBuilders.termsQuery("APPID", accessMap.get("APPID"));
                accessConstrainQuery.should(selAppsBuilder);
            }
            resultQueryBuilder.must(accessConstrainQuery);
        }
        //Criteria
        if (criteria != null && !criteria.trim().isEmpty())
        {
            // Leading wildcards such as *name are allowed, and wildcard terms are analyzed before
            // matching.
            QueryBuilder criteriaquery = QueryBuilders.queryStringQuery(criteria).allowLeadingWildcard(true).analyzeWildcard(true);
            resultQueryBuilder.must(criteriaquery);
        }
        return resultQueryBuilder.toString();
    }
    
    private static String convertSeverityValue(String logvalue, boolean isWindows)
    {
        int index;
        
        if (isWindows)
        {
            // Matching ignores case and surrounding spaces, and a name not in the list gives "-1".
            index = WIN_SEVERITY.indexOf(logvalue.toLowerCase().trim());
        }
        else
        {
            index = SYS_SEVERITY.indexOf(logvalue.toLowerCase().trim());
        }
        return String.valueOf(index);
    }
    
    /**
     * Each filter object must have fKey, fOpt, fVal and fCond. A missing key throws JSONException,
     * which is logged below, and the text built so far is returned.
     */
    public static String parseQuery(JSONArray query, String logType)
    {
        StringBuilder outputQuery = new StringBuilder();
        StringBuilder sevBuff=null;
        String appendOper="";
        String appendCond="";
        String[] sevval;
        int index = -1;
        
        try
        {
            // The text opens with a connector for joining onto earlier criteria. That connector is
            // the second filter's fCond when there are at least two filters, and AND otherwise.
            if(query.length() > 1)
            {
                outputQuery.append(" ").append(query.getJSONObject(1).get("fCond")).append(" ");
            }
            else
            {
                outputQuery.append(" AND ");
            }
            for(int i=0;i<query.length();i++)
            {
                JSONObject queryObj = query.getJSONObject(i); 
                String  key     = (String)queryObj.get("fKey");
                boolean isSev   = key.equalsIgnoreCase("severity");
                String  operat  = (String)queryObj.get("fOpt");
                String  value   = (String)queryObj.get("fVal");
                // Backslashes and dollar signs in the value are escaped before it is placed inside
                // quotes.
                value           = Matcher.quoteReplacement(value);
                String  fCond   = (String)queryObj.get("fCond");
                if(isSev)
                {
                    // Keep the given names and add the matching severity indexes
                    sevBuff = new StringBuilder();
                    sevBuff.append(value);
                    sevval = value.split(",");
                    for (String str : sevval)
                    {
                        // Only logType "Windows" uses WIN_SEVERITY, and any other type uses
                        // SYS_SEVERITY. For example, fVal "Error,Warning" on Windows becomes
                        // "Error,Warning,0,1", and unknown names add no index.
                        index = "Windows".equals(logType) ? WIN_SEVERITY.indexOf(str.toLowerCase().trim()) : SYS_SEVERITY.indexOf(str.toLowerCase().trim());
                        if (index > -1)
                        {
                            sevBuff.append(",");
                            sevBuff.append(index);
                        }
                    }
                    value = sevBuff.toString();
                }
                String[] valueArray = value.split(",");
                
                if(i==0)
                {
                    appendCond = "";
                }
                else
                {
                    // The first filter gets no connector because the opening one is already in
                    // place. Later filters are joined by their own fCond.
                    appendCond = " "+fCond+" ";
                }
                
                outputQuery.append(appendCond);
                // An fOpt other than =, != or contains adds only the connector for that filter.
                if("=".equals(operat))
                {
                    // Several values are ORed inside an outer pair of parentheses. For example,
                    // key HOST with value "a,b" as the only filter yields AND ((HOST:"a") OR
                    // (HOST:"b")).
                    if(valueArray.length>1)
                    {
                        outputQuery.append("(");
                    }
                    for(int j=0;j<valueArray.length;j++)
                    {
                        outputQuery.append("(");
                        outputQuery.append(key);
                        outputQuery.append(":");
                        outputQuery.append("\"").append(valueArray[j]).append("\"");
                        outputQuery.append(")");
                        appendOper =((j+1)==valueArray.length)?"":" OR ";
                        outputQuery.append(appendOper);
                    }
                    if(valueArray.length>1)
                    {
                        outputQuery.append(")");
                    }
                }
                else if("!=".equals(operat))
                {
                    // Each value becomes a negated clause, and these are joined with AND, so the
                    // field must match none of them. No outer parentheses are added.
                    for(int j=0;j<valueArray.length;j++)
                    {
                        outputQuery.append("-(");
                        outputQuery.append(key);
                        outputQuery.append(":");
                        outputQuery.append("\"").append(valueArray[j]).append("\"");
                        outputQuery.append(")");
                        appendOper = ((j+1)==valueArray.length)?"":" AND ";
                        outputQuery.append(appendOper);
                    }
                }
                else if("contains".equals(operat))
                {
                    if(valueArray.length>1)
                    {
                        outputQuery.append("(");
                    }                    
                    
                    // Each value is matched as a quoted *value* wildcard, and multiple values are
                    // ORed and grouped as in the = case.
                    for(int j=0;j<valueArray.length;j++)
                    {
                        outputQuery.append("(");
                        outputQuery.append(key);
                        outputQuery.append(":\"*");
                        outputQuery.append(valueArray[j]);
                        outputQuery.append("*\")");
                        appendOper =((j+1)==valueArray.length)?"":" OR ";
                        outputQuery.append(appendOper);
                    }
                    if(valueArray.length>1)
                    {
                        outputQuery.append(")");
                    }                    
                }
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return outputQuery.toString();
    }
}
