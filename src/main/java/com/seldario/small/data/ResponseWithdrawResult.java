/*
 * Withdrawal result whose data reuses the account AmountMoney shape.
 */
package com.seldario.small.data;

public class ResponseWithdrawResult extends BaseResponse<ResponseAmountMoney.AmountMoney> {

}
