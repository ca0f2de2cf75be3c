package com.seldario.base;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

/**
 * Fragment with typed lookups in its view, toasts and starting screens.
 */
public class BaseFragment extends Fragment {

    /**
     * Looks in the fragment's view, so it works from onViewCreated on.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T get(int id) {
        return (T) getView().findViewById(id);
    }

    public void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    public void gotoActivity(Class<? extends Activity> cls) {
        Intent intent = new Intent(getActivity(), cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
