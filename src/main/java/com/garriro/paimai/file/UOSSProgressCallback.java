/*
 * Upload result callback: HTTP code and body, or an error code.
 */
package com.garriro.paimai.file;

public interface UOSSProgressCallback  {

	public void onResponse(int errorCode, String body);

	public void onError(int errorCode, String error);
}
