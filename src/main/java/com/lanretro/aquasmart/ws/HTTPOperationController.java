/*
 * Sends device, app and log data to a cloud service as HTTP POST requests through one shared
 * instance. The two registration methods fall back to a path under the base URL when no URL is
 * given, log the payload, and pass the model's JSON to a helper, returning its JsonResponse or
 * null if anything throws. The log upload always targets a fixed path and goes through POST, which
 * reports a status word instead of the response body. The base URL is read from a system property,
 * with a default.
 */
package com.lanretro.aquasmart.ws;

import android.util.Log;

import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HTTPOperationController
{
	private final String TAG 		= HTTPOperationController.class.getSimpleName();
	
	private static final String CONTENT_TYPE 		= "application/x-www-form-urlencoded";
	private static final String CONTENT_TYPE1 		= "Content-type";
	private final String ACCEPT 	= "application/x-www-form-urlencoded";
	private final String ACCEPT1 	= "text/html";
	
	private static final String ACCESS_TOKEN = "access_token";
	public static final String AUTHORIZATION = "Authorization";
	private static final String HEADER_TOKEN = "token";
	/**
	 * Created eagerly when the class loads, so getInstance needs no lazy check, and the private
	 * constructor keeps this the only instance.
	 */
	private static HTTPOperationController instance = new HTTPOperationController();
	/**
	 * Read once at class load, so setting the property afterwards does not change the base URL.
	 */
	private static final String CLOUD_URL = System.getProperty("aquasmart.cloud.url", "https://203.0.113.10:8080");

	private HTTPOperationController()
	{

	}

	public synchronized static HTTPOperationController getInstance()
	{
		return instance;
	}

	public JsonResponse requestAppInfoRegistration(MultiJsonModel deviceRegistration, String URL)
	{
		JsonResponse response 		= null;
		
		// A null URL selects the default endpoint, and any non-null URL is used unchanged.
		if (URL == null)
		{
			URL = CLOUD_URL + "/service/buyerInfo/addAppInfo";
		}
		
		try 
		{
			Logger.d(TAG, "requestBuyerDeviceInfoRegistration url: " + URL);
			Logger.wrtOnFil(getClass().getName(), " Welcome in HTTP \n",
					DateFormat.getDateTimeInstance().format(new Date()));

			Log.i("json",deviceRegistration.getData().toString());

			// Any exception, including one from getData or the logging above, leaves response null
			// for the caller.
			response = HttpUrlConnectionUtil.postperform(URL, deviceRegistration.getData());
		}
		catch (Exception e)
		{
			Log.e(TAG, "ERROR: requestMacId()", e);
		}

		return response;
	}


	public JsonResponse requestBuyerDeviceInfoRegistration(MultiJsonModel deviceRegistration, String URL)
	{
		JsonResponse response 		= null;
		
		if (URL == null)
		{
			URL = CLOUD_URL + "/service/buyerInfo/addDeviceInfo";
		}
		
		try 
		{
			Logger.d(TAG, "requestBuyerDeviceInfoRegistration url: " + URL);
			Logger.wrtOnFil(getClass().getName(), " Welcome in HTTP \n",
					DateFormat.getDateTimeInstance().format(new Date()));

			Log.i("json",deviceRegistration.getData().toString());

			response = HttpUrlConnectionUtil.postperform(URL, deviceRegistration.getData());
		}
		catch (Exception e)
		{
			Log.e(TAG, "ERROR: requestMacId()", e);
		}

		return response;
	}

	public String requestDeviceLogs(JSONObject deviceLogs, String URL)
	{
		String clientResponse 	= null;

		// the logs endpoint is fixed; the given URL is not used
		URL = CLOUD_URL + "/service/buyerInfo/addLogs";

		try 
		{
			Logger.d(TAG, "requestDeviceLogs url: " + URL);
			Logger.wrtOnFil(getClass().getName(), " Welcome in HTTP \n",
					DateFormat.getDateTimeInstance().format(new Date()));

			// POST catches its own failures and returns an empty string, so the result here is
			// "Success", "Did not work!" or "", and null only if the logging step throws.
			clientResponse = POST(URL, deviceLogs);
		} 
		catch (Exception e)
		{
			Log.e(TAG, "ERROR: requestMacId()", e);
		}

		return clientResponse;
	}
	
	public String POST(String url, JSONObject jsonObject)
	{
		String result = "";
		// create HttpClient
		HttpClient 		httpclient	= new DefaultHttpClient();
		try 
		{
			HttpPost 		httpPost	= new HttpPost(url);
			HttpResponse 	httpResponse= null;
			StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
			httpPost.setEntity(se);
			// Set some headers to inform server about the type of the content   
			httpPost.setHeader("Content-type", "application/json");
			httpResponse = httpclient.execute(httpPost);
			// Only exactly 200 counts, so a 201 or 204 reply still gives "Did not work!".
			if(httpResponse.getStatusLine().getStatusCode()==200)
			{
				result = "Success";
			}
			else
			{
				result = "Did not work!";
			}

		}
		catch (Exception e)
		{
			// The shared flag is cleared on failure but is never set back to true here.
			ConstantUtil.isSent =  false;
			Log.d("InputStream", e.getLocalizedMessage());
		}
		finally
		{
			// Runs for success, failure and exceptions alike, so no connection stays open after
			// the call.
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}
	
	/**
	 * Joins lines with no separator, so "a\nb" becomes "ab", decodes with the platform's default
	 * charset, and closes the stream only when reading finishes without an exception.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException
	{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String 	line 	= "";
		String 	result 	= "";
		
		while ((line = bufferedReader.readLine()) != null)
		{
			result += line;
		}
		inputStream.close();
		return result;
	}    
}
