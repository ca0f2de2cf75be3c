/*
 * Opens the input step for a chosen option. If the option or product JSON extra is missing or
 * empty, it finishes at once. Otherwise it decodes the product info to set the title and shows the
 * input layout.
 */
package com.seldario.small;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.seldario.small.data.ResponseProduct;

public class OptionDetailInputActivity extends SecureActivity {

    /**
     * Keys filled by OptionDetailActivity.gotoInput: option and product as JSON, forecast and term
     * as display text.
     */
    public static String EXTRA_OPTION_INFO = "com.seldario.small.OPTION_INFO";
    public static String EXTRA_OPTION_DAYS = "com.seldario.small.OPTION_DAYS";
    public static String EXTRA_FORECAST_RESULT = "com.seldario.small.FORECAST_RESULT";
    public static String EXTRA_PRODUCT_INFO = "com.seldario.small.PRODUCT_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String optionJson = getIntent().getStringExtra(EXTRA_OPTION_INFO);
        String productJson = getIntent().getStringExtra(EXTRA_PRODUCT_INFO);
        if (TextUtils.isEmpty(optionJson) || TextUtils.isEmpty(productJson)) {
            // Finishing before setContentView means no layout is ever shown.
            finish();
        } else {
            ResponseProduct.ProductInfo productInfo = new Gson().fromJson(productJson, ResponseProduct.ProductInfo.class);

            setTitle(productInfo.name);
            setContentView(R.layout.activity_option_detail_input);
            initAppBar();
        }
    }
}
