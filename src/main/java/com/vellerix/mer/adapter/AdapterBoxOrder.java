/*
 * Shows BeanBox.ItemOrder entries in one of three modes, chosen by the type given to the
 * constructor. In TYPE_BOX and TYPE_DETAIL a different address TextView of the shared layout is
 * made visible. In TYPE_MARI a CheckBox holds the address instead, and posiOrder decides which
 * rows are checked. Every mode also shows the order's amount.
 */
package com.vellerix.mer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.bean.BeanBox;

import java.util.List;

public class AdapterBoxOrder extends BaseAdapter {
	/**
	 * The type values choose which address view is used, and so which ViewHolder field is
	 * non-null.
	 */
	public static final int TYPE_BOX = 0;
	public static final int TYPE_DETAIL = 1;
	public static final int TYPE_MARI = 2;
	private List<BeanBox.ItemOrder> listOrder;
	private LayoutInflater layoutInflater;
	private int type;
	private int posiOrder;
	/**
	 * This constructor leaves posiOrder at 0, so in TYPE_MARI only the first row is checked.
	 */
	public AdapterBoxOrder(Context ctx, List<BeanBox.ItemOrder> listOrders, int type) {
		this.listOrder = listOrders;
		layoutInflater = LayoutInflater.from(ctx);
		this.type = type;
	}
	/**
	 * Passing a negative posiOrder checks every row in TYPE_MARI, while a value of zero or more
	 * checks only that row.
	 */
	public AdapterBoxOrder(Context ctx, List<BeanBox.ItemOrder> listOrders, int type, int posiOrder) {
		this(ctx, listOrders, type);
		this.posiOrder = posiOrder;
	}
	@Override
	public int getCount() {
		return listOrder.size();
	}
	@Override
	public Object getItem(int position) {
		return listOrder.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_box_order, null);
            viewHolder = new ViewHolder();
            // Only the view for the current mode is looked up, so tvAddr stays null in TYPE_MARI
            // and cbAddr stays null in the other modes. The type field is never changed after
            // construction, which keeps the binding code below consistent with these fields.
            switch (type) {
            case TYPE_BOX:
    			viewHolder.tvAddr = (TextView) convertView.findViewById(R.id.ibo_addr);
            	viewHolder.tvAddr.setVisibility(View.VISIBLE);
				break;
            case TYPE_DETAIL:
    			viewHolder.tvAddr = (TextView) convertView.findViewById(R.id.ibo_addr_full);
            	viewHolder.tvAddr.setVisibility(View.VISIBLE);
				break;
			case TYPE_MARI:
				viewHolder.cbAddr = (CheckBox) convertView.findViewById(R.id.ibo_cb_addr);
				viewHolder.cbAddr.setVisibility(View.VISIBLE);
				// A negative posiOrder checks every row; otherwise only the row at posiOrder is
				// checked. The check state is set again each time a row is bound.
				if (posiOrder>=0) {
					if (posiOrder==position) {
						viewHolder.cbAddr.setChecked(true);
					} else {
						viewHolder.cbAddr.setChecked(false);
					}
				} else {
					viewHolder.cbAddr.setChecked(true);
				}
				break;
			}
			// The amount view exists in every mode, so it is looked up outside the switch.
			viewHolder.tvAmount = (TextView) convertView.findViewById(R.id.ibo_amount);
            convertView.setTag(viewHolder);
        } else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		BeanBox.ItemOrder itemOrder = listOrder.get(position);	
		// The prefix and the address are joined without a separator, and a null part is skipped.
		// For example, a prefix of "X" with a null address shows "X", and when both are null the
		// row shows an empty string.
		StringBuilder builderAddr = new StringBuilder();
		if (itemOrder.getAddrPre()!=null) {
			builderAddr.append(itemOrder.getAddrPre());
		}
		if (itemOrder.getAddr()!=null) {
			builderAddr.append(itemOrder.getAddr());
		}
		// This branch must match the switch above, because only the view looked up for the current
		// mode is non-null.
		if (type!=TYPE_MARI) {
			viewHolder.tvAddr.setText(builderAddr.toString());
		} else {
			viewHolder.cbAddr.setText(builderAddr.toString());
			viewHolder.cbAddr.setChecked(posiOrder < 0 || posiOrder == position);
		}
		
		// Concatenating with an empty string avoids TextView.setText(int), which would read the
		// amount as a resource id.
		viewHolder.tvAmount.setText(""+itemOrder.getAmount());
		return convertView;
	}
	private class ViewHolder {
		CheckBox cbAddr;
		TextView tvAddr;
		TextView tvAmount;
	}
}
