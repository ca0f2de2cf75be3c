/*
 * Response listing history items, each with accNo, amount, bank, statusName and uuid strings and
 * an int status.
 */
package com.seldario.small.data;

import java.util.ArrayList;

public class ResponseRechargeHistory extends BaseResponse<ResponseRechargeHistory.RechargeHistory> {
    public static class RechargeHistoryItem {
        public String accNo;
        /**
         * The amount stays a string as received, so callers must parse it before doing any
         * arithmetic.
         */
        public String amount;
        public String bank;
        @Override
        public String toString() {
            return "WithdrawHistoryItem{" +
                    "accNo='" + accNo + '\'' +
                    ", amount='" + amount + '\'' +
                    ", bank='" + bank + '\'' +
                    ", status='" + status + '\'' +
                    ", statusName='" + statusName + '\'' +
                    ", uuid='" + uuid + '\'' +
                    '}';
        }

        /**
         * status is a number, while statusName carries its text form.
         */
        public int status;
        public String statusName;
        public String uuid;
    }

    /**
     * A named ArrayList subclass implementing KeyData, used as the payload type.
     */
    public static class RechargeHistory extends ArrayList<RechargeHistoryItem> implements KeyData {

    }
}
