/*
 * Callback that only logs, the request on failure and the response on success, and posts no result
 * anywhere.
 */
package com.seldario.small.data;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SilenceCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
        DataRequester.logRequest(call.request());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        DataRequester.logResponse(response);
    }
}
