/*
 * Shows the school's class list together with the school year. On creation it reuses the data
 * cached in the LogicPupil singleton when present. Otherwise it requests the list from the server,
 * using the shop's id as the school parameter, turns each JSON entry into a ClasDO, stores the
 * result in LogicPupil and then renders it. The year-update button only shows a toast.
 */
package com.seldevan.pupil;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActPupilClas extends BaseAct{
	
	private LogicPupil _logicPupil = LogicPupil.getIns();
	private AdapterClas _adaClas;
	@InjectView(id = R.id.pac_tv_year)
	private TextView tvYear;
	@InjectView(click = "onClickCallback", id = R.id.pac_tv_update_year)
	private TextView tvYearUpdate;
	@InjectView(id = R.id.pac_lv_clas)
	private ListView lvClas;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pupil_act_clas);
		
		// A class list is stored only after a successful request, and it is dropped again on a new
		// login, so a fresh login always triggers a new request here.
		if(_logicPupil.isInited())
			showInfo();
		else
			rqGetClasList();
	}
	
	@SuppressWarnings("unused")
	public void onClickCallback(View v)
	{
		Toast.makeText(this, "暂未开通，请联系示例商城开通", Toast.LENGTH_SHORT).show();
	}
	
	private void rqGetClasList()
	{
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public StringBuilder urlPathAndData() 
			{
				return new StringBuilder("pupil/getClasList").append("?school=").append(ShopBean.getIns().getId());
			}

			@Override
			public void response(JSONObject jo) 
			{
//				{"data":{"clas":[{"clas":1,"grade":1,"id":14,"teacher":...,"tel":...}],"year":24},
//				"status":true}

				if(NetBbg.isSuc(jo))
				{
					JSONObject joData = BbgJSONUtil.getJSONObject(jo, "data");
					JSONArray jaClas = BbgJSONUtil.getJSONArray(joData, "clas");
					int len = jaClas.length();
					List<ClasDO> clasList = new ArrayList<ClasDO>(len);
					for(int i = 0; i < len; i++)
					{
						clasList.add(new ClasDO(BbgJSONUtil.getJSONObjectAt(jaClas, i)));
					}
					LogicPupil lp = _logicPupil;
					// The server sends a two-digit year, so 24 becomes 2024; when the key is
					// absent the default of 24 also gives 2024.
					lp.setInfo(BbgJSONUtil.getInt(joData, "year", 24) + 2000, clasList);
					// Rendering happens only on success; a failed response leaves the year text
					// and list empty.
					showInfo();
				}
			}
		});
	}
	
	private void showInfo()
	{
		tvYear.setText(Integer.toString(_logicPupil.getYear()));
		// The adapter is given the same list object that LogicPupil holds.
		_adaClas = new AdapterClas(this, _logicPupil.getClasList());
		lvClas.setAdapter(_adaClas);
	}
}
