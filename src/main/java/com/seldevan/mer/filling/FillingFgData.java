/*
 * Hosts the filling data screen: it inflates its layout and, once the activity exists, runs view
 * injection on itself. It also holds two toast helpers for permission messages.
 */
package com.seldevan.mer.filling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.seldevan.cons.ShopMode;
import com.seldevan.cons.ShopStatus;
import com.vellerix.mer.R;

import net.duohuo.dhroid.ioc.InjectUtil;

public final class FillingFgData extends Fragment implements ShopStatus, ShopMode {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filling_fg_data, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the fragment's view already exists when injection reads
        // it.
        InjectUtil.inject(this);

    }

    private void showToastPermCap() {
        Toast.makeText(getContext(), R.string.t_perm_cap, Toast.LENGTH_SHORT).show();
    }

    private void showToastNoPerm() {
        Toast.makeText(getContext(), R.string.t_no_perm, Toast.LENGTH_SHORT).show();
    }


}
