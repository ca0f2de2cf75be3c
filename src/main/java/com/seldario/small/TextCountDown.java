/*
 * Counts down on a TextView, showing the remaining seconds on each tick and a resend label at the
 * end, and keeps the view unclickable until the timer finishes.
 */
package com.seldario.small;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 倒计时的TextView
 */
public class TextCountDown extends CountDownTimer {

    private WeakReference<TextView> reference;
    private String format;
    private String endText;

    /**
     * format 和 end 参数不被使用，显示的文本是固定的。
     *
     * @param seconds 倒计时的秒数
     */
    public TextCountDown(TextView textView, String format, String end, long seconds) {
        // Ticks every 500 ms, so each second's text is set about twice; 60 seconds gives a 60000
        // ms timer.
        super(seconds * 1000, 500);
        // The weak reference does not keep the view alive; once it is collected, both callbacks do
        // nothing.
        reference = new WeakReference<TextView>(textView);
        this.format = "重新发送(%ds)";
        this.endText = "重新发送";

        textView.setClickable(false);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        TextView textView = reference.get();
        if (null != textView) {
            // Integer division rounds down, so 59500 ms shows 59.
            textView.setText(String.format(format, millisUntilFinished / 1000).toLowerCase());
        }
    }

    @Override
    public void onFinish() {
        TextView textView = reference.get();
        if (null != textView) {
            textView.setClickable(true);
            textView.setText(endText);
        }
    }
}
