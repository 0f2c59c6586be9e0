/*
 * A SAX handler whose resolveEntity answers every entity lookup with a new stream on the single
 * path given at construction. The public and system identifiers are ignored.
 */
package com.zoho.za.ueba.client.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMLFileResolver extends DefaultHandler {

	private String webPath = "";
	
	public XMLFileResolver(String webPath){
		this.webPath = webPath;
	}
	
	// Every entity is resolved to the configured file
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		FileInputStream in = null;
		InputSource input = null;
		
		try{
			in = new FileInputStream(new File(webPath));
			input = new InputSource( in );
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			if( in != null){
				try{
					in.close();
				}
				catch(IOException exe){
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exe));
				}
			}
		}
		// Null when the file cannot be opened, which SAX parsers take as a request to fall back to
		// default entity resolution.
		return input;
	}
}
