/*
 * Opens HTTP and HTTPS connections to remote URLs and reads their responses as strings, either
 * from a plain GET-style request or from a multipart form post with an optional file part. The
 * request-sending methods go through openCSURLConnection, which routes through the proxy from
 * ProxyHandler when one is configured and sets the timeouts. setCommunityRequestHeader then adds
 * version headers when the URL falls under the configured community API prefix. A refused
 * connection to that prefix is turned into a fixed JSON error string instead of an exception,
 * while other failures reach the caller.
 */
package com.zoho.za.communityclient.connection;

import com.manageengine.ads.fw.proxy.ProxyHandler;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSURLConnection {
  
	/**
	 * Shared by every static method here; messages are logged at INFO level.
	 */
	private static Logger logger = Logger.getLogger("CSSLogger");
	/**
	 * Connection modes for getURLConnection: DEFAULT keeps the platform socket factory, OVERRIDE
	 * swaps in the one from CSTrustStoreUtil.
	 */
	public static final int DEFAULT = 0;
	public static final int OVERRIDE = 1;
	/**
	 * Builds trust managers from the platform default algorithm; passing a null KeyStore to init
	 * makes the factory load the JVM's default trust store. Checked security failures are rethrown
	 * unchecked.
	 */
	public static TrustManager[] getADSTrustManager()
	  {
	    try
	    {
	      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	      tmf.init((KeyStore) null);
	      return tmf.getTrustManagers();
	    }
	    catch (GeneralSecurityException e)
	    {
	      throw new IllegalStateException(e);
	    }
	  }
	 
	  /**
	   * Replaces the JVM-wide default SSL socket factory for every later HttpsURLConnection, using
	   * an SSLContext backed by getADSTrustManager. Failures are only logged, so the previous
	   * default stays in place.
	   */
	  public static void trustAllCertificates()
	  {
	    try
	    {
		  SSLContext sc = SSLContext.getInstance("SSL");
	      sc.init(null, getADSTrustManager(), new SecureRandom());
	      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	    }
	    catch (Exception e)
	    {
	      CSURLConnection.logger.log(Level.INFO,"Exception in trustAllCertificates {0}",e.getMessage());
	    }
	  }
	 
  
  /**
   * Always uses DEFAULT mode, so HTTPS connections get the custom hostname verifier but not the
   * overriding socket factory.
   */
  public static URLConnection openURLConnection(String url)
    throws Exception
  {
    URL connectionURL = new URL(url);
    return getURLConnection(connectionURL,CSURLConnection.DEFAULT);
  }
  
  /**
   * Returns a proxied connection when proxy settings are non-empty, otherwise a direct one. Any
   * failure while building the proxy falls back to a direct connection; if that also fails, null
   * is returned and only the first exception's message is logged.
   */
  public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL)
  {
    HttpURLConnection urlConnection = null;
    try {
    	// Runs on every call, so the default SSL socket factory is reset before each connection is
    	// opened.
    	CSURLConnection.trustAllCertificates();
    	JSONObject proxySettings=ProxyHandler.getProxySettings(); 
		if(proxySettings.length()!=0) {
			// SERVER_NAME and PORT are read as strings; a non-numeric PORT throws here and leads
			// to the direct-connection fallback below.
			Proxy proxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress((String)proxySettings.get("SERVER_NAME"),Integer.parseInt((String) proxySettings.get("PORT"))));
			urlConnection=(HttpURLConnection)connectionURL.openConnection(proxy);
			if(proxySettings.has("USER_NAME")) {
				// Basic credentials are USER_NAME:PASSWORD in UTF-8, Base64-encoded; for example
				// "u" and "p" give "u:p" and the header "Basic dTpw".
				String encodedUserPwd=Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
				urlConnection.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);
			}
		}else {
			urlConnection = (HttpURLConnection)connectionURL.openConnection();
		}
	} catch (Exception e) {
		try {
			urlConnection = (HttpURLConnection)connectionURL.openConnection();
		}catch(Exception exp) {
			logger.log(Level.INFO,"Exception in Creating URL Connections {0}",e.getMessage());
		}
	}
    return urlConnection;
  } 
  
  /**
   * Prepares a connection for both writing and reading, with a 10 s connect timeout and a 90 s
   * read timeout. The request method is left at its default for the caller to set.
   */
  public static HttpURLConnection openCSURLConnection(String url) throws Exception{ 
	    HttpURLConnection urlConnection = CSURLConnection.openURLConnectionWithProxy(new URL(url));
	    urlConnection.setDoOutput(true);
	    urlConnection.setDoInput(true);
	    urlConnection.setUseCaches(false);
	    urlConnection.setReadTimeout(90000);
	    urlConnection.setConnectTimeout(10000);
	    urlConnection.setRequestProperty("Connection", "close");
	    return urlConnection;  
  } 
  public static HttpURLConnection openCSURLGetConnection(URL connectionURL) throws Exception{ 
	    HttpURLConnection urlConnection = CSURLConnection.openURLConnectionWithProxy(connectionURL);
	    urlConnection.setRequestMethod("GET");  
	    return urlConnection;  
} 
  
  /**
   * Sets a 60 s read timeout, shorter than the 90 s in openCSURLConnection. The HTTPS cast holds
   * because url.openConnection returns an HttpsURLConnection for the https protocol.
   */
  private static URLConnection getURLConnection(URL url, int type)
    throws Exception
  {
    URLConnection urlConnection = url.openConnection();
    urlConnection.setDoOutput(true);
    urlConnection.setDoInput(true);
    urlConnection.setUseCaches(false);
    urlConnection.setReadTimeout(60000);
    urlConnection.setConnectTimeout(10000);
    urlConnection.setRequestProperty("Connection", "close");
    if (url.getProtocol().equalsIgnoreCase("HTTPS"))
    {     
      ((HttpsURLConnection)urlConnection).setHostnameVerifier(new CSHostVerifier());
      if (type == CSURLConnection.OVERRIDE) {
        ((HttpsURLConnection)urlConnection).setSSLSocketFactory(CSTrustStoreUtil.getADSSSLSocketFactory());
      }
    }
    return urlConnection;
  }
  
  public static String getConnectionResult(String url) throws Exception
  {
    return getConnectionResult(url, "GET", Boolean.valueOf(false));
  }
  
  public static String getConnectionResult(String url, String requestType) throws Exception
  {
    return getConnectionResult(url, requestType, Boolean.valueOf(false));
  }
  
  public static String getConnectionResult(String url, Boolean addNewLine)
    throws Exception
  {
    return getConnectionResult(url, "GET", addNewLine);
  }
  
  /**
   * Joins the body lines with no separator unless addNewLine is true; then "\n" follows each line,
   * including the last. For example, lines "a" and "b" give "ab" or "a\nb\n".
   */
  public static String getConnectionResult(String url, String requestType, Boolean addNewLine) throws Exception {
	    String result = "";
	    BufferedReader reader = null;
	    try
	    {
	      HttpURLConnection conn = CSURLConnection.openCSURLConnection(url);
	      // The headers and the method must be set before getInputStream, because that call sends
	      // the request.
	      setCommunityRequestHeader(conn);
	      conn.setRequestMethod(requestType);
	      reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	      int code = conn.getResponseCode();
	      // Any status other than 200 ends in a bare Exception with no message.
	      if (code == 200) {
	        for (String line = null; (line = reader.readLine()) != null;)
	        {
	          result = result + line;
	          if (addNewLine) {
	            result = result + "\n";
	          }
	        }
	      } else {
	        throw new Exception();
	      }
	    }catch(ConnectException ex) {
	    	if (isCommunityAPIURL(url)) {
	    		result = "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}";
	    	}else{
	    		throw ex;
	    	}
	    }catch (Exception ex) {
	    	throw ex;
	    }finally
	    {
	      if (reader != null) {
	        try
	        {
	          reader.close();
	        }
	        catch (Exception localException1) {
	          // A failure while closing is logged and does not replace the result or an exception
	          // already thrown.
	          logger.log(Level.INFO,"Exception in getConnectionResult: close reader");
	        }
	      }
	    }
	    return result;
	  }
  
  /**
   * Posts params as a text form part and, optionally, the first file described in filesObject,
   * then returns the body lines joined without separators. Only element 0 of filesObject is read;
   * it must hold a File under FILE and a name under FILE_NAME.
   */
  public static String getConnectionResult(String url, String params, JSONArray filesObject) throws Exception
  {
    String result = "";
    BufferedReader reader = null;    
    // The boundary is the current time in milliseconds written in hex; for example, 4096 ms gives
    // "1000".
    String boundary = Long.toHexString(System.currentTimeMillis()); 
    String CRLF = "\r\n";
    String charset = StandardCharsets.UTF_8.name();
    try
    {
    	 JSONObject fileObject = filesObject.optJSONObject(0);
    	 File attachment = null;
    	 String filename = null;
    	 if(fileObject != null){
    		 attachment = (File) fileObject.opt("FILE"); 
    		 filename = fileObject.optString("FILE_NAME");
    	 }
      HttpURLConnection conn = CSURLConnection.openCSURLConnection(url);
      setCommunityRequestHeader(conn);
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      OutputStream output = conn.getOutputStream();
      // Autoflush is on, but it only acts on println-style calls, so each part is flushed
      // explicitly.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
  	  writer.append("--").append(boundary).append(CRLF);
      writer.append("Content-Disposition: form-data; name=\"params\"").append(CRLF);
      writer.append("Content-Type: text/plain; charset=").append(charset).append(CRLF);
      writer.append(CRLF).append(params).append(CRLF).flush();
      // The attachment part is written only when both a non-empty file name and a File object are
      // present; otherwise the body holds only the params part.
      if (!StringUtil.isNullorEmpty(filename) && attachment != null)
          {
              writer.append("--").append(boundary).append(CRLF);
              writer.append("Content-Disposition: form-data; name=\"ticket-attachment\"; filename=\"")
		              .append(filename).append("\"").append(CRLF);

              writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(filename)).append(CRLF);

              // Flushing before Files.copy is required: the copy writes straight to the raw output
              // stream, and unflushed headers would otherwise land after the file bytes.
              writer.append(CRLF).flush();
              Files.copy(attachment.toPath(), output); 
        	  output.flush(); 
        	  writer.append(CRLF).flush(); 
          }

      // The closing delimiter is the boundary with "--" on both sides, which ends the multipart
      // body.
      writer.append("--").append(boundary).append("--").append(CRLF).flush();
      reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

      int code = conn.getResponseCode();
      if (code == 200) {
        for (String line = null; (line = reader.readLine()) != null;)
        {
          result = result + line;
        }
      } else {
        throw new Exception();
      }
    }  catch(ConnectException ex) {
    	if (isCommunityAPIURL(url)) {
    		result = "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}";
    	}else{
    		throw ex;
    	}
    }finally
    {
      if (reader != null) {
        // A close failure here propagates to the caller, unlike in the other overload.
        reader.close();
      }
    }
    return result;
  }
  
  /**
   * A plain prefix match against the communityAPIURL link property.
   */
  private static boolean isCommunityAPIURL(String url) {
	return url.startsWith(CommunityUtil.getCommunityLinkProperty("communityAPIURL"));
  }
  
  /**
   * Only requests to the community API prefix carry the client version and build headers.
   */
  private static void setCommunityRequestHeader(HttpURLConnection connection) {
	  if(isCommunityAPIURL(connection.getURL().toString())) {
		  connection.setRequestProperty("community-version-number", "4.0.21");  
		  connection.setRequestProperty("community-build-number", "4021");	  
	  }
  }
}
