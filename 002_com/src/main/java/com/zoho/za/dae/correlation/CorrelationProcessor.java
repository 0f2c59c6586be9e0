package com.zoho.za.dae.correlation;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.elasticsearch.common.xcontent.XContentBuilder;

/**
 * This class is used to process a correlation.
 * If the {@link Query} has an entry in any one of the specified {@link Correlation} conditions, 
 * then it is marked in the BitSet based on its priority in the Condition.
 *
 */
public class CorrelationProcessor {

	/**
	 * Synchronized, so relation counters and bitset lists are changed by one caller at a time
	 * across all queries.
	 */
	public static synchronized void process(String query, XContentBuilder content, Callback callback){
		Relation relation = ((Query) Query.getQueries().get(query)).getRelation();
		relation.incrementCounter();
		relation.addOccurrencefield(content.bytes().utf8ToString());
		int counter = relation.getCounter();
		int occurrence = relation.getOccurrence();
		// This fires only on the exact match count. The counter is cleared at the end, so the next
		// match starts counting again from there.
		if(counter == occurrence){
			Set<String> correlations = Query.getCorrelations(query);
			if(correlations != null){
				for(String name : correlations){
					Correlation current = (Correlation) Correlation.getCorrelations().get(name);
					BitSet masterBitSet = current.getMasterBitset();
					Correlation.addBitset(current);
					List<BitSet> bitSetList = Correlation.getBitsets(current.getName());
					Iterator<BitSet> bitSetIterator = bitSetList.iterator();
					while (bitSetIterator.hasNext()) {
						BitSet bitSet = bitSetIterator.next();
						Integer bitSetKey = current.getBitsetQueryMapping(query);
						// When a master relation exists, its documents are stored instead of this
						// relation's own.
						if(relation.getQuery().getMasterRelation()==null){
							bitSet.set(bitSetKey, relation.getOccurrenceField());
						} else{
							bitSet.set(bitSetKey, relation.getQuery().getMasterRelation().getOccurrenceField());
						}
						// A BitSet that is no longer a run from bit 0 is dropped. A complete one,
						// equal to the master, is reported once and removed. Removal goes through
						// the iterator so the loop can continue.
						if(masterBitSet.isSequence(bitSet)) {                                   
							if(masterBitSet.equals(bitSet)){
								bitSetIterator.remove();
								callback.call(current.getName(), bitSet.getFieldMap());
							}
						} else {
							bitSetIterator.remove();
						}
					}
				}
			}
			relation.clearCounter((Query)Query.getQueries().get(query));
		}
	}
}
