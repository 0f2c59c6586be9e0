package com.zoho.za.dae.migration.codecs;

import org.apache.lucene46.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene46.codecs.compressing.CompressionMode;

/**
 * Lucene 4.1 stored fields format.
 * <p>
 * <p>This format compresses documents in chunks of 16 KB using {@link CompressionMode#FAST}.</p>
 */
public final class MEFast41StoredFieldsFormat extends CompressingStoredFieldsFormat {

	/**
	 * Create a new {@link MEFast41StoredFieldsFormat}.
	 */
	public MEFast41StoredFieldsFormat() 
	{
		// FAST mode with 16 KB (1<<14) chunks. The name must match the one in existing segment
		// headers.
		super("MEFast41StoredFieldsFormat",CompressionMode.FAST,1<<14);
	}

}
