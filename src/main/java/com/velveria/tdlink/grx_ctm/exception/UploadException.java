/*
 * Unchecked upload failure that keeps the caller's message plus the HTTP status code and a string
 * result code. Both codes are fixed at construction and read through getters.
 */
package com.velveria.tdlink.grx_ctm.exception;

public class UploadException extends RuntimeException {

	private static final long serialVersionUID = 9161189939238995313L;
	private int     mHttpResponseStatusCode;
	private String  mResponseResultCode;
	
	public UploadException (String errorMessage, int httpResponseStatusCode, String responseResultCode) 
	{
		super (errorMessage);
		mHttpResponseStatusCode = httpResponseStatusCode;
		mResponseResultCode = responseResultCode;
	}
	
	public int getHttpResponseStatusCode() {
		return mHttpResponseStatusCode;
	}

	public String getResponseResultCode() {
		return mResponseResultCode;
	}

}
