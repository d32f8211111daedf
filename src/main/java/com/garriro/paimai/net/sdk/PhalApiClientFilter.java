package com.garriro.paimai.net.sdk;

import java.util.Map;

/*
* 签名过滤
* */
public interface PhalApiClientFilter {
    /**
     * Hook given the service name and the mutable parameter map before sending, for signing.
     */
    void filter(String service, Map<String, String> params);
}
