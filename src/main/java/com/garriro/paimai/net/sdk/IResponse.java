/*
 * Single-method callback through which a finished request hands back its PhalApiClientResponse.
 */
package com.garriro.paimai.net.sdk;

public interface IResponse {
    void onResponse(PhalApiClientResponse response);
}
