/*
 * Lists LogicDesk's shared desks, with a header button that opens ActDesk for a result. When
 * ActDesk returns RESULT_OK, the adapter is refreshed over the same list object. This screen then
 * sets ActBuySetting.BIT_CODE_DESK as its own result so its caller knows the desks changed.
 */
package com.seldevan.mer.buy.desk;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.mer.buy.ActBuySetting;
import com.vellerix.mer.R;

import java.util.List;

/***********************************
 * 饭桌列表 */
public final class ActDeskList extends BaseActLv {

	private AdapterDesk _adaDesk;
	private List<BeanDesk> _desks;

	@Override
	protected void init() {
		wtb.setText(R.string.desk_title);
		_desks = LogicDesk.getIns(this).getDesks();
		// 列表：饭桌
		_adaDesk = new AdapterDesk(this, _desks);
		// The adapter wraps the same list LogicDesk holds, so desks added in ActDesk appear after
		// notifyDataSetChanged.
		lv.setAdapter(_adaDesk);
		// 头尾
		View vAdd = LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null);
		((TextView) vAdd.findViewById(R.id.ifb)).setText(R.string.desk_bt_add);
		vAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens an empty add form: no position or modify extras are passed.
				startActivityForResult(new Intent(ActDeskList.this, ActDesk.class), 0);
			}
		});
		// Added as a header, so the add button sits above the first desk.
		lv.addHeaderView(vAdd);
	}

	// ***** 事件 *****
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

			_adaDesk.notifyDataSetChanged();
			// 饭桌列表已变
			setResult(ActBuySetting.BIT_CODE_DESK);
		}
	}
}
