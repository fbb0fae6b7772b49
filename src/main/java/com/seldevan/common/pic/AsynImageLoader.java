/*
 * Shows images in ImageViews from local goods and shop cache directories, and when neither cached
 * copy exists it queues a download on a background looper thread, which fetches the image over
 * HTTP, posts the bitmap back to the handler created with the singleton and then saves it to disk.
 * It also downsamples cropped pictures into the big directory under names starting with "_", and
 * uploads them so the local file can be renamed to the name the server returns. Path and URL
 * prefixes live in shared StringBuilders that are appended to and then cut back to their recorded
 * length. The constructor creates all cache directories and waits until the loader thread's
 * handler exists before getIns returns.
 */
package com.seldevan.common.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.utils.MyProperUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

public final class AsynImageLoader {
	/**
	 * Created lazily by the first getIns call; that call runs the constructor, which blocks until
	 * the loader thread is ready.
	 */
	private static AsynImageLoader ins;
	public final static byte PIC_TYPE_GOODS = 0;
	public final static byte PIC_TYPE_SHOP = 1;
	public final static String TAG_CROP = "_";

	public static AsynImageLoader getIns() {
		if (ins == null) {
			ins = new AsynImageLoader();
		}
		return ins;
	}

	/**
	 * Assigned on the loader thread. It is read by the show methods only after the constructor's
	 * latch has been released.
	 */
	private Handler _handlerMainToChild;
	/**
	 * Maps a request key to the ImageView waiting for it. Entries are added when a download is
	 * queued and removed when the result message arrives.
	 */
	private SparseArray<ImageView> mapIv = new SparseArray<ImageView>();
	private int keyIv = 0;
	/**
	 * Built without an explicit Looper, so it delivers to the looper of the thread that constructs
	 * the singleton. That thread must have a Looper, and that is where the ImageView is updated.
	 */
	private final Handler _handlerChildToMain = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only successful HTTP responses post here. msg.obj may be null if decoding failed,
			// which clears the view.
			ImageView iv = mapIv.get(msg.arg1);
			mapIv.remove(msg.arg1);
			iv.setImageBitmap((Bitmap) msg.obj);

		}
	};

	/**
	 * Each URL and directory prefix is paired with its original length. After a name is appended,
	 * the builder is truncated back to that length so the prefix can be reused.
	 */
	private final StringBuilder URL_GOODS_BIG = new StringBuilder(
			AppContext.utils.getUrlOss()).append("g/b/");
	private final int LENGTH_URL_GOODS_BIG = URL_GOODS_BIG.length();
	private final StringBuilder URL_GOODS_SMALL = new StringBuilder(
			AppContext.utils.getUrlOss()).append("g/s/");
	private final int LENGTH_URL_GOODS_SMALL = URL_GOODS_SMALL.length();
	private final StringBuilder URL_SHOP_BIG = new StringBuilder(
			AppContext.utils.getUrlOss()).append("s/");
	private final int LENGTH_URL_SHOP_BIG = URL_SHOP_BIG.length();

	private final StringBuilder URL_SHOP_SMALL = new StringBuilder(
			AppContext.utils.getUrlOss()).append("s/");
	private final int LENGTH_URL_SHOP_SMALL = URL_SHOP_SMALL.length();
	private final String dirGoods;
	private final StringBuilder DIR_GOODS_SMALL;

	private final int LENGTH_DIR_GOODS_SMALL;
	private final StringBuilder DIR_GOODS_BIG;

	private final int LENGTH_DIR_GOODS_BIG;
	private final String dirShop;

	private final StringBuilder DIR_SHOP_SMALL;
	private final int LENGTH_DIR_SHOP_SMALL;
	@Deprecated
	private final StringBuilder DIR_SHOP_BIG;

	private final int LENGTH_DIR_SHOP_BIG;

	/**
	 * Directories are created before the loader thread starts, so saveImg can write files as soon
	 * as the first download finishes.
	 */
	private AsynImageLoader() {
		String sbPath = AppContext.BASE_LOCAL_PATH;
		dirGoods = new StringBuilder(sbPath).append("goods").toString();
		DIR_GOODS_SMALL = new StringBuilder(dirGoods).append("/small/");
		LENGTH_DIR_GOODS_SMALL = DIR_GOODS_SMALL.length();
		DIR_GOODS_BIG = new StringBuilder(dirGoods).append("/big/");
		LENGTH_DIR_GOODS_BIG = DIR_GOODS_BIG.length();
		dirShop = new StringBuilder(sbPath).append("shop").toString();
		DIR_SHOP_SMALL = new StringBuilder(dirShop).append("/small/");
		LENGTH_DIR_SHOP_SMALL = DIR_SHOP_SMALL.length();
		DIR_SHOP_BIG = new StringBuilder(dirShop).append("/big/");
		LENGTH_DIR_SHOP_BIG = DIR_SHOP_BIG.length();

		makeAllDir();
		initLoadThread();
	}

	private void initLoadThread() {
		final CountDownLatch ready = new CountDownLatch(1);
		new Thread() {

			@Override
			public void run() {

				// prepare must run before the Handler is created on this thread. loop then blocks
				// forever and handles requests one at a time, in order.
				Looper.prepare();

				_handlerMainToChild = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						boolean isSmall = false;

						try {
							String name = msg.obj.toString();
							// msg.what carries the size rather than the type: showImgSmall sends
							// PIC_TYPE_GOODS (0) to mean small, and showImgBig sends PIC_TYPE_SHOP
							// (1) to mean big. The real type is in arg2.
							isSmall = msg.what == PIC_TYPE_GOODS;
							int type = msg.arg2;
							// Example: name "a.jpg", small, goods type gives the OSS base followed
							// by "g/s/a.jpg".
							URL url = new URL(getUrl(name,isSmall, type));
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							try {
								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									Message msgToMain = _handlerChildToMain
											.obtainMessage();
									msgToMain.arg1 = msg.arg1;
									InputStream in = conn.getInputStream();
									Bitmap bm;
									try {
										bm = BitmapFactory.decodeStream(in);
									} finally {
										in.close();
									}
									msgToMain.obj = bm;
									msgToMain.what = 0;
									// The bitmap is posted to the UI before the disk write, so the
									// view does not wait for the save.
									_handlerChildToMain.sendMessage(msgToMain);
									if (bm != null) {
										saveImg(bm,name, isSmall, type);
									}
					
								}
							} finally {
								conn.disconnect();
							}

						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				};
				// Released only after _handlerMainToChild is assigned, which lets callers send to
				// it straight away.
				ready.countDown();
				Looper.loop();
			}
		}.start();
		try {
			ready.await();
		} catch (InterruptedException e) {
			// If interrupted, the interrupt flag is restored and the constructor carries on
			// without waiting any longer.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Writes the downloaded image as JPEG at quality 100 into the small or big directory chosen by
	 * isSmall. Failures are only logged.
	 */
	private void saveImg(Bitmap bm, String name,boolean isSmall, int type) {

		String path = null;
		if (isSmall) {
			path = getPathSmall(name, type);
		} else {
			path = getPathBig(name, type);
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(path);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
		}
	}

	private void makeAllDir() {
		makeDir(DIR_GOODS_SMALL);
		makeDir(DIR_GOODS_BIG);
		makeDir(DIR_SHOP_SMALL);
		makeDir(DIR_SHOP_BIG);
	}

	private void makeDir(StringBuilder dirName) {
		File file = new File(dirName.toString());
		if (!file.isDirectory()) {
			file.mkdirs();
		}

	}

	/**
	 * Looks for the image in this order: local small file, then local big file, then download.
	 * Returns the path that was shown, the small path when a download was queued, or null when
	 * name is null (a placeholder is shown instead).
	 */
	public String showImgSmall(ImageView iv, String name, byte type) {

		String path = null;
		if (name == null) {
			iv.setImageResource(R.drawable.icon_addpic_unfocused);
		} else {
			path = getPathSmall(name, type);
			Bitmap bm = BitmapFactory.decodeFile(path);

			// 先查找小图
			if (bm != null) {
				iv.setImageBitmap(bm);

			} else {
				// 小图没有，查找本地大图
				String pathBig = getPathBig(name, type);
				bm = BitmapFactory.decodeFile(pathBig);
				if (bm != null) {
					iv.setImageBitmap(bm);
					path = pathBig;
				} else {
					// 本地都没有，从网上获取小图
					Message msg = _handlerMainToChild.obtainMessage();
					// The counter only needs to stay unique among pending requests; it wraps if it
					// overflows int.
					msg.arg1 = keyIv++;
					mapIv.append(msg.arg1, iv);
					msg.what = PIC_TYPE_GOODS;
					msg.arg2 = type;
					msg.obj = name;
					_handlerMainToChild.sendMessage(msg);
				}

			}
		}
		return path;
	}

	/**
	 * 根据传进来的路径，判断图片是网络还是本地的来从网上或本地找大图
	 * 
	 * @param path
	 */
	public void showImgBig(ImageView iv, String path, int type) {
		// Paths under BASE_LOCAL_PATH are cache files, so any small path is swapped for its big
		// counterpart. Other paths are decoded as given and never downloaded.
		boolean isBbgImg = path.startsWith(AppContext.BASE_LOCAL_PATH);
		if (isBbgImg) {
			path = path.replace("/small/", "/big/");
		}
		Bitmap bm = BitmapFactory.decodeFile(path);

		if (bm != null) {
			iv.setImageBitmap(bm);
		} else {
			if (isBbgImg) {
				// 本地没有大图，从网上获取
				Message msg = _handlerMainToChild.obtainMessage();
				msg.arg1 = keyIv++;
				mapIv.append(msg.arg1, iv);
				msg.what = PIC_TYPE_SHOP;
				msg.arg2 = type;
				// The name keeps its leading slash and gets "1" appended. For example
				// ".../goods/big/x.jpg" becomes "/x.jpg1".
				msg.obj = path.substring(path.lastIndexOf('/')) + "1";
				_handlerMainToChild.sendMessage(msg);
			}

		}
	}

	/**
	 * Synchronized because the prefix builders are shared with getPathBig and getAbsolute, and all
	 * of them lock the same instance. Example: goods type with "a.jpg" gives BASE_LOCAL_PATH +
	 * "goods/small/a.jpg". An unknown type returns name unchanged.
	 */
	public synchronized String getPathSmall(String name, int type) {
		StringBuilder dir = null;
		int len = 0;
		switch (type) {
		case PIC_TYPE_GOODS:
			dir = DIR_GOODS_SMALL;
			len = LENGTH_DIR_GOODS_SMALL;
			break;
		case PIC_TYPE_SHOP:
			dir = DIR_SHOP_SMALL;
			len = LENGTH_DIR_SHOP_SMALL;
			break;
		default:
			return name;
		}
		String rs = dir.append(name).toString();
		dir.delete(len, dir.length());
		return rs;
	}

	public synchronized String getPathBig(String name, int type) {
		StringBuilder dir = null;
		int len = 0;
		switch (type) {
		case PIC_TYPE_GOODS:
			dir = DIR_GOODS_BIG;
			len = LENGTH_DIR_GOODS_BIG;
			break;
		case PIC_TYPE_SHOP:
			dir = DIR_SHOP_BIG;
			len = LENGTH_DIR_SHOP_BIG;
			break;
		default:
			return name;
		}
		String rs = dir.append(name).toString();
		dir.delete(len, dir.length());
		return rs;
	}
	
	/**
	 * Not synchronized; in this file it is called only from the loader thread. Shop small and shop
	 * big share the same "s/" URL prefix.
	 */
	private String getUrl(String name,boolean isSmall,int type){
		StringBuilder dir = null;
		int len = 0;
		if (isSmall) {
			switch (type) {
			case PIC_TYPE_GOODS:
				dir = URL_GOODS_SMALL;
				len = LENGTH_URL_GOODS_SMALL;
				break;
			case PIC_TYPE_SHOP:
				dir = URL_SHOP_SMALL;
				len = LENGTH_URL_SHOP_SMALL;
				break;
			default:
				return name;
			}
		}else{
			switch (type) {
			case PIC_TYPE_GOODS:
				dir = URL_GOODS_BIG;
				len = LENGTH_URL_GOODS_BIG;
				break;
			case PIC_TYPE_SHOP:
				dir = URL_SHOP_BIG;
				len = LENGTH_URL_SHOP_BIG;
				break;
			default:
				return name;
			}
		}
		String rs = dir.append(name).toString();
		dir.delete(len, dir.length());
		return rs;
		
	}

	/**
	 * True when path lies under the goods directory for PIC_TYPE_GOODS, or under the shop
	 * directory for any other type.
	 */
	boolean isBbgImg(String path, int type) {
		return path.startsWith(type == PIC_TYPE_GOODS ? dirGoods : dirShop);
	}

	public void showImgSmallGoods(ImageView iv, String name) {
		showImgSmall(iv, name, PIC_TYPE_GOODS);
	}

	public void showImgBigGoods(ImageView iv, String path) {
		showImgBig(iv, path, PIC_TYPE_GOODS);
	}

	public void showImgSmallShop(ImageView iv, String name) {
		showImgSmall(iv, name, PIC_TYPE_SHOP);
	}

	public void showImgBigShop(ImageView iv, String path) {
		showImgBig(iv, path, PIC_TYPE_SHOP);
	}

	public String saveCropGoods(String pathCrop) {
		return saveCrop(pathCrop, DIR_GOODS_BIG, LENGTH_DIR_GOODS_BIG);
	}

	public String saveCropShop(String pathCrop) {
		return saveCrop(pathCrop, DIR_SHOP_BIG, LENGTH_DIR_SHOP_BIG);
	}

	/**
	 * Decodes twice: the first pass reads only the dimensions, so the file is reopened because the
	 * stream has been consumed. Returns the new "_"-prefixed file name, or null on an I/O error.
	 */
	private String saveCrop(String pathCrop, StringBuilder dirBig,
			int lengthDirBig) {
		File fileCrop = new File(pathCrop);
		String fileName = null;
		InputStream in;
		BitmapFactory.Options options;
		try {

			in = new FileInputStream(fileCrop);
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			in = new FileInputStream(fileCrop);
			// Files under 100000 bytes are kept at full size (2^0 = 1). A 3000x2000 image gives
			// shift 2, so it is sampled by 4 to 750x500.
			options.inSampleSize = (int) Math
					.pow(2, fileCrop.length() < 100000 ? 0
							: getInSampleSize(options));
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
		
			// The "_" prefix is what needUpload and uploadImg use to recognise a picture that has
			// not been uploaded yet.
			fileName = TAG_CROP + System.currentTimeMillis()+ ".png";
			saveToPNG(bitmap, getAbsolute(dirBig, lengthDirBig, fileName));
			return fileName;

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private synchronized String getAbsolute(StringBuilder dir, int lengthDir, String name) {
		// Trims to the prefix before appending, so it does not depend on earlier callers having
		// cleaned up. The prefix is restored afterwards.
		String rs = dir.delete(lengthDir, dir.length()).append(name).toString();
		dir.delete(lengthDir, dir.length());
		return rs;
	}

	/**
	 * Returns the smallest right shift at which both dimensions are at most 750. This is 0 when
	 * the image already fits.
	 */
	private int getInSampleSize(BitmapFactory.Options options) {
		int rs = 0;
		while (options.outWidth >> rs > 750 || options.outHeight >> rs > 750)
			rs++;

		return rs;
	}

	private File saveToPNG(Bitmap bitmap, String localPath) throws IOException {

		File jpegFile = new File(localPath);

		FileOutputStream jpegOut;

		jpegOut = new FileOutputStream(jpegFile);
		try {
			// Compresses as JPEG at quality 100. If compress reports failure, null is returned
			// instead of the file. The stream is closed either way.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegOut)) {

				jpegOut.flush();
			} else {
				jpegFile = null;
			}
		} finally {
			jpegOut.close();
		}

		return jpegFile;
	}

	private void updateNameGoods(String pathCur, String nameServer) {
		// 更新商品ivGoods的名称
		String pathNew = pathCur.replace(
				pathCur.substring(pathCur.indexOf(TAG_CROP)), nameServer);
		File fileNew = new File(pathNew);
		File fileOld = new File(pathCur);
		try {
			File dirOld = fileOld.getCanonicalFile().getParentFile();
			File dirNew = fileNew.getCanonicalFile().getParentFile();
			// The rename is skipped unless the new file resolves to the same parent directory as
			// the old one. A server name containing path separators therefore cannot move the file
			// elsewhere.
			if (dirOld == null || !dirOld.equals(dirNew)) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		fileOld.renameTo(fileNew);
	}

	public boolean needUpload(String nameCur) {
		return nameCur.startsWith(TAG_CROP);
	}

	public void uploadImg(Context mContext, String nameCur,
			final Handler mHandler, byte type) {
		// Types other than goods and shop send nothing to mHandler.
		switch (type) {
		case AsynImageLoader.PIC_TYPE_GOODS:
			uploadImgGoods(mContext, nameCur, mHandler);
			break;
		case AsynImageLoader.PIC_TYPE_SHOP:
			uploadImgShop(mContext, nameCur, mHandler);
			break;
		}
	}

	public void uploadImgGoods(Context mContext, String nameCur,
			final Handler mHandler) {
		uploadImg(mContext, nameCur, mHandler, "upload_img", DIR_GOODS_BIG,
				LENGTH_DIR_GOODS_BIG);
	}

	public void uploadImgShop(Context mContext, String nameCur,
			final Handler mHandler) {
		uploadImg(mContext, nameCur, mHandler, "upload_img_shop", DIR_SHOP_BIG,
				LENGTH_DIR_SHOP_BIG);
	}

	private void uploadImg(Context mContext, String nameCur,
			final Handler mHandler, String urlName, StringBuilder dirBig,
			int dirBigLength) {
		// Only cropped, not-yet-uploaded names are sent. Otherwise mHandler receives the name
		// itself as a String, so its receiver must tell a String apart from the String[] sent on
		// success.
		if (nameCur != null && nameCur.startsWith(TAG_CROP)) {
			DhNet net = new DhNet();
			final String url = MyProperUtil.getUrl(mContext, urlName);
			net.clear();
			net.setUrl(url);
			final String pathCur = getAbsolute(dirBig, dirBigLength, nameCur);
			Log.d("AsynImageLoader", "uploadImg-dirBig = " + dirBig
					+ "-dirBigLength = " + dirBigLength + "-nameCur = "
					+ nameCur + "-pathCur = " + pathCur);
			File file = new File(pathCur);
			net.addFileListFile(file);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("fileFileName", nameCur);
			net.setParams(params);
			net.uploadFileList(new NetTask(mContext) {

				@Override
				public void doInUI(Response response, Integer transfer) {
					boolean uploading = (Boolean) response
							.getBundle("uploading");
					// The callback can arrive while the upload is still in progress; the result is
					// handled only once "uploading" is false.
					if (!uploading) {
						// Code 40 means success. "data" holds comma-separated server names, and
						// each one triggers a rename of pathCur and a {nameCur, nameServer}
						// message. Any other code shows an error toast.
						if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 40) {
							// 更新ivGoods的名称
							String[] rs = BbgJSONUtil.getString(
									response.jSON(), "data").split(",");
							for (int i = 0; i < rs.length; i++) {
								String nameServer = rs[i];
								updateNameGoods(pathCur, nameServer);
								Message msg = Message.obtain();
								msg.obj = new String[] { nameCur, nameServer };
								mHandler.sendMessage(msg);
							}
							return;
						}
						Toast.makeText(mContext,
								R.string.t_upload_pic_error, Toast.LENGTH_SHORT)
								.show();
					}
				}

			});
		} else {
			Message msg = Message.obtain();
			msg.obj = nameCur;
			mHandler.sendMessage(msg);
		}
	}
}
