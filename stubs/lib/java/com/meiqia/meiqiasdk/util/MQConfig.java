// Stand-in for the customer-service chat SDK's configuration: init keeps its arguments and contacts
// no server.
package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.meiqiasdk.picassoimageloader.PicassoImageLoader;

public final class MQConfig {
    /** Callback type of init; the stand-in has no server to report back from. */
    public interface OnInitCallback {
    }

    private static Context context;
    private static String appKey;
    private static PicassoImageLoader imageLoader;
    private static OnInitCallback callback;

    private MQConfig() {
    }

    public static void init(Context context, String appKey, PicassoImageLoader imageLoader, OnInitCallback callback) {
        MQConfig.context = context.getApplicationContext();
        MQConfig.appKey = appKey;
        MQConfig.imageLoader = imageLoader;
        MQConfig.callback = callback;
    }

    public static String getAppKey() {
        return appKey;
    }
}
