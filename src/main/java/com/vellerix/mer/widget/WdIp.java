/*
 * Four-box IPv4-style address entry. The constructor inflates the layout and keeps the four boxes.
 * getIp joins them with dots after checking each one, and setIp splits a dotted string back into
 * them. getIp stops at the first box that fails the check, shows a toast and returns null.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellerix.mer.R;

@Deprecated
public class WdIp extends LinearLayout {

	private EditText etIp0;
	private EditText etIp1;
	private EditText etIp2;
	private EditText etIp3;
	/** 上下文对象 */
	private Context _context;

	public WdIp(Context context, AttributeSet attrs) {
		super(context, attrs);
		View layout = LayoutInflater.from(context).inflate(
				R.layout.wd_ip, this, true);
		etIp0 = (EditText) layout.findViewById(R.id.wi_et_ip0);
		etIp1 = (EditText) layout.findViewById(R.id.wi_et_ip1);
		etIp2 = (EditText) layout.findViewById(R.id.wi_et_ip2);
		etIp3 = (EditText) layout.findViewById(R.id.wi_et_ip3);

		_context = context;
	}

	/**
	 * Each helper call appends one box and a trailing dot. Because && short-circuits, the boxes
	 * after a failed one are never read, so only one toast appears.
	 */
	public String getIp() {
		StringBuilder sbIp = new StringBuilder();

		if (getIp(sbIp, etIp0) && getIp(sbIp, etIp1) && getIp(sbIp, etIp2)
				&& getIp(sbIp, etIp3)) {
			sbIp.deleteCharAt(sbIp.length() - 1);
			return sbIp.toString();
		}

		return null;
	}
	
	/** 成功添加后返回true */
	private boolean getIp(StringBuilder sbIp, EditText etIp) {
		boolean rs = false;
		String s = etIp.getText().toString().trim();
		if (isIpLegal(s)) {
			sbIp.append(s).append(".");
			rs = true;
		} else {
			Toast.makeText(_context, R.string.ip_illegal,
					Toast.LENGTH_SHORT).show();
		}
		return rs;
	}

	private boolean isIpLegal(String s) {
		// A box is accepted only when it is non-empty and its parsed value is at most 255.
		return !("".equals(s)) && Integer.parseInt(s) <= 255;
	}

	/** 设置Ip值 */
	public void setIp(String ip) {
		// split takes a regex, so the dot is escaped to split on literal dots. The string must
		// yield at least four parts.
		String[] ips = ip.split("\\.");
		etIp0.setText(ips[0]);
		etIp1.setText(ips[1]);
		etIp2.setText(ips[2]);
		etIp3.setText(ips[3]);
	}

}
