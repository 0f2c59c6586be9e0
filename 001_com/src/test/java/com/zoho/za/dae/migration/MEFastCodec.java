package com.zoho.za.dae.migration;

import org.apache.lucene46.codecs.FilterCodec;
import org.apache.lucene46.codecs.StoredFieldsFormat;
import org.apache.lucene46.codecs.lucene46.Lucene46Codec;

import com.zoho.za.dae.migration.codecs.MEFast41StoredFieldsFormat;

/** A Lucene 4.6 codec storing fields with the DAE's MEFast41StoredFieldsFormat, as the old product's indices did (registered by name for reading). */
public class MEFastCodec extends FilterCodec {

    /**
     * Codec.forName finds a codec by this name, so "MEFast41" must stay as written; everything
     * except stored fields comes from Lucene46Codec.
     */
    public MEFastCodec() {
        super("MEFast41", new Lucene46Codec());
    }

    @Override
    public StoredFieldsFormat storedFieldsFormat() {
        return new MEFast41StoredFieldsFormat();
    }
}
