// Stand-in for the GDT ad SDK: it loads no ad. Only the members the app calls are here.
package com.qq.e.comm.util;

public class AdError {
	private int errorCode;
	private String errorMsg;

	public AdError(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
