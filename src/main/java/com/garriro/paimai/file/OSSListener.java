/*
 * Abstract callback: a file path on success, or an error code and message.
 */
package com.garriro.paimai.file;

public abstract class OSSListener {
	
	public static final int SERVER_ERROR = 1;
	public static final int CLIENT_ERROR = 2;
	
	public abstract void onSuccess(String filepath);
	
	public abstract void onError(int errCode, String errMsg);

}
