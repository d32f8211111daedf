/*
 * Returns a cached copy at once if the target file already exists; otherwise it streams the
 * download into a fixed temporary file in the same folder and renames it to the final name only
 * after the whole body is copied, so a cut-off download never appears under that name. The
 * listener is called once, after the work, with sizes 0 and the path or null.
 */
package com.garriro.paimai.file;

import android.os.AsyncTask;
import android.os.Environment;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.garriro.paimai.net.sdk.OkHttpClientManager;
import com.garriro.paimai.util.L;
import com.garriro.paimai.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Caches a file under external storage at paimai/music/, named by Utils.getFileName of the URL in
 * args[0]. The result is null when the download fails.
 */
public class MusicDownloader extends AsyncTask<String,Integer,String>{
	
	private OnDownloadingListener onDownloadingListener;

	public OnDownloadingListener getOnDownloadingListener() {
		return onDownloadingListener;
	}

	public MusicDownloader setOnDownloadingListener(
			OnDownloadingListener onDownloadingListener) {
		this.onDownloadingListener = onDownloadingListener;
		return this;
	}

	private MusicDownloader(){
		
	}
	
	public static MusicDownloader create(){
		return new MusicDownloader();
	}
	
	String localPath;
	
	@Override
	protected void onPostExecute(String result) {
		if(onDownloadingListener!=null){
			onDownloadingListener.onDownload(0, 0, result);
		}
	}
	
	@Override
	protected String doInBackground(String... args) {
		String state = Environment.getExternalStorageState();
		// Without mounted external storage nothing is cached and the listener gets a null path.
		if(!state.equals(Environment.MEDIA_MOUNTED)){
			return null;
		}
		localPath = Environment.getExternalStorageDirectory()+"/paimai/music/";
		// One temporary name is used for every download, so two downloads running at once write to
		// the same file.
		String tempLocalPath = localPath+".temp";
		File localFolder = new File(localPath);
		if(!localFolder.exists()){
			localFolder.mkdirs();
		}
		File temp_mp3 = new File(tempLocalPath);
		File mp3File = new File(localPath,Utils.getFileName(args[0]));
		if(mp3File.exists()){
			//已下载
			return mp3File.getAbsolutePath();
		}else{
			// A leftover temporary file from an earlier interrupted run is removed before writing.
			if(temp_mp3.exists()){
				temp_mp3.delete();
			}
			Request.Builder requestBuilder = new Request.Builder();
			InputStream is = null;
			int len;
			FileOutputStream os = null;
			try {
				L.e("url="+args[0]);
				Response response = OkHttpClientManager.getInstance().newCall(
						requestBuilder.url(args[0]).get().build()).execute();
				is = response.body().byteStream();
				// An error answer is not music: it must not be kept under the final name.
				if (!response.isSuccessful()) {
					throw new IOException("HTTP " + response.code());
				}
				long contentLength = response.body().contentLength();
				os = new FileOutputStream(temp_mp3);
				byte[] bs = null;
				// Unknown or tiny length gives a 128 KB buffer; otherwise an eighth of the length,
				// so a 4000000-byte file is read in 500000-byte chunks.
				if (contentLength < 8) {
					bs = new byte[128 * 1024];
				} else {
					bs = new byte[(int) contentLength / 8];
				}
				while ((len = is.read(bs)) > 0) {
					os.write(bs, 0, len);
				}
				temp_mp3.renameTo(mp3File);
			} catch (IOException e) {
				e.printStackTrace();
				// The finally block still closes both streams before null is returned; the partial
				// temporary file stays until the next download removes it.
				return null;
			}finally{
				if(is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(os!=null){
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return mp3File.getAbsolutePath();
		}
	}
}
