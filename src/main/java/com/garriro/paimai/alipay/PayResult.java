/*
 * Turns the key/value map returned by the payment SDK into three string fields, copying only the
 * keys resultStatus, result and memo.
 */
package com.garriro.paimai.alipay;

import java.util.Map;

/**
 * The result of PayTask.payV2: resultStatus ("9000" paid, "6001" cancelled, ...), result and memo.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        // Other keys are ignored, and a key that is absent leaves its field null, so
        // getResultStatus can return null.
        for (Map.Entry<String, String> entry : rawResult.entrySet()) {
            if ("resultStatus".equals(entry.getKey())) {
                resultStatus = entry.getValue();
            } else if ("result".equals(entry.getKey())) {
                result = entry.getValue();
            } else if ("memo".equals(entry.getKey())) {
                memo = entry.getValue();
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
