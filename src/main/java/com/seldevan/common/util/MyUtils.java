package com.seldevan.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Helpers of the base library: money in fen, days packed as year*10000 + zero-based month*100 +
 * day (so 20240214 is 14 March 2024), toasts and dialogs, calls, the clipboard and files.
 */
public class MyUtils {

	protected MyUtils() {
	}

	/** A string of the app's resources. */
	public static String getString(int resId) {
		return BbgApplication.getIns().getString(resId);
	}

	/** True when every bit of standard is set in source. */
	public static boolean and(int source, int standard) {
		return (source & standard) == standard;
	}

	// ------------------------------------------------------------------ money (fen)

	/** Fen as yuan with no trailing zeros: 1250 gives "12.5", 1200 "12", 5 "0.05". */
	public static StringBuilder getMoneyNum(long fen) {
		final StringBuilder sb = new StringBuilder();
		if (fen < 0) {
			sb.append('-');
			fen = -fen;
		}
		sb.append(fen / 100);
		final int cents = (int) (fen % 100);
		if (cents != 0) {
			sb.append('.').append(cents / 10);
			if (cents % 10 != 0) {
				sb.append(cents % 10);
			}
		}
		return sb;
	}

	/** As {@link #getMoneyNum(long)}; null gives "". */
	public static StringBuilder getMoneyNum(Integer fen) {
		return fen == null ? new StringBuilder() : getMoneyNum(fen.longValue());
	}

	/** The amount with the currency sign before it, e.g. "¥12.5". */
	public static StringBuilder getMoneyWithLabel(long fen) {
		return getMoneyNum(fen).insert(0, '¥');
	}

	/** As {@link #getMoneyWithLabel(long)}; null gives "". */
	public static StringBuilder getMoneyWithLabel(Integer fen) {
		return fen == null ? new StringBuilder() : getMoneyWithLabel(fen.longValue());
	}

	// ------------------------------------------------------------------ days

	/** The calendar's day packed as year*10000 + zero-based month*100 + day of month. */
	public static int getDay(Calendar cld) {
		return cld.get(Calendar.YEAR) * 10000 + cld.get(Calendar.MONTH) * 100 + cld.get(Calendar.DAY_OF_MONTH);
	}

	/** Midnight of a packed day. */
	public static Calendar getCalendar(int day) {
		final Calendar cld = Calendar.getInstance();
		setCalendar(cld, day);
		return cld;
	}

	/** Sets the calendar to midnight of a packed day. */
	public static void setCalendar(Calendar cld, int day) {
		cld.clear();
		cld.set(day / 10000, day % 10000 / 100, day % 100, 0, 0, 0);
	}

	/** A packed day as "yyyy-MM-dd". */
	public static StringBuilder getDayFull(int day) {
		return new StringBuilder(getDayText(day / 10000, day % 10000 / 100, day % 100));
	}

	/** "yyyy-MM-dd" of a year, a zero-based month and a day of month (as a DatePicker gives them). */
	public static String getDayText(int year, int month, int dayOfMonth) {
		final StringBuilder sb = new StringBuilder().append(year).append('-');
		if (month < 9) {
			sb.append('0');
		}
		sb.append(month + 1).append('-');
		if (dayOfMonth < 10) {
			sb.append('0');
		}
		return sb.append(dayOfMonth).toString();
	}

	/**
	 * The expected time of an order: null when there is none (0), "HH:mm" on the day of the order,
	 * else "MM-dd HH:mm".
	 */
	public static String getTimeExpe(long timeExpe, long orderTime) {
		if (timeExpe <= 0) {
			return null;
		}
		final Calendar cldOrder = Calendar.getInstance();
		cldOrder.setTimeInMillis(orderTime);
		final Calendar cld = Calendar.getInstance();
		cld.setTimeInMillis(timeExpe);
		final String pattern = getDay(cld) == getDay(cldOrder) ? "HH:mm" : "MM-dd HH:mm";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeExpe));
	}

	// ------------------------------------------------------------------ input and messages

	/** The text of an account or phone field without any blanks. */
	public static String getTextTelAndAccountInput(EditText et) {
		return et.getText().toString().replaceAll("\\s+", "");
	}

	/** True for a mobile number (11 digits starting with 1); else, with a context, says it is wrong. */
	public static boolean isPhonenum(Context context, String tel) {
		final boolean is = tel != null && tel.matches("1[0-9]{10}");
		if (!is && context != null) {
			Toast.makeText(context, R.string.t_tel_error, Toast.LENGTH_SHORT).show();
		}
		return is;
	}

	/** "<name of the field> cannot be empty". */
	public static void showToastNull(Context context, int residName) {
		Toast.makeText(context, new StringBuilder(context.getString(residName))
				.append(context.getString(R.string.t_cannot_null)), Toast.LENGTH_SHORT).show();
	}

	/** Shows the server's answer (its msg) in a dialog. */
	public static void showDialogRsNoCodeBbg(Context context, JSONObject jo) {
		showDialogRsNoCodeBbg(context, BbgJSONUtil.getString(jo, "msg", ""));
	}

	/** Shows a message in a dialog. */
	public static void showDialogRsNoCodeBbg(Context context, String msg) {
		new AlertDialog.Builder(context).setTitle(R.string.dialog_alert).setMessage(msg)
				.setPositiveButton(R.string.confirm, null).show();
	}

	/** Tells in a dialog that the request has succeeded. */
	public static void showDialogRqSuc(Activity act) {
		new AlertDialog.Builder(act).setTitle(R.string.dialog_alert).setMessage(R.string.t_set_suc)
				.setPositiveButton(R.string.confirm, null).show();
	}

	/**
	 * Tells that an account was added: where to download the app (serverName, appName), the account
	 * and descr; "add another" hands on to callback.
	 */
	public static void showDialogAddSuc(Activity act, String account, String appName, String serverName, String descr,
			final CallbackBbg callback) {
		final View v = LayoutInflater.from(act).inflate(R.layout.account_add_suc, null);
		((TextView) v.findViewById(R.id.aas_tv_download)).setText(act.getString(R.string.bbg_download, serverName, appName));
		((TextView) v.findViewById(R.id.aas_tv_account)).setText(account);
		((TextView) v.findViewById(R.id.aas_tv_descr)).setText(descr);
		new AlertDialog.Builder(act).setTitle(R.string.account_add_dt_suc).setView(v)
				.setNegativeButton(R.string.dt_add_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.suc(null);
					}
				}).setPositiveButton(R.string.confirm, null).show();
	}

	/** Opens the dialer with the number. */
	public static void call(Context context, String tel) {
		if (tel == null || tel.length() == 0) {
			Toast.makeText(context, R.string.t_tel_null, Toast.LENGTH_SHORT).show();
			return;
		}
		final Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		if (!(context instanceof Activity)) {
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(it);
		} catch (ActivityNotFoundException e) {
			Log.w("MyUtils", "no dialer", e);
		}
	}

	/** Puts the text on the clipboard and says so. */
	public static void copy(Context context, CharSequence text) {
		final ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
		Toast.makeText(context, R.string.util_t_copied, Toast.LENGTH_SHORT).show();
	}

	/** Starts the app anew from its launcher screen, closing every screen it shows. */
	public static void restart(Context context) {
		final Intent it = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (it == null) {
			return;
		}
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(it);
	}

	/** Records a fault that the app met: which class, its code (see BugCode) and what was seen. */
	public static void addBugInfo(Class<?> source, int code, CharSequence info) {
		Log.e("BugInfo", new StringBuilder(source.getSimpleName()).append(" #").append(code).append(": ").append(info)
				.toString());
	}

	/** The app's directory of external files under the dirs (made if missing), closing with a slash. */
	public static String getExternalFilesDir(Context context, String[] dirs) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		for (String d : dirs) {
			dir = new File(dir, d);
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** As {@link #getExternalFilesDir(Context, String[])}, in the application's context. */
	public static String getExternalFilesDir(String[] dirs) {
		return getExternalFilesDir(BbgApplication.getIns(), dirs);
	}
}
