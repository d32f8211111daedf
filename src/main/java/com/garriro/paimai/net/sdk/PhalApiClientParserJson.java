/*
 * Parses a JSON body with an integer "ret" and string "data" and "msg" fields into a
 * PhalApiClientResponse. A null body becomes code 408, and any parse failure becomes code 500.
 */
package com.garriro.paimai.net.sdk;

import org.json.JSONObject;

public class PhalApiClientParserJson implements PhalApiClientParser {
    @Override
    public PhalApiClientResponse parse(String val) {
        PhalApiClientResponse response;
        // A null body is treated as a timeout.
        if (val == null) {
            response = new PhalApiClientResponse(408, "", "Request Timeout");
        } else {
            try {
                JSONObject jsonObj = new JSONObject(val);
                response = new PhalApiClientResponse(jsonObj.getInt("ret"), jsonObj.getString("data"), jsonObj.getString("msg"));
            } catch (Exception ex) {
                // Malformed JSON or a missing key ends up here, and the exception message is
                // appended to msg.
                response = new PhalApiClientResponse(500, "", "Internal Server Error Or " + ex.getMessage());
            }
        }
        return response;
    }
}
