/*
 * Edits goods attributes: each row has alert, make and required flags, a count field and a grid of
 * values backed by an inner adapter built per row. Turning required on forces the count to 1,
 * hides the limit area and ensures at least one value is checked. Turning it off shows the limit
 * area again and takes the count from the field. The count field and the value grid write to the
 * same BeanGa, so the list items are edited in place.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.GridViewBBG;

import java.util.List;

/**
 * 商品属性列表 Adapter
 * 
 * 
 */
public final class AdapterGa123 extends BaseAdapter implements GaTag {
	private Context			_context;
	private LayoutInflater	_inflater;
	private List<BeanGa>		_listAttr;

	public AdapterGa123(Context mContext, List<BeanGa> listAttr) {
		_context = mContext;
		_inflater = LayoutInflater.from(mContext);
		_listAttr = listAttr;
	}

	@Override
	public int getCount() {
		return _listAttr.size();
	}

	@Override
	public BeanGa getItem(int position) {
		return _listAttr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = _inflater.inflate(R.layout.goods_item_ga, null);

		TextView tvAttr = (TextView) view.findViewById(R.id.gig_tv_attr);
		final CheckBox cbNece = (CheckBox) view.findViewById(R.id.gig_cb_nece);
		final View vLimit = view.findViewById(R.id.gig_v_limit);

		CheckBox cbAlert = (CheckBox) view.findViewById(R.id.gig_cb_alert);
		CheckBox cbMake = (CheckBox) view.findViewById(R.id.gig_cb_make);

		final EditText etNum = (EditText) view.findViewById(R.id.gig_et_num);
		final GridViewBBG gvValue = (GridViewBBG) view.findViewById(R.id.gig_gv);

		final BeanGa attr = _listAttr.get(position);
		tvAttr.setText(attr.getName());

		cbAlert.setChecked(MyUtils.and(attr.getTag(), GA_TAG_ALERT));
		cbMake.setChecked(MyUtils.and(attr.getTag(), GA_TAG_MAKE));
		// Counts of 127 or more show as an empty field, and an empty field stores 127, so the two
		// round-trip. Example: 3 shows "3" and 127 shows "".
		etNum.setText(attr.getNum() < 127 ? Byte.toString(attr.getNum()) : "");

		final BaseAdapter adapterValue = getAdapterAttrValue(attr, position);
		gvValue.setAdapter(adapterValue);

		CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.gig_cb_alert:
					attr.setTag(GA_TAG_ALERT, isChecked);
					break;
				case R.id.gig_cb_make:
					attr.setTag(GA_TAG_MAKE, isChecked);
					break;
				case R.id.gig_cb_nece:
					attr.setTag(GA_TAG_NECE, isChecked);

					if (isChecked) {
						vLimit.setVisibility(View.GONE);
						// A required attribute always gets a count of 1.
						attr.setNum(Byte.valueOf("1"));

						// 必填状态 设置 Ga checked
						setAsNece(attr);
						adapterValue.notifyDataSetChanged();
					} else {
						vLimit.setVisibility(View.VISIBLE);
						String text = etNum.getText().toString();
						if (text.length() > 0) {
							attr.setNum(Byte.parseByte(text));
						} else {
							// An empty field stores 127, which the field later shows as empty
							// again.
							attr.setNum(Byte.valueOf("127"));
						}
					}
					break;
				default:
					break;
				}
			}

		};
		// Unlike alert and make, this listener is attached before setChecked. So when the flag is
		// set, binding the row fires it, which forces the count to 1 and checks a value; it fires
		// only if the state actually changes.
		cbNece.setOnCheckedChangeListener(onCheckChangeListener);
		cbNece.setChecked(MyUtils.and(attr.getTag(), GA_TAG_NECE));
		cbAlert.setOnCheckedChangeListener(onCheckChangeListener);
		cbMake.setOnCheckedChangeListener(onCheckChangeListener);
		etNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					byte num;
					try {
						// Text that is not a valid byte, such as "300", falls to 0 and takes the
						// rejection path below.
						num = Byte.parseByte(s.toString());
					} catch (NumberFormatException e) {
						num = 0;
					}
					if (num > 0) {
						attr.setNum(num);
					} else {
						Toast.makeText(_context, R.string.ag_t_attr_num_0, Toast.LENGTH_SHORT).show();

						// Restores the previous valid count. Calling setText re-enters this
						// watcher with that valid text, so the second pass sets the same count.
						if (attr.getNum() < 127) {
							etNum.setText(Byte.toString(attr.getNum()));
							etNum.setSelection(etNum.getText().length());
						} else {
							etNum.setText("");
						}
					}
				} else {
					attr.setNum(Byte.valueOf("127"));
				}
			}
		});

		return view;
	}

	// 至少一个 Ga的item的checked 为真
	private void setAsNece(BeanGa ga) {
		// Returns at the first checked value; otherwise checks the first value. On an empty value
		// list, get(0) throws.
		for (BeanGa.ItemValue value : ga.getListValue()) {
			if (value.isChecked()) {
				return;
			}
		}
		// 选中第一个
		ga.addChecked(ga.getListValue().get(0));
	}

	// 获取 商品属性值 adapter
	private BaseAdapter getAdapterAttrValue(final BeanGa attr, int attrIndex1) {
		BaseAdapter adapter = new BaseAdapter() {
			// Holds the value list read from attr when the inner adapter is built.
			List<BeanGa.ItemValue>	valueList	= attr.getListValue();

			@Override
			public int getCount() {
				return valueList.size();
			}

			@Override
			public Object getItem(int position) {
				return valueList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CompoundButton cb = (CompoundButton) _inflater.inflate(R.layout.buy_item_cb, null);
				final BeanGa.ItemValue value = valueList.get(position);
				cb.setText(value.getName());
				cb.setChecked(value.isChecked());

				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (value.isChecked()) {
							// A required attribute cannot have a checked value cleared from the
							// grid; a toast is shown instead.
							if (MyUtils.and(attr.getTag(), GA_TAG_NECE)) {
								Toast.makeText(_context, R.string.t_attr_nece, Toast.LENGTH_SHORT).show();
							} else {
								attr.removeChecked(value);
							}
						} else {
							attr.addChecked(value);
						}

						// Redraws the value grid through the inner adapter's own
						// notifyDataSetChanged.
						notifyDataSetChanged();
					}
				});

				return cb;
			}
		};

		return adapter;
	}
}
