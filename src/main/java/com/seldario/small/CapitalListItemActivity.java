/*
 * Shows the details of one capital transaction. onCreate decodes the item from the intent data
 * string as JSON and derives its category label, then builds the ViewHolder, whose constructor
 * fills in every field. The label and the amount's sign follow the same rules as the list screen.
 */
package com.seldario.small;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.ResponseCapitalList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CapitalListItemActivity extends SecureActivity {
    private ViewHolder viewHolder;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat convert=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ResponseCapitalList.CapitalItem data;
    private String type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Server times are parsed as UTC and printed in the device's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        setContentView(R.layout.activity_capital_list_item);
        initAppBar();
        // data and type must be set before the ViewHolder is built, because its constructor reads
        // both.
        data=new Gson().fromJson(getIntent().getDataString(),ResponseCapitalList.CapitalItem.class);
         type=getCate(data.type);
         viewHolder=new ViewHolder(findViewById(R.id.content));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewHolder=null;
    }
    private String getCate(String c){
        return "buy".equals(c)?"支出":"recharge".equals(c)?"充值":"withdraw".equals(c)?"提现":"gain".equals(c)?"收益":"";
    }
    /**
     * buy and withdraw amounts become negative, for example withdraw 50 shows -50. All other types
     * are shown unchanged.
     */
    public float getMoney(String c,float input){
        if("buy".equals(c)){
            return -input;
        }else if("recharge".equals(c)){

        }else if("withdraw".equals(c)){
            return -input;
        }else if("gain".equals(c)){

        }
        return input;
    }
    private class ViewHolder extends BaseViewHolder{
        private TextView typeText=get(R.id.type_text),mouny=get(R.id.money),typeTextShort=get(R.id.type_text_short),date=get(R.id.date),orderId=get(R.id.order_id);

        public ViewHolder(View root) {
            super(root);
            // For a recharge, this reads "充值金额".
            typeText.setText(type+"金额");
            typeTextShort.setText(type);
            mouny.setText(IApplication.moneyFormat.format(getMoney(data.type,data.amount)));
            try {
                date.setText(convert.format(sdf.parse(data.time)));
            } catch (ParseException e) {}
            orderId.setText(data.order);
        }


    }
}
