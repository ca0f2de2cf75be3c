/*
 * Keeps the signed-in user as static state backed by two stores. The Android AccountManager holds
 * the account, its login time, a per-login AES key and the gesture password. The private account
 * SharedPreferences file holds the same login time, the token encrypted with that key and the user
 * info as JSON. loginLocal writes both stores, init reloads them at startup without network calls,
 * and getToken needs both to decrypt the token. signOut clears them and, like loginLocal, posts a
 * UserUpdatEvent through the application handler; the request helpers forward to DataRequester.
 */
package com.seldario.small.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.seldario.small.IApplication;
import com.seldario.small.PreferenceData;
import com.seldario.small.crypto.CryptoUtils;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Bus;

import java.util.Arrays;

public class User {
    private static final String UTF8 = "UTF-8";
    /**
     * Key, in the account user data, of the Base64 AES key that decrypts the stored token.
     */
    private static final String AM_KEY_SALT = "com.seldario.small.SALT";
    private static final String SP_NAME = "account";
    private static final String SP_KEY_TOKEN = "com.seldario.small.TOKEN";
    private static final String SP_KEY_LOGIN_TIME = "com.seldario.small.LOGIN_TIME";
    private static final String SP_KEY_USER_INFO = "com.seldario.small.USER_INFO";
    /**
     * Appended to the package name to form the user-data key of the gesture password.
     */
    private static final String KEY_GP = ".GESTURE_PASSWORD";
    private static Account account;
    private static ResponseUserInfo.UserInfo userInfo;
    /**
     * This class never fills these two; it reads bindedCard in isCardBinded and nulls both in
     * signOut.
     */
    public static ResponseUserSummary.UserAllInfo userSummary;
    public static ResponsePnrInfo bindedCard;
    private static String gesture;

    /**
     * 初始化方法不做任何网络请求，否则影响App速度
     */
    public static void init() {
        Logger.d("user init");
        AccountManager am = AccountManager.get(IApplication.getContext());
        // Only the first account found is used.
        Account[] all = am.getAccountsByType(IApplication.getContext().getPackageName());
        Logger.d("all:" + Arrays.toString(all));
        if (all != null && all.length > 0) {
            account = all[0];
            // Stays 0 when the stored time is missing or not a number.
            long ut = 0;
            try {
                ut = Long.parseLong(am.getUserData(account, SP_KEY_LOGIN_TIME));
            } catch (Exception e) {
            }
            SharedPreferences sp = IApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            long ct = System.currentTimeMillis();
            // Defaulting to now makes a missing preference entry differ from the account time:
            // account time 1000 with no preference entry gives ut2 equal to the current millis, so
            // the login is dropped.
            long ut2 = sp.getLong(SP_KEY_LOGIN_TIME, ct);
            Logger.d("account time:" + ut);
            Logger.d("save time:" + ut2 + "\tnow\t" + ct);
            // On a mismatch only account and gesture are reset; userInfo keeps whatever it already
            // held.
            if (ut != ut2) { /* 防止通过备份还原登陆状态 */
                account = null;
                gesture = null;
            } else {
                gesture = am.getUserData(account, IApplication.getPkg() + KEY_GP);
                // Gson returns null for the empty default string, so userInfo is null when no
                // profile was saved.
                userInfo = new Gson().fromJson(sp.getString(SP_KEY_USER_INFO, ""), ResponseUserInfo.UserInfo.class);
            }

        } else {
            account = null;
            gesture = null;
        }
        Logger.d("acc:" + account);
    }

    /**
     * Expects response.data.user to be set; its phonenum becomes the account name.
     */
    public static void loginLocal(ResponseUserInfo response) {

        ResponseUserInfo.UserInfo userInfo = response.data.user;
        Account user = new Account(userInfo.phonenum, IApplication.getPkg());
        Bundle userData = new Bundle();
        AccountManager am = AccountManager.get(IApplication.getContext());
        long ct = System.currentTimeMillis();
        userData.putString(SP_KEY_LOGIN_TIME, String.valueOf(ct));
        String salt = null;
        SharedPreferences sp = IApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        try {
            // A new key is made at every login; with the key in AccountManager and the ciphertext
            // in preferences, neither store alone yields the token.
            byte[] key = CryptoUtils.generateAESKey().getEncoded();
            // put key into account manager
            salt = Base64.encodeToString(key, Base64.NO_WRAP);
            userData.putString(AM_KEY_SALT, salt);
            // encrypt token and put into sp
            String cipherToken = Base64.encodeToString(CryptoUtils.encrypt(key, response.token.getBytes(UTF8)), Base64.NO_WRAP);
            editor.putString(SP_KEY_TOKEN, cipherToken);
        } catch (Exception ignore) {
        }
        editor.putString(SP_KEY_USER_INFO, new Gson().toJson(userInfo));
        // Uses the same ct as userData, so the next init sees equal times; commit writes
        // synchronously before the account is added.
        editor.putLong(SP_KEY_LOGIN_TIME, ct).commit();
        // An account left from an earlier login goes, so init finds only this one.
        for (Account old : am.getAccountsByType(IApplication.getPkg())) {
            if (!old.equals(user)) {
                am.removeAccount(old, null, null);
            }
        }
        // false means an account with this name already exists, so its login time and key are
        // overwritten to match the preferences just written.
        if (!am.addAccountExplicitly(user, null, userData)) {/* 账户已存在 */
            am.setUserData(user, SP_KEY_LOGIN_TIME, String.valueOf(ct));
            am.setUserData(user, AM_KEY_SALT, salt);
        }
        User.userInfo = userInfo;
        account = user;
        // These requests are issued after account is set, and getToken reads the key through
        // account.
        IApplication.getHandler().post(new NotifyUserRunnable());
        DataRequester.getInstance().userSummary(null);
        DataRequester.getInstance().pnrInfo(IApplication.getBus());
    }

    /**
     * Returns null on any failure, including no login, a missing key or token, or a failed
     * decrypt.
     */
    public static String getToken() {
        SharedPreferences sp = IApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        AccountManager am = AccountManager.get(IApplication.getContext());
        String token = null;
        try {
            byte[] key = Base64.decode(am.getUserData(account, AM_KEY_SALT).getBytes(UTF8), Base64.NO_WRAP);
            byte[] cipherToken = Base64.decode(sp.getString(SP_KEY_TOKEN, "").getBytes(UTF8), Base64.NO_WRAP);
            byte[] clearToken = CryptoUtils.decrypt(key, cipherToken);
            token = new String(clearToken, UTF8);
        } catch (Exception ignore) {
        }
        return token;
    }

    public static boolean isLogin() {
        return account != null;
    }

    public static boolean isCardBinded() {
        // True only for a successful card response with a non-empty card_no.
        return (bindedCard != null && bindedCard.isSuccess() && !TextUtils.isEmpty(bindedCard.data.card_no));
    }

    public static boolean isGestureSeted() {
        return !TextUtils.isEmpty(gesture);
    }

    public static String getName() {
        return account != null ? account.name : null;
    }

    public static String getGesture() {
        return gesture;
    }

    /**
     * Ignored when logged out or when the gesture is empty; the gesture lives in the account data,
     * so removing the account removes it too.
     */
    public static void saveGesture(String gesture) {
        if (account != null && !TextUtils.isEmpty(gesture)) {
            AccountManager.get(IApplication.getContext()).setUserData(account, IApplication.getPkg() + KEY_GP, gesture);
            User.gesture = gesture;
        }
    }

    public static DataRequester.DataRequest signIn(Bus bus, String phone, String pass) {
        return DataRequester.getInstance().signIn(bus, phone, pass);
    }

    public static DataRequester.DataRequest signUp(Bus bus, String phone, String pass, String verify) {
        return DataRequester.getInstance().signUp(bus, phone, pass, verify);
    }

    public static DataRequester.DataRequest verifyCode(Bus bus, String phone, String pass) {
        return DataRequester.getInstance().verifyCode(bus, phone, pass);
    }

    public static DataRequester.DataRequest resetPassVerifyCode(Bus bus, String phone, String pass) {
        return DataRequester.getInstance().resetPassVerifyCode(bus, phone, pass);
    }

    public static DataRequester.DataRequest resetPass(Bus bus, String phone, String pass, String verify) {
        return DataRequester.getInstance().resetPass(bus, phone, pass, verify);
    }

    /**
     * Does nothing when nobody is logged in, so no result reaches the bus.
     */
    public static void bindBank(Bus bus, String number, String pid, String cid, String bid, String phone, String pass) {
        if (account != null) {
            DataRequester.getInstance().bindCard(bus, number, pid, cid, bid, phone, pass);
        }
    }

    public static void amountMoney(Bus bus) {
        DataRequester.getInstance().amountMoney(bus);
    }

    public static void signOut() {
        signOut(true);
    }

    /**
     * Always resets the simulation-environment preference, even with no login; the rest runs only
     * while an account exists.
     */
    public static void signOut(boolean update2Server) {
        PreferenceData.getInstance().edit().putBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false).commit();
        if (account != null) {
            // Sent while the account and its key are still there, so the request carries the token.
            if (update2Server) {
                DataRequester.getInstance().signOut(IApplication.getBus());
            }
            gesture = null;
            bindedCard = null;
            // Removal is asynchronous; its callback reruns init so the static state is rebuilt
            // from what remains.
            AccountManager.get(IApplication.getContext()).removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    User.init();
                }
            }, null);
            account = null;
            userSummary = null;
            userInfo = null;
            SharedPreferences sp = IApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // Only the login time and token are removed; the saved user info JSON stays in the
            // file.
            sp.edit().remove(SP_KEY_LOGIN_TIME).remove(SP_KEY_TOKEN).commit();
            IApplication.getHandler().post(new NotifyUserRunnable());
        }
    }

    public static ResponseUserInfo.UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Posting through the handler delivers UserUpdatEvent on the handler's thread rather than the
     * caller's.
     */
    private static class NotifyUserRunnable implements Runnable {
        @Override
        public void run() {
            IApplication.getBus().post(new UserUpdatEvent());
        }
    }

}
