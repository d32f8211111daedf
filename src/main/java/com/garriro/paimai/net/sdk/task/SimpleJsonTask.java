/*
 * Runs one PhalApi service call on AsyncTask's thread pool and hands the response to an IResponse
 * on the UI thread. request stores the service name, parameters and callback, then starts the
 * task. doInBackground builds a PhalApiClient with a SimpleMd5Fileter filter and the optional
 * parser. It copies each parameter with empty values replaced by "", adds the current user's
 * token, and performs the blocking request. As with any AsyncTask, an instance can run only once,
 * so each call needs a fresh create().
 */
package com.garriro.paimai.net.sdk.task;

import android.os.AsyncTask;

import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClient;
import com.garriro.paimai.net.sdk.PhalApiClientParser;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.SimpleMd5Fileter;
import com.garriro.paimai.util.L;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

/*
* 简单口json接口请求 额 任务
*
*
* 如果需要解析器。需要传入 parser
*/

public class SimpleJsonTask extends AsyncTask<Void, Void, PhalApiClientResponse> {


    private String service;
    private HashMap<String, String> param;
    private IResponse response;
    /**
     * Stays null when built with the no-argument constructor; it is passed to withParser as is.
     */
    private PhalApiClientParser phalApiClientParser ;

    public SimpleJsonTask() {

    }
    public SimpleJsonTask(PhalApiClientParser phalApiClientParser){
        this.phalApiClientParser = phalApiClientParser;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns "" whenever TextUtil.isEmpty reports the value empty, and the value itself
     * otherwise.
     */
    protected String checkEmpty(String val) {
        return TextUtil.isEmpty(val) ? "" : val;
    }

    @Override
    protected PhalApiClientResponse doInBackground(Void... voids) {
        PhalApiClient client = PhalApiClient.create()
                .withService(service).
                        withFilter(new SimpleMd5Fileter())
                .withParser(phalApiClientParser);
        if (param != null) {
            for (Map.Entry<String, String> p : param.entrySet()) {
                client.withParams(p.getKey(), checkEmpty(p.getValue()));
            }
        }
        // The token is added on every call, after the caller's parameters, so callers never put it
        // in params themselves.
        client.withParams("token", checkEmpty(User.getInstance().getToken()));

        return client.request();
    }

    public void request(String service, HashMap<String, String> params, IResponse response) {
        this.service = service;
        this.param = params;
        this.response = response;
        L.e("start Request [" + service + "]");
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
        // AsyncTask's serial default executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPostExecute(PhalApiClientResponse phalApiClientResponse) {
        L.e("request response =" + this.service);
        // Without a callback, the response is only logged.
        if (response != null) {
            response.onResponse(phalApiClientResponse);
        }
    }





    public static SimpleJsonTask create() {
        return new SimpleJsonTask();
    }


    public static SimpleJsonTask create(PhalApiClientParser phalApiClientParser) {
        return new SimpleJsonTask(phalApiClientParser);
    }
}
