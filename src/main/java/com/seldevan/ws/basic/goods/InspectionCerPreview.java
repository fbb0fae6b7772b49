/*
 * Shows a product's inspection certificate. loadAndPreview either previews a comma-separated
 * certificate string it already has, or fetches one from the server using the item id, check type,
 * time type and day count, then passes it to preview. preview looks only at the first file name: a
 * name ending in png opens in the picture viewer, and anything else opens as a PDF.
 */
package com.seldevan.ws.basic.goods;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seldevan.common.pic.WdPicPreview;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;

import org.json.JSONObject;

/** 点击预览质检证书的 公共类 */
public final class InspectionCerPreview
{
	/**
	 * Not instantiable; the class is used only through its static methods.
	 */
	private InspectionCerPreview()
	{}

	public static void preview(Activity act, WdPicPreview wpp, String cer)
	{
		if (act == null || cer == null || cer.length() == 0)
			return;
		// For example "a.png,b.pdf" splits into two names. ",a.png" leaves an empty first entry,
		// so nothing is shown.
		String arr[] = cer.split(",");
		if (arr.length == 0 || arr[0] == null || arr[0].length() == 0)
			return;

		// 仅看第一个：png 用图片预览，否则按 pdf 打开
		if (arr[0].endsWith("png"))
		{
			if (wpp != null)
				wpp.set(new String[]{"ce"}, arr, 0, false);
			return;
		}
		NetBbg.openPdfPublic(act, new String[]
		{ "ce" }, arr[0]);
	}

	public static interface CerConsumer
	{
		/** 从服务器获取到 检测证书 后回调
		 * @param cer 一个或多个文件，逗号分隔 */
		public void onCer(String cer);
	}

	public static void loadAndPreview(final Activity act, final WdPicPreview wpp, long scId, byte bCheckAccount,
		byte timeType, int cerDay, String cer, final CerConsumer consumer)
	{
		if (act == null)
			return;
		// A day count of zero or less shows the no-certificate message and sends no request.
		if (cerDay <= 0)
		{
			Toast.makeText(act, R.string.supply_check_no_inspection_sim, Toast.LENGTH_SHORT).show();
			return;
		}
		// 已有证书则直接预览
		if (cer != null && cer.length() > 0)
		{
			preview(act, wpp, cer);
			return;
		}

		// 从网络获取
		StringBuilder sb = new StringBuilder("certificate/getCer");
		sb.append("?id=").append(scId);
		sb.append("&st=").append(bCheckAccount);
		sb.append("&ct=").append(timeType);
		sb.append("&cerDay=").append(cerDay);
		// The reply is handled on the Handler. A failed call is dropped with no message, and an
		// empty "data" shows the no-certificate message. The consumer gets the fetched string
		// before preview runs.
		NetBbg.getBbgUi(sb, false, new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (!NetBbg.isSuc(msg))
					return;
				final String cer = BbgJSONUtil.getString((JSONObject) msg.obj, "data");
				if (cer == null || cer.length() == 0)
				{
					Toast.makeText(act, R.string.supply_check_no_inspection_sim, Toast.LENGTH_SHORT).show();
					return;
				}
				if (consumer != null)
					consumer.onCer(cer);
				preview(act, wpp, cer);
			}
		});
	}
}
