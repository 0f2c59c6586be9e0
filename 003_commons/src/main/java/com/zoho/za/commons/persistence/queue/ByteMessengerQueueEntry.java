/*
 * Orders dump-file paths so that entries of equal priority come out by the number after the last
 * underscore in the name, smallest first. Entries with different priorities, or with names lacking
 * an underscore, fall back to comparing priority values.
 */
package com.zoho.za.commons.persistence.queue;

import com.zoho.za.commons.executors.queue.priority.PriorityQueueEntry;
import com.zoho.za.commons.utils.Priority;

public class ByteMessengerQueueEntry<E> extends PriorityQueueEntry<E> {

	public ByteMessengerQueueEntry(E data) {
		super(data);
	}
	
	public ByteMessengerQueueEntry(E data, Priority prioRity) {
		super(data, prioRity);
	}
	
	@Override
	public int compareTo(PriorityQueueEntry<E> obj) {
		int x = priority.getPriority();
		int y = obj.getPriority().getPriority();
		// Example: "/d/CachedRecord_100.dat" against "/d/CachedRecord_200.dat" at the same
		// priority gives stems ending in "100" and "200", so the method returns -1.
		if (x == y && data != null && obj.getData() != null) {
			final String thisFileNameWOE = QueueIO.getFileNamewithoutExtension(data.toString());
			final String objFileNameWOE = QueueIO.getFileNamewithoutExtension(obj.getData().toString());
			final int lastIndexThisFile = thisFileNameWOE.lastIndexOf('_');
			final int lastIndexObjFile = objFileNameWOE.lastIndexOf('_');
			if (lastIndexObjFile > -1 && lastIndexThisFile > -1) {
				final long thisTimeMillis = Long.parseLong(thisFileNameWOE.substring(lastIndexThisFile + 1));
				final long objTimeMillis = Long.parseLong(objFileNameWOE.substring(lastIndexObjFile + 1));
				return Long.compare(thisTimeMillis, objTimeMillis);
			}
		}
		return Integer.compare(x, y);
	}

}
