/*
 * Response mapping a string key to three float values named call, put and range, the same names as
 * the odds groups in ResponseProduct.
 */
package com.seldario.small.data;

import java.util.HashMap;

public class ResponseProductProportion extends BaseResponse<HashMap<String, ResponseProductProportion.ProductProportion>> {


    public static class ProductProportion {
        public float call;
        public float put;
        public float range;

        @Override
        public String toString() {
            return "ProductProportion{" +
                    "call=" + call +
                    ", put=" + put +
                    ", range=" + range +
                    '}';
        }
    }
}
