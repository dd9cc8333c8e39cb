/*
 * Talks to the ad server by posting form fields and reading a tag-delimited text reply.
 * addNewDevice and requestAd each build a field list headed by an act code, send it through
 * postRequest, log the body and hand it to parseResponse. parseResponse cuts each value out from
 * between matching tags into an AdResponse. A network or read failure yields an empty reply
 * instead of an exception, and parseResponse then throws NumberFormatException on the empty result
 * tag.
 */
package com.quavetia.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class HTTPClient{
	/**
	 * The system property quavetia.service.url replaces the default endpoint; it is read once,
	 * when the class loads.
	 */
	private static String SERVICE_URL = System.getProperty("quavetia.service.url", "http://ads.example/api/adapi.php");
	
	/**
	 * Reads the stream to its end in 4096-byte chunks and decodes the whole buffer as UTF-8 at
	 * once, so a multi-byte character split across two chunks still decodes correctly. Any
	 * exception yields the empty string and discards whatever was read.
	 */
	private static String slurp(final InputStream is){
	   String res = "";
	   try{
		   final int CHUNK_SIZE = 4096;
		   ByteArrayOutputStream out = new ByteArrayOutputStream();
	       byte[] buf = new byte[CHUNK_SIZE];
	       int readBytes;
	       while ((readBytes = is.read(buf)) != -1) {
	    	   out.write(buf, 0, readBytes);
	       }
	       res = out.toString("UTF-8");
	   }catch(Exception ex){
	   }
	   return res;
	}
	
	/**
	 * Sends the pairs as a URL-encoded POST body and returns the reply text, or the empty string
	 * on any failure. Each call makes its own client, and the finally block shuts its connection
	 * manager down on both paths.
	 */
	@SuppressWarnings("deprecation")
	private String postRequest(List<NameValuePair> nameValuePairs){
		String res = "";
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(SERVICE_URL);
		
	    try {
	        // Add the form data
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		    // Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost);
		    res = slurp(response.getEntity().getContent());
	        return res;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	httpclient.getConnectionManager().shutdown();
	    }
	    return res;
	}
	
	public AdResponse addNewDevice(String devId, String appId, int tZone){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        // act 1 registers the device; tzone carries the offset in minutes from
        // StaticData.getTZoneDifference, for example 60 for UTC+1.
        nameValuePairs.add(new BasicNameValuePair("act", "1"));
        nameValuePairs.add(new BasicNameValuePair("devid", devId));
        nameValuePairs.add(new BasicNameValuePair("appid", appId));
        nameValuePairs.add(new BasicNameValuePair("tzone", "" + tZone));
        
        String res = postRequest(nameValuePairs);
        StaticData.log("ADD_NEW_DEVICE", res);
        return parseResponse(res);
	}
	
	public AdResponse requestAd(String devId, String appId, boolean test){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("act", "2"));
        nameValuePairs.add(new BasicNameValuePair("devid", devId));
        nameValuePairs.add(new BasicNameValuePair("appid", appId));
        // act 2 asks for an ad and sends the local hour, 0 to 23, from HOUR_OF_DAY. Test mode adds
        // a fifth field, which only grows the list past its initial capacity of 4.
        nameValuePairs.add(new BasicNameValuePair("hour", "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
        if (test){
        	nameValuePairs.add(new BasicNameValuePair("test", "1"));
        }
        String res = postRequest(nameValuePairs);
        StaticData.log("REQUEST_AD", res);
        return parseResponse(res);
	}

	/**
	 * Uses the first opening tag and the first closing tag; for example, tag title in
	 * <title>Hi</title> gives Hi. A missing tag, or a closing tag placed before the opening one,
	 * gives the empty string, and the value is returned as found, without unescaping.
	 */
	private static String getTagValue(String str, String tag){
		int p1 = str.indexOf("<"+tag+">");
		int p2 = str.indexOf("</"+tag+">");
		
		if (p1 == -1 || p2 == -1 || p1 >= p2)
			return "";
		
		return str.substring(p1+("<"+tag+">").length(), p2);
	}
	
	/**
	 * Turns any parse failure into 0, including an absent tag, which reaches parseInt as the empty
	 * string.
	 */
	private static int getOptionalIntTagValue(String str, String tag){
		try{
			return Integer.parseInt(getTagValue(str, tag));
		}
		catch(Exception ex){
			return 0;
		}
	}
	
	public AdResponse parseResponse(String resp){
		AdResponse ad = new AdResponse();
		// result and code are required: a missing or non-numeric value throws
		// NumberFormatException out of parseResponse, unlike the optional fields below.
		ad.result = Integer.parseInt(getTagValue(resp, "result"));
		ad.code = Integer.parseInt(getTagValue(resp, "code"));
		ad.message = getTagValue(resp, "message");
		ad.title = getTagValue(resp, "title");
		ad.body = getTagValue(resp, "body");
		ad.url = getTagValue(resp, "url");
		
		// Optional fields; missing or malformed values are ignored
		ad.requestInterval = getOptionalIntTagValue(resp, "reqinterval");
		ad.startTime = getOptionalIntTagValue(resp, "starttime");
		ad.endTime = getOptionalIntTagValue(resp, "endtime");
		
		return ad;
	}
}
