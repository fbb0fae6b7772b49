package com.seldevan.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.seldevan.common.pic.UtilPic;

/**
 * An image view that shows a picture of the file server by its folders and name: from the local
 * copy under the same folders when there is one, else fetched into it first. With fit the view
 * takes the picture's proportions (a big picture); without, the picture fills the view (a thumb).
 */
public class ImageViewBbg extends ImageView {
	private String _name;

	public ImageViewBbg(Context context) {
		super(context);
	}

	public ImageViewBbg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A picture of the shop's own (private) folders, e.g. feedback pictures. */
	public void setImagePrivate(String[] dirs, String name, boolean fit) {
		show(dirs, name, fit);
	}

	/** A picture of the public folders, e.g. certificates. */
	public void setImagePublic(String[] dirs, String name, boolean fit) {
		show(dirs, name, fit);
	}

	private void show(String[] dirs, final String name, boolean fit) {
		_name = name;
		setAdjustViewBounds(fit);
		setScaleType(fit ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
		setImageDrawable(null);
		if (name == null || name.length() == 0) {
			return;
		}
		UtilPic.loadPic(getContext(), dirs, name, new UtilPic.OnPicLoaded() {
			@Override
			public void loaded(String path) {
				// The view may have been given another picture meanwhile (recycled rows).
				if (name.equals(_name) && path != null) {
					Bitmap bm = BitmapFactory.decodeFile(path);
					if (bm != null) {
						setImageBitmap(bm);
					}
				}
			}
		});
	}
}
