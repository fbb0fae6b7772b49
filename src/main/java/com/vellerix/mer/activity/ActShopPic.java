/*
 * Shows and edits the shop's picture list from the shared ShopBean. initView displays the first
 * picture as the avatar and hands the list to WgPicListManager. Activity results are forwarded to
 * the manager, after which the avatar is refreshed. When the manager reports a finished upload,
 * setPic posts the shop id and list to shop/setPic. On success it stores the list in the bean and
 * finishes with RESULT_OK.
 */
package com.vellerix.mer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgPicListManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActShopPic extends BaseAct{
	@InjectView(click="onClickCallBack" ,id = R.id.sap_iv_def)
	private ImageView ivAvatar;
	@InjectView(click="onClickCallBack" ,id = R.id.sap_iv_pre)
	private ImageView ivAvatarPre;
	
	@InjectView(id = R.id.sap_v_cont)
	private View vCont;
	
	@InjectView(id = R.id.sap_gv_pic)
	private WgPicListManager wpm;
	@InjectView(id = R.id.sap_wtb)
	private WdTopBar wtb;
	private ShopBean mShop = ShopBean.getIns();
	/**
	 * This is the list handed to wpm.init, sent by setPic and stored in mShop; its first entry is
	 * shown as the avatar.
	 */
	private ArrayList<String> imageList;
	
	private AsynImageLoader imageLoader = AsynImageLoader.getIns();
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_act_pic);
		initView();
	}
	 
 	private void initView(){
		// Only when mShop.isCap() is true does the top bar offer the right action, which calls
		// wpm.checkImages. setPic runs when wpm reports through _onPicUploadFinishListener.
		if(mShop.isCap()){
			wtb.setVisibilityRightTv(View.VISIBLE);
			wtb.setOnClickListenerRight(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					wpm.checkImages();
				}
			});
		}
		
		// An empty list leaves the avatar view as laid out.
		imageList = mShop.getPicList();
		if(imageList.size()>0)
			imageLoader.  showImgSmallShop(ivAvatar, imageList.get(0));
		wpm.init(imageList, (byte) 1, mShop.isCap() , _onPicUploadFinishListener);
	}
 	
 	private WgPicListManager.OnUploadFinishListener _onPicUploadFinishListener = new WgPicListManager.OnUploadFinishListener() {
 		
 		@Override
 		public void onFinish() {
 			setPic();
 		}
 	};
	
 	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored. After wpm handles the result, the avatar is
		// redrawn from imageList, falling back to avatar_default when the list is empty.
		if(resultCode == RESULT_OK){
			wpm.handleActivityResult( requestCode,  resultCode,  data);
			if(imageList.size()>0)
				imageLoader. showImgSmallShop(ivAvatar, imageList.get(0));
			else
				ivAvatar.setImageResource(R.drawable.avatar_default);
			
		}
	}

	
	public void onClickCallBack(final View v) {
		switch (v.getId()) {	
		// Tapping the avatar hides the content and shows a large preview, passing null when there
		// are no pictures. Tapping the preview swaps back.
		case R.id.sap_iv_def:
			ivAvatarPre.setVisibility(View.VISIBLE);
			imageLoader. showImgBigShop(ivAvatarPre, imageList.isEmpty()?null :imageList.get(0));
			vCont.setVisibility(View.GONE);
			break;
		case R.id.sap_iv_pre:
			vCont.setVisibility(View.VISIBLE);
			ivAvatarPre.setVisibility(View.GONE);
			break;
		}
	}
 	//网络
 	private void  setPic(){
 		NetBbg.postBbgUi(new NetBbg.PostBbg(){

 			@Override
 			public void response(JSONObject jo) {
 			
 				// On success the list is stored in mShop and RESULT_OK goes back to the caller. A
 				// failed response shows nothing and leaves the screen open.
 				if(NetBbg.isSuc(jo)){
 					toast(R.string.t_set_suc);
 					mShop.setPicList(imageList);
 					setResult(RESULT_OK);
     				finish();
 				}
 			}

			@Override
			public String urlPath() {
				return "shop/setPic";
			}

			 @Override
			public Map<String, Object> request() {
				// The request carries the shop id under "sid" and the current imageList under
				// "picList".
				final Map<String,Object> map = new HashMap<String,Object>();
				map.put("sid",  mShop.getId());
				map.put("picList",  imageList);
				return map;
			}
 			
 		});
 	}

	@Override
	protected void toast(int msg) {
		Toast.makeText(ActShopPic.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void log(String msg) {
		Log.i(ActShopPic.class.getSimpleName(), msg);
	}
}
