/*
 * Shows a grid of picture names and lets the user add one picture at a time through a picker and a
 * square crop, preview or delete pictures, and upload pending ones before reporting that the work
 * is done. The host calls init or initAsSinglePic first. It must then pass its activity results to
 * handleActivityResult, because the picker, crop and preview screens are all started from the
 * context cast to an Activity. All paths share _listPic: crops append to it, preview results
 * remove entries, and uploads overwrite entries in place. checkImages starts the upload pass, and
 * _handerPic counts completions until the listener's onFinish runs.
 */
package com.vellerix.mer.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.seldevan.common.pic.ActPicPreView;
import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.common.util.PermissionsBbg;
import com.vellerix.mer.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public final class WgPicListManager extends GridViewBBG {

	/**
	 * In single mode a new crop replaces the current picture, and the grid shows at most one
	 * picture cell.
	 */
	private boolean _isSingle;
	private BaseAdapter _adapterPic;
	private ArrayList<String> _listPic;
	private OnUploadFinishListener _onUploadFinishListener;
	/**
	 * When true, grid cell 0 is the add button and every picture cell is shifted by one.
	 */
	private boolean _hasPerm; // 是否有修改权限
	/**
	 * Passed to the image loader and to the preview screen; handleCrop saves a goods crop for 0
	 * and a shop crop for any other value.
	 */
	private byte _type;
	private AsynImageLoader _imageLoader = AsynImageLoader.getIns();
	private Context _context;

	public WgPicListManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}

	public interface OnUploadFinishListener {
		public void onFinish();
	}

	/**
	 * The caller's list is stored as given, so additions, deletions and upload replacements all
	 * show up in it.
	 */
	public void init(ArrayList<String> listPic, byte type, boolean hasPerm,
			OnUploadFinishListener onUploadFinishListener) {

		this._type = type;
		this._hasPerm = hasPerm;
		this._onUploadFinishListener = onUploadFinishListener;

		_listPic = listPic;
		_adapterPic = getAdapterPic();
		setAdapter(_adapterPic);
	}

	/**
	 * A null pic starts an empty list.
	 */
	public void initAsSinglePic(String pic, byte type, boolean hasPerm,
			OnUploadFinishListener onUploadFinishListener) {
		this._type = type;
		this._hasPerm = hasPerm;
		this._onUploadFinishListener = onUploadFinishListener;
		_listPic = new ArrayList<String>(1);
		if (pic != null) {
			_listPic.add(pic);
		}
		_isSingle = true;
		_adapterPic = getAdapterPic();
		setAdapter(_adapterPic);
	}

	/**
	 * The two request codes must differ from each other and from Crop.REQUEST_CROP, because
	 * handleActivityResult routes on them.
	 */
	private final int REQUEST_IMAGE = 100;
	private final int REQUEST_IMAGE_PREVIEW = 1;

	/**
	 * Returns true for any request code this widget owns, whatever the result code, so the host
	 * can stop dispatching.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		// 图片预览结果
		switch (requestCode) {
		case REQUEST_IMAGE_PREVIEW: {
			// The preview screen returns the position to delete, or -1 to keep every picture.
			previewOrDelete(data.getExtras().getInt("position"));
			result = true;
			break;
		}
		case REQUEST_IMAGE: // 文件选取回调
			if (resultCode == Activity.RESULT_OK) {
				List<String> path = data
						.getStringArrayListExtra("select_result");
				// Only the first selection is used, which matches the maximum count of 1 set in
				// openImageSelector.
				Uri source = Uri.fromFile(new File(path.get(0)));
				beginCrop(source);
			}
			result = true;
			break;
		case Crop.REQUEST_CROP:
			if (resultCode != Crop.RESULT_ERROR) {
				handleCrop(data);
			}
			result = true;
			break;
		}
		return result;
	}

	private void beginCrop(Uri source) {
		// Every crop writes the same cache file, and handleCrop stores the path returned by the
		// image loader rather than this one.
		Uri destination = Uri.fromFile(new File(_context.getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start((Activity) _context);
	}

	private void handleCrop(Intent result) {

		if (result != null) {
			Uri uri = Crop.getOutput(result);
			String cropPath = _type == 0 ? _imageLoader.saveCropGoods(uri.getPath())
					: _imageLoader.saveCropShop(uri.getPath());
			if (_isSingle) {
				_listPic.clear();
			}
			_listPic.add(cropPath);
			_adapterPic.notifyDataSetChanged();
		} else {
			// With no crop result the picker is opened again.
			openImageSelector();
		}
	}
	
	private void previewOrDelete(int position) {
		if (position != -1) {
			// 删除图片
			_listPic.remove(position);
			_adapterPic.notifyDataSetChanged();
		}
	}

	private BaseAdapter getAdapterPic() {
		return new BaseAdapter() {
			@Override
			@SuppressLint("InflateParams")
			public View getView(final int position, View v, ViewGroup parent) {

				if (v == null) {
					v = LayoutInflater.from(_context)
							.inflate(R.layout.goods_item_image, null);
				}

				// With permission, picture cells read _listPic at position - 1. Without it, cells
				// map one to one: cell 2 shows index 1 in the first case and index 2 in the
				// second.
				if (position > 0) {
					showPic((ImageView) v,
							_listPic.get(_hasPerm ? position - 1 : position));
				} else {
					if (_hasPerm) {
						((ImageView) v).setImageDrawable(getResources()
								.getDrawable(R.drawable.icon_addpic_unfocused));
					} else {
						// 没有Perm，总显示第一张图片
						showPic((ImageView) v, _listPic.get(0));
					}
				}

				// The listener is set on every bind because it captures this cell's position.
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_hasPerm) {
							if (position > 0) {
								imagePreView(position - 1);
							} else {
								openImageSelector();
							}
						} else {
							imagePreView(position);
						}
					}
				});
				return v;
			}

			private void showPic(ImageView iv, String name) {
				_imageLoader.showImgSmall(iv, name, _type);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				// The add-button cell has no item and returns null.
				if (_hasPerm) {
					return position > 0 ? _listPic.get(position - 1)
							: null;
				} else {
					return _listPic.get(position);
				}
			}

			@Override
			public int getCount() {
				if (_hasPerm) {
					// With permission, one extra cell holds the add button. In single mode, at
					// most one picture follows it.
					return _isSingle ? Math.min(_listPic.size(), 1) + 1 : _listPic.size() + 1;
				} else {
					return _listPic.size();
				}
			}
		};
	}

	/**
	 * Does nothing unless storage and camera permissions are held.
	 */
	public void openImageSelector() {
		if (hasPermStorageAndCamera()) {
			Intent intent = new Intent(_context, MultiImageSelectorActivity.class);
			// 是否显示拍摄图片
			intent.putExtra("show_camera", true);
			// 最大可选择图片数量
			intent.putExtra("max_select_count", 1);
			// 选择模式
			intent.putExtra("select_count_mode", 0);
			// The result comes back to this Activity, which must pass it on to handleActivityResult.
			if (_context instanceof Activity) {
				((Activity) _context).startActivityForResult(intent, REQUEST_IMAGE);
			}
		}
	}
	
	private boolean hasPermStorageAndCamera(){
		return PermissionsBbg.hasPerm((Activity) _context, new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA });
	}

	public void imagePreView(int position) {
		if(hasPermStorageAndCamera()){
			Intent intent = new Intent(_context, ActPicPreView.class);
			// The preview screen reads these numbered keys: position, list, type and permission
			// flag.
			intent.putExtra("4", position);
			intent.putStringArrayListExtra("1", _listPic);
			intent.putExtra("2", _type);
			intent.putExtra("3", _hasPerm);
			((Activity) _context).startActivityForResult(intent, REQUEST_IMAGE_PREVIEW);
		}
	}

	/***********************************************************************
	 * 检查先上传图片
	 *******************************************************************/

	@SuppressLint("HandlerLeak")
	private Handler _handerPic = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Counts one message per picture. With 3 pictures, the first two messages take the
			// count from 3 to 1, and the third calls onFinish.
			if (needPicUploadNum > 1) {
				needPicUploadNum--;
			} else {
				log("_onUploadFinishListener.onFinish()");
				_onUploadFinishListener.onFinish();
			}
		};
	};

	/**
	 * checkImages sets this before any message is sent, so the handler never sees a stale count.
	 */
	private int needPicUploadNum;

	/**
	 * An empty list finishes at once. Otherwise each entry sends exactly one completion message,
	 * either directly or after its upload.
	 */
	public void checkImages() {
		List<String> listPic = _listPic;
		if (listPic.isEmpty()) {
			_onUploadFinishListener.onFinish();
		} else {
			needPicUploadNum = listPic.size();
			for (int i = 0; i < listPic.size(); i++) {
				String name = listPic.get(i);
				if (name != null) {
					// Names starting with "_" are uploaded; any other name, or null, counts as
					// already done.
					if (name.startsWith("_")) {
						uploadGoodsImages(name, i);
					} else {
						_handerPic.sendEmptyMessage(0);
					}
				} else {
					_handerPic.sendEmptyMessage(0);
				}
			}
		}
	}

	/**
	 * 上传商品图片
	 */
	private void uploadGoodsImages(String pathName, final int index) {
		// One handler per upload, so each reply knows which index to replace.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A non-null reply puts the second element of the result array in place of the
				// local name. A null reply leaves the entry as it is but still counts it as done.
				if (msg.obj != null) {
					String arr[] = (String[]) msg.obj;
					_listPic.set(index, arr[1]);
				}
				_handerPic.sendEmptyMessage(0);
			}
		};

		_imageLoader.uploadImg(_context, pathName, handler, _type);
	}

	public void notifyDataSetChanged() {
		_adapterPic.notifyDataSetChanged();
	}

	public void reset() {
		_listPic.clear();
		_adapterPic.notifyDataSetChanged();
	}

	private void log(String str) {
		Log.d("WgPicListManager", str);
	}
	
}
