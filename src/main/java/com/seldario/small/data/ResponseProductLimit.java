/*
 * Response with int min, max and sysmax values and a float balance.
 */
package com.seldario.small.data;

public class ResponseProductLimit extends BaseResponse<ResponseProductLimit.ProductLimit> {

    public static class ProductLimit implements KeyData {
        public int min;
        public int max;
        public int sysmax;
        public float balance;
    }
}
