package com.garriro.paimai.view.timeselector;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.view.timeselector.Utils.ScreenUtil;
import com.garriro.paimai.view.timeselector.view.PickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom dialog with year, month, day, hour and minute pickers, limited to the range between the
 * start and end dates given as LC.DATE_FORMAT strings ("yyyy-MM-dd HH:mm"; anything after the
 * minutes, such as ":00" seconds, is ignored). Each picker only offers the values that keep the
 * date inside the range, e.g. in the start year the months begin at the start month. The dialog
 * opens on the start date. "确定" hands the chosen time to the ResultHandler as
 * "yyyy-MM-dd HH:mm" in MODE.YMDHM (the default) or "yyyy-MM-dd" in MODE.YMD, where the hour and
 * minute pickers are hidden.
 */
public class TimeSelector implements View.OnClickListener {

    public interface ResultHandler {
        void handle(String time);
    }

    public enum MODE {
        YMD, YMDHM
    }

    private static final int YEAR = 0;
    private static final int MONTH = 1;
    private static final int DAY = 2;
    private static final int HOUR = 3;
    private static final int MINUTE = 4;
    /**
     * Smallest and largest value of each field (the largest day depends on the month).
     */
    private static final int[] MIN_VALUE = {0, 1, 1, 0, 0};
    private static final int[] MAX_VALUE = {0, 12, 31, 23, 59};

    private Context context;
    private ResultHandler handler;
    private MODE mode = MODE.YMDHM;
    private Dialog seletorDialog;
    private TextView tv_title;
    private PickerView[] pickers = new PickerView[5];
    // year, month (1-12), day, hour, minute
    private int[] start;
    private int[] end;
    private int[] selected = new int[5];

    public TimeSelector(Context context, ResultHandler resultHandler, String startDate, String endDate) {
        this.context = context;
        this.handler = resultHandler;
        start = parse(startDate);
        end = parse(endDate);
        System.arraycopy(start, 0, selected, 0, selected.length);
        initDialog();
        initView();
        refresh(YEAR);
    }

    /**
     * Splits a LC.DATE_FORMAT string into its fields; a string that can't be parsed counts as now.
     */
    private int[] parse(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(LC.DATE_FORMAT, Locale.CHINA).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)};
    }

    private void initDialog() {
        seletorDialog = new Dialog(context, R.style.time_dialog);
        seletorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        seletorDialog.setContentView(R.layout.dialog_selector);
        Window window = seletorDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ScreenUtil.getInstance(context).getScreenWidth();
        window.setAttributes(lp);
    }

    private void initView() {
        tv_title = seletorDialog.findViewById(R.id.ts_tv_title);
        seletorDialog.findViewById(R.id.ts_tv_cancel).setOnClickListener(this);
        seletorDialog.findViewById(R.id.ts_tv_select).setOnClickListener(this);
        pickers[YEAR] = seletorDialog.findViewById(R.id.ts_pv_year);
        pickers[MONTH] = seletorDialog.findViewById(R.id.ts_pv_month);
        pickers[DAY] = seletorDialog.findViewById(R.id.ts_pv_day);
        pickers[HOUR] = seletorDialog.findViewById(R.id.ts_pv_hour);
        pickers[MINUTE] = seletorDialog.findViewById(R.id.ts_pv_minute);
        for (int i = YEAR; i <= MINUTE; i++) {
            final int field = i;
            pickers[i].setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(String text) {
                    selected[field] = Integer.parseInt(text);
                    // the fields after this one get the ranges that fit the new value
                    refresh(field + 1);
                }
            });
        }
    }

    /**
     * Refills the pickers from the given field on. A field is bounded by the start (end) value
     * only while every field before it equals the start (end); the selected value is moved into
     * the new range.
     */
    private void refresh(int from) {
        for (int field = from; field <= MINUTE; field++) {
            int min = samePrefix(start, field) ? start[field] : MIN_VALUE[field];
            int max = samePrefix(end, field) ? end[field] : maxValue(field);
            if (selected[field] < min) {
                selected[field] = min;
            } else if (selected[field] > max) {
                selected[field] = max;
            }
            ArrayList<String> data = new ArrayList<>();
            for (int value = min; value <= max; value++) {
                data.add(field == YEAR ? String.valueOf(value) : String.format(Locale.CHINA, "%02d", value));
            }
            pickers[field].setData(data);
            pickers[field].setSelected(selected[field] - min);
        }
    }

    private boolean samePrefix(int[] bound, int field) {
        for (int i = YEAR; i < field; i++) {
            if (selected[i] != bound[i]) {
                return false;
            }
        }
        return true;
    }

    private int maxValue(int field) {
        if (field == DAY) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(selected[YEAR], selected[MONTH] - 1, 1);
            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        return MAX_VALUE[field];
    }

    public void setMode(MODE mode) {
        this.mode = mode;
        int visibility = mode == MODE.YMD ? View.GONE : View.VISIBLE;
        pickers[HOUR].setVisibility(visibility);
        pickers[MINUTE].setVisibility(visibility);
        seletorDialog.findViewById(R.id.ts_tv_hour).setVisibility(visibility);
        seletorDialog.findViewById(R.id.ts_tv_minute).setVisibility(visibility);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setIsLoop(boolean isLoop) {
        for (PickerView picker : pickers) {
            picker.setIsLoop(isLoop);
        }
    }

    public void show() {
        seletorDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ts_tv_select:
                String time = String.format(Locale.CHINA, "%04d-%02d-%02d", selected[YEAR], selected[MONTH], selected[DAY]);
                if (mode == MODE.YMDHM) {
                    time += String.format(Locale.CHINA, " %02d:%02d", selected[HOUR], selected[MINUTE]);
                }
                if (handler != null) {
                    handler.handle(time);
                }
                seletorDialog.dismiss();
                break;
            case R.id.ts_tv_cancel:
                seletorDialog.dismiss();
                break;
        }
    }
}
