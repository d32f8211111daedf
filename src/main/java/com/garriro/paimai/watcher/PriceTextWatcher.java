package com.garriro.paimai.watcher;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps an amount field a valid money value: at most two decimals, a leading "." becomes "0.",
 * and no leading zeros before other digits ("05" becomes "5").
 */
public class PriceTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int dot = text.indexOf('.');
        if (dot >= 0 && text.length() - dot - 1 > 2) {
            // Each edit below calls this watcher again on the new text.
            s.delete(dot + 3, text.length());
            return;
        }
        if (text.startsWith(".")) {
            s.insert(0, "0");
            return;
        }
        if (text.length() > 1 && text.charAt(0) == '0' && text.charAt(1) != '.') {
            s.delete(0, 1);
        }
    }
}
