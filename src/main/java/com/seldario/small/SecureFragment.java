package com.seldario.small;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldario.base.BaseActivity;
import com.seldario.base.BaseFragment;

/**
 * Drawer page 3: the capital-security page, the same content as CapitalSecurityActivity.
 */
public class SecureFragment extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // As on the other drawer pages, the page names itself in the shared app bar.
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle("资金安全");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_capital_security, container, false);
        // MainActivity has its own app bar, so the screen's one is not shown here.
        View appBar = view.findViewById(R.id.app_bar);
        if (appBar != null) {
            appBar.setVisibility(View.GONE);
        }
        return view;
    }
}
