package com.seldevan.mer.canteen;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.mer.buy.ActBuySetting;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * Sets the video that the canteen's second display plays. An empty entry clears it, so the
 * display shows the shop's pictures again. The result BIT_SECOND_SCREEN makes the canteen screen
 * restart and pick the change up.
 */
public final class ActSecondScreenVideo extends BaseAct {

	@InjectView(id = R.id.cssv_et_video)
	private EditText etVideo;

	@InjectView(id = R.id.cssv_bt_save, click = "onClickCallBack")
	private View btSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canteen_act_second_screen_video);
		String video = DBAccount.getIns().getSecondScreen()[1];
		if (video != null) {
			etVideo.setText(video);
		}
	}

	public void onClickCallBack(View view) {
		String video = etVideo.getText().toString().trim();
		DBAccount.getIns().setSecondScreenVideos(video.length() == 0 ? null : video);
		toast(R.string.t_set_suc);
		setResult(ActBuySetting.BIT_SECOND_SCREEN);
		finish();
	}
}
