package com.vellerix.mer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

public class WdUser extends LinearLayout {

	private Context _context;

	private TextView _tvName;
	private TextView _tvTel7, _tvTel4;
	private TextView _tvAddr;

	private View _vCall;
	private View _vMsg;

	public WdUser(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.wd_user, this, true);
		_tvName = (TextView) view.findViewById(R.id.wu_tv_name);
		_tvTel7 = (TextView) view.findViewById(R.id.wu_tv_tel_7);
		_tvTel4 = (TextView) view.findViewById(R.id.wu_tv_tel_4);
		_tvAddr = (TextView) view.findViewById(R.id.wu_tv_addr);

		_vCall = view.findViewById(R.id.wu_v_call);
		_vMsg = view.findViewById(R.id.wu_v_msg);
		_context = context;
	}

	/**
	 * tel must be non-null. It is split so the last four show apart, e.g. "12345678" shows "1234"
	 * and "5678"; a shorter tel shows whole in the last-four field. A null addr hides the address
	 * line; a non-null one only sets the text.
	 */
	public void set(String name, final String tel, String addr, final String msg) {
		_tvName.setText(name);
		final int cut = Math.max(0, tel.length() - 4);
		_tvTel7.setText(tel.substring(0, cut));
		_tvTel4.setText(tel.substring(cut));
		if (addr != null) {
			_tvAddr.setText(addr);
		} else {
			_tvAddr.setVisibility(View.GONE);
		}

		_vCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyUtils.call(_context, tel);
			}
		});

		_vMsg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyUtils.sendSMS(_context, tel, msg);
			}
		});
	}

}
