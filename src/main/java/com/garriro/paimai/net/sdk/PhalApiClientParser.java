/*
 * Turns a raw response body string into a PhalApiClientResponse.
 */
package com.garriro.paimai.net.sdk;

/*
* 返回结果解析
*/

public  interface PhalApiClientParser {
    PhalApiClientResponse parse(String val);
}
