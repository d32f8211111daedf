/*
 * Progress callback; path stays null until a download finishes.
 */
package com.garriro.paimai.file;

public interface OnDownloadingListener {

	void onDownload(int currentSize,int totalSize,String path);
	
}
