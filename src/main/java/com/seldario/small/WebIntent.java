/*
 * Opens fixed in-app web pages. Each start method passes a title and a page address to gotoWeb,
 * which launches WebviewActivity with the address as intent data and the title as an extra.
 */
package com.seldario.small;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebIntent {

    public static void startCPSM(Activity context) {
        gotoWeb(context, "产品规则", "http://h5.example:8880/h5/cpsm.html");
    }

    public static void startCZSM(Activity context) {
        gotoWeb(context, "充值说明", "http://h5.example:8880/h5/czsm.html");
    }

    public static void startTXSM(Activity context) {
        gotoWeb(context, "提现说明", "http://h5.example:8880/h5/txsm.html");
    }

    public static void startSYSM(Activity context) {
        gotoWeb(context, "收益说明", "http://h5.example:8880/h5/sysm.html");
    }

    public static void startZFPTSM(Activity context) {
        gotoWeb(context, "支付平台说明", "http://h5.example:8880/h5/zfptsm.html");
    }

    public static void startHelp(Activity context) {
        gotoWeb(context, "使用帮助", "http://h5.example:8880/h5/help.html");
    }

    public static void startXKXY(Activity context) {
        gotoWeb(context, "许可协议", "http://h5.example:8880/h5/xkxy.html");
    }

    public static void startZCXY(Activity context) {
        gotoWeb(context, "注册协议", "http://h5.example:8880/h5/zcxy.html");
    }

    /**
     * The only page whose title comes from a string resource instead of a literal.
     */
    public static void startHFPT(Activity context) {
        gotoWeb(context, context.getString(R.string.about_pnr), "http://h5.example:8880/h5/gyhfzfsm.html");
    }

    /**
     * The context must be an Activity, and the page loads from the intent data because no
     * EXTRA_BODY is set. FLAG_ACTIVITY_SINGLE_TOP keeps an extra WebviewActivity from being
     * stacked when one is already on top.
     */
    public static void gotoWeb(Activity context, String title, String url) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra(WebviewActivity.EXTRA_TITLE, title);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

}
