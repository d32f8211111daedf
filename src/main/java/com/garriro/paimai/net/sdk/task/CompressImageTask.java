/*
 * Runs image compression off the UI thread. It asks LC.getPath for a target path for the given
 * file. If a path comes back, it compresses the file into that path through LC.compressImage with
 * the argument 60. The resulting path, or null when LC.getPath gave none, is delivered on the UI
 * thread to the optional listener.
 */
package com.garriro.paimai.net.sdk.task;

import android.os.AsyncTask;

import com.garriro.paimai.util.L;
import com.garriro.paimai.util.LC;

/*
* 图片处理额任务
*/
public class CompressImageTask extends AsyncTask<String, Void, String> {


    /**
     * Optional; when it is null, onPostExecute drops the result.
     */
    private OnCompressEndListener onCompressEndListener;

    public static CompressImageTask create(OnCompressEndListener onCompressEndListener) {
        return new CompressImageTask(onCompressEndListener);
    }

    public CompressImageTask(OnCompressEndListener onCompressEndListener) {
        setOnCompressEndListener(onCompressEndListener);
    }

    /**
     * Leaves the listener null; call setOnCompressEndListener before the task finishes, or the
     * result is not delivered.
     */
    public CompressImageTask() {

    }

    public void setOnCompressEndListener(OnCompressEndListener onCompressEndListener) {
        this.onCompressEndListener = onCompressEndListener;
    }


    // 这里面的代码是在后台运行的，不允许在这里更新UI
    @Override
    protected String doInBackground(String... filepath) {
        // Only the first argument is read; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String tpath = LC.getPath(filepath[0]);
        if (tpath == null) {
            tpath = null;
        } else {
            L.e("decode[" + filepath[0] + "]");
            tpath = LC.compressImage(filepath[0], tpath, 60);
            L.e("decode end[" + tpath + "]");
        }
        return tpath;
    }

    // 这里面的代码在更新UI时被调用
    @Override
    protected void onPostExecute(String s) {

        // Runs on the UI thread, so the listener may update views directly.
        if (onCompressEndListener != null) {
            onCompressEndListener.onCompressEnd(s);
        }
    }

    public interface OnCompressEndListener {
        void onCompressEnd(String path);
    }
}
