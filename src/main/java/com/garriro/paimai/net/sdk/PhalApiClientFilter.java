package com.garriro.paimai.net.sdk;

import java.util.Map;

/*
* 签名过滤
* */
public interface PhalApiClientFilter {
    /**
     * Hook given the url and the mutable parameter map before sending, for signing.
     */
    void filter(String url, Map<String, String> map);
}
