/*
 * Wraps one root view and finds child views by id, casting the result to whatever View subtype the
 * caller assigns it to, so a wrong target type fails with ClassCastException at that assignment.
 */
package com.seldario.base;

import android.content.Context;
import android.view.View;

public class BaseViewHolder implements View.OnClickListener {
    private final View container;

    public BaseViewHolder(View view) {
        container = view;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T get(int id) {
        return (T) container.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        return (T) view.findViewById(id);
    }

    public View getContainer() {
        return container;
    }

    @Override
    public void onClick(View v) {

    }

    public Context getContext() {
        // Returns null rather than throwing when the holder was built with a null view.
        return container != null ? container.getContext() : null;
    }
}
