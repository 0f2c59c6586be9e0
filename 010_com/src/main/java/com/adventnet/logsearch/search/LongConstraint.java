/*
 * Deprecated constraint that holds a long value and renders its key, condition and value as query
 * syntax in toString. The superclass receives the value as a string and the int condition mapped
 * through FilterResult.Condition.getCondition.
 */
package com.adventnet.logsearch.search;

import java.util.List;
import java.util.logging.Logger;

@Deprecated
public class LongConstraint  extends Constraint  
{
	private static Logger logger = Logger.getLogger(LongConstraint.class.getName());
	private long value;
   /** Constructor for LongConstraint */
    @Deprecated
	public LongConstraint(String key, long value, int condition,List colList) 
    {
    	super(key, value+"", FilterResult.Condition.getCondition(condition), colList);
    	this.value = value;
    	logger.fine("Depricated! constructor LongConstraint(String key,long value,int condition,List colList) called");
    }

    @Deprecated
	public Object getValue() {
		return value;
	}

	public String toString()
	{
    	// Examples with key size and value 5: GE gives size:[5 TO *], LE gives size:[* TO 5], and
    	// NOT_EQUALS gives -size:5. STARTS_WITH renders the same open range as GE, and the
    	// CONTAINS forms drop the value.
    	switch(condition)
    	{
    		case AND :
    		case PARTIALEQUALS :
    			return key+":"+value;
    		case NOT_EQUALS :
    			return "-"+key+":"+value;
    		case STARTS_WITH :
    			return key+":"+"["+value+" TO *]";
    		case CONTAINS :
    		case PARTIALCONTAINS :
    			return key+":*";
    		case GE :
    			return key+":"+"["+value+" TO *]";
    		case LE :
    			return key+":"+"[* TO "+value+"]";
    		case DOES_NOT_CONTAINS :
    			return "-"+key+":*";
    		default :
    			// Unlisted conditions fall back to a plain "key condition value" string.
    			return key+" "+condition+" "+value;
    	}
    }
}
