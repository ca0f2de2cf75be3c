/*
 * Callback for the verification-code request. A 2xx body is parsed as the bare DataVerifyCode
 * object, not the wrapped status and data form, and set into a fresh ResponseVerifyCode. Non-2xx
 * statuses become error(code), and I/O or parse failures become defaultError. After cancellation
 * no result is set.
 */
package com.seldario.small.data;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Bus;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class VerifyCodeRequest extends AbstractDataRequest {

    String phone;
    String pass;

    VerifyCodeRequest(Bus bus, String phone, String pass) {
        super(bus);
        this.phone = phone;
        this.pass = pass;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        DataRequester.logRequest(call.request(), e);
        if (!isCanceled()) {
            setResult(new ResponseVerifyCode().defaultError(e));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        DataRequester.logResponse(response);
        if (!isCanceled()) {
            if (response.isSuccessful()) {
                try {
                    String body = response.body().string();
                    Logger.d(body);
                    ResponseVerifyCode.DataVerifyCode data = new Gson().fromJson(body, ResponseVerifyCode.DataVerifyCode.class);
                    setResult(new ResponseVerifyCode().setData(data));// success
                } catch (Exception e) {
                    setResult(new ResponseVerifyCode().defaultError(e));// exception
                }
            } else {
                // The body is never read on this path, so it is closed here to release the
                // connection.
                response.close();
                setResult(new ResponseVerifyCode().error(response.code()));// server error
            }
        } else {
            // Canceled requests still close the response for the same reason.
            response.close();
        }
    }
}
