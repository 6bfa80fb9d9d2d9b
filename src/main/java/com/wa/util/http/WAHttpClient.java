/*
 * Sends blocking HTTP GET, HEAD, POST and DELETE requests through the Apache HttpClient and
 * returns the status code. The response body is written as UTF-8 text into a StringBuffer the
 * caller supplies. Every request builds a fresh DefaultHttpClient and applies the two static
 * timeouts, so the setters affect all later requests from any thread. The JSON variants serialize
 * a JSONObject, append a JSON Content-Type to the caller's headers, and then send through Post or
 * through a DELETE that carries a body. Errors while executing a request are logged and swallowed,
 * and a returned status of 0 means no response status was read.
 */
package com.wa.util.http;

import com.wa.util.WALog;
import com.wa.util.WAUtils;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WAHttpClient {
	
	private static String TAG = "WarfLib:WAHttpClient";
	
	/**
	 * The methods shown compare against HttpStatus.SC_OK, not this field.
	 */
	public static int SC_OK = 200;

	/**
	 * Milliseconds shared by every request: 20000 gives twenty seconds for the TCP connect here
	 * and for each socket read below.
	 */
	private static int ConnectTimeout = 20000;
	private static int SocketTimeout = 20000;
	
	/**
	 * Read when each method builds its client, so a new value applies only to requests started
	 * afterwards. The field is neither volatile nor synchronized, so another thread may still see
	 * the old value.
	 */
	public static void setConnectTimeout(int connectTimeout) {
		ConnectTimeout = connectTimeout;
	}
	
	public static void setSocketTimeout(int socketTimeout) {
		SocketTimeout = socketTimeout;
	} 
	
	public WAHttpClient(){
		
	}
	
	/**
	 * Escapes only space, square brackets and braces, and leaves every other character as it is;
	 * for example "a b[1]" becomes "a%20b%5b1%5d". On any Throwable, such as a null url failing in
	 * replace, the original argument is returned.
	 */
	public static String UrlEncode(String url){
		String encodedURL = url;
		try {
			encodedURL = encodedURL.replace(" ", "%20");
			encodedURL = encodedURL.replace("[", "%5b");
			encodedURL = encodedURL.replace("]", "%5d");
			encodedURL = encodedURL.replace("{", "%7b");
			encodedURL = encodedURL.replace("}", "%7d");
		} catch (Throwable e) {
			WALog.e(TAG, "encodeUTF8 Throwable:" + WAUtils.CaughtException(e));
			return url;
		}
		return encodedURL;
	}
	
	/**
	 * This Method is used to send a http request use the GET Method.
	 * 
	 * @param url
	 *            The url of the request.
	 * @param headers
	 *            The private headers of the request.
	 * @param data
	 *            use to return response data. Get The stringbuffer object which
	 *            store the data
	 **/
	public static int Get(String url, WAHeader[] headers, StringBuffer data) {

		WALog.d(TAG, "Get[" + url + "]");

		// Stays 0 when execute throws, which lets callers tell a transport failure from a real
		// HTTP status.
		int httpStatus = 0;
		String str = "";

		HttpResponse httpResponse = null;

		// A null buffer is swapped for a local one, so the body is still read but the caller
		// cannot see it. A supplied buffer is emptied first so stale text never mixes with the new
		// body.
		if (data == null) {
			data = new StringBuffer();
		} else {
			data.setLength(0);
		}

		try {
			// Common Get Method
			HttpGet request = new HttpGet(url);

			// Set the private header of the request
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					// setHeader replaces an earlier header of the same name, so when names repeat
					// in the array the last entry wins.
					request.setHeader(headers[i].name, headers[i].value);
				}
			}

			// create the client object
			HttpClient client = new DefaultHttpClient();

			// set timeout
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, ConnectTimeout);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					SocketTimeout);

			// execute the request
			httpResponse = client.execute(request);

			// The result to string
			httpStatus = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 response has its body read; for any other status the buffer stays empty,
			// since appending "" changes nothing.
			if (httpStatus == HttpStatus.SC_OK) {
				// "UTF-8" is used only when the entity's content type declares no charset of its
				// own.
				str = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				data.append(str);
			} else {
				data.append("");
			}
		} catch (ConnectTimeoutException e) {
			WALog.e(TAG,
					"HttpGet Connect Server timeout:" + WAUtils.CaughtException(e));
		} catch (Throwable e) {
			WALog.e(TAG, "HttpGet Throwable:" + WAUtils.CaughtException(e));
		}
		return httpStatus;
	}

	/**
	 * Follows the same flow as the three-argument Get and also copies every response header into
	 * rspHeaders. The list is appended to, not cleared, and headers are gathered for any status
	 * code before the body is read.
	 */
	public static int Get(String url, WAHeader[] headers, StringBuffer data,
			List<WAHeader> rspHeaders) {

		WALog.d(TAG, "Get[" + url + "]");

		int httpStatus = 0;
		String str = "";

		HttpResponse httpResponse = null;

		if (data == null) {
			data = new StringBuffer();
		} else {
			data.setLength(0);
		}

		try {
			// Common Get Method
			HttpGet request = new HttpGet(url);

			// Set the private header of the request
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					request.setHeader(headers[i].name, headers[i].value);
				}
			}

			// create the client object
			HttpClient client = new DefaultHttpClient();

			// set timeout
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, ConnectTimeout);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					SocketTimeout);

			// execute the request
			httpResponse = client.execute(request);

			Header[] h = httpResponse.getAllHeaders();
			if (h != null && rspHeaders != null) {
				for (int i = 0; i < h.length; i++) {
					WAHeader rh = new WAHeader();
					rh.name = h[i].getName();
					rh.value = h[i].getValue();
					rspHeaders.add(rh);
				}
			}

			// The result to string
			httpStatus = httpResponse.getStatusLine().getStatusCode();
			if (httpStatus == HttpStatus.SC_OK) {
				str = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				data.append(str);
			} else {
				data.append("");
			}
		} catch (ConnectTimeoutException e) {
			WALog.e(TAG,
					"HttpGet Connect Server timeout:" + WAUtils.CaughtException(e));
		} catch (Throwable e) {
			WALog.e(TAG, "HttpGet Throwable:" + WAUtils.CaughtException(e));
		}
		return httpStatus;
	}

	/**
	 * Sends post_data as a UTF-8 StringEntity. A non-200 status is returned at once and leaves
	 * response_data empty; a 200 has its body appended. The result is 0 when building the entity
	 * or executing the request throws.
	 */
	public static int Post(String url, WAHeader[] headers, String post_data,
			StringBuffer response_data) {
		int httpStatus = 0;

		if (response_data == null) {
			response_data = new StringBuffer();
		} else {
			response_data.setLength(0);
		}
		try {
			HttpPost request = new HttpPost(url);
			StringEntity se = new StringEntity(post_data, "UTF-8");
			request.setEntity(se);
			// Set the private header of the request
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					request.setHeader(headers[i].name, headers[i].value);
				}
			}

			HttpClient client = new DefaultHttpClient();
			// set timeout
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, ConnectTimeout);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					SocketTimeout);

			HttpResponse httpResponse = client.execute(request);

			httpStatus = httpResponse.getStatusLine().getStatusCode();
			// Returning here skips reading the body, so error responses never reach the caller's
			// buffer.
			if (httpStatus != HttpStatus.SC_OK) {
				WALog.e(TAG, "HttpPostJson failed StatusCode:" + httpStatus);
				return httpStatus;
			}

			HttpEntity entity = httpResponse.getEntity();
			String strEntity = EntityUtils.toString(entity, "UTF-8");
			response_data.append(strEntity);
		} catch (ConnectTimeoutException e) {
			WALog.e(TAG, "HttpPostJson Connect Server timeout");
		} catch (Throwable e) {
			WALog.e(TAG, "HttpPostJson Throwable:" + WAUtils.CaughtException(e));
		}

		return httpStatus;
	}


	/**
	 * Follows Post step for step, but carries the body on a DELETE request built with
	 * HttpDeleteWithBody.
	 */
	public static int Delete(String url, WAHeader[] headers, String post_data,
							 StringBuffer response_data) {
		int httpStatus = 0;

		if (response_data == null) {
			response_data = new StringBuffer();
		} else {
			response_data.setLength(0);
		}
		try {

			HttpDeleteWithBody request = new HttpDeleteWithBody(url);

			StringEntity se = new StringEntity(post_data, "UTF-8");
			request.setEntity(se);

			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					request.setHeader(headers[i].name, headers[i].value);
				}
			}

			HttpClient client = new DefaultHttpClient();
			// set timeout
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, ConnectTimeout);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					SocketTimeout);

			HttpResponse httpResponse = client.execute(request);

			httpStatus = httpResponse.getStatusLine().getStatusCode();
			if (httpStatus != HttpStatus.SC_OK) {
				WALog.e(TAG, "HttpPostJson failed StatusCode:" + httpStatus);
				return httpStatus;
			}

			HttpEntity entity = httpResponse.getEntity();
			String strEntity = EntityUtils.toString(entity, "UTF-8");
			response_data.append(strEntity);
		} catch (ConnectTimeoutException e) {
			WALog.e(TAG, "HttpPostJson Connect Server timeout");
		} catch (Throwable e) {
			WALog.e(TAG, "HttpPostJson Throwable:" + WAUtils.CaughtException(e));
		}

		return httpStatus;
	}

	/**
	 * Builds a header array one slot longer than h: the caller's headers are copied into the
	 * leading slots and the JSON Content-Type goes last. Because setHeader replaces same-named
	 * headers, this Content-Type overrides any the caller passed. For example, two caller headers
	 * give a length-3 array with Content-Type at index 2.
	 */
	public static int PostJson(String url, WAHeader[] h, JSONObject jobject,
			StringBuffer response_data) {
		int httpStatus = 0;
		String jsonString = "";

		WAHeader[] headers = null;
		
		if(h != null){
			headers = new WAHeader[h.length + 1];
			headers[h.length] = new WAHeader("Content-Type", "application/json; charset=utf-8");
			for(int i = 0; i < h.length; i++){
				headers[i] = new WAHeader();
				headers[i].name = h[i].name;
				headers[i].value = h[i].value;
			}
		}else{
			headers = new WAHeader[1];
			headers[0] = new WAHeader("Content-Type", "application/json; charset=utf-8");
		}
		
		// A null jobject sends an empty body rather than the text "null".
		try {
			if (jobject == null)
				jsonString = "";
			else
				jsonString = jobject.toString();
		} catch (Throwable e) {
			WALog.e(TAG, "HttpPostJson Throwable:" + WAUtils.CaughtException(e));
		}

		// Post clears response_data and applies the timeouts, and its status, or 0 on failure, is
		// passed straight back.
		httpStatus = Post(url, headers, jsonString, response_data);

		return httpStatus;
	}
	
	public static int PostJson(String url, JSONObject jobject, StringBuffer response_data) {
		return PostJson(url, null, jobject, response_data);
	}
	
	/**
	 * Sends a HEAD request to the escaped URL and returns the Last-Modified value only on a 200;
	 * any other status or error gives null. The header is matched regardless of case. A 200
	 * without the header makes getFirstHeader return null, and the exception that follows is
	 * caught, so null comes back in that case too.
	 */
	public static String GetHttpHeadLastModified(String url){
		String last_modified = null;
		String encodedURL = UrlEncode(url);
		HttpHead request = new HttpHead(encodedURL);
		HttpClient client = new DefaultHttpClient();
		// set timeout
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, ConnectTimeout);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				SocketTimeout);
		
		try {
			HttpResponse httpResponse = client.execute(request);
			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			if (httpStatus == HttpStatus.SC_OK) {

				last_modified = httpResponse.getFirstHeader("last-modified").getValue();
				return last_modified;
			}else{
				return null;
			}
		} catch (Throwable e) {
			WALog.e(TAG, "GetHttpHeadLastModified Throwable:" + WAUtils.CaughtException(e));
			return null;
		}
	}
	
	/**
	 * Lays out the header array as PostJson does, but sends the DELETE itself instead of
	 * delegating. A connect timeout falls into the generic catch and still returns 0.
	 */
	public static int DeleteJson(String url, WAHeader[] h, JSONObject jobject, StringBuffer response_data){

		int httpStatus = 0;
		String jsonString = "";

		if (response_data == null) {
			response_data = new StringBuffer();
		} else {
			response_data.setLength(0);
		}
		
		WAHeader[] headers = null;
		
		if(h != null){
			headers = new WAHeader[h.length + 1];
			headers[h.length] = new WAHeader("Content-Type", "application/json; charset=utf-8");
			for(int i = 0; i < h.length; i++){
				headers[i] = new WAHeader();
				headers[i].name = h[i].name;
				headers[i].value = h[i].value;
			}
		}else{
			headers = new WAHeader[1];
			headers[0] = new WAHeader("Content-Type", "application/json; charset=utf-8");
		}
		
		try {
			if (jobject == null)
				jsonString = "";
			else
				jsonString = jobject.toString();
		} catch (Throwable e) {
			WALog.e(TAG, "HttpPostJson Throwable:" + WAUtils.CaughtException(e));
		}
		
		
		try {
			HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);
			HttpClient client = new DefaultHttpClient();
			// set timeout
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, ConnectTimeout);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					SocketTimeout);
			if(headers != null){
				for(int i = 0; i < headers.length; i++){
					httpDelete.setHeader(headers[i].name, headers[i].value);
				}
			}
			
			StringEntity se = new StringEntity(jsonString, "UTF-8");
			httpDelete.setEntity(se);
			
			HttpResponse httpResponse = client.execute(httpDelete);

			httpStatus = httpResponse.getStatusLine().getStatusCode();
			// A non-200 status returns before the body is read, leaving response_data cleared.
			if (httpStatus != HttpStatus.SC_OK) {
				WALog.e(TAG, "HttpPostJson failed StatusCode:" + httpStatus);
				return httpStatus;
			}

			HttpEntity entity = httpResponse.getEntity();
			String strEntity = EntityUtils.toString(entity, "UTF-8");
			response_data.append(strEntity);
		} catch (Throwable e) {
			WALog.e(TAG, "HttpPostJson Throwable:" + WAUtils.CaughtException(e));
		}
		return httpStatus;
	}
	
	public static int DeleteJson(String url, JSONObject jobject, StringBuffer response_data){
		return DeleteJson(url, null, jobject, response_data);
	}
}
