/*
 * Static helpers for bank card display. One picks a background drawable from the bank name, and
 * the other picks a bound or unbound label from the PNR account info.
 */
package com.seldario.small;

import android.text.TextUtils;

import com.seldario.small.data.ResponsePnrInfo;

public class CardState {

    /**
     * Substrings are tested in a fixed order and the first match wins. A null or empty name and
     * any unmatched name both get bankbg7.
     */
    public static int getImage(String s){
        if(TextUtils.isEmpty(s)){
            return R.drawable.bankbg7;
        }else if(s.contains("招商")){
            return R.drawable.bankbg1;
        }else if(s.contains("工商")){
            return R.drawable.bankbg2;
        }else if(s.contains("兴业")){
            return R.drawable.bankbg3;
        }else if(s.contains("建设")){
            return R.drawable.bankbg4;
        }else if(s.contains("农业银行")){
            return R.drawable.bankbg5;
        }else if(s.contains("中国银行")){
            return R.drawable.bankbg6;
        }else {
            return R.drawable.bankbg7;
        }

    }
    /**
     * Counts as bound only when a card number is present. Null info, null data or an empty card_no
     * all give the unbound label.
     */
    public static String getState(ResponsePnrInfo info){
        if(info==null||info.data==null||TextUtils.isEmpty(info.data.card_no)){
            return "未绑定";
        }else {
            return "已绑定";
        }
    }
}
