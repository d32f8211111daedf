package com.garriro.paimai.file;

import android.os.AsyncTask;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.garriro.paimai.net.sdk.OkHttpClientManager;
import com.garriro.paimai.util.L;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads args[0] to the file path args[1], reporting bytes written so far and the content
 * length, which is -1 when the server sends none. The result is null when the download fails.
 */
public class DownloadManager extends AsyncTask<String, Integer, String> {

	String localPath;
	TextView tv;
	OnDownloadingListener onDownloadingListener;
	int totalLength;

	private DownloadManager(OnDownloadingListener onDownloadingListener) {
		this.onDownloadingListener = onDownloadingListener;
	}

	public static DownloadManager create(
			OnDownloadingListener onDownloadingListener) {
		return new DownloadManager(onDownloadingListener);
	}

	@Override
	protected void onPostExecute(String result) {
		// A failed or empty download leaves totalLength at 0. Raising it to 1 keeps the final
		// report non-zero.
		if (totalLength <= 0) {
			totalLength = 1;
		}
		if (onDownloadingListener != null) {
			onDownloadingListener.onDownload(totalLength, totalLength, result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (onDownloadingListener != null) {
			onDownloadingListener.onDownload(values[0], values[1], null);
		}
	}

	@Override
	protected String doInBackground(String... args) {
		localPath = args[1];
		Request.Builder requestBuilder = new Request.Builder();
		InputStream is = null;
		int len;
		FileOutputStream os = null;
		try {
			L.e("url="+args[0]);
			Response response = OkHttpClientManager.getInstance().newCall(
					requestBuilder.url(args[0]).get().build()).execute();
			is = response.body().byteStream();
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code());
			}
			long contentLength = response.body().contentLength();
			os = new FileOutputStream(localPath);
			byte[] bs = null;
			// Unknown or tiny length uses 128 KB. Otherwise the buffer is an eighth of the length,
			// so 800000 bytes are read in 100000-byte chunks.
			if (contentLength < 8) {
				bs = new byte[128 * 1024];
			} else {
				bs = new byte[(int) contentLength / 8];
			}
			int downloadedLength = 0;
			while ((len = is.read(bs)) > 0) {
				os.write(bs, 0, len);
				downloadedLength += len;
				publishProgress(downloadedLength, (int) contentLength);
			}
			totalLength = downloadedLength;
		} catch (IOException e) {
			e.printStackTrace();
			localPath = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			publishProgress(totalLength, totalLength);
		}

		return localPath;
	}
}
