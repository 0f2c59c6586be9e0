/*
 * Writes ThreatSourceData for MapDB as a presence flag per field followed by the value, and reads
 * the fields back in the same order.
 */
package com.zoho.za.dae.threat.data;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.serializer.GroupSerializerObjectArray;

public class ThreatSourceDataSerializer extends GroupSerializerObjectArray<ThreatSourceData>
{
	@Override
	public void serialize(DataOutput2 out, ThreatSourceData value) throws IOException
	{
		// Layout example: reputation 42 with null categories writes true, then the long 42, then
		// false.
		if (value.reputation != null)
		{
			out.writeBoolean(true);
			out.writeLong(value.reputation);
		}
		else
		{
			out.writeBoolean(false);
		}

		if (value.categories != null)
		{
			out.writeBoolean(true);
			// Categories are written as their JSON text through writeUTF, which throws
			// UTFDataFormatException once the encoded text exceeds 65535 bytes.
			out.writeUTF(value.categories.toString());
		}
		else
		{
			out.writeBoolean(false);
		}
	}
	
	@Override
	public ThreatSourceData deserialize(DataInput2 input, int available) throws IOException
	{
		Long reputation = null;
		JSONArray categories = null;

		if (input.readBoolean())
		{
			reputation = input.readLong();
		}

		if (input.readBoolean())
		{
			try
			{
				categories = new JSONArray(input.readUTF());
			}
			catch (JSONException e)
			{
			}
		}

		return new ThreatSourceData(reputation, categories);
	}
}
