/*
 * Shows a shop's WeChat links and helps the user copy them. On start it asks the get_link endpoint
 * for the shop's link ids, and showLink turns each id into a URL in the shop or order field; a
 * missing link can be created through create_link. From the shop URL it builds an HTML anchor,
 * kept as a prefix builder plus a full builder, and the text watcher rewrites the title part as
 * the user types. Click and long-click handlers open a dialog that copies a link or the anchor to
 * the clipboard. Other buttons open the WeChat admin site or the instructions screen, or register
 * a message template.
 */
package com.vellerix.mer.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信公众号 分享 功能
 * 
 */
public final class ActShopWechat extends BaseAct {
	@InjectView(id = R.id.mw_et_link_blue)
	private TextView etLinkBlueTitle;
	@InjectView(id = R.id.mw_link_blue, click = "onClickCallBack")
	private TextView tvLinkBlue;
	@InjectView(click = "onClickCallBack", id = R.id.asl_tv_shop)
	private TextView tvLinkShop;
	@InjectView(click = "onClickCallBack", id = R.id.asl_tv_shop_create)
	private TextView tvCreateShop;
	@InjectView(click = "onClickCallBack", id = R.id.asl_tv_order)
	private TextView tvLinkOrder;
	@InjectView(click = "onClickCallBack", id = R.id.asw_go)
	private TextView tvGo;
	@InjectView(click = "onClickCallBack", id = R.id.asl_tv_order_create)
	private TextView tvCreateOrder;
	@InjectView(click = "onClickCallBack", id = R.id.asw_tv_msg)
	private TextView btMsg;
	@InjectView(click = "onClickCallBack", id = R.id.activity_wechat_instruction)
	private TextView btInstruction;

	/** 链接地址 */
	private String link;
	private ShopBean mShop = ShopBean.getIns();
	/* 蓝色链接标签的开头部分 <a href="..."> */
	private StringBuilder linkBluePre = new StringBuilder();
	/** 整个标签包含 title */
	private StringBuilder linkBlueAll = new StringBuilder();
	/* 蓝色标签默认的标题 */
	private String blueLinkTitieDef;
	/**
	 * Length of linkBluePre, which is where the title starts inside linkBlueAll. It stays 0 until
	 * a link response builds the prefix, so a title typed earlier becomes the whole builder with
	 * no prefix.
	 */
	private int linkBlueIndexBegin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_wechat);
		initView();
		initData();
	}

	private void initView() {
		// A cached link is shown right away; otherwise initData is called here to fetch it.
		if (MyUtils.isEmpty(mShop.getLink())) {
			initData();
		} else {
			tvLinkShop.setText(mShop.getLink());
		}
		// Drops the first two characters of the resource string and keeps the rest as the default
		// anchor title.
		blueLinkTitieDef = getResources().getString(R.string.sw_link_blue_def)
				.substring(2);
		tvLinkShop.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// 点击 立即复制
				showLinkDialog(R.string.sw_d_msg_link, tvLinkShop.getText());
				return true;
			}
		});
		tvLinkOrder.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showLinkDialog(R.string.sw_d_msg_link, tvLinkOrder.getText());
				return true;
			}
		});
		// Passes the live builder rather than a string, so the dialog copies whatever the anchor
		// holds when Copy is pressed.
		tvLinkBlue.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showLinkDialog(R.string.sw_d_msg_link_blue, linkBlueAll);
				return true;
			}
		});
		etLinkBlueTitle.addTextChangedListener(new MyTextWatcher());

		// The message-template button is shown only for team shops.
		if (!mShop.isTeam()) {
			btMsg.setVisibility(View.GONE);
		}

	}

	private void initData() {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", mShop.getId());
		final String url = MyProperUtil.getUrl(this, "get_link");
		DhNet net = new DhNet(url, map);
		net.doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Anything but ok == 1 leaves the views untouched. Each entry's id and type go to
				// showLink, which decides whether it is the shop link or the order link.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					JSONArray arrayShop = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					for (int i = 0; i < arrayShop.length(); i++) {
						JSONObject jo = BbgJSONUtil.getJSONObjectAt(arrayShop, i);
						showLink(BbgJSONUtil.getLong(jo, "id"),
								(byte) BbgJSONUtil.getInt(jo, "type", 0));
					}
					// 生成蓝色超链接标签
					mShop.setLink(tvLinkShop.getText().toString());
					// Both builders are emptied first, so a repeated response does not append a
					// second anchor. This path always uses the default title, even when one has
					// been typed. Example: shop URL U gives prefix <a href="U"> and full text <a
					// href="U">default</a>, with linkBlueIndexBegin set to the prefix length.
					linkBlueAll.delete(0, linkBlueAll.length());
					linkBluePre.delete(0, linkBluePre.length());
					linkBluePre.append("<a href=\"")
							.append(tvLinkShop.getText()).append("\">");
					linkBlueAll.append(linkBluePre);
					linkBlueAll.append(blueLinkTitieDef).append("</a>");
					tvLinkBlue.setText(linkBlueAll);
					linkBlueIndexBegin = linkBluePre.length();
				}
			}
		});
	}

	public void onClickCallBack(View v) {
		switch (v.getId()) {
		case R.id.asl_tv_shop:
			// 点击 立即复制
			showLinkDialog(R.string.sw_d_msg_link, tvLinkShop.getText().toString());
			break;
		case R.id.asl_tv_shop_create:
			// 创建
			rqCreateLink((byte) 0);
			break;
		case R.id.asl_tv_order_create:
			// 创建
			rqCreateLink((byte) 60);
			break;
		case R.id.asl_tv_order:
			// 点击 立即复制
			showLinkDialog(R.string.sw_d_msg_link, tvLinkOrder.getText().toString());
			break;
		case R.id.mw_link_blue:
			// 点击 立即复制
			showLinkDialog(R.string.sw_d_msg_link_blue, linkBlueAll.toString());
			break;
		case R.id.asw_go:
			// 跳转到网页版公众号登录 使用系统浏览器
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://mp.weixin.qq.com/")));
			break;
		case R.id.activity_wechat_instruction:

			startActivity(new Intent(this, ActInstruction.class));
			break;
		case R.id.asw_tv_msg:
			// 自动添加消息条目
			rqAddMsgTmpl();
			break;
		}
	}

	/**
	 * Builds the domain, then /wechat/index.html?, then the id, then #1. Types below 60 fill the
	 * shop field and exactly 60 fills the order field, each hiding its create button; larger types
	 * are ignored.
	 */
	private void showLink(Long id, byte type) {
		StringBuilder sbLink = new StringBuilder();
		sbLink.append(AppContext.utils.getDomainName())
				.append("/wechat/index.html?").append(id).append("#1");
		if (type < 60) {
			tvLinkShop.setText(sbLink);
			tvCreateShop.setVisibility(View.GONE);
		} else if (type == 60) {
			tvLinkOrder.setText(sbLink);
			tvCreateOrder.setVisibility(View.GONE);
		}

	}

	private void rqCreateLink(final byte type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("a", mShop.getId());
		map.put("c", type);
		final String url = MyProperUtil.getUrl(this, "create_link");
		DhNet net = new DhNet(url, MyUtils.packPostData(map));
		net.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					// The new link id comes from data and is shown with the same type that was
					// requested.
					Long id = BbgJSONUtil.getLong(response.jSON(), "data");
					showLink(id, type);
					// Only a new shop link rebuilds the anchor, and this time it uses the typed
					// title when present.
					if (type < 60) {
						mShop.setLink(tvLinkShop.getText().toString());
						String title = etLinkBlueTitle.getText().toString().trim();
						linkBlueAll.delete(0, linkBlueAll.length());
						linkBluePre.delete(0, linkBluePre.length());
						linkBluePre.append("<a href=\"")
								.append(tvLinkShop.getText()).append("\">");
						linkBlueAll.append(linkBluePre)
								.append(MyUtils.notEmpty(title) ? title : blueLinkTitieDef)
								.append("</a>");
						tvLinkBlue.setText(linkBlueAll);
						linkBlueIndexBegin = linkBluePre.length();
					}
				}
			}
		});
	}

	private void showLinkDialog(int msgId, final CharSequence copyContent) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(msgId)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.copy_link,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ClipboardManager cbm = (ClipboardManager) context
										.getSystemService(Context.CLIPBOARD_SERVICE);
								cbm.setText(copyContent);
							}
						}).create().show();
	}

	/**
	 * 添加MSG模板id
	 */
	private void rqAddMsgTmpl() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", mShop.getId());
		map.put("tids", new int[] { 250 });
		final String url = MyProperUtil.getUrl(this, "add_msg_tmpl");
		DhNet net = new DhNet(url, MyUtils.packPostData(map));
		net.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Success needs ok == 1 and a positive data value, which sets bit 1 of the shop's
				// tagMsg. An ok response with data of 0 or less shows the failure toast, and any
				// other ok shows nothing.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					if(BbgJSONUtil.getInt(response.jSON(), "data")>0){
						mShop.setTagMsg(mShop.getTagMsg()|1);
						toast(R.string.asw_t_add_tmpl_suc);
					}else{
						toast(R.string.asw_t_add_tmpl_fail);
					}
					
				}
			}
		});
	}

	private class MyTextWatcher implements TextWatcher {
		private String linkTitle;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The trimmed text is what notEmpty checks in afterTextChanged.
			linkTitle = s.toString().trim();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Deletes everything after the prefix, which is the old title and </a>. It then
			// appends the new title, or the default when notEmpty rejects it, followed by the
			// closing tag. Example: with a prefix of length 40, <prefix>Shop</a> becomes
			// <prefix>Sale</a> after the user types Sale.
			linkBlueAll.delete(linkBlueIndexBegin, linkBlueAll.length());
			if (MyUtils.notEmpty(linkTitle)) {
				linkBlueAll.append(linkTitle);
			} else {
				linkBlueAll.append(blueLinkTitieDef);
			}
			linkBlueAll.append("</a>");
			tvLinkBlue.setText(linkBlueAll);
		}

	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActShopWechat", msg);
	}
}
