package com.zoho.za.dae.migration.codecs;

import org.apache.lucene46.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene46.codecs.compressing.CompressionMode;

/**
 * Lucene 4.1 stored fields format.
 * <p>
 * <p>This format compresses documents in chunks of 16 KB using {@link CompressionMode#HIGH_COMPRESSION}.</p>
 */
public final class MEFastDecompression41StoredFieldsFormat extends CompressingStoredFieldsFormat {

	/**
	 * Create a new {@link MEFastDecompression41StoredFieldsFormat}.
	 */
	public MEFastDecompression41StoredFieldsFormat() 
	{
		// Uses HIGH_COMPRESSION despite the class name
		super("MEFastDecompression41StoredFieldsFormat",CompressionMode.HIGH_COMPRESSION,1<<14);
	}

}
