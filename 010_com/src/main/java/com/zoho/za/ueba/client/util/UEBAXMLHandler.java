/*
 * Loads an XML configuration file into a DOM when constructed, then reads or edits a few elements
 * in place and writes the whole tree back to the same path. Reads go straight to the cached root
 * element. Each editing method changes text nodes and then calls writeToFile, so a change reaches
 * disk only through that method. If parsing fails, the error is only logged and the document and
 * root stay null. Every later read then throws a NullPointerException, and every later edit logs
 * one.
 */
package com.zoho.za.ueba.client.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UEBAXMLHandler {
	
	private Document document = null;
	private Element rootElement = null;
	private final String fileName;
	
	public UEBAXMLHandler(String fileName){
		this.fileName=fileName;
		parseXml();
	}
	
	/**
	 * This method is public and can be run again, which rereads the file and replaces the cached
	 * document and root.
	 */
	public void parseXml(){
		try{
			   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	           DocumentBuilder builder = factory.newDocumentBuilder();
	           // External entities are resolved to empty content
	           EntityResolver resolver = (String publicId, String systemId) -> {
	               String empty = "";
	               ByteArrayInputStream bais = new ByteArrayInputStream(empty.getBytes());
	               return new InputSource(bais);
	           };
	           builder.setEntityResolver(resolver);
	           File file = new File(fileName);
	           document = builder.parse(file);
	           rootElement = document.getDocumentElement();
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public String  getSessionTimeOut() {
		
		// Takes the first child of the first session-timeout element, expected to be its text. A
		// missing or empty element throws a NullPointerException straight to the caller.
		return rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
	}
	
	public void setSessionTimeOut(String expiryTime) {
		try{
			rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(expiryTime);
		   	writeToFile();
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Serializes from the root element with indentation on and overwrites the file. Transform
	 * errors are logged rather than thrown, but the flush and close in finally can still throw
	 * IOException.
	 */
	private void  writeToFile() throws IOException {
		
		FileWriter writer  = null;
		try{
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(rootElement);
			writer = new FileWriter(new File(fileName));
			StreamResult streamResult =  new StreamResult(writer);
			trans.transform(domSource, streamResult);
		} catch(Exception e)
	      {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	      }
		finally{
			if(writer != null){
				writer.flush();
				writer.close();
			}
			
		}
	  }
	
	
	public boolean hasSSLEnabled(){
	
		NodeList nlist=rootElement.getElementsByTagName("Service");
		for(int j=0;j<nlist.getLength();j++){
			Node nl=nlist.item(j);
			NodeList clist=((Element)nl).getElementsByTagName("Connector");
			for(int k=0;k<clist.getLength();k++){
				Node cl=clist.item(k);
				// getAttribute returns an empty string, not null, for an absent attribute. So only
				// a Connector inside a Service whose name is SSL, in any letter case, yields true.
				String nodeName=((Element)cl).getAttribute("name");
				if(nodeName!=null && nodeName.equalsIgnoreCase("SSL")){
							return true;
				}		

			}
		}
		return false;
	}
	
	public void updateConfidential(boolean isSSLEnabled) {
		
		try {
			String confidential="NONE";
			if(isSSLEnabled){
				confidential="CONFIDENTIAL";
			}
			
			NodeList ndList = rootElement.getElementsByTagName("transport-guarantee");
			
			// Every match gets the same value. If one element has no child node, the exception
			// skips the remaining elements and the write, leaving earlier changes only in memory.
			for(int i = 0; i < ndList.getLength(); i++) {
				Node nod = ndList.item(i);
				nod.getChildNodes().item(0).setNodeValue(confidential);
			}
			
			writeToFile();		
		}
		catch(Exception e) {
			LogWriter.GENERAL.severe("Exception while updating confidential in web-inf\\web.xml ");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
	}
	
}
