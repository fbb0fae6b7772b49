/*
 * Renders one feedback thread as a chat list: each FeedbackMsgDO becomes a row, with the buyer's
 * messages on the left and any other sender's on the right. Right-side picture messages get a
 * nested ListView run by the inner AdapterPic, whose rows call showPicLoc to load each picture
 * from a local file, the local cache or the network. Rows are recycled through ViewHolder tags, so
 * getView sets the visibility of every view that a branch does not use.
 */
package com.seldevan.feedback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.app.MyUtils;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class AdapterChat extends BaseAdapter {
	private final ActFeedbackDetail _actFeedbackDetail;
	private LayoutInflater _inf;
	private List<FeedbackMsgDO> _msgs;
	/**
	 * Current shop user's id; right-side messages from it get the _cTimeMy colour and no name.
	 */
	private long _uid;
	private int _cTimeMy;
	private int _cTimeOthers;
	/**
	 * Sender id of the feedback's buyer; only messages from this id go to the left side.
	 */
	private long _buyerId;
	/**
	 * Pixel width of chat pictures; showPic derives the height from the picture's aspect ratio.
	 */
	private int _widthPic;
	private String _dirPicSmall;
	/**
	 * Local folder of small pictures; a cached file's path is this folder with the picture name
	 * appended.
	 */
	private String _locDirPicSmall;

	AdapterChat(ActFeedbackDetail mContext, FeedbackDO feedbackDO, int widthPic) {
		_actFeedbackDetail = mContext;
		_inf = LayoutInflater.from(mContext);
		_msgs = feedbackDO.getMsgs();
		_buyerId = feedbackDO.getUid();
		_uid = ShopBean.getIns().getUid();
		_cTimeMy = mContext.getResources().getColor(R.color.blue_dark);
		_cTimeOthers = mContext.getResources().getColor(R.color.text_def);

		_widthPic = widthPic;
		_dirPicSmall = new StringBuilder("fb").append("/s/").toString();
		_locDirPicSmall = MyUtils.getExternalFilesDir(mContext, new String[] { "fb", "s" });
	}

	@Override
	public int getCount() {
		return _msgs.size();
	}

	@Override
	public FeedbackMsgDO getItem(int position) {
		return _msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.chat_item, null);
			holder = new ViewHolder();
			holder.vLeft = v.findViewById(R.id.ci_v_left);
			holder.vRight = v.findViewById(R.id.ci_v_right);
			holder.tvMsgLeft = (TextView) v.findViewById(R.id.ci_tv_msg_left);
			holder.tvMsgRight = (TextView) v.findViewById(R.id.ci_tv_msg_right);
			holder.tvNameRight = (TextView) v.findViewById(R.id.ci_tv_name_right);
			holder.tvTimeLeft = (TextView) v.findViewById(R.id.ci_tv_time_left);
			holder.tvTimeRight = (TextView) v.findViewById(R.id.ci_tv_time_right);
			holder.lvPics = (ListView) v.findViewById(R.id.ci_lv_pic);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final FeedbackMsgDO msgDO = getItem(position);
		if (msgDO.getUid() == _buyerId) {
			holder.vLeft.setVisibility(View.VISIBLE);
			holder.vRight.setVisibility(View.GONE);

			holder.tvTimeLeft.setText(MyUtils.getFormatDate(msgDO.getTime()));

			holder.tvMsgLeft.setText(msgDO.getMsg());
		} else {
			holder.vLeft.setVisibility(View.GONE);
			holder.vRight.setVisibility(View.VISIBLE);
			// A null msg marks a picture message, as set by FeedbackMsgDO, except the phone call
			// reply (type 32), which has no msg and shows msg_tel.
			if (msgDO.getMsg() != null || msgDO.getType() == 32) {
				holder.tvMsgRight.setText(msgDO.getType() == 32 ? _actFeedbackDetail.getString(R.string.msg_tel) : msgDO.getMsg());
				holder.lvPics.setVisibility(View.GONE);
				holder.tvMsgRight.setVisibility(View.VISIBLE);
			} else {
				// Resolves to the inner two-argument AdapterPic, which reads the parallel pics and
				// unsend arrays; a new adapter is set on each bind because the row may be recycled
				// from another message.
				holder.lvPics.setAdapter(new AdapterPic(msgDO.getPics(), msgDO.getUnsend()));
				holder.tvMsgRight.setVisibility(View.GONE);
				holder.lvPics.setVisibility(View.VISIBLE);
				holder.lvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
						_actFeedbackDetail.previewPicOfMsg(msgDO.getPics()[posi]);
					}
				});
			}
			holder.tvTimeRight.setText(MyUtils.getFormatDate(msgDO.getTime()));
			// The name is cleared here rather than left alone, because a recycled row may still
			// show another sender's name.
			if (_uid == msgDO.getUid()) {
				holder.tvNameRight.setText("");
				holder.tvTimeRight.setTextColor(_cTimeMy);
			} else {
				holder.tvTimeRight.setTextColor(_cTimeOthers);
				holder.tvNameRight.setText(msgDO.getName());
			}
		}
		return v;
	}

	// An absolute path is a local picture not yet sent; otherwise the picture is cached locally or fetched
	private void showPicLoc(ImageView iv, View vUnsend, String path, final boolean unsend) {
		String pathLoc;
		// Only an unsent picture with an absolute path is read directly; any other name is looked
		// up in the cache folder.
		if (unsend && path.startsWith("/")) {
			pathLoc = path;
			vUnsend.setVisibility(View.VISIBLE);
		} else {
			pathLoc = new StringBuilder(_locDirPicSmall).append(path).toString();
			vUnsend.setVisibility(View.GONE);
			// A name whose canonical path falls outside the cache folder, such as one with "../"
			// segments, shows nothing and starts no download.
			if (!isInDir(_locDirPicSmall, pathLoc)) {
				iv.setTag(null);
				iv.setImageDrawable(null);
				return;
			}
		}

		iv.setTag(pathLoc);
		final Bitmap bitmap = BitmapFactory.decodeFile(pathLoc);
		if (bitmap == null) {
			final String s = pathLoc;
			iv.setImageDrawable(null);
			// A missing or undecodable cache file triggers a download to path s, and the view
			// stays blank until then.
			NetBbg.getPicBbgUi(new NetBbg.GetPicBbg() {
				@Override
				public void response(boolean isSuc) {
					// The tag check drops a late result when the row has been recycled for another
					// picture, so a download never lands in the wrong view.
					if (isSuc && s.equals(iv.getTag())) {
						showPic(iv, BitmapFactory.decodeFile(s));
					}
				}

				@Override
				public StringBuilder dirAndName() {
					return new StringBuilder(_dirPicSmall).append(path);
				}

				@Override
				protected String pathLoc() {
					return s;
				}
			});
		} else {
			showPic(iv, bitmap);
		}
	}

	/**
	 * The base gets a trailing separator so that a sibling such as ".../s2/x" does not count as
	 * inside ".../s"; an IOException counts as outside.
	 */
	private static boolean isInDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void showPic(ImageView iv, Bitmap bitmap) {
		// Height is width * bitmapHeight / bitmapWidth in integer math; for example, width 300
		// with a 600x400 bitmap gives 300*400/600 = 200.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_widthPic, _widthPic * bitmap.getHeight() / bitmap.getWidth());
		iv.setLayoutParams(params);
		iv.setImageBitmap(bitmap);
	}

	private class ViewHolder {
		View vLeft;
		View vRight;
		TextView tvMsgLeft;
		TextView tvMsgRight;
		TextView tvNameRight;
		TextView tvTimeLeft;
		TextView tvTimeRight;
		ListView lvPics;
	}

	private class AdapterPic extends BaseAdapter {
		private String[] pics;
		private boolean[] unsend;

		AdapterPic(String[] pics, boolean[] unsend) {
			this.pics = pics;
			this.unsend = unsend;
		}

		@Override
		public int getCount() {
			return pics.length;
		}

		@Override
		public Object getItem(int position) {
			return pics[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolderPic holder;
			if (v == null) {
				v = _inf.inflate(R.layout.chat_item_pic, null);
				holder = new ViewHolderPic();
				v.setTag(holder);
				holder.iv = (ImageView) v.findViewById(R.id.cip_iv);
				holder.vUnsend = v.findViewById(R.id.cip_tv_unsend);
			} else {
				holder = (ViewHolderPic) v.getTag();
			}

			showPicLoc(holder.iv, holder.vUnsend, pics[position], unsend[position]);
			return v;
		}
	}

	private class ViewHolderPic {
		ImageView iv;
		View vUnsend;
	}
}
