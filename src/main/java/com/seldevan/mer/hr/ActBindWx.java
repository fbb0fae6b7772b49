/*
 * Shows whether the current user has a receiving account bound and, if not, offers a link for
 * binding one. onCreate calls rqGetReceiver; when the response has ok equal to 1 it hides the bind
 * view and shows the returned nickname, otherwise it falls back to initView to build the link.
 * Copying the link sets isCopyed, and once the page has also been paused, later onResume calls
 * repeat rqGetReceiver, so a binding finished outside the app shows up on return.
 */
package com.seldevan.mer.hr;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * 绑定微信
 */
public final class ActBindWx extends BaseAct {
	/**
	 * Intent extra key for the long id that goes into the link; initView treats the default of 0
	 * as absent.
	 */
	static final String INTENT_NAME_UID = "A";
	
	@InjectView(id= R.id.fa_v_bind)private View vBind;	@InjectView(id= R.id.fa_v_account)private View vAccount;
		@InjectView(id= R.id.fa_tv_account)private TextView tvAccount;
	@InjectView(id= R.id.fa_tv_link)private TextView tvLink;
		@InjectView(id= R.id.fa_bt_copy,click="onClickCallBack")private TextView tvCopy;

	private ShopBean mShop = ShopBean.getIns();
	private boolean isCopyed;							//复制链接
	private boolean isPaused;							//页面暂停
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hr_act_bind_wx);
		rqGetReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both flags are needed, so the first resume right after onCreate does not query twice.
		// Nothing here resets isPaused, so after a copy and one pause every later resume
		// re-queries.
		if(isCopyed && isPaused) {
			rqGetReceiver();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}
	
	/**
	 * 获取服务器链接
	 */
	private void initView() {
		long id = getIntent().getLongExtra(INTENT_NAME_UID, 0);
		// With no id extra the link view keeps whatever text the layout gave it, and copying still
		// puts that text on the clipboard.
		if(id == 0) {
			return;
		}
		
		StringBuilder sbLink = new StringBuilder("https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WX_APP_ID&redirect_uri=http://shop.merchant.example/business/wx_client_authority_success?sid=0@@@5@@@");
		// The id and the shop's fid continue the redirect's sid value, each preceded by the same
		// "@@@" separator the prefix already uses.
		sbLink.append(id).append("@@@").append(mShop.getFid());
		sbLink.append("&response_type=code&scope=snsapi_userinfo&state=smIAfMJ7yN9S&component_appid=YOUR_WX_COMPONENT_APP_ID#wechat_redirect");
		tvLink.setText(sbLink);
	}
	
	/**
	 * 复制链接
	 */
	public void onClickCallBack(View v) {
		ClipboardManager cbm = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
		cbm.setText(tvLink.getText());
		// Marks that the user may now finish binding elsewhere, which arms the re-query in
		// onResume.
		isCopyed = true;
		Toast.makeText(this, com.seldevan.common.R.string.t_copy_link, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 获取收款微信
	 */
	private void rqGetReceiver() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("uid", AppContext.uid);
		String url = MyProperUtil.getUrl(this, "get_wx_receiver");
		DhNet net = new DhNet(url, map);
		net.doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Only ok == 1 takes the bound branch; a missing ok reads as 0 and, like any other
				// value, leads to initView and the bind link.
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					vBind.setVisibility(View.GONE);
					vAccount.setVisibility(View.VISIBLE);
					JSONObject jo = BbgJSONUtil.getJSONObject(response.jSON(), "data");
					tvAccount.setText(BbgJSONUtil.getString(jo, "nickname"));
				} else {
					initView();
				}
			}
		});
	}
}
