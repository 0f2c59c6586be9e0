/*
 * Holds a named QueryBuilder with its Relation, an optional master relation and a next query.
 * setQuery registers the instance in a static name map that CorrelationProcessor reads. The static
 * correlationList, filled by Correlation.append, maps each query name to the correlations it
 * belongs to.
 */
package com.zoho.za.dae.correlation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.QueryBuilder;

public class Query
{                        

	private QueryBuilder query;
	private Query nextQuery;
	private String name;
	private Relation relation;
	private Relation masterRelation;

	private static Map<String, Query> queryList;
	private static Map<String, Set<String>> correlationList;

	public static Set<String> getCorrelations(String queryName)
	{
		// Null for a query in no correlation; process checks for that.
		return correlationList.get(queryName);
	}

	public static synchronized void addCorrelation(String queryName, String correlationName)
	{
		if (correlationList == null)
		{
			correlationList = new HashMap<String, Set<String>>();
		}
		if (correlationList.get(queryName) != null)
		{
			// This is a set, so adding the same correlation twice keeps one entry.
			correlationList.get(queryName).add(correlationName);
		}
		else
		{
			Set<String> list = new HashSet<String>();
			list.add(correlationName);
			correlationList.put(queryName, list);
		}

	}

	public static Map<String, Query> getQueries()
	{
		return queryList;
	}

	private static synchronized void addQuery(Query query)
	{
		if (Query.queryList == null)
		{
			Query.queryList = new HashMap<String, Query>();
		}
		Query.queryList.put(query.getName(), query);
	}

	public QueryBuilder getQuery() 
	{
		return query;
	}

	public void setQuery(String queryName,QueryBuilder query) 
	{
		this.query = query;
		this.name = queryName;
		// Registering again under the same name replaces the earlier query.
		addQuery(this);
	}

	public String getName() 
	{
		return name;
	}

	public Relation getRelation() 
	{
		return relation;
	}

	public void setRelation(Relation relation) 
	{
		this.relation = relation;
		// Sets the back reference that process uses to reach the master relation.
		relation.setQuery(this);
	}

	public Relation getMasterRelation() 
	{
		return masterRelation;
	}

	public void setMasterRelation(Relation relation) 
	{
		this.masterRelation = relation;
	}

	public void setNextQuery(Query query) 
	{
		this.nextQuery = query;
	}

	public Query getNextQuery() 
	{
		return nextQuery;
	}


}
