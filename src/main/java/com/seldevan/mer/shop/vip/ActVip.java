/*
 * Shows the shop's membership levels in a list, loading them from the server only when the shared
 * LogicVip instance holds none yet, then reusing that cached list. Tapping a row opens
 * ActVipDetail with the tapped position. A long press on a level offers delete, which asks for
 * confirmation and then posts a delete request. The cached list is the adapter's own data, so
 * removals and edits appear after a notify without refetching.
 */
package com.seldevan.mer.shop.vip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 会员级别 */
public final class ActVip extends BaseActLv
{
	private LogicVip _logic = LogicVip.getIns();
// 业务
	private List<BeanVipLevel> _listLevel;
	private AdapterLevel _adapterLevel;
	
	protected void init()
	{
		this.wtb.setText(R.string.vip_title);
		View vFooter = LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null);
		((TextView)vFooter.findViewById(R.id.ifb)).setText(R.string.vip_add);
		this.lv.addFooterView(vFooter);
		// The footer row also fires this listener, with a position equal to the number of levels.
		this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				Intent it = new Intent(ActVip.this, ActVipDetail.class);
				it.putExtra(ActVipDetail.INTENT_EXTRA_POSI, pos);
				ActVip.this.startActivityForResult(it, 0);
			}
		});
		
		// A list cached by an earlier visit is shown directly, with no request.
		if(this._logic.getLevels()==null){
			rqGetList();
		}else{
			showLevel();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the adapter is notified and nothing is refetched, so the rows shown come from the
		// list object held by LogicVip.
		if (resultCode == RESULT_OK) // 更新成功
			this._adapterLevel.notifyDataSetChanged();
	}
	
	private void showLevel()
	{
		this._listLevel = _logic.getLevels();
		this._adapterLevel = new AdapterLevel(this, this._listLevel);
		this.lv.setAdapter(this._adapterLevel);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int posi, long l)
			{
				// Skips the footer, whose position equals the list size: with 3 levels, positions
				// 0 to 2 are levels and 3 is the footer.
				if (posi < ActVip.this._listLevel.size())
					showDialogOpt(posi);
				return true;
			}
		});
	}
	
	// 显示对话框
	private void showDialogOpt(final int posi)
	{
		new AlertDialog.Builder(this).setPositiveButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				clickDel(posi);
			}
		}).create().show();
	}
	
	private void clickDel(final int posi)
	{
		MyUtils.showConfirmDialogDel(this, R.string.vip_level, _listLevel.get(posi).getName(), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				rqDel(posi);
			}
		});
	}
	
	/** 删除请求 */
	private void rqDel(final int posi)
	{
		NetBbg.postBbgUi(new NetBbg.PostBbg()
		{
			public void response(JSONObject jo)
			{
				if (NetBbg.isSuc(jo))
				{
					// The list is the one cached in LogicVip, so this removal also updates the
					// cache.
					_listLevel.remove(posi);
					_adapterLevel.notifyDataSetChanged();
					toast(R.string.t_del_suc);
				}
			}
			
			public String urlPath()
			{
				return "mer/delVipLevel";
			}
			
			@Override
			public Map<String, Object> request()
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", _listLevel.get(posi).getId());
				map.put("editor", AppContext.uid);
				return map;
			}
		});
	}

	/** 获得会员级别列表 */
	private void rqGetList()
	{
		NetBbg.getBbgUi(new NetBbg.GetBbg()
		{
			
			public void response(JSONObject jo)
			{
				// On failure nothing is cached or shown, so the next visit requests again.
				if (!NetBbg.isSuc(jo))
					return;
// 数据
				JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
				int len = ja.length();
				List<BeanVipLevel> list = new ArrayList<BeanVipLevel>(len);
				for (int i = 0; i < len; i++)
					list.add(new BeanVipLevel(BbgJSONUtil.getJSONObjectAt(ja, i)));
				// Caching here lets later visits skip the request in init.
				_logic.setLevels(list);
// 显示
				showLevel();
			}
			
			public StringBuilder urlPathAndData()
			{
				// The query key fk carries the current shop's id.
				return new StringBuilder("mer/getVipLevelList").append("?fk=").append(ShopBean.getIns().getId());
			}
		});
	}
	
}
