/*
 * Lists the workers of one department, each row with a checkbox that shows and toggles whether
 * that worker is selected in a BeanVerify. The adapter copies the worker list of whichever
 * department the activity passes in, and reads check state from the BeanVerify by department id.
 * After each toggle it asks ActVerifyDepartment to refresh the selected workers, with a call that
 * depends on the verify type.
 */
package com.seldevan.verify;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

final class AdaWorker extends BaseAdapter {
	/**
	 * Holds a copy of the department's workers, so later changes to that department's list do not
	 * show until setDepartment runs with another department.
	 */
	private List<BeanDepartmentWorker> _listWorker = new ArrayList<>();
	private LayoutInflater _inf;
	private BeanVerify _verify;
	private BeanDepartment _department;
	private ActVerifyDepartment _actAvd;


	AdaWorker(ActVerifyDepartment mContext,
	          BeanVerify verify) {
		_inf = LayoutInflater.from(mContext);
		_verify = verify;
		_actAvd = mContext;
	}

	void setDepartment(BeanDepartment department) {
		// Compares by reference, so passing the same department again does not reload or redraw;
		// the department must have a non-null worker list.
		if (_department != department) {
			_department = department;
			_listWorker.clear();
			_listWorker.addAll(department.getListWorker());
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return _listWorker.size();
	}

	@Override
	public Object getItem(int position) {
		return _listWorker.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = _inf.inflate(R.layout.verify_worker_item, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.vwi_tv_name);
			holder.tvSno = (TextView) convertView.findViewById(R.id.vwi_tv_sno);
			holder.tvJob = (TextView) convertView.findViewById(R.id.vwi_tv_job);
			holder.cb = (CheckBox) convertView.findViewById(R.id.vwi_cb_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BeanDepartmentWorker worker = _listWorker.get(position);
		holder.tvName.setText(worker.getName());
		holder.tvSno.setText(worker.getSno());
		holder.tvJob.setText(worker.getJobName());
		// setDepartment must have been called before the first row is drawn, because this reads
		// _department's id.
		holder.cb.setChecked(_verify.isWorkerChecked(_department.getId(), worker));
		final ViewHolder holderClick = holder;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// switchWorkerChecked returns the new state, so the checkbox follows the
				// BeanVerify instead of toggling on its own.
				holderClick.cb.setChecked(_verify.switchWorkerChecked(_department, worker));
				// Type 0 refreshes the normal worker selection and any other type refreshes the
				// fixed one.
				if (_verify.getType() == 0) {
					_actAvd.showWorkerChecked(_department);
				} else {
					_actAvd.showWorkerFixedChecked(_department);
				}
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView tvName, tvSno, tvJob;
		CheckBox cb;
	}
}
