/*
 * Builds one POST call per instance. The with-methods set the service, filter, parser and form
 * parameters. Then request fills in the default parser, lets the filter rewrite the parameters,
 * sends them through OkHttpClientManager's client and returns whatever the parser makes of the
 * body. The static host is set once by init and shared by all instances; LC also uses it to
 * complete relative image paths.
 */
package com.garriro.paimai.net.sdk;

import android.content.Context;

import com.garriro.paimai.util.L;
import com.garriro.paimai.util.Utils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/*
* PhalApi 接口客户端
*
* PhalApiClient.create().withService("User.Login").withParams("username", "xx").request();
*
* 以 POST {host}?service={service} 发送, 参数作为表单(application/x-www-form-urlencoded, UTF-8)。
* 发送前先经过 filter(签名), 返回内容交给 parser 解析; 没有 parser 时用 PhalApiClientParserJson。
* 网络/IO 异常时交给 parser.parse(null), 即 ret = 408。
*/
public class PhalApiClient {

    /**
     * 接口域名, 来自 manifest 的 meta-data "host", 以 "/" 结尾。
     */
    private static String host;

    private String service;
    private PhalApiClientFilter filter;
    private PhalApiClientParser parser;
    /**
     * Insertion order is kept, so form fields go out in the order added; adding a key again
     * replaces its value.
     */
    private Map<String, String> params = new LinkedHashMap<String, String>();

    public static void init(Context context) {
        host = Utils.getMetaValue(context, "host");
    }

    public static String getHost() {
        return host;
    }

    public static PhalApiClient create() {
        return new PhalApiClient();
    }

    public PhalApiClient withService(String service) {
        this.service = service;
        return this;
    }

    public PhalApiClient withFilter(PhalApiClientFilter filter) {
        this.filter = filter;
        return this;
    }

    public PhalApiClient withParser(PhalApiClientParser parser) {
        this.parser = parser;
        return this;
    }

    public PhalApiClient withParams(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    /**
     * 同步请求, 需在子线程调用。
     */
    public PhalApiClientResponse request() {
        if (parser == null) {
            parser = new PhalApiClientParserJson();
        }
        if (filter != null) {
            // The filter runs before the form is built, so a sign it adds is sent with the other
            // fields.
            filter.filter(service, params);
        }

        String url = host + "?service=" + service;

        FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            builder.add(p.getKey(), p.getValue());
        }
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        String body;
        try {
            Response response = OkHttpClientManager.getInstance().newCall(request).execute();
            // Any failure to connect or read leaves body null for the parser.
            body = response.body().string();
        } catch (Exception e) {
            L.e("request fail [" + service + "] " + e.getMessage());
            body = null;
        }
        return parser.parse(body);
    }
}
