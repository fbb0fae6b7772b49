/*
 * Binds ImageViews to picture lists, opening a multi-image selector when a view is empty and a
 * preview screen when it is not. Each view's id is both its key in mapBinder and its activity
 * request code, so the host must forward onActivityResult here. picBinderCur and _isRqPreview are
 * set before an activity starts and read when its result returns; crop results are routed through
 * picBinderCur. uploadPic walks the binders in key order, shrinking and uploading one picture at a
 * time, and each finished upload posts a Handler message that resumes the walk. A successful
 * upload swaps the local path for a server-named file, whose name packRq then puts into a request
 * map.
 */
package com.seldevan.common.pic;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.cons.DebugCode;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.utils.MyProperUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/**
 * 商品图片添加器
 * 一个实例处理一组空间相关图片
 */
public final class ImgAddLogic {

    /**
     * Chosen once in the constructor: type 0 uses the "upload_img" URL key, any other type uses
     * "upload_img_shop".
     */
    private final String _urlUpload;
    private final AsynImageLoader _imageLoader = AsynImageLoader.getIns();
    private Activity _context;
    /**
     * Passed to the image loader for path and display decisions and forwarded to the preview
     * screen.
     */
    private byte _type;

    /**
     * SparseArray keeps keys sorted, so valueAt(i) in uploadGoodsImages visits binders in
     * ascending view-id order.
     */
    private SparseArray<PicBinderBase> mapBinder = new SparseArray<>();

    /**
     * Both the selector and the preview use the binder id as request code, so this flag is the
     * only way onActivityResult can tell their results apart.
     */
    private boolean _isRqPreview;

    /**
     * Needed because a crop result comes back under Crop.REQUEST_CROP rather than a binder id, so
     * handleCrop can only find its binder through this field.
     */
    private PicBinderBase picBinderCur;
    /**
     * Kept so handleCrop can reopen the same selector when a crop returns no data.
     */
    private Intent intentImageSelector;
    private boolean _hasPerm;

    /**
     * hasPerm is only forwarded to the preview screen; the permission checks here query the system
     * directly.
     */
    public ImgAddLogic(Activity context, byte type,boolean hasPerm) {
        this._context = context;
        this._type = type;
        this._hasPerm = hasPerm;
        _urlUpload = MyProperUtil.getUrl(context, type == 0 ? "upload_img" : "upload_img_shop");
    }

    /**
     * A second binder for the same view id replaces the first.
     */
    public void addBinder(ImageView iv, String pic, boolean isCrop) {
        mapBinder.put(iv.getId(), new PicBinderImageVew(iv, pic, isCrop));
    }

    /**
     * This form always crops, using cropX:cropY as the aspect ratio.
     */
    public void addBinder(ImageView iv, String pic, int cropX, int cropY) {
        mapBinder.put(iv.getId(), new PicBinderImageVew(iv, pic, cropX, cropY));
    }

    //region onActivityResult
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false only when the code is neither the crop code nor a registered view id,
        // leaving such results to the host.
        if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(data);
        } else {
            picBinderCur = mapBinder.get(requestCode);
            if (picBinderCur == null) {
                return false;
            } else {
                if (_isRqPreview) {
                    picBinderCur.handleRsPreview(data);
                } else {
                    // In crop mode only the first selected path is used.
                    List<String> paths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                    if (picBinderCur.isCrop) {
                        String path = paths.get(0);
                        log("onActivityResult-91-path = " + path);
                        // Paths the loader already recognises for this type skip cropping.
                        if (_imageLoader.isBbgImg(path, _type)) {
                            // 已经是边边购图，不用裁剪，直接添加
                            picBinderCur.addImage(path);
                        } else {
                            // The crop output goes to a cache file named by the current millis;
                            // its result returns as Crop.REQUEST_CROP and lands in handleCrop.
                            Uri destination = Uri.fromFile(new File(_context.getCacheDir(), Long.toString(System.currentTimeMillis())));
                            Crop.of(Uri.fromFile(new File(path)), destination)
                                    .withAspect(picBinderCur.cropX, picBinderCur.cropY)
                                    .start(_context);
                        }
                    } else {
                        picBinderCur.addImage(paths);
                    }
                }
            }
        }
        return true;
    }

    /**
     * With data, the cropped file's path is added to the current binder; without data, the
     * selector is reopened under the binder id, so the user picks again.
     */
    private void handleCrop(Intent result) {
        if (result != null) {
            Uri uri = Crop.getOutput(result);
            picBinderCur.addImage(uri.getPath());
        } else {
            // 没有裁剪结果，重新打开图片选择器
            _context.startActivityForResult(intentImageSelector, picBinderCur.getId());
        }
    }

    //endregion

    //region 添加图片

    public void openPicSelector(int viewIdBinder) {
        // Without storage and camera permission the call does nothing.
        if (hasPermStorageAndCamera()) {
            _isRqPreview = false;

            // Set before starting the activity so a later crop result reaches this binder.
            picBinderCur = mapBinder.get(viewIdBinder);
            intentImageSelector = new Intent(_context, MultiImageSelectorActivity.class);
            // 是否显示拍摄图片
            intentImageSelector.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
            // 最大可选择图片数量
            intentImageSelector.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, picBinderCur.picMaxSeletect);
            // 选择模式
            intentImageSelector.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, picBinderCur.picMaxSeletect > 1 ? MultiImageSelectorActivity.MODE_MULTI : MultiImageSelectorActivity.MODE_SINGLE);
            // The view id as request code is what lets onActivityResult find the binder again.
            _context.startActivityForResult(intentImageSelector, viewIdBinder);
        }
    }

    private boolean hasPermStorageAndCamera() {
        return PermissionsBbg.hasPerm(_context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
    }
    //endregion

    //region 预览
    private void preview(PicBinderBase binder, int position) {
        // Sets picBinderCur and _isRqPreview so the result goes to this binder's handleRsPreview.
        if (hasPermStorageAndCamera()) {
            picBinderCur = binder;
            _isRqPreview = true;
            Intent intent = new Intent(_context, ActPicPreView.class);
            // INTENT_PIC carries the pictures there and the edited list back to handleRsPreview, and
            // INTENT_NAME_POSITION carries the chosen position.
            intent.putExtra(ActPicPreView.INTENT_NAME_POSITION, position);
            intent.putStringArrayListExtra(ActPicPreView.INTENT_PIC, binder.pics);
            intent.putExtra(ActPicPreView.INTENT_PIC_TYPE, _type);
            intent.putExtra(ActPicPreView.INTENT_HAS_PERM, _hasPerm);
            intent.putExtra(ActPicPreView.INTENT_SINGLE, binder instanceof PicBinderImageVew);
            _context.startActivityForResult(intent, binder.getId());
        }
    }
    //endregion

    //region 打包请求

    public void packRq(View v, Map<String, Object> rqMap, String key) {
        // The view must have been registered with addBinder; for an unknown id get returns null
        // and the call throws NullPointerException.
        PicBinderBase picBinderBase = mapBinder.get(v.getId());
        picBinderBase.packRq(rqMap, key);
    }
    //endregion

    public void reset(View v) {
        // Same precondition as packRq: the view must be registered.
        PicBinderBase picBinderBase = mapBinder.get(v.getId());
        picBinderBase.reset();
    }

    //region 编辑：图片上传
    public interface OnUploadFinishListener {
        void onFinish();
    }

    /**
     * The first step runs at once from binder 0. If nothing needs uploading it returns true and
     * onFinish fires immediately; otherwise each finished upload posts a message with the binder
     * index and next picture index, and onFinish fires when that resumed walk returns true. The
     * no-argument Handler binds to the calling thread's Looper.
     */
    public void uploadPic(final OnUploadFinishListener onUploadFinishListener) {
        if (uploadGoodsImages(0, 0, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int iBinder = msg.arg1;
                int iImg = msg.arg2;
                if (uploadGoodsImages(iBinder, iImg, this)) {
                    onUploadFinishListener.onFinish();
                }
            }
        })) {
            onUploadFinishListener.onFinish();
        }
    }

    //递归调用，全部ok，返回true
    private boolean uploadGoodsImages(final int iBinder, int iImg, final Handler mHandler) {
        // iBinder is an index into the sorted binders, not a view id.
        final PicBinderBase binder = mapBinder.valueAt(iBinder);
        // For PicBinderImageVew, a first query returns posiChecked; the resumed query uses
        // posiChecked + 1, which is not 0, so it returns -1 and the walk moves to the next binder.
        final int iImgUpload = binder.getIndexForUpload(iImg);
        if (iImgUpload < 0) {
            // 此binder无需传图片，取下一个binder
            if (iBinder + 1 == mapBinder.size()) {
                // 无新图片上传，活动结束
                return true;
            } else {
                // 处理下一个binder
                return uploadGoodsImages(iBinder + 1, 0, mHandler);
            }
        } else {
            DhNet net = new DhNet();
            net.setUrl(_urlUpload);
            final String path = binder.pics.get(iImgUpload);
            // This may be a shrunken copy rather than the picked file; the branches below compare
            // it with path to tell the two apart.
            final File file = getFileForUpload(path, binder.isCrop);
            if(file.exists()){
                Log.e("ImgAddLogic", "文件存在");
            }
            net.addFileListFile(file);
            // 上传文件
            log("开始上传图片-file.length = " + file.length());
            // The upload runs asynchronously, so this step returns false and the walk continues
            // from the Handler.
            net.uploadFileList(new NetTask(_context) {
                @Override
                public void doInUI(Response response, Integer transfer) {
                    // While "uploading" is true the callback is only progress; only false marks
                    // completion. A missing flag is logged and treated as still uploading, so the
                    // walk does not advance on it.
                    Boolean uploading = (Boolean) response.getBundle("uploading");
                    if (uploading == null) {
                        uploading = true;
                        uploadBugInfo(response, DebugCode.CODE_ADD_IMG_UPLOADING_NULL);
                    }
                    if (!uploading) {
                        File fileNew = null;
                        // The message is sent before the server code is checked, so the next
                        // upload starts whether or not this one succeeded.
                        Message msg = mHandler.obtainMessage();
                        msg.arg1 = iBinder;
                        msg.arg2 = iImgUpload + 1;
                        mHandler.sendMessage(msg);

                        // Code 40 carries comma-separated server names in "data". Each name maps
                        // to a local big-image path that replaces this binder's entry, so packRq
                        // later sends that name; with several names the same slot is overwritten
                        // and the last one wins.
                        if (40 == BbgJSONUtil.getInt(response.jSON(), "code", 0)) {
                            String[] rs = BbgJSONUtil.getString(response.jSON(), "data").split(",");
                            for (int i = 0; i < rs.length; i++) {
                                try {
                                    String nameServer = rs[i];
                                    fileNew = new File(_imageLoader.getPathBig(nameServer, _type));
                                    binder.pics.set(iImgUpload, fileNew.getPath());
                                    // When no shrunken copy was made, the picked file is copied,
                                    // so the user's original stays in place; a temporary copy is
                                    // renamed instead.
                                    if (path.equals(file.getPath())) {
                                        FileInputStream is = new FileInputStream(file);
                                        FileOutputStream fos = new FileOutputStream(fileNew);
                                        byte buffer[] = new byte[1024];
                                        int byteCount;
                                        for (; (byteCount = is.read(buffer)) != -1; ) {
                                            fos.write(buffer, 0, byteCount);
                                        }
                                        fos.flush();
                                        // 关闭文件流
                                        is.close();
                                        fos.close();
                                    } else {
                                        file.renameTo(fileNew);
                                    }
                                    //最后通知图库更新
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(fileNew));
                                    _context.sendBroadcast(intent);

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // 上传图片 错误提示
                            Toast.makeText(_context, R.string.t_upload_pic_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void transfer(Response response, Integer what) {
                    super.transfer(response, what);
                    // On -800 only a temporary copy is deleted, never the user's picked file; bug
                    // info is then recorded.
                    if (what == -800) {
                        if (!path.equals(file.getPath())) {
                            file.delete();
                        }
                        uploadBugInfo(response, DebugCode.CODE_ADD_IMG_800);
                    }
                }

                private void uploadBugInfo(Response response, int code) {
                    // Each part of the report is added only if its bundle value is present.
                    Long length = (Long) response.getBundle("length");
                    Long total = (Long) response.getBundle("total");
                    StringBuilder sbInfo = new StringBuilder();
                    if (length != null) {
                        sbInfo.append("已上传：").append(length);
                    }
                    if (total != null) {
                        sbInfo.append("--总共：").append(total);
                    }
                    MyUtils.addBugInfo(getClass(), code, sbInfo);
                }
            });

            return false;
        }
    }

    //region 处理上传图片
    private File getFileForUpload(String path, boolean isCrop) {
        // Files under 100000 bytes are returned as they are unless cropped; cropped ones are
        // re-encoded. Larger files are downsampled by a power of two and re-encoded. A null from
        // saveToPNG falls back to the picked file.
        File file = new File(path);
        if (file.length() < 100000) {
            if (isCrop) {// 是裁剪图片，进行压缩
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    String name = _imageLoader.getPathBig(System.currentTimeMillis() + ".png", _type);
                    file = saveToPNG(bitmap, name);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                InputStream is = new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads the dimensions; it consumes the stream, so the file is
                // opened again for the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();

                is = new FileInputStream(file);
                // Example: a 3000x2000 image gives exponent 2, because 3000>>1 = 1500 is over 750
                // but 3000>>2 = 750 is not, so inSampleSize is 4 and the decode is about 750x500.
                options.inSampleSize = (int) Math.pow(2.0D, getInSampleSize(options));
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;
                options.inInputShareable = true;

                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();
                // The new file is named by the current millis and placed in the loader's big-image
                // directory for this type.
                String name = _imageLoader.getPathBig(System.currentTimeMillis() + ".png", _type);
                file = saveToPNG(bitmap, name);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // I/O failures fall back to the original file.
                return new File(path);
            } catch (IOException e) {
                e.printStackTrace();
                return new File(path);
            }
        }
        return file != null ? file : new File(path);
    }

    /**
     * 计算采样指数：宽高都不超过750时所需右移的位数；0为原图，1则宽高各缩小一半，以此类推
     */
    private int getInSampleSize(BitmapFactory.Options options) {
        int exponent;
        // Gives 0 when both sides are already within 750, so the image is decoded at full size.
        for (exponent = 0; options.outWidth >> exponent > 750.0D || options.outHeight >> exponent > 750.0D; exponent++) ;
        return exponent;
    }

    /**
     * The bitmap is encoded as JPEG at quality 100 whatever the file name says. The result is null
     * if compression fails, and the stream is closed either way.
     */
    private File saveToPNG(Bitmap bitmap, String localPath) throws IOException {
        File file = new File(localPath);
        FileOutputStream out = new FileOutputStream(file);
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
            out.flush();
        } else {
            file = null;
        }
        out.close();
        return file;
    }

    private String getPicNameFromPath(String path) {
        // A path with no '/' is returned whole, since lastIndexOf gives -1 and the substring
        // starts at 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }
    //endregion

    //endregion

    private void log(String msg) {
        Log.i("ImgAddLogic", msg);
    }

    //region abstract PicBinderBase
    private abstract class PicBinderBase {
        /**
         * Local or loader paths, in order; for PicBinderImageVew the most recent pick sits at
         * index 0.
         */
        private ArrayList<String> pics = new ArrayList<>();
        private boolean isCrop;
        /**
         * The crop aspect defaults to 1:1 unless the cropX/cropY constructor sets it.
         */
        private int cropX = 1;
        private int cropY = 1;
        private int picMaxSeletect;

        /**
         * 获取与该绑定器关联的view的Id
         */
        abstract int getId();

        /**
         * 添加图片
         *
         * @param path：图片路径
         */
        abstract void addImage(String path);

        /**
         * 添加一组图片
         *
         * @param paths：图片路径
         */
        abstract void addImage(List<String> paths);

        /**
         * 获取此binder待上传图片的position
         *
         * @return 大于等于0，待上传图片的position；小于0，无图片需要上传
         */
        abstract int getIndexForUpload(int iBegin);

        /**
         * 处理预览图片返回的结果
         *
         * @param data：返回的结果
         */
        void handleRsPreview(Intent data) {
            // The list from the preview replaces this list wholesale, so deletions made in the
            // preview take effect.
            pics.clear();
            ArrayList<String> picsNew = data.getStringArrayListExtra(ActPicPreView.INTENT_PIC);
            pics.addAll(picsNew);
            for (int i = 0; i < pics.size(); i++) {
                Log.d("ImaAddLogic", "pics = " + pics.get(i));
            }
        }

        /**
         * 打包新Id的图片文件信息
         *
         * @param rqMap：打包的bodyMap
         * @param key：图片Id的key
         */
        abstract void packRq(Map<String, Object> rqMap, String key);

        /**
         * 重置
         */
        abstract void reset();
    }
    //endregion

    //region PicBinderImageVew
    public final class PicBinderImageVew extends PicBinderBase {
        private ImageView iv;
        /**
         * Index into pics of the image shown, uploaded and packed.
         */
        private int posiChecked;// 当前被选中的；没有图片，默认0

        private PicBinderImageVew(ImageView iv, String pic, boolean isCrop) {
            this.iv = iv;
            super.isCrop = isCrop;
            if (pic != null) {
                // The string returned by showImgSmall is stored as the initial picture entry.
                super.pics.add(_imageLoader.showImgSmall(iv, pic, _type));
            } else {
                iv.setImageResource(R.drawable.icon_addpic_unfocused);
            }

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty view opens the selector; a filled one previews at the shown
                    // position.
                    if (((PicBinderBase) PicBinderImageVew.this).pics.isEmpty()) {
                        openPicSelector(getId());
                    } else {
                        preview(PicBinderImageVew.this, posiChecked);
                    }
                }
            });
        }

        private PicBinderImageVew(ImageView iv, String pic, int cropX, int cropY) {
            // Cropping is always on for this constructor.
            this(iv, pic, true);
            super.cropX = cropX;
            super.cropY = cropY;
        }

        @Override
        int getId() {
            return iv.getId();
        }

        @Override
        void addImage(String path) {
            log("ImgAddLogic-addImage-path = " + path);
            // The new path goes to the front and becomes the selection; earlier paths stay in the
            // list behind it.
            super.pics.add(0, path);
            iv.setImageBitmap(BitmapFactory.decodeFile(path));
            posiChecked = 0;
        }

        @Override
        void addImage(List<String> paths) {
            // Only the first path is used; this view shows a single picture.
            addImage(paths.get(0));
        }

        @Override
        void handleRsPreview(Intent data) {
            super.handleRsPreview(data);
            // An empty list restores the placeholder. Otherwise the returned position selects the
            // shown picture; with -1 the old posiChecked is kept.
            if (super.pics.isEmpty()) {
                iv.setImageResource(R.drawable.icon_addpic_unfocused);
                _imageLoader.showImgSmall(iv, null, _type);
            } else {
                int posiNew = data.getIntExtra(ActPicPreView.INTENT_NAME_POSITION, -1);
                if (posiNew > -1) {
                    posiChecked = posiNew;
                    iv.setImageBitmap(BitmapFactory.decodeFile(super.pics.get(posiNew)));
                }
            }
        }

        @Override
        int getIndexForUpload(int iBegin) {
            // 仅首次查询时，选中的图片不在本地缓存目录才需要上传
            return iBegin == 0 && super.pics.size() > 0 && !super.pics.get(posiChecked).startsWith(AppContext.BASE_LOCAL_PATH) ? posiChecked : -1;
        }

        @Override
        void packRq(Map<String, Object> rqMap, String key) {
            if (super.pics.size() > 0) {
                // Only the file name of the selected picture is sent, and nothing at all when the
                // list is empty.
                rqMap.put(key, getPicNameFromPath(super.pics.get(posiChecked)));
            }
        }

        @Override
        void reset() {
            // Clears the pictures and the selection and shows the add-picture placeholder again.
            super.pics.clear();
            posiChecked = 0;
            iv.setImageResource(R.drawable.icon_addpic_unfocused);
        }
    }
    //endregion
}
