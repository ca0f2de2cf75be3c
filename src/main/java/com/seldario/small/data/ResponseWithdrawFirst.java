/*
 * The response to the withdrawal pre-processing call carries just one uuid, which WithdrawFirst
 * exposes; toString only builds log text.
 */
package com.seldario.small.data;

public class ResponseWithdrawFirst extends BaseResponse<ResponseWithdrawFirst.WithdrawFirst> {

    /*
    提现申请预处理，返回
    {
    	"status": "success",
    	"data": {
    		"uuid": "..."
    	}
    }
     */
    public static class WithdrawFirst implements BaseResponse.KeyData {
        public String uuid;

        @Override
        public String toString() {
            return "WithdrawFirst{" +
                    "uuid='" + uuid + '\'' +
                    '}';
        }
    }

}
