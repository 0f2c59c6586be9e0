package com.adventnet.logsearch.search;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * A constraint is either a simple key, value and condition, or a group of child constraints joined
 * by AND or OR.
 */
public class Constraint {
	private static Logger logger = Logger.getLogger(Constraint.class.getName());
	
	/**
	 * Constructs a Constraint with key/value/condition values
	 * @param key		the key 	
	 * @param value		the value for the key which is to be searched.<BR><b>Donot give general search('*')</b> for value, use key "*" instead.
	 * @param condition	the condition for the key,value pair
	 * @throws IOException 
	 * @see FilterResult.Condition
	 */	
		
	@Deprecated
	public Constraint(String key,String value,int condition,List columnList) throws IOException {	
		FilterResult.Condition cond = FilterResult.Condition.getCondition(condition);
		
		logger.fine("!Depricated constructor  Constraint(String key,String value,int condition,List columnList) called");
		logger.fine("key:"+key+",value:"+value+",condition"+cond+",columnList:"+columnList);
		// Same colon escaping as in the constructor below.
		if(value.contains(":")){
			value = value.replaceAll("\\:", "\\\\:");
		}
		this.key = key;
		this.value = value;
		this.condition = cond;
	}

	protected String key = null;
	protected String value = null;
	protected FilterResult.Condition condition = null;
	
	private boolean isSimple = true;
	private Constraint[] advCrit;
	
	/**
	 * Constructs a Constraint with key/value/condition values
	 * @param key		the key 	
	 * @param value		the value for the key which is to be searched.<BR><b>Donot give general search('*')</b> for value, use key "*" instead.
	 * @param condition	the condition for the key,value pair
	 * @param columnList  the column list, only logged
	 * @see FilterResult.Condition
	 */
	public Constraint(String key,String value,FilterResult.Condition condition,List columnList) {	
		logger.fine("key:"+key+",value:"+value+",condition"+condition+",columnList:"+columnList);
		
		// Colons are escaped so the query parser reads them as literal text, e.g. "10:30" becomes
		// "10\:30". value must be non-null, and an already escaped colon is escaped again.
		if(value.contains(":")){
			value = value.replaceAll("\\:", "\\\\:");
		}
		this.key = key;
		this.value = value;
		this.condition = condition;
	} 
	
	/**
	 * Constructs a Constraint with one advanced constraint list and its condition
	 * @param advCrit 	the advanced constraint list
	 * @param condition the combination condition for the advanced constraint list
	 * @see Constraint(String key,String value,Condition condition,List columnList)
	 */
	@Deprecated
	public Constraint(Constraint[] advCrit, int condition) { 
		// advCrit is kept as given and must have at least one element, since toString reads
		// advCrit[0].
		this.isSimple=false;		
		this.advCrit=advCrit;
		FilterResult.Condition cond = FilterResult.Condition.getCondition(condition);
		this.condition = cond; 
		
		//deliberately fails on a condition other than AND/OR
		if(!(cond==FilterResult.Condition.AND || cond==FilterResult.Condition.OR)){
			logger.warning("Unexpected condition:"+cond);
			int i=1/0;
		}
		
		logger.fine("!Depricated constructor Constraint(Constraint[] advCrit,int condition) called");
		logger.fine("advCrit"+Arrays.asList(advCrit)+",condition:"+condition);
	}
	
	@Deprecated
	public String getKeyValQueryStr(){
		return toString();
	}
	@Deprecated
	public Object getValue(){
		return value;
	}
	
	/**
	 * In a group, the first child is always printed, and later children whose key or value is "*"
	 * are skipped with a warning. Two children a and b under OR give "(a)  OR  (b)", and child
	 * groups nest through their own toString.
	 */
	public String toString() {
		
		String result=null;
		if(isSimple)
			result=FilterResult.Condition.toString(key,value,condition);//for simple query
		else {
			String condStr=null;
			StringBuilder builder = new StringBuilder();
			if(condition==FilterResult.Condition.AND) condStr=" AND ";
			else if(condition==FilterResult.Condition.OR) condStr=" OR ";
			builder.append("(" + advCrit[0] + ")");
			if(advCrit.length == 1)
				return builder.toString();
			//more than 1 condition exists
			for(int i=1;i<advCrit.length;i++){
				Constraint currCrit = advCrit[i];
				if(currCrit.key != null && currCrit.key.trim().equals("*")){
					logger.warning("key '*' :"+advCrit);
				}else if(currCrit.value != null && currCrit.value.trim().equals("*")){
					logger.warning("key '*' :"+advCrit);
				}else{
					builder.append(" "); 
					builder.append(condStr);
					builder.append(" (");
					builder.append(advCrit[i]);
					builder.append(")");			
				}
			}
			result = builder.toString();
		}
		return result;
	}
}
