/*
 * Compound view that shows an approval chain: the first name goes in tvFirst and each later one
 * becomes a WdVerifyItem in vVerify. initType takes the type's list from LogicVerify or else
 * requests it. The response is parsed into BeanVerify entries, ordered along their idNext links,
 * cached, and then drawn by notifyVerifyChanged. Clicking opens ActVerify for a result, so the
 * context must be an Activity, and initType must run before notifyVerifyChanged can be called.
 */
package com.seldevan.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 审批显示的代理
 * 
 */
public final class WdVerify extends LinearLayout {

	private LogicVerify _logic;
	private List<BeanVerify> _listVerify;
	private TextView tvFirst;// 第一个审批的名称
	private LinearLayout vVerify;// 审批列表控件
	private int _type;// 审批的类型

	public WdVerify(final Context context, AttributeSet attrs) {
		super(context, attrs);
		_logic = LogicVerify.getIns();

		View v = LayoutInflater.from(context).inflate(R.layout.verify_wd, this, true);
		tvFirst = (TextView) v.findViewById(R.id.wv_first);
		vVerify = (LinearLayout) v.findViewById(R.id.wv_verify);

		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ActVerify.class);
				// The type travels under INTENT_EXTRA_TYPE, and the clicked view's id is the
				// request code.
				intent.putExtra(ActVerify.INTENT_EXTRA_TYPE, _type);// 传入审批的类型
				((Activity) context).startActivityForResult(intent, v.getId());
			}
		});
	}

	public void initType(int type) {
		_type = type;
		_listVerify = _logic.getListVerify(type);// 拿到审批后之前存过吗
		if (_listVerify == null) {	// 没存
			rqVerify();
		} else//有存
			notifyVerifyChanged();
	}

	private void rqVerify() {// 通过type去拿Verify
		// Captures the type at request time; a response that arrives after initType switched to
		// another type is ignored by the check below.
		final int type = _type;
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public void response(JSONObject jo) {
				if (type == _type && NetBbg.isSuc(jo)) {	//data是审批
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len = ja.length();
					// Cached before it is filled; because it is the same object, the cache sees
					// the parsed entries.
					_listVerify = new ArrayList<BeanVerify>(len);
					//拿到审批后，存logic里面
					_logic.putListVerify(type, _listVerify);
					//循环解析审批 存_listVerify里面
					for (int i = 0; i < len; i++)
						addToList(new BeanVerify(BbgJSONUtil.getJSONObjectAt(ja,
								i)));
					sortChain();
					//审批就拿到了。要给显示。
					notifyVerifyChanged();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("verify/getVerifyList")
						.append("?type=").append(type).append("&id=")
						.append(ShopBean.getIns().getId());
			}
		});
	}

	/**
	 * Inserts an entry before its next step when that step is already listed, otherwise appends.
	 * For example, with [B(id 2)] present, adding A(idNext 2) gives [A, B].
	 */
	private void addToList(BeanVerify verify) {
		long idNext = verify.getIdNext();
		if (idNext != 0) {
			int len = _listVerify.size();

			// 下一级已在列表中时, 插到它的前面
			for (int i = 0; i < len; i++)
				if (idNext == _listVerify.get(i).getId()) {
					_listVerify.add(i, verify);
					return;
				}
		}

		// 当前的下一级存不存在?不存在就先存起来
		_listVerify.add(verify);
	}

	/** Puts the entries in chain order by following idNext from each chain head. */
	private void sortChain() {
		// Picks as head any entry that no other entry's idNext points to, or rest[0] if every
		// entry has one, then follows idNext moving each step into _listVerify. For example,
		// A(1→3), B(3→0), C(2→1) gives C, A, B, since nothing points to 2.
		List<BeanVerify> rest = new ArrayList<BeanVerify>(_listVerify);
		_listVerify.clear();
		while (!rest.isEmpty()) {
			BeanVerify cur = rest.get(0);
			for (BeanVerify v : rest) {
				boolean hasPrev = false;
				for (BeanVerify u : rest)
					if (u.getIdNext() == v.getId())
						hasPrev = true;
				if (!hasPrev) {
					cur = v;
					break;
				}
			}
			while (cur != null) {
				// Removing before the lookup means a link back to an entry already placed finds
				// nothing and ends this chain.
				rest.remove(cur);
				_listVerify.add(cur);
				BeanVerify next = null;
				if (cur.getIdNext() != 0)
					for (BeanVerify v : rest)
						if (v.getId() == cur.getIdNext()) {
							next = v;
							break;
						}
				cur = next;
			}
		}
	}

	/** 显示出审批 */
	public void notifyVerifyChanged() {
		// Keeps child 0 of vVerify and drops every item added earlier, so repeated calls do not
		// duplicate rows.
		vVerify.removeViews(1, vVerify.getChildCount() - 1);
		int len = _listVerify.size();
		//取第0个名称，显示出来，get(1)开始取名字
		if (len == 0)
			tvFirst.setText(R.string.nothing);
		else {
			tvFirst.setText(_listVerify.get(0).getName());

			for (int i = 1; i < len; i++)
				vVerify.addView(new WdVerifyItem(getContext(), _listVerify.get(i).getName()));
		}
	}
}
