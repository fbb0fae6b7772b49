/*
 * Shows a list of image file paths as a full-screen pager with a horizontal thumbnail strip, lets
 * the user delete or reorder them, and hands the edited list back through setResult. onCreate
 * reads the extras and builds one ImageView per path. The pager and the strip share currPosition
 * and two parallel lists, _listPic and _listPage. Paging calls select to update the highlighted
 * thumbnail, and tapping a thumbnail moves the pager. Every edit sets _isChanged, which makes Back
 * ask whether to save.
 */
package com.seldevan.common.pic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.view.HorizontalListView;

/**预览图片Act*/
public final class ActPicPreView extends BaseAct {
	/**
	 * Extra keys: the caller puts the path list, the image type byte and the start index under
	 * these, and the result intent reuses INTENT_PIC and INTENT_NAME_POSITION.
	 */
	public final static String INTENT_PIC = "1";
	public final static String INTENT_PIC_TYPE = "2";
	public final static String INTENT_HAS_PERM = "3";
	public final static String INTENT_NAME_POSITION = "4";
	/**
	 * When true, the move buttons are hidden, Use is shown and the starting picture is remembered
	 * in _picInit.
	 */
	final static String INTENT_SINGLE = "5";
	
	private AsynImageLoader _imageLoader = AsynImageLoader.getIns();
	private String _picInit;
	/**
	 * _listPic and _listPage are parallel: index i in both is the same picture, so every removal
	 * or insertion must be done at the same index in both.
	 */
	private ArrayList<String> _listPic;
	
	/**
	 * Index of the page shown in the pager; the thumbnail strip also uses it to decide which item
	 * gets the selected border.
	 */
	private int currPosition;
	private byte _type;
	
	@InjectView(click = "onClickCallBack", id = R.id.app_tv_back)
	private TextView tvBack;
	@InjectView(click = "onClickCallBack", id = R.id.app_tv_save)
	private TextView tvSave;
	@InjectView(click = "onClickCallBack", id = R.id.app_tv_use)
	private TextView tvUse;
	@InjectView(click = "onClickCallBack", id = R.id.app_tv_del)
	private TextView tvDel;
	@InjectView(click = "onClickCallBack", id = R.id.app_tv_move_pre)
	private TextView tvMovePre;
	@InjectView(click = "onClickCallBack", id = R.id.app_tv_move_next)
	private TextView tvMoveNext;
	@InjectView(id = R.id.app_hlv)
	private HorizontalListView lv;
	@InjectView(id = R.id.app_vp)
	private ViewPager viewPager;
	
	private PagerAdapter _adaPage;
	private BaseAdapter _adaPic;
	private List<ImageView> _listPage;
	
	private boolean _isChanged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pic_pre);

		final Intent intent = getIntent();
		_listPic = intent.getStringArrayListExtra(INTENT_PIC);
		_type = intent.getByteExtra(INTENT_PIC_TYPE, (byte)0);
		initViewPager();
		
		_adaPic = getAdapterPic();
		lv.setAdapter(_adaPic);
		currPosition = intent.getIntExtra(INTENT_NAME_POSITION, 0);
		viewPager.setCurrentItem(currPosition);
		
		final boolean single = intent.getBooleanExtra(INTENT_SINGLE, false);
		if (single) {
			tvMovePre.setVisibility(View.GONE);
			tvMoveNext.setVisibility(View.GONE);
			// _picInit is only set here, and use() reads it, but the Use button is visible only in
			// this single mode.
			_picInit = _listPic.get(currPosition);
		} else
			tvUse.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (_isChanged)
			showDialogBackWhenChanged();
		else
			finish();
	}

	private void initViewPager() {
		final int size = _listPic.size();
		_listPage = new ArrayList<ImageView>(size);
		for (int i = 0; i < size; i++) {
			ImageView img = new ImageView(this);
			img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The bitmap is first decoded directly from the path, then the view is handed to
			// showImgBig together with _type.
			img.setImageBitmap(BitmapFactory.decodeFile(_listPic.get(i)));
			_imageLoader.showImgBig(img, _listPic.get(i), _type);
			_listPage.add(img);
		}
		_adaPage = getPageAdapter();
		viewPager.setAdapter(_adaPage);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageSelected(int arg0) {
				select(arg0);
			}
		});
	}

	private PagerAdapter getPageAdapter() {
		return new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			@Override
			public int getCount() {
				return _listPage.size();
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object o) {
				container.removeView((View) o);
			}
			@Override
			public int getItemPosition(Object object) {
				// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page from
				// _listPage, so deletions and moves show up in the right order.
				return POSITION_NONE;
			}
			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				// The cached ImageView itself is the page key, which is why isViewFromObject
				// compares by identity.
				container.addView(_listPage.get(position));
				return _listPage.get(position);
			}
		};
	}
	
	// 滑动后重新选择图片
	private void select(int position) {
		// Called from onPageSelected; the strip is redrawn so that the highlight follows the
		// pager.
		currPosition = position;
		_adaPic.notifyDataSetChanged();
	}
	
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.app_tv_back:
			onBackPressed();
			break;
		case R.id.app_tv_save:
			// When nothing changed, Save closes without setting a result.
			if (_isChanged)
				saveChanged();
			else
				finish();
			break;
		case R.id.app_tv_use:
			use();
			break;
		case R.id.app_tv_del:
			del();
			break;

		case R.id.app_tv_move_pre:
			movePre();
			break;
		case R.id.app_tv_move_next:
			moveNext();
			break;
		}
	}

	// 图片改变了信息要给用户提示
	private void showDialogBackWhenChanged() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.dm_changed)
				.setNegativeButton(com.seldevan.common.R.string.unsave, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton(com.seldevan.common.R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveChanged();
					}
				})
				.create().show();
	}
	
	/**使用viewPager的adapter删除对应view*/
	private void del() {
		if (_listPic.isEmpty())
			return;
		_isChanged = true;
		// The current page view is detached before both lists shrink at the same index, then both
		// adapters refresh.
		_adaPage.destroyItem(viewPager, currPosition, _listPage.get(currPosition));
		_listPage.remove(currPosition);
		_listPic.remove(currPosition);
		_adaPage.notifyDataSetChanged();
		_adaPic.notifyDataSetChanged();
		if (!_listPic.isEmpty()) {
			// Stays on the neighbour to the left; for example, deleting index 2 of 3 leaves index
			// 1, while deleting index 0 keeps 0, which now holds the former second picture. When
			// the list becomes empty, currPosition is left as it was.
			if (currPosition > 0)
				currPosition--;
			viewPager.setCurrentItem(currPosition);
		}
	}
	
	@SuppressWarnings("unused")
	private void delByRemovingView() {
		_isChanged = true;
		// 第一张时向后移
		if (currPosition == 0) {
			if (_listPic.size() > 1) {
				// The pager switches to page 1 before page 0 is removed; that picture then shifts
				// down to index 0, which is why currPosition is reset to 0.
				viewPager.setCurrentItem(1);
				currPosition = 0;
			}
			_listPic.remove(0);
			viewPager.removeViewAt(0);
			_listPage.remove(0);
			_adaPic.notifyDataSetChanged();
			_adaPage.notifyDataSetChanged();
		} else {
			viewPager.removeViewAt(currPosition);
			_listPic.remove(currPosition);
			_listPage.remove(currPosition);
			_adaPic.notifyDataSetChanged();
			_adaPage.notifyDataSetChanged();
			currPosition--;
			viewPager.setCurrentItem(currPosition);
		}
	}

	private void use() {
		// The isEmpty check comes first so that get is not called on an empty list. When the
		// chosen picture is still the starting one, this acts like Save; otherwise the list and
		// the chosen index are returned.
		if (_listPic.isEmpty() || _picInit.equals(_listPic.get(currPosition))) {
			if (_isChanged) 
				saveChanged();
			else 
				finish();
		} else {
			Intent intent = new Intent();
			intent.putStringArrayListExtra(ActPicPreView.INTENT_PIC, _listPic);
			intent.putExtra(ActPicPreView.INTENT_NAME_POSITION, currPosition);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**原位置上后向前移*/
	private void movePre() {
		if (currPosition > 0)
			move(-1);
	}
	
	/**原位置上向后移*/
	private void moveNext() {
		// Stops at the last index so that move(1) never inserts past the end.
		if (currPosition < _listPic.size() - 1)
			move(1);
	}
	
	/**
	 * Removes the current entry from both lists and reinserts it one step over; for example,
	 * [A,B,C] at 1 with move(1) becomes [A,C,B] at 2.
	 */
	private void move(int moveDirection) {
		_isChanged = true;
		final String pic = _listPic.remove(currPosition);
		final ImageView iv = _listPage.remove(currPosition);
		currPosition += moveDirection;
		_listPic.add(currPosition, pic);
		_listPage.add(currPosition, iv);
		_adaPage.notifyDataSetChanged();
		viewPager.setCurrentItem(currPosition);
	}
	
	/**
	 * Logs each path, then returns only the list, with no position.
	 */
	private void saveChanged() {
		for (int i = 0; i < _listPic.size(); i++) {
			Log.d("ActPicPreView", "saveChanged-pic = " + _listPic.get(i));
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra(ActPicPreView.INTENT_PIC, _listPic);
		setResult(RESULT_OK, intent);
		finish();
	}

	private BaseAdapter getAdapterPic() {
		return new BaseAdapter() {
			@SuppressLint("InflateParams")
			@Override
			public View getView(final int position, View v, ViewGroup arg2) {
				// A null drawable clears the border on recycled views that are no longer the
				// selected one.
				Drawable drawable = null;
				if (v == null) 
					v = LayoutInflater.from(ActPicPreView.this).inflate(R.layout.goods_item_image, null);
				v.setBackground(currPosition == position ? getResources()
								.getDrawable(R.drawable.border_pic_selected) : drawable);
				((ImageView) v).setImageBitmap(BitmapFactory.decodeFile((String) getItem(position)));
				v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving the pager fires onPageSelected, which updates currPosition and
                        // redraws this strip.
                        viewPager.setCurrentItem(position);
                    }
                });
				return v;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return _listPic.get(position);
			}
			@Override
			public int getCount() {
				return _listPic.size();
			}
		};
	}
}
