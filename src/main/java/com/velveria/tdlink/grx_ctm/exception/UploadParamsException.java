/*
 * Unchecked exception with a fixed message, whose detail lives in a
 * TDLinkEnum.UploadParamErrorCode. That code is set once in the constructor and returned by
 * getErrorCode.
 */
package com.velveria.tdlink.grx_ctm.exception;

import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;

public class UploadParamsException extends RuntimeException {

	private static final long serialVersionUID = -6154959608717839835L;
private TDLinkEnum.UploadParamErrorCode mErrorCode;
	
	public UploadParamsException (TDLinkEnum.UploadParamErrorCode errorCode) 
	{
		super ("Upload Params Error Exception");
		mErrorCode = errorCode;
	}

	public TDLinkEnum.UploadParamErrorCode getErrorCode() {
		return mErrorCode;
	}
	
}
