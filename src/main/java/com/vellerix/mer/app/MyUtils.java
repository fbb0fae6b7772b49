/*
 * Static helpers built on the common MyUtils base class: null-safe comparisons, input checks that
 * show toasts, conversions between decimal text and scaled integers (by 10, 1000, 100000, 10^8 and
 * cents), date and time formatting, array helpers and dialogs. The send-message dialogs check
 * their EditText fields through getMsgThing and the two date-time checkers. They then build a data
 * map and hand it to rqSendMsgWx, which posts it with the shop id and message type and toasts the
 * server's reply. showDialogSetMode keeps its dialog in the static _dialogMode so each row's radio
 * button can dismiss it before reporting the chosen index. alertVoice posts a notification and
 * plays a sound only while order notices are enabled in SharedPref.
 */
package com.vellerix.mer.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.telephony.SmsManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdCourse;
import com.seldevan.mer.team.BaseItemOrderNew;
import com.vellerix.mer.R;
import com.vellerix.mer.bean.BaseSn;
import com.vellerix.mer.device.DeviceBase;

import java.lang.reflect.Method;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyUtils extends com.seldevan.common.util.MyUtils {

	public static boolean needNotice(long sid) {
		// Returns true for every sid except the ten fixed ids listed here, for which it returns
		// false.
		return sid != 49547122 && sid != 49545927 && sid != 49545931 && sid != 49545963 && sid != 49547292 && sid != 49547304 && sid != 49547305
				&& sid != 49547307 && sid != 49547309 && sid != 49547312;
	}

	public static boolean equal(Object o1, Object o2) {
		// Two nulls count as equal and a null never equals a non-null; otherwise the result of
		// o1.equals(o2) decides.
		return o1 == null ? o2 == null : o2 == null ? false : o1.equals(o2);
	}

	public static boolean unequal(Object o1, Object o2) {
		// Exact negation of equal, with the same null rules.
		return o1 == null ? o2 != null : o2 == null ? true : !o1.equals(o2);
	}

	/**
	 * Order-sensitive comparison: both null gives true, one null gives false, and otherwise
	 * elements are paired in iteration order and compared with equals. Elements of c1 must be
	 * non-null because equals is called on them.
	 */
	public static boolean equalCollection(Collection<? extends Object> c1, Collection<? extends Object> c2) {
		if (c1 == null) {
			if (c2 != null) {
				return false;
			}
			return true;
		}
		// The size check comes first, so iteratorTarget.next() can never run past the end of c2
		// while c1 still has elements.
		if (c2 != null && c1.size() == c2.size()) {

			Iterator<? extends Object> iterator = c1.iterator();
			Iterator<? extends Object> iteratorTarget = c2.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().equals(iteratorTarget.next())) {
					continue;
				}
				return false;
			}
			return true;
		}
		return false;
	}

	/** 字符串是否为空 */
	public static boolean isEmpty(String str) {
		// Null and whitespace-only strings both count as empty, because trim runs before the
		// length check.
		return str == null || str.trim().length() < 1;
	}

	/** 字符串不为空 */
	public static boolean notEmpty(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * Accepts only 8- or 13-character strings that start with "69" and whose last digit matches
	 * the check computed from the rest. For 13 characters, digits at even indexes weigh 1 and
	 * digits at odd indexes weigh 3; for 8 characters the weights swap. The check is
	 * (10 - sum % 10) % 10. For "6901234567892": a = 26, b = 34, 26 +
	 * 102 = 128, so the check is 2 and the result is true. Any non-digit gives false.
	 */
	public static boolean isBarcodeGoods(String str) {
		// str must be non-null. Any length other than 8 or 13, or a prefix other than "69",
		// returns false before any digit is read.
		final int len = str.length();
		if ((len == 13 || len == 8) && str.startsWith("69")) {
			boolean re = false;
			char[] ss = str.toCharArray();
			// Each digit goes through getInt, where -1 marks a non-digit. The first seven digits
			// are shared by both lengths and alternate into a and b, and any -1 leaves re false.
			int tmp = getInt(ss[0]);
			if (tmp > -1) {
				int a = tmp;
				tmp = getInt(ss[1]);
				if (tmp > -1) {
					int b = tmp;
					tmp = getInt(ss[2]);
					if (tmp > -1) {
						a += tmp;
						tmp = getInt(ss[3]);
						if (tmp > -1) {
							b += tmp;
							tmp = getInt(ss[4]);
							if (tmp > -1) {
								a += tmp;
								tmp = getInt(ss[5]);
								if (tmp > -1) {
									b += tmp;
									tmp = getInt(ss[6]);
									if (tmp > -1) {
										a += tmp;
										int c;
										// On the 13-character path, indexes 7 to 11 extend the
										// sums and index 12 is the check digit. On the 8-character
										// path, index 7 is the check digit.
										if (len == 13) {
											tmp = getInt(ss[7]);
											if (tmp > -1) {
												b += tmp;
											} else {
												return false;
											}
											tmp = getInt(ss[8]);
											if (tmp > -1) {
												a += tmp;
											} else {
												return false;
											}
											tmp = getInt(ss[9]);
											if (tmp > -1) {
												b += tmp;
											} else {
												return false;
											}
											tmp = getInt(ss[10]);
											if (tmp > -1) {
												a += tmp;
											} else {
												return false;
											}
											tmp = getInt(ss[11]);
											if (tmp > -1) {
												b += tmp;
											} else {
												return false;
											}
											tmp = getInt(ss[12]);
											if (tmp > -1) {
												c = tmp;
											} else {
												return false;
											}
										} else {
											tmp = getInt(ss[7]);
											if (tmp > -1) {
												c = tmp;
											} else {
												return false;
											}
										}
										// Worked 8-character case "69012341": a = 6+0+2+4 = 12 and
										// b = 9+1+3 = 13. (12*3 + 13) % 10 = 9, so s becomes 1,
										// which matches the last digit.
										int s = len == 13 ? (a + b * 3) % 10 : (a * 3 + b) % 10;
										if (s > 0) {
											s = 10 - s;
										}
										if (c == s) {
											re = true;
										}
									}
								}
							}
						}
					}
				}
			}
			return re;
		}
		return false;
	}

	private static int getInt(char c) {
		// Only ASCII '0' to '9' map to 0–9; every other char gives -1.
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		return -1;
	}

	public static boolean isNumNotEmpty(String str) {
		// Returns false only for "" and "."; null and any other text, letters included, give true.
		return !"".equals(str) && !".".equals(str);
	}

	public static Map<String, Object> packPostData(Map<String, Object> map) {
		// The map's JSON text is sent as one string under the single key "data".
		JSONObject jo = new JSONObject(map);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", jo.toString());
		return params;
	}

	public static Map<String, Object> packPostData(JSONObject jo) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", jo.toString());
		return params;
	}

	public static boolean checkUsername(Context context, String username) {
		// The emptiness check trims, but the length check below counts the untrimmed string, so
		// surrounding spaces count toward the 6–15 limit.
		if (!notEmpty(username)) {
			Toast.makeText(context, R.string.t_account_null, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (username.length() >= 6 && username.length() <= 15) {
			return true;
		}
		Toast.makeText(context, R.string.t_account_length_error, Toast.LENGTH_SHORT).show();
		return false;
	}

	public static boolean checkPasswd(Context context, String passwd) {
		// Each failure shows its own toast, for empty, shorter than 6 or longer than 15
		// characters, counted untrimmed.
		if (!notEmpty(passwd)) {
			Toast.makeText(context, R.string.t_passwd_null, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (passwd.length() < 6) {
			Toast.makeText(context, R.string.t_passwd_short, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (passwd.length() > 15) {
			Toast.makeText(context, R.string.t_passwd_too_long, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	// 如果有小数点且小数点后是0，就去掉所有的0
	public static String subZeroAndDot(String s) {
		// Only runs when a dot appears after the first character, so ".50" and "100" come back
		// unchanged. The first pattern strips the trailing run of zeros and the second a dot left
		// at the end: "12.500" gives "12.5" and "13.00" gives "13".
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");
			s = s.replaceAll("[.]$", "");
		}
		return s;
	}

	/** 13.0这样的显示为13 */
	public static String parse(float s) {
		// Works on Float.toString output, so 13.0f gives "13" and 13.5f stays "13.5"; values
		// printed in exponent form do not end in ".0" and are returned as is.
		String sTemp = s + "";
		if (sTemp.endsWith(".0")) {
			sTemp = sTemp.replace(".0", "");
		}
		return sTemp;
	};

	public static StringBuilder parseDot2(float s) {
		String tmp = Float.toString(s);
		// index is the number of characters after the dot plus one. "1.5" (index 2) gets a "0"
		// appended to give "1.50", and "1.25" (index 3) is kept. Longer fractions are truncated,
		// not rounded, and formatted again: 1.257 becomes (int)125.7 = 125, then 1.25.
		int index = tmp.length() - tmp.indexOf('.');
		StringBuilder rs = new StringBuilder();

		if (index == 3) {
			rs.append(tmp);
		} else if (index < 3) {
			rs.append(tmp).append("0");
		} else {
			rs = parseDot2((int) (s * 100) / 100f);
		}
		return rs;
	};

	public static int getMultiple(EditText et) {
		// Blank input returns Integer.MAX_VALUE as the empty marker, which differs from the
		// Integer.MIN_VALUE that signals a format error.
		String s = et.getText().toString().trim();
		if (s.length() == 0) {
			return Integer.MAX_VALUE;
		}
		return getMultiple(et.getContext(), s);
	}

	public static int getMultiple(Context mContext, String s) {
		// Scales the text by 1000 with at most three decimals. "2" gives 2000; "1.5" parses as 15,
		// and 3 - 1 = 2 selects *100, giving 1500. "1.25" gives 125*10 = 1250, "0.125" stays 125,
		// and "1." gives 1*1000. Non-numeric text makes Integer.parseInt throw, since nothing here
		// catches it.
		int indexDot = s.lastIndexOf(".");
		int rs;
		if (indexDot == -1) {
			rs = Integer.parseInt(s) * 1000;
		} else {
			rs = Integer.parseInt(s.replace(".", ""));
			switch (s.length() - indexDot) {
			case 1:
				rs *= 1000;
				break;
			case 2:
				rs *= 100;
				break;
			case 3:
				rs *= 10;
				break;
			case 4:
				break;
			default:
				// More than three decimals shows a toast and returns Integer.MIN_VALUE.
				Toast.makeText(mContext, R.string.t_multiple_error, Toast.LENGTH_SHORT).show();
				rs = Integer.MIN_VALUE;
			}
		}
		return rs;

	};

	/** 乘数 */
	public static StringBuilder getMultipleText(int radio) {
		// Inverse of getMultiple. 1500 gives "1" plus remainder 500, whose trailing zeros are
		// stripped, so "1.5". 1250 gives "1.25". 1050 has remainder 50, so a "0" is inserted and
		// 50 shrinks to 5, giving "1.05". 1005 gives "1.005". Only a positive remainder adds a
		// fraction.
		StringBuilder sb = new StringBuilder();
		sb.append(radio / 1000);
		int remainder = radio % 1000;
		if (remainder > 0) {
			sb.append(".");
			if (remainder > 99) {
				while (remainder % 10 == 0) {
					remainder /= 10;
				}
				sb.append(remainder);
				return sb;
			} else if (remainder > 9) {
				sb.append("0");
				if (remainder % 10 == 0) {
					remainder /= 10;
				}
				sb.append(remainder);
			} else {
				sb.append("00").append(remainder);
			}
		}
		return sb;
	};

	public static int getRadio(EditText et) {
		// Blank input returns Integer.MAX_VALUE, like getMultiple.
		String s = et.getText().toString().trim();
		if (s.length() == 0) {
			return Integer.MAX_VALUE;
		}
		return getRadio(et.getContext(), s);
	}

	public static int getRadio(Context mContext, String s) {
		// Scales by 10 with at most one decimal: "3" gives 30, "2.5" gives 25 and "2." gives 20.
		// Two or more decimals show a toast and return Integer.MIN_VALUE; non-numeric text makes
		// parseInt throw.
		int indexDot = s.lastIndexOf(".");
		int rs;
		if (indexDot == -1) {
			rs = Integer.parseInt(s) * 10;
		} else {
			rs = Integer.parseInt(s.replace(".", ""));
			switch (s.length() - indexDot) {
			case 1:
				rs *= 10;
				break;
			case 2:
				break;
			default:
				Toast.makeText(mContext, R.string.t_radio_error, Toast.LENGTH_SHORT).show();
				rs = Integer.MIN_VALUE;
			}
		}
		return rs;

	};

	/** 倍率 */
	public static CharSequence getRadioText(int radio) {
		// Shares the tenths display with getTextDot1, so 25 shows as "2.5".
		return getTextDot1(radio);
	}

	/** 除以10显示，保留最高一个小数点 */
	public static CharSequence getTextDot1(int num) {

		// A value whose last digit is 0 drops the fraction entirely: 30 gives "3" and 25 gives
		// "2.5".
		int remainder = num % 10;
		return remainder == 0 ? Integer.toString(num / 10) : new StringBuilder().append(num / 10).append(".").append(remainder);
	}

	public static int tranStringToInt5(String text) {
		// Integer.MAX_VALUE stays as the result for text with more than one dot or text parseInt
		// rejects, including "".
		int num = Integer.MAX_VALUE;
		int indexDot = text.lastIndexOf('.');
		if (indexDot == text.indexOf('.')) {
			if (indexDot == -1) {
				try {
					num = Integer.parseInt(text);
					// Whole numbers are scaled by 100000, so results fit an int only up to 21474;
					// larger input overflows the multiplication.
					num *= 100000;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				String s = text.replace(".", "");
				try {
					num = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return num;
				}
				// s has the dot removed, so s.length() - indexDot is the count of decimals. For
				// "1.5", s = "15" and 2 - 1 = 1, so 15*10000 = 150000. "5." gives 0 decimals and
				// 500000. More than five decimals gives Integer.MIN_VALUE.
				switch (s.length() - indexDot) {
				case 0:
					num *= 100000;
					break;
				case 1:
					num *= 10000;
					break;
				case 2:
					num *= 1000;
					break;
				case 3:
					num *= 100;
					break;
				case 4:
					num *= 10;
					break;
				case 5:
					break;
				default:
					num = Integer.MIN_VALUE;
				}
			}
		}
		return num;
	};

	public static StringBuilder tranInt5ToString(int num) {
		// Prints the whole part, then fraction digits one at a time, and stops as soon as the rest
		// is zero, so trailing zeros never appear. 150000 gives "1.5" and 102000 gives "1.02".
		StringBuilder sbNum = new StringBuilder();
		sbNum.append(num / 100000);
		if ((num = num % 100000) > 0) {
			sbNum.append(".");
			sbNum.append(num / 10000);
			if ((num = num % 10000) > 0) {
				sbNum.append(num / 1000);
				if ((num = num % 1000) > 0) {
					sbNum.append(num / 100);
					if ((num = num % 100) > 0) {
						sbNum.append(num / 10);
						if ((num = num % 10) > 0) {
							sbNum.append(num);
						}
					}

				}
			}
		}
		return sbNum;
	};

	public static Integer getIntMoney(EditText et) {
		String s = et.getText().toString().trim();
		return getIntMoney(s);
	}

	/** 转换字符串单位为分 */
	public static Integer getIntMoney(String tmp) {
		// Converts to cents with rounding: "12.5" gives 1250. "" gives null, and other non-numeric
		// text makes Float.parseFloat throw.
		return "".equals(tmp) ? null : Math.round(Float.parseFloat(tmp) * 100);
	}

	/** 转换字符串单位为10 四舍五入 */
	public static int tranStringToInt1(String text) {
		// Scales by 10 and rounds on the second decimal only. Empty text gives Integer.MIN_VALUE,
		// while text with several dots or text that fails parsing keeps Integer.MAX_VALUE.
		int rs = Integer.MAX_VALUE;
		if (text.length() == 0) {
			rs = Integer.MIN_VALUE;
		} else {
			int indexDot = text.lastIndexOf('.');
			if (indexDot == text.indexOf('.')) {
				if (indexDot == -1) {
					try {
						rs = Integer.parseInt(text);
						rs *= 10;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else {
					// indexDotBit is the number of characters from the dot to the end. "2.46" has
					// 3, so the text is cut to "2.4" and the '6' is kept for rounding, giving 24+1
					// = 25. "2.449" gives 24, since digits after the second decimal are ignored.
					int indexDotBit = text.length() - indexDot;
					char dotNextBit = '0';
					if (indexDotBit > 2) {
						// Reached only when the dot is the first character (-1 was excluded
						// above). ".46" yields 4, and the '6' rounds it up to 5. charAt(1) is
						// assumed to be a digit.
						if (indexDot <= 0) {
							rs = text.charAt(1) - '0';
							if (text.charAt(2) > '4') {
								++rs;
							}
							return rs;
						}
						dotNextBit = text.charAt(indexDot + 2);
						text = text.substring(0, indexDot + 2);

					}
					String s = text.replace(".", "");

					try {
						int num = Integer.parseInt(s);
						// A trailing dot, as in "2.", leaves a bare integer, which still needs the
						// *10 scale to give 20.
						if (indexDotBit == 1) {
							num *= 10;
						}
						if (dotNextBit > '4') {
							++num;
						}
						rs = num;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
			}
		}
		return rs;
	};

	public static int tranStringToInt3(EditText et) {
		return tranStringToInt3(et.getText().toString().trim());
	}

	public static int tranStringToInt3(String text) {
		// Unlike tranStringToInt1, empty text returns Integer.MAX_VALUE here.
		int num = Integer.MAX_VALUE;
		if (text.length() != 0) {
			int indexDot = text.lastIndexOf('.');
			if (indexDot == text.indexOf('.')) {
				if (indexDot == -1) {
					try {
						num = Integer.parseInt(text);
						num *= 1000;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else {
					String s = text.replace(".", "");
					try {
						num = Integer.parseInt(s);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return num;
					}
					// Same decimal count as tranStringToInt5 at scale 1000: "1.25" gives s =
					// "125", 3 - 1 = 2, so 125*10 = 1250. More than three decimals gives
					// Integer.MIN_VALUE.
					switch (s.length() - indexDot) {
					case 0:
						num *= 1000;
						break;
					case 1:
						num *= 100;
						break;
					case 2:
						num *= 10;
						break;
					case 3:
						break;
					default:
						num = Integer.MIN_VALUE;
					}
				}
			}
		}
		return num;
	};

	public static StringBuilder tranInt3ToString(int num) {
		// Inverse of tranStringToInt3 with trailing zeros dropped: 1250 gives "1.25" and 1005
		// gives "1.005".
		StringBuilder sbNum = new StringBuilder();
		sbNum.append(num / 1000);
		if ((num = num % 1000) > 0) {
			sbNum.append(".");
			sbNum.append(num / 100);
			if ((num = num % 100) > 0) {
				sbNum.append(num / 10);
				if ((num = num % 10) > 0) {
					sbNum.append(num);
				}
			}

		}
		return sbNum;
	};

	public static StringBuilder tranInt8ToString(long num) {
		// The fraction is emitted digit by digit while the rest is non-zero, so 150000000 gives
		// "1.5" and 100000001 gives "1.00000001".
		long dot = 100000000;
		StringBuilder sbNum = new StringBuilder();
		sbNum.append(num / dot);
		if ((num = num % dot) > 0) {
			sbNum.append(".");
			dot /= 10;
			while (num > 0) {
				sbNum.append(num / dot);
				num = num % dot;
				dot /= 10;
			}
		}
		return sbNum;
	};

	/** 13.0这样的显示为13 */
	public static String parse(double s) {
		// Same as the float version but on Double.toString output, so 13.0 gives "13".
		String sTemp = s + "";
		if (sTemp.endsWith(".0")) {
			sTemp = sTemp.replace(".0", "");
		}
		return sTemp;
	};

	/** 商品保质期单位 */
	public static String getProdDayUnit(byte unit) {
		String sb;
		// Only codes 1, 2 and 5 map to year, month and day text; any other code gives "".
		switch (unit) {
		case 1:
			sb = getString(R.string.year);
			break;
		case 2:
			sb = getString(R.string.month);
			break;
		case 5:
			sb = getString(R.string.day);
			break;
		default:
			sb = "";
		}
		return sb;
	}

	public static String getFormatDate(Date date) {
		String s;
		// A null date gives "", unlike getFormatTime, which returns null for null input. The
		// formatter uses the default locale and time zone.
		if (date == null) {
			s = "";
		} else {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			s = simpleDateFormat.format(date);
		}
		return s;
	}

	public static String getFormatDate(long time) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return simpleDateFormat.format(new Date(time));
	}

	public static String getFormatDateWithSecond(long time) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(new Date(time));
	}

	public static String getFormatDateNoTime(long date) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date(date));
	}

	public static StringBuilder getFormatDateNoTime(Calendar cld) {
		// Calendar months start at 0, hence the +1. Both month and day are zero-padded, so 5 Feb
		// 2014 gives "2014-02-05".
		StringBuilder sb = new StringBuilder().append(cld.get(Calendar.YEAR)).append("-");
		int month = cld.get(Calendar.MONTH) + 1;
		if (month < 10) {
			sb.append("0");
		}
		sb.append(month).append("-");
		int day = cld.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			sb.append("0");
		}
		return sb.append(day);
	}

	public static String getFormatDateNoYear(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return simpleDateFormat.format(date);
	}

	public static String getFormatDateNoYear(long date) {
		// Puts date and time on two lines; getFormatDateNoYearSingleLine and the Date overload use
		// a space.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd\nHH:mm");
		return simpleDateFormat.format(new Date(date));
	}

	public static String getFormatDateNoYearSingleLine(long date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return simpleDateFormat.format(new Date(date));
	}

	public static String getFormatTime(Date time) {
		String s;
		// Null input returns null.
		if (time != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
			s = simpleDateFormat.format(time);
		} else {
			s = null;
		}
		return s;
	}

	public static String getFormatTime(Time time) {
		String s;
		if (time != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
			s = simpleDateFormat.format(time);
		} else {
			s = null;
		}
		return s;
	}

	public static String getFormatTimeHasSecond(Time time) {
		String s;
		if (time != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
			s = simpleDateFormat.format(time);
		} else {
			s = null;
		}
		return s;
	}

	public static String getFormatTime(long time) {
		// java.sql.Time extends Date, so the millis are formatted by the same HH:mm pattern.
		return getFormatTime(new Time(time));
	}

	public static String getFormatTimeHasSecond(long time) {
		return getFormatTimeHasSecond(new Time(time));
	}

	public static StringBuilder getFormatTime(int hourOfDay, int minute) {
		StringBuilder time = new StringBuilder();
		// Zero-pads both parts: (9, 5) gives "09:05".
		if (hourOfDay < 10) {
			time.append("0");
		}
		time.append(hourOfDay).append(":");
		if (minute < 10) {
			time.append("0");
		}
		time.append(minute);
		return time;
	}

	public static final CharSequence getDay(int day) {
		CharSequence string;
		// day packs year*10000 + zero-based month*100 + day of month, so 20140105 is 5 Feb 2014.
		// set changes only the date fields and keeps the current time of day, so the difference
		// from now is compared against exactly 0 and one day in milliseconds.
		Calendar cld = Calendar.getInstance();
		long timeCur = cld.getTimeInMillis();
		int year = day / 10000;
		day = day % 10000;
		cld.set(year, day / 100, day % 100);
		long timeCompare = cld.getTimeInMillis() - timeCur;
		if (timeCompare == 0) {
			string = getString(R.string.today);
		} else if (timeCompare == -86400000) {
			string = getString(R.string.yest);
		} else if (timeCompare == 86400000) {
			string = getString(R.string.tomorrow);
		} else {
			StringBuilder sb = new StringBuilder();
			if (year != Calendar.getInstance().get(Calendar.YEAR)) {
				sb.append(year).append("-");
			}
			int month = day / 100;
			// month is zero-based here, so any index below 9 prints a single digit after the +1
			// and needs padding. 20140105 in another year gives "2014-02-05".
			if (month < 9) {
				sb.append("0");
			}
			sb.append(month + 1).append("-");
			int i = day % 100;
			if (i < 10) {
				sb.append("0");
			}
			string = sb.append(i);
		}
		return string;
	};

	public static final int getMealResid(byte meal) {
		final int resid;
		// Only 1, 2 and 4 name a meal; any other value gives R.string.unknown.
		switch (meal) {
		case 1:
			resid = R.string.breakfast;
			break;
		case 2:
			resid = R.string.lunch;
			break;
		case 4:
			resid = R.string.dinner;
			break;
		default:
			resid = R.string.unknown;
		}
		return resid;
	}

	/** 今天 0点 */
	public static long getTodayBegin() {
		Calendar calender = Calendar.getInstance();
		calender.set(Calendar.HOUR_OF_DAY, 0);
		calender.set(Calendar.MINUTE, 0);
		calender.set(Calendar.SECOND, 0);
		calender.set(Calendar.MILLISECOND, 0);
		return calender.getTimeInMillis();
	}

	public static long getDeadline(long time) {
		// Keeps the time of day from time but moves it onto today's date: 18:30 on any earlier day
		// becomes 18:30 today.
		Calendar cld = Calendar.getInstance();
		final int year = cld.get(Calendar.YEAR);
		final int month = cld.get(Calendar.MONTH);
		final int day = cld.get(Calendar.DAY_OF_MONTH);

		cld.setTimeInMillis(time);
		cld.set(year, month, day);

		return cld.getTimeInMillis();
	}

	public static boolean and(byte source, byte standard) {
		// True when every bit of standard is also set in source: source 5 with standard 4 gives
		// true, with standard 2 gives false. A standard of 0 always gives true.
		return (source & standard) == standard;
	}

	/** 获得yymm 格式的当前日期 */
	public static final short getMonth() {
		Calendar cld = Calendar.getInstance();
		// The month is zero-based, so March 2014 encodes as 14*100 + 2 = 1402.
		return (short) ((cld.get(Calendar.YEAR) - 2000) * 100 + cld.get(Calendar.MONTH));
	}

	/** 获得yymm 格式的日期 */
	public static final short getMonth(long time) {
		Calendar cld = Calendar.getInstance();
		cld.setTimeInMillis(time);
		return (short) ((cld.get(Calendar.YEAR) - 2000) * 100 + cld.get(Calendar.MONTH));
	}

	/** 返回 2014-2 格式 */
	public static final StringBuilder getMonthText(short month) {
		// Reverses getMonth without padding: 1402 gives "2014-3".
		return new StringBuilder().append((month / 100) + 2000).append("-").append((month % 100) + 1);
	}

	public static boolean and(int source, int standard, int reset) {
		// ORs the reset bits into source and requires an exact match with standard: source 1,
		// reset 2 and standard 3 give true.
		return ((source | reset) == standard);
	}

	/** 手机号码 1开头,11位 座机 */
	public static boolean isPhonenum(String contact) {
		// Three shapes pass: 11 characters matching [0,1][0-9]+; 12 characters starting with 0,
		// split at the hyphen into 3+8 or 4+7 parts, such as "010-12345678"; or 7 to 8 digits not
		// starting with 0. A 12-digit number without a hyphen splits into one part and fails.
		int length = contact.length();
		if (contact.matches("[0,1][0-9]+") && length == 11) {
			return true;
		} else if (contact.matches("[0][0-9]+[-]?[0-9]+") && length == 12) {
			String[] s = contact.split("-");
			if (s.length > 1 && ((s[0].length() == 3 && s[1].length() == 8) || (s[0].length() == 4 && s[1].length() == 7))) {
				return true;
			}
		} else if (contact.matches("[1-9][0-9]+") && contact.length() > 6 && contact.length() < 9) {
			return true;
		}

		return false;
	}

	public static void dial(Context context, String tel) {
		// Opens the dialer prefilled with the number without placing the call; only null is
		// stopped with a toast.
		if (tel == null) {
			Toast.makeText(context, R.string.t_tel_null, Toast.LENGTH_SHORT).show();
		} else {
			Uri uri = Uri.parse("tel:" + tel);
			Intent call = new Intent();
			call.setAction(Intent.ACTION_DIAL);
			call.setData(uri);
			context.startActivity(call);
		}
	}

	/**
	 * Each call registers two new receivers on the given context. divideMessage splits long text,
	 * and every part is sent with the same pending intents, but each receiver unregisters itself
	 * on the first report it gets, so it raises one toast at most.
	 */
	public static void sendSMS(final Context context, final String phoneNumber, String message) {
		// ---发送短信的intent ---
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// The two PendingIntents share request code 0 but differ in action, so they stay separate
		// broadcasts.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);

		// --- 当短信被发出的时候执行 ---
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context _context, Intent _intent) {
				context.unregisterReceiver(this);
				// Only RESULT_OK raises a toast; any failure code is ignored after unregistering.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "短信发送成功", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}

			}
		}, new IntentFilter(SENT_SMS_ACTION));
		// --- 短信送达回执的intent ---
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);
		// --- 当短信被收取的时候执行 ---
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context _context, Intent _intent) {
				context.unregisterReceiver(this);
				Toast.makeText(context, new StringBuilder(String.valueOf(phoneNumber)).append("已经成功接收").toString(), Toast.LENGTH_SHORT).show();

			}
		}, new IntentFilter(DELIVERED_SMS_ACTION));

		// --- 发送短信 ---
		SmsManager smsManager = SmsManager.getDefault();

		// divideMessage splits the text into parts that each fit one SMS, and each part is sent on
		// its own.
		List<String> divideContents = smsManager.divideMessage(message);

		for (String text : divideContents) {
			smsManager.sendTextMessage(phoneNumber, null, text, sentPI, deliverPI);
		}
	}

	public static String getFileNameFromUri(Context mContext, Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
				cursor.close();
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	public static String round2(float num) {
		// Rounds to two decimals and then drops a trailing ".0": 3.004f becomes 300 / 100 = 3.0,
		// then "3".
		float result = (float) Math.round(num * 100) / 100;
		return parse(result);
	}

	public static String round2(double num) {
		double result = (double) Math.round(num * 100) / 100;
		return parse(result);
	}

	// ArrayUtils工具类
	public static int[] addIntArray(int[] array, int item) {
		/** 扩张一位 */
		int[] tmp = Arrays.copyOf(array, array.length + 1);
		// Arrays.copyOf returns a new array one slot longer, and item fills the new last slot; the
		// caller's array keeps its length.
		tmp[array.length] = item;
		return tmp;
	}

	public static long[] addLongArray(long[] array, long item) {
		long[] tmp = Arrays.copyOf(array, array.length + 1);
		tmp[array.length] = item;
		return tmp;
	}

	public static boolean arrayContain(long[] array, long item) {
		// Sorts the caller's array in place, because binarySearch needs sorted input, so the
		// caller sees the order change.
		Arrays.sort(array);// 先排序
		return Arrays.binarySearch(array, item) > -1;
	}

	public static int arrayIndex(long[] array, long item) {
		// Linear scan returning the first matching index or -1; unlike arrayContain, it leaves the
		// order alone.
		for (int i = 0; i < array.length; i++) {
			if (array[i] == item) {
				return i;
			}
		}
		return -1;
	}

	public static String[] addStringArray(String[] array, String item) {
		String[] tmp = Arrays.copyOf(array, array.length + 1);
		tmp[array.length] = item;
		return tmp;
	}

	public static int dip2px(Resources mResources, float dpValue) {
		final float scale = mResources.getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive values to nearest: 10dp at density 1.5
		// gives 15.5, so 15.
		return (int) (dpValue * scale + 0.5f);
	}

	public static Display getSecondScreenDisplay(Activity act) {
		DisplayManager dm = (DisplayManager) act.getSystemService(Context.DISPLAY_SERVICE);
		Display[] displays = dm.getDisplays();
		// Returns the first display whose id is not 0, the default display id, or null when only
		// the default exists.
		for (int i = 0; i < displays.length; i++) {
			if (displays[i].getDisplayId() != 0) {
				return displays[i];
			}
		}
		return null;
	}

	public static void showConfirmDialog(Context context, int messageId, DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnClickListener cancelListener) {
		// Either listener may be null, in which case that button just closes the dialog.
		new AlertDialog.Builder(context).setTitle(R.string.dialog_alert).setMessage(messageId).setNegativeButton(R.string.cancel, cancelListener)
				.setPositiveButton(R.string.confirm, confirmListener).create().show();
	}

	public static void showConfirmDialogDel(Context context, int resContForDel, String delItemName, DialogInterface.OnClickListener confirmListener) {
		Resources res = context.getResources();
		// The message is built from dm_del1, the item kind, a colon, the item name and dm_del2;
		// cancel only closes.
		new AlertDialog.Builder(context).setTitle(R.string.dialog_alert)
				.setMessage(new StringBuilder(res.getString(R.string.dm_del1)).append(res.getString(resContForDel)).append(res.getString(R.string.colon))
						.append(delItemName).append(res.getString(R.string.dm_del2)))
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.del_confirm, confirmListener).create().show();
	}

	public static void showDialogSetOneItemSuc(final Activity act) {
		new AlertDialog.Builder(act).setTitle(R.string.dialog_alert).setMessage(R.string.goods_dm_set_suc_one_item)
				.setNegativeButton(R.string.goods_detail_dt_modify, null)
				.setPositiveButton(R.string.goods_dbt_pos_set_suc_one_item, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming closes the calling activity, while the negative button only
						// closes the dialog so editing can continue.
						act.finish();
					}
				}).create().show();

	}

	public static void showDialogSetOrderStatusErrorUnsame(Context mContext, CharSequence statusNew) {
		// Appends the new status text to the fixed error message; the single button only closes.
		new AlertDialog.Builder(mContext).setTitle(R.string.dialog_alert)
				.setMessage(new StringBuilder(mContext.getString(R.string.order_dm_set_status_error_unsame)).append(statusNew))
				.setPositiveButton(R.string.known, null).create().show();
	}

	/**
	 * 把输入框的金额转换为分后放入map
	 * 
	 * @return 输入为空返回false
	 */
	public static boolean putEditTextAsInt(Map<String, Object> map, String key, EditText et) {
		boolean z = false;
		final String tmp = et.getText().toString().trim();
		if (!"".equals(tmp)) {
			z = true;
			// Stores cents as an Integer, the same rounding as getIntMoney: "12.5" gives 1250.
			// Non-numeric text makes parseFloat throw.
			map.put(key, Math.round(Float.parseFloat(tmp) * 100));
		}
		return z;
	}

	/**
	 * 把输入框的内容放入map
	 * 
	 * @return 输入为空返回false
	 */
	public static boolean putEditText(Map<String, Object> map, String key, EditText et) {
		boolean z = false;
		final String tmp = et.getText().toString().trim();
		if (!"".equals(tmp)) {
			z = true;
			// Stores the trimmed text; blank input leaves the map untouched.
			map.put(key, tmp);
		}
		return z;
	}

	/** 获取输入框数据 */
	public static boolean putEditText(JSONObject map, String key, EditText et) throws JSONException {
		// Same as the map version, but JSONObject.put can throw JSONException, which is passed to
		// the caller.
		boolean z = false;
		final String tmp = et.getText().toString().trim();
		if (!"".equals(tmp)) {
			z = true;
			map.put(key, tmp);
		}
		return z;
	}

	/** 从集合中提取元素 */
	public static Object getItem(List<? extends Object> list, Object t) {
		Object o = null;
		// Returns the list's own instance equal to t, not t itself, or null when none matches.
		int index = list.indexOf(t);
		if (index > -1) {
			o = list.get(index);
		}
		return o;
	}

	public static boolean isTimeRangeLegal(String timeBegin, String timeEnd) {
		// Removes colons and compares as integers: "08:30" becomes 830 and "17:00" becomes 1700,
		// so it returns true. Equal times give false, and non-digit text makes parseInt throw.
		timeBegin = timeBegin.replace(":", "");
		timeEnd = timeEnd.replace(":", "");
		int b = Integer.parseInt(timeBegin);
		int e = Integer.parseInt(timeEnd);
		return b < e;
	}

	public final static void unshowKeyboard(EditText et) {
		Class<EditText> cls = EditText.class;
		Method setShowSoftInputOnFocus;
		try {
			// Calls setShowSoftInputOnFocus(false) so focusing the field does not raise the soft
			// keyboard. If the method cannot be found or called, the exception is swallowed and
			// nothing changes.
			setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);

			setShowSoftInputOnFocus.setAccessible(true);
			setShowSoftInputOnFocus.invoke(et, false);
		} catch (Exception e) {
		}
	}

	public final static void showDialogSendMsgOpen(final Context mContext, final CallbackBbg callback) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.v_input, null);
		v.setPadding(30, 30, 30, 0);
		final EditText etDescr = (EditText) v.findViewById(R.id.gvi_et);
		((TextView) v.findViewById(R.id.gvi_tv)).setText(R.string.wmt_tv_descr);
		final AlertDialog dg = new AlertDialog.Builder(mContext).setTitle(R.string.dt_send_wx_msg).setView(v)
				.setNegativeButton(R.string.dbt_unsend_msg, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skipping the message still reports success to the callback, so the
						// caller proceeds either way.
						if (callback != null) {
							callback.suc(null);
						}
					}
				}).setPositiveButton(R.string.confirm, null).create();
		dg.show();
		// The positive listener is attached after show(), because getButton returns the button
		// only then. Replacing the default handler keeps the dialog open when validation fails.
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getMsgThing has already toasted when it returns null, and the dialog then stays
				// open for correction.
				String descr = getMsgThing(etDescr, R.string.wmt_tv_descr);
				Resources res = mContext.getResources();
				if (descr != null) {
					final Map<String, Object> data = new HashMap<String, Object>();
					data.put("descr", descr);
					// Sent as message type 1 under the key "open", with the description and the
					// shop name.
					data.put("name", ShopBean.getIns().getName());
					rqSendMsgWx(mContext, 1, "open", data);
					dg.dismiss();
					if (callback != null) {
						callback.suc(null);
					}
				}
			}
		});
	}

	public final static void showDialogSendMsgTeamArrive(final Context mContext, String team, final List<? extends BaseItemOrderNew> listOrder,
			final CallbackBbg callback) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.team_dilaog_msg, null);
		final EditText etAddr = (EditText) v.findViewById(R.id.tdm_et_addr);
		final EditText etRemark = (EditText) v.findViewById(R.id.tdm_et_remark);
		// team must be non-null; it prefills the address field with the cursor placed at its end.
		etAddr.setText(team);
		etAddr.setSelection(team.length());

		final AlertDialog dialogArrive = new AlertDialog.Builder(mContext).setTitle(R.string.tdm_dt).setView(v).setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null).create();
		dialogArrive.show();

		dialogArrive.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String addr = getMsgThing(etAddr, R.string.tdm_tv_addr);
				if (addr != null) {
					final String remark = getMsgThing(etRemark, R.string.wmt_tv_descr);
					if (remark != null) {
						final Map<String, Object> data = new HashMap<String, Object>();

						// Collects the id of every order, in list order, into the "ids" array of
						// the request.
						final Long[] ids = new Long[listOrder.size()];
						int i = 0;
						for (BaseItemOrderNew team : listOrder) {
							ids[i++] = team.getId();
						}

						data.put("ids", ids);
						// The type is 72 for a store and 70 otherwise. The request goes out as
						// message type 3 under "teamArrive".
						data.put("type", ShopBean.getIns().isStore() ? (byte) 72 : (byte) 70);
						data.put("addr", addr);
						data.put("descr", remark);
						rqSendMsgWx(mContext, 3, "teamArrive", data);
						dialogArrive.dismiss();
						if (callback != null) {
							callback.suc(null);
						}
					}
				}
			}
		});
	}

	public final static void showDialogSendMsgAct(final Context mContext, CharSequence type, String cont, long timeBegin, long timeEnd,
			final CallbackBbg callback) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.shop_act_dg_send_msg, null);
		final EditText etType = (EditText) v.findViewById(R.id.sadsm_et_type);
		final EditText etCont = (EditText) v.findViewById(R.id.sadsm_et_cont);
		final EditText etTime = (EditText) v.findViewById(R.id.sadsm_et_time);
		final EditText etTimeEnd = (EditText) v.findViewById(R.id.sadsm_et_time_end);
		etType.setText(type);
		etCont.setText(cont);
		etTime.setText(getFormatDate(timeBegin));
		// The end field is prefilled only for end times below this fixed limit; otherwise it stays
		// blank.
		if (timeEnd < 253402271999999L) {
			etTimeEnd.setText(getFormatDate(timeEnd));
		}
		final AlertDialog dg = new AlertDialog.Builder(mContext).setTitle(R.string.dt_send_wx_msg).setView(v)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
		dg.show();
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String type = getMsgThing(etType, R.string.shop_act_type);
				if (type != null) {
					final String cont = getMsgThing(etCont, R.string.shop_act_cont);
					if (cont != null) {
						final Map<String, Object> data = new HashMap<String, Object>();
						data.put("type", type);
						data.put("cont", cont);

						StringBuilder sbTime;
						// The begin time is required; on a toast-reported failure the click
						// returns and the dialog stays open.
						final String timeBegin = getMsgDateTimeCannotEmpty(etTime, R.string.shop_act_time);
						if (timeBegin != null) {
							sbTime = new StringBuilder(timeBegin);
						} else {
							return;
						}

						// null means an invalid end time and aborts the send, while "" means no
						// end. The time becomes "begin~end" or just "begin", and is sent as type 2
						// under "act".
						final String timeEnd = getMsgDateTimeCanEmpty(etTimeEnd, R.string.shop_act_time_end);
						if (timeEnd != null) {
							if (timeEnd.length() > 0) {
								sbTime.append("~").append(timeEnd);
							}
						} else {
							return;
						}
						data.put("time", sbTime);
						rqSendMsgWx(mContext, 2, "act", data);
						dg.dismiss();
						if (callback != null) {
							callback.suc(null);
						}
					}
				}
			}
		});
	}

	private final static String getMsgThing(EditText et, int residTitle) {
		// Accepts 1 to 20 characters after trimming. Otherwise it toasts the field title plus the
		// reason and returns null.
		Resources res = et.getResources();
		String rs = et.getText().toString().trim();
		if (rs.length() == 0) {
			Toast.makeText(et.getContext(), new StringBuilder(res.getString(residTitle)).append(res.getString(R.string.t_cannot_null)),
					Toast.LENGTH_SHORT).show();
			rs = null;
		} else if (rs.length() > 20) {
			Toast.makeText(et.getContext(), new StringBuilder(res.getString(residTitle)).append(res.getString(R.string.t_wmt_thing_length_20)),
					Toast.LENGTH_SHORT).show();
			rs = null;
		}

		return rs;
	}

	private final static String getMsgDateTimeCannotEmpty(EditText et, int residTitle) {
		Resources res = et.getResources();
		String rs = et.getText().toString().trim();
		if (rs.length() == 0) {
			Toast.makeText(et.getContext(), new StringBuilder(res.getString(residTitle)).append(res.getString(R.string.t_cannot_null)),
					Toast.LENGTH_SHORT).show();
			rs = null;
		} else {
			// Checks only the shape yyyy-MM-dd HH:mm with digits, such as "2014-02-05 09:30", not
			// whether the values are real dates.
			if (!rs.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
				Toast.makeText(et.getContext(), new StringBuilder(res.getString(residTitle)).append(res.getString(R.string.t_datatime_error)), Toast.LENGTH_LONG)
						.show();
				rs = null;
			}
		}
		return rs;
	}

	private final static String getMsgDateTimeCanEmpty(EditText et, int residTitle) {
		Resources res = et.getResources();
		String rs = et.getText().toString().trim();
		// Empty input returns "", not null, so callers can tell an omitted time from an invalid
		// one.
		if (rs.length() != 0) {
			if (!rs.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
				Toast.makeText(et.getContext(), new StringBuilder(res.getString(residTitle)).append(res.getString(R.string.t_datatime_error)), Toast.LENGTH_SHORT)
						.show();
				rs = null;
			}
		}
		return rs;
	}

	private final static void rqSendMsgWx(final Context mContext, final int msgType, final String key, final Map<String, Object> data) {
		// Posts to "wx/sendMsg". On success the "?" in t_send_msg_suc is replaced by the
		// response's "data" value; otherwise the response's "msg" is shown.
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public String urlPath() {
				return "wx/sendMsg";
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					Toast.makeText(mContext, MyUtils.getString(R.string.t_send_msg_suc).replace("?", BbgJSONUtil.getString(jo, "data")),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public Map<String, Object> request() {
				final Map<String, Object> map = new HashMap<String, Object>(3);
				// The request carries the shop id as fk, the message type, and the caller's data
				// map under its key.
				map.put("fk", ShopBean.getIns().getId());
				map.put("msgType", msgType);
				map.put(key, data);
				return map;
			}
		});
	}

	public static boolean isNum(String text) {
		// Requires at least one ASCII digit and nothing else; null and "" give false.
		return text != null ? text.matches("[0-9]+") : false;

	}

	public static <T extends BaseSn> void addToListSnDesc(List<T> list, T ins) {
		// Keeps the list in descending sn order by inserting before the first element with a
		// smaller sn, so equal sns go after existing ones: inserting 5 into [9,5,2] gives [9,5,new
		// 5,2]. Returning right after add stops the loop before the changed list is iterated
		// again.
		final int sn = ins.getSn();
		int i = 0;
		for (T tmp : list) {
			if (tmp.getSn() < sn) {
				list.add(i, ins);
				return;
			}
			++i;
		}
		list.add(ins);

	}

	// 确认消息提醒
	public static void alertVoice(Context context, String title, String msg) {
		// Does nothing unless order notices are enabled in SharedPref.
		if (SharedPref.getIns().isOrderNotice()) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentInfo("您有新的边边购订单");// 显示在通知布局右方的内容
			builder.setContentText(msg);// 显示在通知布局中部的内容
			builder.setContentTitle(title);// 显示在通知布局上在的内容
			builder.setSmallIcon(R.drawable.ic_launcher);// 通知图标
			builder.setTicker("您有新的边边购订单");// 状态栏提示文字
			builder.setAutoCancel(true);// 设置这个标志当用户单击面板就可以让通知取消
			builder.setWhen(System.currentTimeMillis());// 通知产生的时间，会在通知信息里显示
			Notification notification = builder.build();
			// Pattern in milliseconds: wait 0, vibrate 1000, pause 1000, vibrate 1000.
			notification.vibrate = new long[] { 0, 1000, 1000, 1000 };
			// 设置背光灯的颜色，不过要看手机硬件支不支持
			notification.ledARGB = Color.GREEN;
			// 剩余的是设置背光灯的间隔,就是灯闪烁的速度
			notification.ledOnMS = 1000;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// 设置提示音
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/2131099653");
			notification.sound = uri;
			// Assigning, not OR-ing, makes vibration the only default.
			notification.defaults = Notification.DEFAULT_VIBRATE;
			// Posting with the fixed id 1 replaces any earlier notice instead of stacking them.
			manager.notify(1, notification);// 通知开始
			// 播放提示音
			MediaPlayer mp = MediaPlayer.create(context, R.raw.notification_ring);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		}
	}

	/**
	 * Both int methods return string resource ids; getCourse may return null, which hides the
	 * course view in the mode list.
	 */
	public static interface IMode {
		/** 标题 */
		int getModeName();

		/** 描述 */
		int getModeDescr();

		/** 课程URL */
		String getCourse();
	}

	public interface OnModeSet {
		/**
		 * Receives the chosen position within the list given to showDialogSetMode.
		 */
		void onMode(int index);
	}

	/**
	 * Holds the most recently shown mode dialog so the adapter's click listeners can dismiss it;
	 * showing another replaces the reference.
	 */
	static AlertDialog _dialogMode;

	public final static void showDialogSetMode(Context mContext, int titleId, List<? extends IMode> listMode, IMode checkedMode, OnModeSet onModeSet) {
		// The adapter gets a null item listener, because selection is handled by each row's radio
		// button.
		_dialogMode = new AlertDialog.Builder(mContext).setTitle(titleId).setAdapter(getAdapterMode(mContext, listMode, checkedMode, onModeSet), null)
				.create();
		_dialogMode.show();
	}

	private static BaseAdapter getAdapterMode(final Context mContext, final List<? extends IMode> listMode, final IMode checkedMode,
			final OnModeSet onModeSet) {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return listMode.size();
			}

			@Override
			public IMode getItem(int position) {
				return listMode.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getView(final int position, View v, ViewGroup parent) {
				// Rows are reused through the tag holder. The click listener is rebound on every
				// call because a reused row may now show a different position.
				ViewHolder holder;
				if (v == null) {
					holder = new ViewHolder();
					v = LayoutInflater.from(mContext).inflate(R.layout.goods_item_templ, null);
					holder.rb = (RadioButton) v.findViewById(R.id.uim_rb);
					holder.tvDescr = (TextView) v.findViewById(R.id.uim_tv);
					holder.wdCourse = (WdCourse) v.findViewById(R.id.uim_course);
					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}
				holder.rb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						_dialogMode.dismiss();
						onModeSet.onMode(position);
					}
				});

				final IMode fg = getItem(position);
				holder.rb.setText(fg.getModeName());
				// Uses identity, so checkedMode must be the same instance held in listMode for its
				// row to appear checked.
				holder.rb.setChecked(checkedMode == fg);
				holder.tvDescr.setText(fg.getModeDescr());
				if (fg.getCourse() != null) {
					holder.wdCourse.setVisibility(View.VISIBLE);
					holder.wdCourse.setText(fg.getCourse());
				} else {
					holder.wdCourse.setVisibility(View.GONE);
				}
				return v;
			}

			class ViewHolder {
				RadioButton rb;
				TextView tvDescr;
				WdCourse wdCourse;
			}
		};
	}

	public static String addBugPrintAddrNull(Class<?> classSource, DeviceBase device, CharSequence info) {
		String addr = device.getAddr();
		// A null or empty printer address is reported through addBugInfo with code 34, and the
		// address is returned unchanged either way.
		if (addr == null || addr.length() == 0) {
			addBugInfo(classSource, 34, info);
		}
		return addr;
	}
}
