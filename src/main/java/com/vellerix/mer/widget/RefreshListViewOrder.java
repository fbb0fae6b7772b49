/*
 * Wraps a pull-to-refresh list for paged data. The caller supplies the backing list, adapter and
 * page size, then appends each page with add(), which advances the offset for the next request and
 * clears the has-more flag on a short page. reset() starts paging over. By default, long-pressing
 * a row dials the phone number of that row's element.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellerix.mer.app.MyUtils;

import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshListView;

public final class RefreshListViewOrder<T extends RefreshListViewOrder.IOrder> extends PullToRefreshListView {
	/**
	 * getTel,长按item时拨打该电话
	 */
	public interface IOrder {
		String getTel();
	}

	public final List<T> _list;
	public final BaseAdapter _adapter;
	public final int pageSize;
	private int offset;
	private boolean hasMore = true;
	private ListView lv;

	/**
	 * 自定义的刷新Adapter
	 * @param context Context
	 * @param list    新List
	 * @param adapter BaseAdapter
	 * @param mode    刷新的mode
	 * @param pageSize 每页数据量
	 */
	public RefreshListViewOrder(final Context context, List<T> list, BaseAdapter adapter, int mode, int pageSize) {
		super(context, mode);
		this.pageSize = pageSize;
		_list = list;
		_adapter = adapter;
		lv = this.getRefreshableView();
		lv.setAdapter(adapter);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// 长按拨号
				MyUtils.call(context, RefreshListViewOrder.this._list.get(position).getTel());
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * 加上点击事件
	 * @param onClickListener OnItemClickListener
	 */
	public void setItemOnClickListener(AdapterView.OnItemClickListener onClickListener) {
		lv.setOnItemClickListener(onClickListener);
	}

	/**
	 * 加上长按事件,默认电话,则可传入null
	 * @param onLongClickListener OnItemLongClickListener
	 */
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onLongClickListener) {
		// Replaces the default dialing listener set in the constructor.
		lv.setOnItemLongClickListener(onLongClickListener);
	}
	
	/**
	 * offset
	 * @return int
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * 初始化,以便请求新的url
	 */
	public void reset() {
		offset = 0;
		_list.clear();
	}

	/**
	 * 数据返回后加入原List,并更新offset和是否可刷入新页面
	 * @param listNew List<T>
	 */
	public void add(List<T> listNew) {
		_list.addAll(listNew);
		_adapter.notifyDataSetChanged();
		// The offset grows by the page size, not by the rows received: for example, pageSize 20
		// and a page of 12 rows give offset 20 and hasMore false.
		offset += pageSize;
		if (listNew.size() < pageSize) {
			hasMore = false;
		}
	}

	/**
	 * 是否还有新数据
	 * @return boolean
	 */
	public boolean hasMore() {
		return hasMore;
	}

	/**
	 * 强制设置是否还有新数据
	 * @param hasMore boolean
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
}
