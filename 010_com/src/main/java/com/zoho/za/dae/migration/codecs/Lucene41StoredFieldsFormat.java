package com.zoho.za.dae.migration.codecs;

import org.apache.lucene46.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene46.codecs.compressing.CompressionMode;

/**
 * Lucene 4.1 stored fields format.
 * <p>
 * <p>This format compresses documents in chunks of 16 KB using {@link CompressionMode#HIGH_COMPRESSION}.</p>
 */
public final class Lucene41StoredFieldsFormat extends CompressingStoredFieldsFormat {

	/**
	 * Create a new {@link Lucene41StoredFieldsFormat}.
	 */
	public Lucene41StoredFieldsFormat() {
		// 1<<14 is the 16 KB chunk size. The format name is written into segment headers and must
		// match when reading.
		super("Lucene41StoredFields",CompressionMode.HIGH_COMPRESSION,1<<14);
	}

}
