/*
 * Withdrawal history whose data is a JSON array: WithdrawHistory extends an ArrayList of items, so
 * Gson fills it as a list and callers iterate it directly.
 */
package com.seldario.small.data;

import java.util.ArrayList;

public class ResponseWithdrawHistory extends BaseResponse<ResponseWithdrawHistory.WithdrawHistory> {

    public static class WithdrawHistory extends ArrayList<WithdrawHistoryItem> implements BaseResponse.KeyData {

    }

    public static class WithdrawHistoryItem {
        public String accNo; /* 账号 */
        public String amount; /* 提现金额 */
        /**
         * status is a numeric code and statusName the display text sent with it; this class maps
         * no codes to names itself.
         */
        public int status; /* 状态 */
        public String statusName; /* 状态名称 */
        public String uuid; /* 提现uuid */

        @Override
        public String toString() {
            return "WithdrawHistoryItem{" +
                    "accNo='" + accNo + '\'' +
                    ", amount='" + amount + '\'' +
                    ", status=" + status +
                    ", statusName='" + statusName + '\'' +
                    ", uuid='" + uuid + '\'' +
                    '}';
        }
    }

}
