/*
 * Response carrying the account's money figures as floats; WithdrawActivity reads credit for the
 * balance text, the withdraw-all value and the input length limit.
 */
package com.seldario.small.data;

public class ResponseAmountMoney extends BaseResponse<ResponseAmountMoney.AmountMoney> {
    public static class AmountMoney implements BaseResponse.KeyData {
        //credit:可提现余额
        @Override
        public String toString() {
            return "AmountMoney{" +
                    "credit=" + credit +
                    ", total=" + total +
                    ", withdraw=" + withdraw +
                    '}';
        }

        public float credit;
        public float total;
        public float withdraw;
    }
}
