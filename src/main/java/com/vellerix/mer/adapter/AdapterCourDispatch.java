/*
 * Shows a list of courier dispatch records, each with a mark, goods, order and container counts,
 * and print and next buttons. The buttons do no work themselves. Each tap becomes a Message sent
 * to the Handler the caller supplies, with an ActCourDispatch code in what and the row position in
 * arg1. One listener per row serves both buttons and tells them apart by view id.
 */
package com.vellerix.mer.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActCourDispatch;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.bean.BeanCourDispatch;

import java.util.List;

public class AdapterCourDispatch extends BaseAdapter {
	private List<BeanCourDispatch> courDispatchList;
	private Context mContext;
	private Handler mHandler;
	public AdapterCourDispatch(Context mContext, List<BeanCourDispatch> courDispatchList, Handler mHandler) {
		this.courDispatchList = courDispatchList;
		this.mContext = mContext;
		this.mHandler = mHandler;
	}
	@Override
	public int getCount() {
		return courDispatchList.size();
	}
	@Override
	public Object getItem(int position) {
		return courDispatchList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, 
			ViewGroup parent) {
		// convertView is ignored and a new row is inflated on every call, so each bind starts from
		// the layout's initial view state.
		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cour_dispatch, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvNo = (TextView) convertView.findViewById(R.id.id_icd_tv_no);
		viewHolder.tvNumGoods = (TextView) convertView.findViewById(R.id.id_icd_tv_num_goods);
		viewHolder.tvNumOrder = (TextView) convertView.findViewById(R.id.id_icd_tv_num_order);
		viewHolder.tvNumContainer = (TextView) convertView.findViewById(R.id.id_icd_tv_num_container);
		viewHolder.btPrint = (Button) convertView.findViewById(R.id.id_icd_bt_print);
		viewHolder.btNext = (TextView) convertView.findViewById(R.id.id_icd_bt_next);
		BeanCourDispatch beanCourDispatch = courDispatchList.get(position);
		// When the mark is null, the number view keeps whatever text the layout gives it.
		if (beanCourDispatch.getMark()!=null) {
			viewHolder.tvNo.setText(beanCourDispatch.getMark());
		}
		viewHolder.tvNumGoods.setText(MyUtils.parse(beanCourDispatch.getNumGoods()));
		viewHolder.tvNumOrder.setText(beanCourDispatch.getNumOrder()+"");
		viewHolder.tvNumContainer.setText(beanCourDispatch.getNumContainer()+"");
		// The goods count view is handed to the listener because its clickable flag stores this
		// row's print state.
		MyOnClickListener myOnClickListener = new MyOnClickListener(position, viewHolder.tvNumGoods);
		viewHolder.btPrint.setOnClickListener(myOnClickListener);
		viewHolder.btNext.setOnClickListener(myOnClickListener);
		return convertView;
	}
	private class ViewHolder {
		TextView tvNo, tvNumGoods, tvNumOrder, tvNumContainer;
		Button btPrint;
		TextView btNext;
	}
	private class MyOnClickListener implements View.OnClickListener {
		private int position;
		private TextView tvNumGoods; 
		public MyOnClickListener (int position, TextView tvNumGoods) {
			this.position = position;
			this.tvNumGoods = tvNumGoods;
		}
		@Override
		public void onClick(View v) {
			// Message.obtain takes a message from the shared pool instead of allocating a new one.
			Message msg = Message.obtain();
			switch (v.getId()) {
			case R.id.id_icd_bt_print :
				// the goods count view's clickable state marks whether this row was printed already
				if (tvNumGoods.isClickable()) {
					// Clearing the flag makes the next print tap on this same view send
					// HANDLER_PRINT_MULTI. The flag lives on the view, so a row inflated again in
					// getView starts from the layout's clickable state.
					tvNumGoods.setClickable(false);
					msg.what = ActCourDispatch.HANDLER_PRINT;
					break;
				} else {
					msg.what = ActCourDispatch.HANDLER_PRINT_MULTI;
					break;
				}
			case R.id.id_icd_bt_next :
				msg.what = ActCourDispatch.HANDLER_NEXT;
				break;
			}
			// The position is attached for both buttons. If a view with another id used this
			// listener, what would stay 0 and the message would still be sent.
			msg.arg1 = position;
			mHandler.sendMessage(msg);
		}
		
	}
}
