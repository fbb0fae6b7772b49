package com.seldevan.cons;

/**
 * <b>Application:</b>    DebugCode.java <br>
 */
public final class DebugCode {

    /**
     * These codes start at 0, while BugCode starts at 1.
     */
    public static int CODE_ADD_IMG_800 = 0; // 像素太大，压缩图片
    public static int CODE_ADD_IMG_UPLOADING_NULL = 1; // addImgViewPosi_gridImgUploading 未empy
}
