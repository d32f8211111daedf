package com.garriro.paimai.net.sdk;

import com.garriro.paimai.util.MD5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*
* 简单的MD5签名
*
* 去掉旧的 sign, 其余参数按参数名排序, 把参数值依次拼接(无分隔符), 取 MD5 作为 sign 参数。
* service 不在参数中(它在 URL 里), 不参与签名。
*/
public class SimpleMd5Fileter implements PhalApiClientFilter {

    @Override
    public void filter(String service, Map<String, String> params) {
        params.remove("sign");

        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);

        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(params.get(key));
        }

        params.put("sign", MD5.encode(sb.toString()));
    }
}
