package com.zoho.za.dae.correlation;

import com.zoho.za.commons.ttl.TTLUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class defines a extended BitSet to store the document for each query in {@link Correlation}, if {@link Correlation} is matching condition.
 * 
 * A single time-to-live {@link TTLUtils} scheduler is associated to each {@link BitSet} object. If the scheduler is executed, the {@link BitSet} is removed from its {@link Correlation} and the counters of its queries are cleared.
 * Till the completion of {@link Correlation} condition the scheduler will be cancelled and re-created for the {@link Query} with new time-to-live value.
 * 
 *
 */
public class BitSet extends java.util.BitSet{

	private static final long serialVersionUID = 1L;

	/** The time unit for time-to-live for current {@link BitSet} object  **/
	private TimeUnit timeUnit;

	/** The scheduler associated to current {@link BitSet} object **/
	private ScheduledFuture<?> scheduleHandler;

	/**
	 * Indicates the time-to-live process for the current {@link BitSet} object.
	 * It removes the {@link BitSet} from its {@link Correlation}.
	 */
	private Runnable runnable;

	/**
	 * The {@link Correlation} this {@link BitSet} belongs to
	 */
	private Correlation correlation;
	
	/**
	 * The current {@link BitSet} object.
	 */
	private BitSet bitset;
	
	/**
	 * The {@link Map} object which contains documents for each Query present in {@link Correlation} condition.
	 */
	private Map<String, List<JSONObject>> fieldMap = new HashMap<String, List<JSONObject>>();


	/**
	 * Constructor
	 */
	public BitSet(){
	}

	/**
	 * Constructor
	 * 
	 * @param correlationId
	 * 			The {@link Correlation} this {@link BitSet} belongs to
	 */
	public BitSet(final Correlation correlationId){
		correlation = correlationId;
		bitset = this;
	}

	/**
	 * Used to initialize the time-to-live scheduler and to start the scheduler
	 * 
	 * @param correlationName
	 * 			The {@link Correlation} name which contains current {@link BitSet} 
	 * @param query
	 * 			The {@link Query} for scheduler to be created
	 * @param time
	 * 			The time-to-live value for {@link Query}
	 * @param unit
	 * 			The time unit for the time-to-live
	 */
	private void initTTLProcess(final String correlationName, final Query query, final long time, final TimeUnit unit){
		timeUnit = unit;
		runnable = new Runnable() {

			@Override
			public void run() {
				synchronized (CorrelationProcessor.class) { // the lock of CorrelationProcessor.process, which works on the same list and counters
					if(Correlation.getBitsets(correlationName).contains(bitset)){
						Correlation.getBitsets(correlationName).remove(bitset);
						Query master = query;
						do{
							(master.getRelation()).clearCounter(master);
						}while( (master = master.getNextQuery())!=null);
					}
				}
			}
		};

		scheduleHandler = TTLUtils.schedule(runnable, time, unit);
	}

	/**
	 * Used to extend the time-to-live of a current {@link BitSet} object.
	 * Cancels the scheduler and starts a new one with the time-to-live value which was passed.
	 *  
	 * @param query
	 * 			The {@link Query} for scheduler extension
	 * @param time
	 * 			The time-to-live value for {@link Query}
	 */
	private void extend(final Query query, final long time){
		scheduleHandler.cancel(true);
		scheduleHandler = TTLUtils.schedule(runnable, time, timeUnit);
		(query.getRelation()).clearCounter(query);
	}

	/**
	 * Determines if the queries are satisfied in the {@link BitSet} object.
	 * Compares the indexes present in {@link Correlation} condition.
	 * 
	 * @param currentBitSet
	 * 			The current {@link Query} {@link BitSet} object
	 * @return
	 * 		True if the Correlation condition is satisfied, false otherwise.
	 */
	public boolean isSequence(Object currentBitSet){
		BitSet target = (BitSet)currentBitSet;
		if(target.length() <= length()) {
			int nextClear = target.previousClearBit(target.previousSetBit(2000));
			if(nextClear == -1) return true;
			if(nextClear != -1) return false;
		}
		return false;
	}

	/**
	 * Sets a matched {@link Query} index, if the {@link Query} is present in the {@link Correlation} condition.
	 * 
	 * @param queryIndex
	 * 				{@link Query} index to be set
	 * @param fields
	 * 				the {@link JSONObject} with {@link Query} fields to be passed to the notification
	 */
	public void set(int queryIndex, List<JSONObject> fields){
		super.set(queryIndex);
		String name = correlation.getBitsetQueryMapping(queryIndex);
		if(!fieldMap.containsKey(name)){
			fieldMap.put(name, new java.util.ArrayList<JSONObject>(fields)); // a copy: the Relation clears its list after the match
		}
		Query query = ((Query)Query.getQueries().get(name));
		if(query.getMasterRelation()!=null){
			long time = query.getMasterRelation().getPeriod();
			TimeUnit unit = TimeUnit.MILLISECONDS;
			if(scheduleHandler == null){
				initTTLProcess(correlation.getName(), query, time, unit);
			} else {
				extend(query, time);
			}
		}
	}
	
	/**
	 * Sets a matched {@link Query} index, if the {@link Query} is present in the {@link Correlation} condition.
	 * 
	 * @param queryIndex
	 * 				{@link Query} index to be set
	 */
	@Override
	public void set(int queryIndex){
		super.set(queryIndex);
	}
	
	/**
	 * The field map consists of documents for each {@link Query} present in {@link Correlation} condition
	 * 
	 * @return 
	 * 		all the documents satisfying each {@link Query} of {@link Correlation} condition to it was set using {@link #set(int, List)}
	 */
	public Map<String, List<JSONObject>> getFieldMap(){
		return fieldMap;
	}
}
