/*
 * Evaluates correlations each time a stored query matches a document. The document's JSON is added
 * to the query's Relation. Once the count reaches the required occurrence, each correlation
 * containing the query gets a new candidate BitSet, and every pending candidate has this query's
 * position set to the collected documents. A candidate equal to the master bitset is removed and
 * reported through the callback, and one failing isSequence is dropped. The method is synchronized
 * on the class, so these shared static structures change one match at a time.
 */
package com.zoho.za.dae.correlation;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.elasticsearch.common.xcontent.XContentBuilder;

public class CorrelationProcessor 
{

    public static synchronized void process(String queryName, XContentBuilder docBuilder, Callback callback) 
    {
        Relation relation = Query.getQueries().get(queryName).getRelation();
        relation.incrementCounter();
        
        relation.addOccurrencefield(docBuilder.bytes().toUtf8());
        int counter = relation.getCounter();
        int occurrence = relation.getOccurrence();
        // With occurrence 3, only every third match runs this step, and clearCounter then resets
        // the count to zero.
        if (counter == occurrence) {
            Set<String> correlationList = Query.getCorrelations(queryName);
            if (correlationList != null) {
            	for (String name : correlationList) 
            	{
            		Correlation correlation = Correlation.getCorrelations().get(name);
            		BitSet masterBitset = correlation.getMasterBitset();
            		Correlation.addBitset(correlation);
            		List<BitSet> bitSetList = Correlation.getBitsets(correlation.getName());
            		Iterator<BitSet> bitSetIterator = bitSetList.iterator();
            		while(bitSetIterator.hasNext()) 
            		{
            			BitSet bitset = bitSetIterator.next();
            			Integer bitSetValue = correlation.getBitsetQueryMapping(queryName);

            			if (relation.getQuery().getMasterRelation() == null) 
            			{
            				bitset.set(bitSetValue, relation.getOccurrenceField());
            			} 
            			else
            			{
            				bitset.set(bitSetValue, relation.getQuery().getMasterRelation().getOccurrenceField());
            			}
            			if (masterBitset.isSequence(bitset))
            			{
            				if (masterBitset.equals(bitset))
            				{
            					bitSetIterator.remove();
            					callback.call(correlation.getName(), bitset.getFieldMap());
            				}
            			} 
            			else 
            			{
            				bitSetIterator.remove();
            			}
            		}
            	}
            }
            relation.clearCounter(Query.getQueries().get(queryName));
        }
    }

}
