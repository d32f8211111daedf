/*
 * Edits a single line of text for another screen. It reads the "maxLength" extra (default 20),
 * "text" and "title", caps input at maxLength and keeps a live "length/maxLength" counter. On
 * confirm it returns the text under "result" with RESULT_OK, or RESULT_CANCELED when the text is
 * empty. All view setup happens in onViewCreated.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

public class EditTextActivity extends BaseActivity {
    private TextView tv_maxlength;
    private EditText et_content;
    public String text, txtHint;
    private String title;
    /**
     * Read from the "maxLength" extra; it is used both for the input filter and for the counter's
     * denominator.
     */
    public int maxLength;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        tv_maxlength = findViewById(R.id.tv_number);
        maxLength = getIntent().getIntExtra("maxLength", 20);
        text = getIntent().getStringExtra("text");
        title = getIntent().getStringExtra("title");
        setBTitle(title);
        setIcon(R.mipmap.icon_back);
        et_content = findViewById(R.id.et_text);
        // LengthFilter refuses input beyond the cap, so with the default 20 the counter stops at
        // "20/20".
        et_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        et_content.setText(TextUtil.checkEmpty(text));
        // Sets the counter for the prefilled text before any typing happens; later changes update
        // it in afterTextChanged.
        tv_maxlength.setText(et_content.getText().length() + "/" + maxLength);
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tv_maxlength.setText(editable.toString().length() + "/" + maxLength);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(clicked);
    }

    View.OnClickListener clicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String result = et_content.getText().toString();
            // An empty result sends no Intent at all, so the caller gets RESULT_CANCELED and no
            // "result" extra.
            if (TextUtil.isEmpty(result)) {
                setResult(RESULT_CANCELED);
            } else {
                Intent rs = new Intent();
                rs.putExtra("result", et_content.getText().toString());
                setResult(RESULT_OK, rs);
            }
            finish();
        }
    };
}
