/*
 * Maps one response whose data object bundles three results under keys named like request paths.
 * Gson fills orderStatus from "/order/me", tradeStatus from "/trade/user" and amountMoney from
 * "/acct/user". The order list reuses the trade-list item type, and the account part reuses the
 * AmountMoney type. User keeps the parsed data in its public userSummary field, which signOut
 * clears.
 */
package com.seldario.small.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponseUserSummary extends BaseResponse<ResponseUserSummary.UserAllInfo> {

    public class UserAllInfo implements KeyData {
        /**
         * SerializedName fixes the JSON key, so renaming the Java field leaves parsing unchanged,
         * while editing the annotation changes which key is read.
         */
        @SerializedName("/order/me")
        public OrderStatus orderStatus; /* 订单信息 */
        @SerializedName("/trade/user")
        public TradeStatus tradeStatus; /* 用户交易信息 */
        @SerializedName("/acct/user")
        public ResponseAmountMoney.AmountMoney amountMoney; /* 账户信息 */

        @Override
        public String toString() {
            return "UserAllInfo{" +
                    "orderStatus=" + orderStatus +
                    ", tradeStatus=" + tradeStatus +
                    ", amountMoney=" + amountMoney +
                    '}';
        }
    }

    public class TradeStatus {
        public boolean trade_password; /* 是否设置过交易密码 */
        public float win; /* 总盈亏 */
        public int position; /* 持仓数量 */
        public int trade_count; /* 交易张数 */
        public int win_count; /* 盈亏张数 */

        @Override
        public String toString() {
            return "TradeStatus{" +
                    "trade_password=" + trade_password +
                    ", win=" + win +
                    ", position=" + position +
                    ", trade_count=" + trade_count +
                    ", win_count=" + win_count +
                    '}';
        }
    }

    public class OrderStatus {
        public int closed; /* 已平仓 */
        public int holding; /* 持仓中 */
        /**
         * Null when the key is absent, unlike TradeListData.orders, which starts as an empty list.
         */
        public ArrayList<ResponseTradeList.TradeListItem> orders;

        @Override
        public String toString() {
            return "OrderStatus{" +
                    "closed=" + closed +
                    ", holding=" + holding +
                    ", orders=" + orders +
                    '}';
        }
    }


}
