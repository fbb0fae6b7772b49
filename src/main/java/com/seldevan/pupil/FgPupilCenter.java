/*
 * Acts as the pupil center tab, with four buttons that all route through onClickCallback. The
 * course and class-list buttons always open their screens. Shop info opens only for a user for
 * whom isCap is true, and HR opens for such a user or for a shop manager; anyone else gets a
 * permission toast.
 */
package com.seldevan.pupil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.seldevan.mer.hr.ActHr;
import com.seldevan.mer.hr.ShopJob;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActCourse;
import com.vellerix.mer.activity.ActShopBaseInfo;
import com.vellerix.mer.app.ShopBean;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class FgPupilCenter extends Fragment
{
	private ShopBean mShop = ShopBean.getIns();
	@InjectView(click = "onClickCallback", id = R.id.pfc_bt_course)
	private Button btCourse;
	@InjectView(click = "onClickCallback", id = R.id.pfc_bt_info)
	private Button btInfo;
	@InjectView(click = "onClickCallback", id = R.id.pfc_bt_school)
	private Button btSchool;
	@InjectView(click = "onClickCallback", id = R.id.pfc_bt_hr)
	private Button btHr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The fragment manager attaches the view itself, so the view must not be attached to the
		// container here.
		return inflater.inflate(R.layout.pupil_fg_center, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Injection runs here because the fragment's view exists by now. The click attribute names
		// onClickCallback, so that method must stay public and keep that name.
		InjectUtil.inject(this);
	}

	public void onClickCallback(View view)
	{
		switch (view.getId())
		{
			case R.id.pfc_bt_course:
				startActivity(new Intent(getContext(), ActCourse.class));
				break;
			case R.id.pfc_bt_info:
				if(mShop.isCap())
					startActivity(new Intent(getContext(), ActShopBaseInfo.class));
				else
					showToastPermCap();
				break;
			case R.id.pfc_bt_school:
				startActivity(new Intent(getContext(), ActPupilClas.class));
				break;
			case R.id.pfc_bt_hr:
				// HR is wider than shop info: a manager job also qualifies even when isCap is
				// false.
				if(mShop.isCap() || mShop.getJob() == ShopJob.SHOP_JOB_MANAGE)
					startActivity(new Intent(getContext(), ActHr.class));
				else
					showToastPermCap();
				break;
		}
	}

	private void showToastPermCap()
	{
		Toast.makeText(getContext(), R.string.t_perm_cap, Toast.LENGTH_SHORT).show();
	}

	protected void toast(int resId)
	{
		Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
	}
}
