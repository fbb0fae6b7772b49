/*
 * A panel for opening a desk: it shows the desk's name and collects a guest count typed on its own
 * digit keys. showDesk sets the desk and makes the panel visible; confirm posts the desk id, shop
 * id, user id and any typed count. Each response hides the panel. On success the desk is marked
 * open with the returned value and the count, the listener is told, and the input is cleared; on
 * failure the server's message is shown as a toast.
 */
package com.seldevan.mer.buy.desk;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 开台输入面板
public final class WdDeskNum extends LinearLayout {
	interface OnOpenListener {
		void open(BeanDesk desk);
	}
	
	private TextView tvName;
	private EditText etNum;
	/**
	 * Set by showDesk and read by doOpen, so showDesk must run before confirm is pressed.
	 */
	private BeanDesk _desk;
	private OnOpenListener _onOpenListener;
	
	public WdDeskNum(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final View v = LayoutInflater.from(context).inflate(R.layout.desk_wd_num, this, true);
		etNum = (EditText)v.findViewById(R.id.dwn_et_num);
		tvName = (TextView)v.findViewById(R.id.dwn_tv_name);
		v.findViewById(R.id.dwn_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doOpen();
			}
		});
		// Backspace removes the last character and does nothing on empty input.
		v.findViewById(R.id.dwnx).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable et = etNum.getText();
				if (et.length()>0)
					et.delete(et.length()-1, et.length());
			}
		});
		v.findViewById(R.id.dwn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// inflate with attachToRoot returns the root, so v is this panel; cancel hides it
				// and discards the typed count.
				v.setVisibility(GONE);
				etNum.setText("");
			}
		});
		clickNum(v, R.id.dwn0, "0");
		clickNum(v, R.id.dwn1, "1");
		clickNum(v, R.id.dwn2, "2");
		clickNum(v, R.id.dwn3, "3");
		clickNum(v, R.id.dwn4, "4");
		clickNum(v, R.id.dwn5, "5");
		clickNum(v, R.id.dwn6, "6");
		clickNum(v, R.id.dwn7, "7");
		clickNum(v, R.id.dwn8, "8");
		clickNum(v, R.id.dwn9, "9");
	}
	
	/**
	 * Each key appends its digit, so pressing 1 then 2 gives "12"; the length is not limited.
	 */
	private void clickNum(View v, int id, final CharSequence num) {
		v.findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etNum.append(num);
			}
		});
	}

	void showDesk(BeanDesk desk) {
		tvName.setText(desk.getName());
		_desk = desk;
		setVisibility(VISIBLE);
	}
	
	private void doOpen() {
		// Captured once so the request and the success handler use the same trimmed text.
		final String num = etNum.getText().toString().trim();
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "desk/open_desk";
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("did", _desk.getId());
				map.put("fk", ShopBean.getIns().getId());
				// An empty count is left out of the request.
				if (num.length()>0)
					map.put("num", num);
				map.put("swid", AppContext.uid);
				return map;
			}
			
			@Override
			public void response(JSONObject jo) {
				// Hidden before success is checked, so it closes on failure too.
				setVisibility(GONE);
				
				if (NetBbg.isSuc(jo)) {
					// Input is cleared only on success, so after a failure the typed number is
					// still there when the panel is shown again.
					_desk.open(BbgJSONUtil.getLong(jo, "data"), num);
					if (_onOpenListener != null)
						_onOpenListener.open(_desk);
					etNum.setText("");
				}else {
					Toast.makeText(getContext(), BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	void setOnOpenListener(OnOpenListener onOpenListener) {
		_onOpenListener = onOpenListener;
	}
}
