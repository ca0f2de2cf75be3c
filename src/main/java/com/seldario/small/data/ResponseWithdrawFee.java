/*
 * Fee quote for a withdrawal; the sample JSON in the comment shows the data shape Gson maps into
 * WithdrawFee.
 */
package com.seldario.small.data;

public class ResponseWithdrawFee extends BaseResponse<ResponseWithdrawFee.WithdrawFee> {

    /*
    {
    	"status": "success",
    	"data": {
    		"fee": 2.00,
    		"freeCount": 10,
    		"credit": "454500.22",
    		"total": "455770.35",
    		"withdraw": "454500.22"
    	}
    }
     */
    public static class WithdrawFee implements BaseResponse.KeyData {
        public float fee; /* 手续费 */
        public int freeCount;  /* 实时更新增加张数 */
        /**
         * credit, total and withdraw stay strings because the sample sends them quoted, while fee
         * arrives as a bare number and parses to float.
         */
        public String credit; /* 可用节操 */
        public String total; /* 总连操 */
        public String withdraw; /* 可提现金额 */

        @Override
        public String toString() {
            return "WithdrawFee{" + "fee=" + fee + ", freeCount=" + freeCount + ", credit='" + credit + '\'' + ", total='" + total + '\'' + ", withdraw='" + withdraw + '\'' + '}';
        }
    }

}
