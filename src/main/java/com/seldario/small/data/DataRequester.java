/*
 * Sends the app's HTTP calls to one API server through the shared OkHttp client from IApplication.
 * Most public methods create a response handler that is given the caller's Otto Bus, build a
 * request with getBuilder, postBuilder or patchBuilder (or an HttpUrl builder), enqueue it
 * asynchronously with that handler as the callback, and return the same handler as a DataRequest
 * the caller can cancel. The builders share static state: the base URL in SERVER, and the device
 * id and User-Agent that getInstance fills in. They add an Authorization token header whenever
 * User reports a login with a non-empty token.
 */
package com.seldario.small.data;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Property;

import com.seldario.small.IApplication;
import com.seldario.small.ResponseRanking;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Bus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * Apart from the shared empty body, every setting the builders read lives in static fields, so all
 * instances build identical requests.
 */
public class DataRequester {

    public static final String TAG = "Request";
    /**
     * The system property com.seldario.small.server points the app at another server (tests and
     * the start command use the API server replacement on this machine).
     */
    public static final String SERVER_REAL = System.getProperty("com.seldario.small.server", "https://api.option-app.example");
    public static final String SERVER_SIMU = "https://api.option-app.example";;
    /**
     * Every builder reads this at request time, so assigning it only affects requests built
     * afterwards; it starts as SERVER_REAL.
     */
    public static String SERVER = SERVER_REAL;
    /**
     * Read from TelephonyManager on each getInstance call and sent as the X-Device-Id header on
     * every request from the three builders.
     */
    private static String deviceId;
    /**
     * Built in getInstance; for example, MODEL "M1", DEVICE "d1" and release "10" give
     * "MicroOption/0.0.18 (M1/d1; Android/10)".
     */
    private static String userAgent;
    private static MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    public static DataRequester instance;
    /**
     * OkHttp's post and patch need a non-null body, so endpoints with no parameters pass this
     * zero-length form body; a string-backed body can be written again for each call, so one
     * instance serves every request.
     */
    private RequestBody EMPTY = RequestBody.create(FORM, "");

    /**
     * Refreshes deviceId and userAgent on every call before returning the shared instance, so it
     * must run at least once before any builder is used; OkHttp rejects a null header value.
     */
    public static DataRequester getInstance() {
        TelephonyManager tm = (TelephonyManager) IApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tm.getDeviceId();
        userAgent = String.format("MicroOption/%s (%s/%s; Android/%s)", "0.0.18", Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE);
        return instance;
    }

    static void logRequest(Request request) {
        // The body is copied into memory only so its text can be appended to the logged request
        // line.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // form bodies may carry passwords and card data, so they are kept out of the log
        if (request.body() != null && !(request.body() instanceof FormBody)) {
            try {
                // The Okio buffer holds bytes until flush, so without the flush os could stay
                // short or empty; on an IOException whatever was already flushed is logged as is.
                BufferedSink buffer = Okio.buffer(Okio.sink(os));
                request.body().writeTo(buffer);
                buffer.flush();
            } catch (IOException ignored) {
            }
        }
        // new String decodes with the platform default charset; a request with no body, or with a
        // form body, logs only its toString followed by an empty line.
        Logger.d(request.toString() + "\n" + new String(os.toByteArray()));
    }

    /**
     * Same capture as logRequest(Request), but logged at error level with the exception attached.
     */
    static void logRequest(Request request, Exception e) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // form bodies may carry passwords and card data, so they are kept out of the log
        if (request.body() != null && !(request.body() instanceof FormBody)) {
            try {
                BufferedSink buffer = Okio.buffer(Okio.sink(os));
                request.body().writeTo(buffer);
                buffer.flush();
            } catch (IOException ignored) {
            }
        }
        Logger.e(e, request.toString() + "\n" + new String(os.toByteArray()));
    }

    static void logResponse(Response response) {
        // Only the status summary from toString is logged and the body is not read, so it stays
        // available to the caller.
        Logger.d(response.toString());
    }

    public void changeServer(boolean isSimu) {
        if (isSimu) {
            SERVER = SERVER_REAL;
        } else {
            SERVER = SERVER_REAL;
        }
    }

    /**
     * URL is SERVER plus path by plain concatenation, so path must start with "/", e.g.
     * "/auth/login"; header() replaces any earlier value rather than adding a second one.
     */
    private Request.Builder postBuilder(String path, RequestBody body) {
        Request.Builder builder = new Request.Builder();
        builder.url(SERVER + path);
        builder.header("User-Agent", userAgent);
        builder.header("X-Device-Id", deviceId);
        builder.post(body);

        // Both checks must pass: a logged-in user with an empty token sends no Authorization
        // header; a token "abc" gives "Token abc".
        String token = User.getToken();
        if (User.isLogin() && !TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Token " + token);
        }
        return builder;
    }

    /**
     * Same headers and token rule as postBuilder, but the method is PATCH; changePass is its
     * caller here.
     */
    private Request.Builder patchBuilder(String path, RequestBody body) {
        Request.Builder builder = new Request.Builder();
        builder.url(SERVER + path);
        builder.header("User-Agent", userAgent);
        builder.header("X-Device-Id", deviceId);
        builder.patch(body);

        String token = User.getToken();
        if (User.isLogin() && !TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Token " + token);
        }
        return builder;
    }

    /**
     * No method call is made, so OkHttp's default GET with no body is used.
     */
    private Request.Builder getBuilder(String path) {
        Request.Builder builder = new Request.Builder();
        builder.url(SERVER + path);
        builder.header("User-Agent", userAgent);
        builder.header("X-Device-Id", deviceId);

        String token = User.getToken();
        if (User.isLogin() && !TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Token " + token);
        }
        return builder;
    }

    public DataRequest signIn(Bus bus, String phoneNumber, String password) {
        // Phone number and password travel only in a form body, which logRequest leaves out;
        // SignInRequest gets the response.
        SignInRequest signInRequest = new SignInRequest(bus, phoneNumber, password);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("phonenum", phoneNumber);
        formBuilder.add("password", password);

        // enqueue returns at once and the call runs on OkHttp's dispatcher, so the handler is
        // returned before any response arrives.
        IApplication.getHttpClient().newCall(postBuilder("/auth/login", formBuilder.build()).build()).enqueue(signInRequest);
        return signInRequest;
    }

    public DataRequest verifyCode(Bus bus, String phoneNumber, String password) {
        VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(bus, phoneNumber, password);
        // The number goes into the path unencoded, e.g. "123" gives "/sms/register/123/send"; the
        // password is handed only to the handler and is not sent.
        Request.Builder builder = postBuilder(String.format("/sms/register/%s/send", phoneNumber), EMPTY);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(verifyCodeRequest);
        return verifyCodeRequest;
    }

    public DataRequest signUp(Bus bus, String phoneNumber, String password, String verifyCode) {
        // The same password is sent twice, as password1 and password2, alongside the SMS code.
        SignUpRequest signUpRequest = new SignUpRequest(bus, phoneNumber, password, verifyCode);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("phonenum", phoneNumber);
        formBuilder.add("password1", password);
        formBuilder.add("password2", password);
        formBuilder.add("code", verifyCode);

        Request.Builder builder = postBuilder("/auth/register", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(signUpRequest);
        return signUpRequest;
    }

    public DataRequest signOut(Bus bus) {
        Request.Builder builder = postBuilder("/auth/logout", EMPTY);
        // get() replaces the POST method and drops EMPTY, so the call goes out as a GET; the
        // method returns null, leaving the caller nothing to cancel, and SilenceCallback receives
        // the result.
        builder.get();
        IApplication.getHttpClient().newCall(builder.build()).enqueue(new SilenceCallback());
        return null;
    }

    public DataRequest signOutAll(Bus bus) {
        // Same as signOut but on the logout-all path: GET, no handle returned.
        Request.Builder builder = postBuilder("/auth/logout/all", EMPTY);
        builder.get();
        IApplication.getHttpClient().newCall(builder.build()).enqueue(new SilenceCallback());
        return null;
    }

    public DataRequest resetPassVerifyCode(Bus bus, String phoneNumber, String password) {
        // Same handler type as verifyCode; only the path segment before the number differs.
        VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(bus, phoneNumber, password);
        Request.Builder builder = postBuilder(String.format("/sms/reset/%s/send", phoneNumber), EMPTY);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(verifyCodeRequest);
        return verifyCodeRequest;
    }

    public DataRequest resetPass(Bus bus, String phoneNumber, String password, String verifyCode) {
        // Same four form fields as signUp, posted to the reset path, with SignUpRequest reused as
        // the handler.
        SignUpRequest signUpRequest = new SignUpRequest(bus, phoneNumber, password, verifyCode);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("phonenum", phoneNumber);
        formBuilder.add("password1", password);
        formBuilder.add("password2", password);
        formBuilder.add("code", verifyCode);

        Request.Builder builder = postBuilder("/auth/reset", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(signUpRequest);
        return signUpRequest;
    }

    public DataRequest changePhoneVerifyCode(Bus bus, String oldNumber) {
        // The request itself names no number; only the Authorization header, when present,
        // identifies the user, and the old number is given just to the handler.
        VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(bus, oldNumber, null);
        Request.Builder builder = postBuilder("/sms/change/send", EMPTY);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(verifyCodeRequest);
        return verifyCodeRequest;
    }

    public DataRequest checkCPVC(Bus bus, String code) {
        // Posts the SMS code alone; the handler reads the reply into ResponseCheckToken.
        WrapDataRequest<String, ResponseCheckToken> codeRequest = new WrapDataRequest<>(bus, ResponseCheckToken.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("code", code);
        Request.Builder builder = postBuilder("/sms/change/verify", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(codeRequest);
        return codeRequest;
    }

    public DataRequest newPhoneVerifyCode(Bus bus, String phoneNumber) {
        // The new number is placed in the path, e.g. "456" gives "/sms/new/456/send".
        VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(bus, phoneNumber, null);
        Request.Builder builder = postBuilder(String.format("/sms/new/%s/send", phoneNumber), EMPTY);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(verifyCodeRequest);
        return verifyCodeRequest;
    }

    public DataRequest changePhone(Bus bus, String uid, String newNumber, String cToken, String verifyCode) {
        // Three form fields go to /user/ plus uid; the reply is read as ResponseUserInfo.
        WrapDataRequest<ResponseUserInfo.DataUserInfo, ResponseUserInfo> dataUserInfoRequest = new WrapDataRequest<>(bus, ResponseUserInfo.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("phonenum", newNumber);
        formBuilder.add("change_token", cToken);
        formBuilder.add("code", verifyCode);
        Request.Builder builder = postBuilder("/user/" + uid, formBuilder.build());
        // patch() switches the method from POST to PATCH on the same URL and headers, with a
        // second, identical form body built from the same fields.
        builder.patch(formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(dataUserInfoRequest);
        return dataUserInfoRequest;
    }

    public DataRequest marketInfo(Bus bus) {
        // GET with no parameters; the handler is typed only by the response class.
        WrapDataRequest dataMarketInfoRequest = new WrapDataRequest<>(bus, ResponseMaretInfo.class);
        Request.Builder builder = getBuilder("/market/info");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(dataMarketInfoRequest);

        return dataMarketInfoRequest;
    }

    public DataRequest marketMinute(Bus bus) {
        WrapDataRequest dataMinuteInfoRequest = new WrapDataRequest<>(bus, ResponseMinuteInfo.class);
        Request.Builder builder = getBuilder("/market/minute");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(dataMinuteInfoRequest);

        return dataMinuteInfoRequest;
    }

    public DataRequest realtimeInfo(Bus bus, int interval) {
        WrapDataRequest dataRealtimeRequest = new WrapDataRequest<>(bus, ResponseRealtime.class);
        // interval is appended as a raw query value, e.g. 5 gives
        // "/market/realtime?extra.minute=5".
        Request.Builder builder = getBuilder("/market/realtime?extra.minute=" + interval);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(dataRealtimeRequest);

        return dataRealtimeRequest;
    }

    public DataRequest history(Bus bus, String id, String begin, String end, int count) {
        // HttpUrl.parse returns null for a SERVER that is not a valid http or https URL;
        // newBuilder resolves the link against it, and an absolute path replaces whatever path
        // SERVER had.
        HttpUrl.Builder builder = HttpUrl.parse(SERVER).newBuilder("/market/history");
        // The encoded variant uses id verbatim as one path segment, so any reserved characters
        // must already be escaped by the caller.
        builder.addEncodedPathSegment(id);
        // TextUtils.isEmpty is true for null and "", so either value omits the parameter; e.g. id
        // "X", begin "", end "E", count 20 gives "/market/history/X?end=E&count=20".
        if (!TextUtils.isEmpty(begin)) {
            builder.addEncodedQueryParameter("begin", begin);
        }
        if (!TextUtils.isEmpty(end)) {
            builder.addEncodedQueryParameter("end", end);
        }
        // count is always sent, including zero or negative values.
        builder.addEncodedQueryParameter("count", String.valueOf(count));
        WrapDataRequest historyRequest = new WrapDataRequest<>(bus, ResponseHistory.class);
        // This builder starts from the URL alone, so the request is a GET without the User-Agent,
        // X-Device-Id or Authorization headers.
        Request.Builder builder2 = new Request.Builder();
        builder2.url(builder.build());
        IApplication.getHttpClient().newCall(builder2.build()).enqueue(historyRequest);

        return historyRequest;
    }

    public DataRequest events(Bus bus) {
        WrapDataRequest eventsRequest = new WrapDataRequest<>(bus, ResponseEvents.class);
        // GET on the events path with its trailing slash kept as written.
        Request.Builder builder = getBuilder("/events/");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(eventsRequest);

        return eventsRequest;
    }

    /**
     * 交易品种
     */
    public DataRequest products(Bus bus) {
        // GET of the full product list, read as ResponseProduct.
        WrapDataRequest productsRequest = new WrapDataRequest<>(bus, ResponseProduct.class);
        Request.Builder builder = getBuilder("/products");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(productsRequest);

        return productsRequest;
    }

    /**
     * 品种详情
     */
    public DataRequest product(Bus bus, String target) {
        WrapDataRequest productRequest = new WrapDataRequest<>(bus, ResponseProduct.class);
        // target is appended unencoded after "/products/"; the reply uses the same ResponseProduct
        // type as the list.
        Request.Builder builder = getBuilder("/products/" + target);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(productRequest);

        return productRequest;
    }

    /**
     * 交易品种赔率信息
     */
    public DataRequest productOddsInfo(Bus bus, String target) {
        WrapDataRequest oddsInfoRequest = new WrapDataRequest<>(bus, ResponseProductOddsInfo.class);
        // target is appended unencoded after "/product/"; the reply is read as
        // ResponseProductOddsInfo.
        Request.Builder builder = getBuilder("/product/" + target);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(oddsInfoRequest);

        return oddsInfoRequest;
    }

    /* 绑定银行卡 */
    public DataRequest bindCard(Bus bus, String cardNO, String cardProvinceCode, String cardCityCode, String bankId, String phonenum, String password) {
        // Six card fields go in one form body; the reply is read as ResponseSetCard.
        WrapDataRequest setCardRequest = new WrapDataRequest<>(bus, ResponseSetCard.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("card_no", cardNO);
        formBuilder.add("card_prov", cardProvinceCode);
        formBuilder.add("card_area", cardCityCode);
        formBuilder.add("bank_id", bankId);
        formBuilder.add("card_mobile", phonenum);
        formBuilder.add("password", password);
        Request.Builder builder = postBuilder("/acct/pnr/setcard", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(setCardRequest);

        return setCardRequest;
    }

    public DataRequest amountMoney(Bus bus) {
        // GET on the user account path; the reply is read as ResponseAmountMoney, the same type
        // rechargeConfirm uses.
        WrapDataRequest amountMoneyRequest = new WrapDataRequest<>(bus, ResponseAmountMoney.class);
        Request.Builder builder = getBuilder("/acct/user");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(amountMoneyRequest);

        return amountMoneyRequest;
    }

    /* 申请提现 */
    public DataRequest withdrawFee(Bus bus, String amount) {
        WrapDataRequest withdrawFeeRequest = new WrapDataRequest<>(bus, ResponseWithdrawFee.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        // amount is sent as the string given, with no parsing or range check here.
        formBuilder.add("amount", amount);
        Request.Builder builder = postBuilder("/acct/withdraw/prepare", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(withdrawFeeRequest);
        return withdrawFeeRequest;
    }

    /* 提现 */
    public DataRequest withdrawConfirm(Bus bus, String amount, String password) {
        WrapDataRequest withdrawRequest = new WrapDataRequest<>(bus, ResponseWithdrawResult.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        // The password and amount go in the form body, which logRequest leaves out of the log.
        formBuilder.add("password", password);
        formBuilder.add("amount", amount);
        Request.Builder builder = postBuilder("/acct/withdraw/withdraw", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(withdrawRequest);
        return withdrawRequest;
    }

    /* 充值（申请充值） */
    public DataRequest rechargeFirst(Bus bus) {
        WrapDataRequest rechargeRequest = new WrapDataRequest<>(bus, ResponseWithdrawFirst.class);
        // GET with no parameters; the reply type is shared with rechargeResend.
        Request.Builder builder = getBuilder("/acct/recharge/sendsms");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(rechargeRequest);
        return rechargeRequest;
    }

    /* 充值（提交充值） */
    public DataRequest rechargeConfirm(Bus bus, String uuid, String smsCode, String amount, String password) {
        // Four form fields are posted; the reply is read as ResponseAmountMoney.
        WrapDataRequest rechargeRequest = new WrapDataRequest<>(bus, ResponseAmountMoney.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("uuid", uuid);
        formBuilder.add("smscode", smsCode);
        formBuilder.add("password", password);
        formBuilder.add("amount", amount);
        Request.Builder builder = postBuilder("/acct/recharge/recharge", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(rechargeRequest);
        return rechargeRequest;
    }

    /* 充值  重新发送验证码 */
    public DataRequest rechargeResend(Bus bus, String uuid) {
        WrapDataRequest resendRequest = new WrapDataRequest<>(bus, ResponseWithdrawFirst.class);
        // Only uuid is posted; the reply uses the same type as rechargeFirst.
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("uuid", uuid);
        Request.Builder builder = postBuilder("/acct/recharge/resend", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(resendRequest);
        return resendRequest;
    }

    /* 修改密码 */
    public DataRequest changePass(Bus bus, String uid, String oldPass, String newPass) {
        // SignUpRequest is used as the handler with empty phone, password and code, since only the
        // response matters here.
        SignUpRequest signUpRequest = new SignUpRequest(bus, "", "", "");
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("old_password", oldPass);
        // The new password is sent twice, as password and password2, with the old one in
        // old_password, via PATCH to /user/ plus uid.
        formBuilder.add("password", newPass);
        formBuilder.add("password2", newPass);
        Request.Builder builder = patchBuilder("/user/" + uid, formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(signUpRequest);
        return signUpRequest;
    }

    /* 充值流水 */
    public DataRequest rechargeHistory(Bus bus) {
        WrapDataRequest historyRequest = new WrapDataRequest<>(bus, ResponseRechargeHistory.class);
        // GET of recharge records, read as ResponseRechargeHistory.
        Request.Builder builder = getBuilder("/acct/recharge");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(historyRequest);
        return historyRequest;
    }

    /* 资金流水 */
    public DataRequest capitalList(Bus bus, String category, int page) {
        WrapDataRequest capitalListRequest = new WrapDataRequest<>(bus, ResponseCapitalList.class);
        // category is appended directly after "/acct/transfers", so "" gives
        // "/acct/transfers?page=2" and "/in" gives "/acct/transfers/in?page=2".
        Request.Builder builder = getBuilder("/acct/transfers" + category + "?page=" + page);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(capitalListRequest);
        return capitalListRequest;
    }

    /* 提现流水 */
    public DataRequest withdrawHistory(Bus bus) {
        WrapDataRequest historyRequest = new WrapDataRequest<>(bus, ResponseWithdrawHistory.class);
        // GET of withdrawal records, read as ResponseWithdrawHistory.
        Request.Builder builder = getBuilder("/acct/withdraw");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(historyRequest);
        return historyRequest;
    }

    /* 交易密码 - 发送短信 */
    public DataRequest sendSetTradePass(Bus bus) {
        // The handler gets empty phone and password because the POST carries no parameters.
        VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(bus, "", "");
        Request.Builder builder = postBuilder("/sms/trade/send", EMPTY);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(verifyCodeRequest);
        return verifyCodeRequest;
    }

    /* 交易密码 - 设置 */
    public DataRequest setTradePass(Bus bus, String smsCode, String tradePass) {
        WrapDataRequest tradePassRequest = new WrapDataRequest<>(bus, ResponseTradePass.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("code", smsCode);
        formBuilder.add("password1", tradePass);
        formBuilder.add("password2", tradePass);
        // The SMS code and the trade password twice (password1 and password2) are posted as a
        // form.
        Request.Builder builder = postBuilder("/trade/user/password", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(tradePassRequest);
        return tradePassRequest;
    }

    /* 购买商品 */
    public DataRequest buy(Bus bus, String id, String credit, String count, String tradePass) {
        WrapDataRequest buyRequest = new WrapDataRequest<>(bus, ResponseBuy.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        // credit is sent as the field etag and count as quantity; id goes into the path, e.g. "7"
        // gives "/product/7/buy".
        formBuilder.add("etag", credit);
        formBuilder.add("quantity", count);
        formBuilder.add("password", tradePass);
        Request.Builder builder = postBuilder(String.format("/product/%s/buy", id), formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(buyRequest);
        return buyRequest;
    }

    /* 交易限制 */
    public DataRequest productLimit(Bus bus, String id) {
        WrapDataRequest limitRequest = new WrapDataRequest<>(bus, ResponseProductLimit.class);
        // id is formatted into the path unencoded; the reply is read as ResponseProductLimit.
        Request.Builder builder = getBuilder(String.format("/product/%s/limit", id));
        IApplication.getHttpClient().newCall(builder.build()).enqueue(limitRequest);
        return limitRequest;
    }

    /* 周期交易列表 */
    public DataRequest tradeList(Bus bus, String type, int page) {
        WrapDataRequest tradeListRequest = new WrapDataRequest<>(bus, ResponseTradeList.class);
        // type is inserted unencoded and page through %d, e.g. "open" and 2 give
        // "/trade/order?category=open&page=2".
        Request.Builder builder = getBuilder(String.format("/trade/order?category=%s&page=%d", type, page));
        IApplication.getHttpClient().newCall(builder.build()).enqueue(tradeListRequest);
        return tradeListRequest;
    }

    /* 周期交易列表详情 */
    public DataRequest tradeDetail(Bus bus, String number) {
        WrapDataRequest orderRequest = new WrapDataRequest<>(bus, ResponseTradeList.class);
        // The order number is formatted into the path; the reply uses ResponseTradeList, the list
        // type.
        Request.Builder builder = getBuilder(String.format("/trade/order/%s", number));
        IApplication.getHttpClient().newCall(builder.build()).enqueue(orderRequest);
        return orderRequest;
    }

    /* 周期交易列表详情 */
    public DataRequest orderDetail(Bus bus, String number) {
        WrapDataRequest orderRequest = new WrapDataRequest<>(bus, ResponseTradeList.class);
        // Builds the same GET as tradeDetail with the same handler type.
        Request.Builder builder = getBuilder(String.format("/trade/order/%s", number));
        IApplication.getHttpClient().newCall(builder.build()).enqueue(orderRequest);
        return orderRequest;
    }

    /* 品种持仓比例 */
    public DataRequest productProportion(Bus bus) {
        WrapDataRequest proportionRequest = new WrapDataRequest<>(bus, ResponseProductProportion.class);
        // GET with no parameters, read as ResponseProductProportion.
        Request.Builder builder = getBuilder("/trade/status");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(proportionRequest);
        return proportionRequest;
    }

    /* 个人摘要 */
    public DataRequest userSummary(Bus bus) {
        // Gives the handler both the wrapper class and its inner UserAllInfo class.
        WrapDataRequest<ResponseUserSummary.UserAllInfo, ResponseUserSummary> summaryRequest
                = new WrapDataRequest<>(bus, ResponseUserSummary.class, ResponseUserSummary.UserAllInfo.class);
        // Property.of looks up a getter and setter pair or a field named userSummary on User when
        // this line runs, and throws if none matches UserAllInfo.
        summaryRequest.setProperty(Property.of(User.class, ResponseUserSummary.UserAllInfo.class, "userSummary"), new User());
        Request.Builder builder = getBuilder("/page/me");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(summaryRequest);
        return summaryRequest;
    }

    public DataRequest rankingList(Bus bus, String category) {
        WrapDataRequest<ResponseRanking.DataRanking, ResponseRanking> rankingRequest
                = new WrapDataRequest<>(bus, ResponseRanking.class);
        // category is appended unencoded after "/leaderboard/".
        Request.Builder builder = getBuilder("/leaderboard/" + category);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(rankingRequest);
        return rankingRequest;
    }

    /**
     * 未读消息
     */
    public DataRequest unreadMsg(Bus bus) {
        WrapDataRequest<ResponseMessage.DataMessage, ResponseMessage> unreadRequest = new WrapDataRequest<>(bus, ResponseMessage.class);
        // GET with no parameters, read as ResponseMessage.
        Request.Builder builder = getBuilder("/msg/unread");
        IApplication.getHttpClient().newCall(builder.build()).enqueue(unreadRequest);

        return unreadRequest;
    }

    /**
     * 系统消息列表
     */
    public DataRequest systemMsg(Bus bus, int page) {
        WrapDataRequest<ResponseSystemMessage.SystemMessage, ResponseSystemMessage> systemRequest = new WrapDataRequest<>(bus, ResponseSystemMessage.class);
        // page is appended as a raw query value, e.g. 3 gives "/msg/system?page=3".
        Request.Builder builder = getBuilder("/msg/system?page=" + page);
        IApplication.getHttpClient().newCall(builder.build()).enqueue(systemRequest);

        return systemRequest;
    }

    /**
     * 标记为弹出消息为已读
     */
    public DataRequest markPopupRead(Bus bus, String id) {
        WrapDataRequest<ResponseMessage.Message, ResponseMarked> markRequest = new WrapDataRequest<>(bus, ResponseMarked.class);
        // Marking is done with a GET; the id is formatted into the path and the reply is read as
        // ResponseMarked.
        Request.Builder builder = getBuilder(String.format("/msg/popup/%s/read", id));
        IApplication.getHttpClient().newCall(builder.build()).enqueue(markRequest);

        return markRequest;
    }

    /**
     * 标记为提醒消息为已读
     */
    public DataRequest markNotifyRead(Bus bus, String id) {
        WrapDataRequest<ResponseMessage.Message, ResponseMarked> markRequest = new WrapDataRequest<>(bus, ResponseMarked.class);
        // Same as markPopupRead but on the notify path.
        Request.Builder builder = getBuilder(String.format("/msg/notify/%s/read", id));
        IApplication.getHttpClient().newCall(builder.build()).enqueue(markRequest);

        return markRequest;
    }

    /**
     * 标记为系统消息为已读
     */
    public DataRequest markSystemRead(Bus bus, String id) {
        WrapDataRequest<ResponseMessage.Message, ResponseMarked> markRequest = new WrapDataRequest<>(bus, ResponseMarked.class);
        // Same as markPopupRead but on the system path.
        Request.Builder builder = getBuilder(String.format("/msg/system/%s/read", id));
        IApplication.getHttpClient().newCall(builder.build()).enqueue(markRequest);

        return markRequest;
    }

    /**
     * 发布系统消息
     */
    public DataRequest systemMsg(Bus bus, String title, String content) {
        // This overload posts rather than lists: fixed type and recipient fields plus the given
        // title and body, read as ResponseMarked.
        WrapDataRequest sendRequest = new WrapDataRequest<>(bus, ResponseMarked.class);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("type", "system");
        formBuilder.add("to", "13800000000");
        formBuilder.add("title", title);
        formBuilder.add("body", content);

        Request.Builder builder = postBuilder("/console/sendmsg/", formBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(sendRequest);
        return sendRequest;
    }

    /**
     * 获取汇付天下注册信息
     */
    public DataRequest pnrInfo(Bus bus) {
        WrapDataRequest request = new WrapDataRequest<>(bus, ResponsePnrInfo.class);
        // GET with no parameters, read as ResponsePnrInfo.
        IApplication.getHttpClient().newCall(getBuilder("/acct/pnr/info").build()).enqueue(request);
        return request;
    }

    /**
     * 发送汇付天下注册验证码
     */
    public DataRequest pnrCode(Bus bus) {
        WrapDataRequest request = new WrapDataRequest<>(bus, ResponsePnrCode.class);
        // GET with no parameters, read as ResponsePnrCode.
        IApplication.getHttpClient().newCall(getBuilder("/acct/pnr/sendopensms").build()).enqueue(request);
        return request;
    }

    /**
     * 注册汇付天下
     */
    public DataRequest signUpPay(Bus bus, String uuid, String pnrCode, String name, String id) {
        WrapDataRequest request = new WrapDataRequest<>(bus, ResponsePnrInfo.class);
        // uuid, name, certid and smscode are posted as a form; the reply uses ResponsePnrInfo,
        // like pnrInfo.
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("uuid", uuid);
        formBuilder.add("name", name);
        formBuilder.add("certid", id);
        formBuilder.add("smscode", pnrCode);
        IApplication.getHttpClient().newCall(postBuilder("/acct/pnr/open", formBuilder.build()).build()).enqueue(request);
        return request;
    }

    /**
     * 支持银行卡列表
     */
    public DataRequest supportBank(Bus bus) {
        WrapDataRequest request = new WrapDataRequest<>(bus, ResponseSupportBank.class);
        // GET with no parameters, read as ResponseSupportBank.
        IApplication.getHttpClient().newCall(getBuilder("/acct/pnr/codes").build()).enqueue(request);
        return request;
    }

    /**
     * 等待绑卡结果
     */
    public DataRequest waitSetCard(Bus bus, String uuid) {
        WrapDataRequest request = new WrapDataRequest<>(bus, ResponsePnrInfo.class);
        // getBuilder supplies the headers; its URL is then replaced on the next lines.
        Request.Builder builder = getBuilder("/acct/pnr/waitcard");
        HttpUrl.Builder uBuilder = HttpUrl.parse(SERVER + "/acct/pnr/waitcard").newBuilder();
        // addQueryParameter percent-encodes uuid; timeout is always "10", e.g. uuid "u1" gives
        // "/acct/pnr/waitcard?uuid=u1&timeout=10".
        uBuilder.addQueryParameter("uuid", uuid);
        uBuilder.addQueryParameter("timeout", "10");
        builder.url(uBuilder.build());
        IApplication.getHttpClient().newCall(builder.build()).enqueue(request);
        return request;
    }

    /**
     * 发送解绑验证码
     */
    public DataRequest unbindCode(Bus bus) {
        WrapDataRequest request = new WrapDataRequest<>(bus, ResponsePnrCode.class);
        // GET with no parameters, read as ResponsePnrCode.
        IApplication.getHttpClient().newCall(getBuilder("/acct/pnr/sendremovesms").build()).enqueue(request);
        return request;
    }

    /**
     * 解除绑卡
     */
    public DataRequest unbind(Bus bus, String uuid, String pnrCode) {
        WrapDataRequest request = new WrapDataRequest<>(bus, ResponsePnrInfo.class);
        // uuid and the SMS code are posted as a form; the reply is read as ResponsePnrInfo.
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("uuid", uuid);
        formBuilder.add("smscode", pnrCode);
        IApplication.getHttpClient().newCall(postBuilder("/acct/pnr/removecard", formBuilder.build()).build()).enqueue(request);
        return request;
    }

    /**
     * Handle that the request methods return; it is the same object passed to enqueue, so cancel
     * acts on that pending call.
     */
    public interface DataRequest {
        void cancel();
    }

}
