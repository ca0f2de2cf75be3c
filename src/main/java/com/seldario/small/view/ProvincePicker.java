/*
 * Chains two list dialogs. show lists province names from area.prov. A tap looks up that
 * province's cities in the area.area map by its code, and a tap on a city hands both picked arrays
 * to the listener.
 */
package com.seldario.small.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.seldario.small.data.ResponseSupportBank;

import java.util.Arrays;
import java.util.List;

/**
 * Picks a province, then a city of it, from two lists. Each entry is {code, name}.
 */
public class ProvincePicker {
    private final Activity activity;
    private final ResponseSupportBank.Area area;
    /**
     * Optional. Without a listener the city dialog still shows, but the pick is dropped.
     */
    private OnAddressPickListener listener;

    public ProvincePicker(Activity activity, ResponseSupportBank.Area area) {
        this.activity = activity;
        this.area = area;
    }

    public void setOnAddressPickListener(OnAddressPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("选择省份")
                .setItems(names(area.prov), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCity(area.prov.get(which));
                    }
                })
                .show();
    }

    private void showCity(final String[] province) {
        // Cities are keyed by the province code, element 0 of the picked entry.
        final String[][] cities = area.area.get(province[0]);
        new AlertDialog.Builder(activity)
                .setTitle(province[1])
                .setItems(names(Arrays.asList(cities)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which indexes cities directly because names keeps the list order, so
                            // the third name shown is cities[2].
                            listener.onAddressPick(province, cities[which]);
                        }
                    }
                })
                .show();
    }

    /**
     * Builds the display labels from element 1 of each entry, in list order.
     */
    private static String[] names(List<String[]> entries) {
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries.get(i)[1];
        }
        return names;
    }

    public interface OnAddressPickListener {
        void onAddressPick(String[] province, String[] city);
    }
}
