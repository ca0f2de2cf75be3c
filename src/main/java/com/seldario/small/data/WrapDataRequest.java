/*
 * Generic callback that turns an OkHttp response into a BaseResponse subclass R, runs
 * withDataBackground on it, then passes it to setResult. Failures and parse errors still produce
 * an R, built by Gson from an empty object and marked with the error, so a non-canceled request
 * ends with a result on either path.
 */
package com.seldario.small.data;

import android.util.Log;
import android.util.Property;

import com.google.gson.Gson;
import com.seldario.small.MainActivity;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Bus;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 处理只有一层data包裹的JSON数据 e.g.<br>
 * {<br>
 * ...,<br>
 * "data" : {....}<br>
 * }
 */
public class WrapDataRequest<T, R extends BaseResponse<T>> extends AbstractDataRequest {

    private static final String EMPTY_JSON = "{}";

    private Class<R> responseType;

    private Class<T> dataType;

    private Property property;
    private Object propertyObj;

    public WrapDataRequest(Bus bus, Class<R> responseType) {
        super(bus);
        this.responseType = responseType;
    }

    /**
     * With dataType set, the body is read as the bare data object and then wrapped; without it,
     * the body must already have the wrapper shape.
     */
    public WrapDataRequest(Bus bus, Class<R> responseType, Class<T> dataType) {
        super(bus);
        this.dataType = dataType;
        this.responseType = responseType;
    }

    /**
     * After a successful response the data is written into o through property; failures leave o
     * untouched.
     */
    public WrapDataRequest<T, R> setProperty(Property<?, T> property, Object o) {
        this.property = property;
        this.propertyObj = o;
        return this;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        DataRequester.logRequest(call.request(), e);
        if (!isCanceled()) {
            R result = new Gson().fromJson(EMPTY_JSON, responseType);
            result.defaultError(e);
            withDataBackground(result);
            setResult(result);// 异常
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        DataRequester.logRequest(call.request());
        DataRequester.logResponse(response);
        if (!isCanceled()) {
            try {
                R result = processResponse(response);
                withDataBackground(result);
                setResult(result);
            } catch (Exception e) {
                R result = new Gson().fromJson(EMPTY_JSON, responseType);// 异常
                // withDataBackground is skipped on this path, so a parse failure never triggers
                // the sign-out on codes 10301 and 401.
                setResult(result.error(response.code()));
                Logger.e(e, result.getClass().getName());
            }
        }
    }

    protected R processResponse(Response response) throws IOException {
        String body = response.body().string();
        Log.d("response", body);
        R res;
        if (dataType == null) {
            res = new Gson().fromJson(body, responseType);// 正常
        } else {
            res = new Gson().fromJson(EMPTY_JSON, responseType);// 正常
            res.setData(new Gson().fromJson(body, dataType));
        }
        // A non-2xx body is still parsed before error(code) marks the result.
        if (!response.isSuccessful()) {
            res.error(response.code());// 错误
        }
        return res;
    }

    /**
     * 后台线程额外处理Response结果.如写入数据库等.
     *
     * @param response
     */
    protected void withDataBackground(R response) {
        // Either error code triggers a local-only sign-out followed by MainActivity.toMain(true);
        // onFailure runs this check too, after defaultError.
        if (response != null) {
            if (response.isSuccess() && property != null) {
                property.set(propertyObj, response.data);
            } else if (10301 == response.firstErrorCode()
                    || 401 == response.firstErrorCode()) {
                User.signOut(false);// 服务器上的Token过期了，可以直接清除本地的认证信息
                /**
                 * 没有认证信息了，就退出了
                 */
                MainActivity.toMain(true);
            }
        }
    }
}
