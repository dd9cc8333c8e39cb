/*
 * Holds one parsed server reply, filled field by field by HTTPClient.parseResponse.
 */
package com.quavetia.sdk;

class AdResponse{
	public int result;
	public int code;
	public String message;
	public String title;
	public String body;
	public String url;
	
	public int requestInterval;
	public int startTime;
	public int endTime;
}
