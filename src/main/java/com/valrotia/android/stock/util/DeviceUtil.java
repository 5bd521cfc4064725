package com.valrotia.android.stock.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.model.DtiResult;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The device's facts that the login sends, the error dialog, and small rules on the exchanges and symbols of the
 * logged-in user (symbols are written "CODE.EXCHANGE"; the quote server knows an exchange by the code registered for
 * it at login, AppLogger.getExchangeAliases()). An exchange's group (AppConfig.exchangeGroups, from the subscription
 * list) is "DERIVATIVE" for futures markets and "INDEX" for index boards.
 */
public class DeviceUtil {

	public static final String GROUP_DERIVATIVE = "DERIVATIVE";
	public static final String GROUP_INDEX = "INDEX";

	// ---- device --------------------------------------------------------------------------------------------------------

	public static String getOsType() {
		return "Android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The kind of network in use (WIFI, MOBILE, ...), or NONE. */
	public static String getConnectivityType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
	}

	public static String getSimOperatorName(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null ? "" : manager.getSimOperatorName();
	}

	/** Width x height in pixels. */
	public static String getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static float dpToPx(float dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** Shows the exception's message in a dialog with an OK button. */
	public static void showError(Exception e, Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setMessage(e == null ? "" : e.getMessage())
				.setPositiveButton(android.R.string.ok, null).show();
	}

	// ---- texts and dates -----------------------------------------------------------------------------------------------

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Whether the permission flags carry a "1" at the position. */
	public static boolean isEnabledAt(String flags, int position) {
		return flags != null && position < flags.length() && flags.charAt(position) == '1';
	}

	public static String getCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/** The yyyy-MM-dd date the number of days later (earlier when negative). */
	public static String addDays(String date, int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(date));
			calendar.add(Calendar.DAY_OF_MONTH, days);
			return format.format(calendar.getTime());
		} catch (ParseException e) {
			AppLogger.log("[DeviceUtil] not a date: " + date);
			return date;
		}
	}

	/** The bytes as text (ISO-8859-1). */
	public static String toText(byte[] data) {
		try {
			return new String(data, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value after the key in a reply of "[Key]=value" lines, up to the line's end (or the reply's end, or the
	 * next "[" when inline is set). An empty text when the key is missing.
	 */
	public static String extractTextValue(String reply, String key, boolean inline) {
		String value = extractTextValueOrNull(reply, key, inline);
		return value == null ? "" : value;
	}

	public static String extractTextValueOrNull(String reply, String key, boolean inline) {
		int start = reply == null ? -1 : reply.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		int end = reply.length();
		for (String stop : inline ? new String[] { "\r", "\n", "[" } : new String[] { "\r", "\n" }) {
			int at = reply.indexOf(stop, start);
			if (at >= 0 && at < end) {
				end = at;
			}
		}
		return reply.substring(start, end).trim();
	}

	public static String extractBytesValue(byte[] reply, String key, boolean inline) {
		return extractTextValue(toText(reply), key, inline);
	}

	public static String extractBytesValueOrNull(byte[] reply, String key, boolean inline) {
		return extractTextValueOrNull(toText(reply), key, inline);
	}

	// ---- exchanges and symbols -----------------------------------------------------------------------------------------

	public static String[] getStockCodes(List<StockQuote2> stocks) {
		if (stocks == null) {
			return new String[0];
		}
		String[] codes = new String[stocks.size()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = stocks.get(i).getSymbolCode();
		}
		return codes;
	}

	public static boolean isDerivative(String exchange) {
		return GROUP_DERIVATIVE.equalsIgnoreCase(AppConfig.exchangeGroups.get(exchange));
	}

	public static boolean isIndexExchange(String exchange) {
		return GROUP_INDEX.equalsIgnoreCase(AppConfig.exchangeGroups.get(exchange));
	}

	/** Index boards have no chart page; their charts are images. */
	public static boolean supportsWebChart(String exchange) {
		return !isIndexExchange(exchange);
	}

	/** The quote server's code of the exchange named ("MY") or so coded ("KL"), or null when the user is not subscribed. */
	public static String mapExchangeCode(String exchange) {
		return AppLogger.getExchangeAliases().containsValue(exchange) ? exchange : AppLogger.getExchangeAliases().get(exchange);
	}

	/** The quote server's code of the MY exchange, or null when the user is not subscribed to it. */
	public static String getMyExchangeCode() {
		return mapExchangeCode("MY");
	}

	/** The symbol code as the quote server knows it (CODE.QUOTECODE); normalizeSymbol turns it back. */
	public static String getBaseSymbol(String symbolCode) {
		int dot = symbolCode.lastIndexOf('.');
		String code = dot < 0 ? null : mapExchangeCode(symbolCode.substring(dot + 1));
		return code == null ? symbolCode : symbolCode.substring(0, dot + 1) + code;
	}

	/** The NumberFormatter format of the symbol's prices: its market. */
	public static String getPriceFormat(String symbolCode) {
		return symbolCode.substring(symbolCode.lastIndexOf('.') + 1);
	}

	/** Brokerage on a buy of the value (the login's BuyCharge rate). */
	public static double getBuyCharge(double value) {
		return charge("BuyCharge", value);
	}

	/** Brokerage on a sell of the value (the login's SellCharge rate). */
	public static double getSellCharge(double value) {
		return charge("SellCharge", value);
	}

	private static double charge(String key, double value) {
		String rate = AppConfig.tradeConfig.get(key);
		return rate == null ? 0 : value * Double.parseDouble(rate.trim());
	}

	/** The quote server's code of the exchange when one of the user's accounts trades on it, or null when none does. */
	public static String findCrossBorderAccount(String exchange) {
		String code = mapExchangeCode(exchange);
		List<TradeAccount> accounts = StockApplication.getTradeAccounts();
		if (accounts != null && code != null) {
			for (TradeAccount account : accounts) {
				for (String tradeCode : account.getExchangeCodes()) {
					if (code.equals(mapExchangeCode(tradeCode))) {
						return code;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The ideas of the DTI service: a JSON array of objects with id, symbol, exchange, isin, tradeType ("B" or "S"),
	 * title and volume.
	 */
	public static ArrayList<DtiResult> parseDtiResults(String reply) throws JSONException {
		ArrayList<DtiResult> results = new ArrayList<DtiResult>();
		JSONArray items = new JSONArray(reply);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			DtiResult result = new DtiResult();
			result.setId(item.optString("id"));
			result.setSymbolCommon(item.optString("symbol"));
			result.setExchangeSymbol(item.optString("exchange"));
			result.setIsin(item.optString("isin"));
			String tradeType = item.optString("tradeType", "B");
			result.setTradeType(tradeType.length() > 0 ? tradeType.charAt(0) : 'B');
			result.setTitle(item.optString("title"));
			result.setVolume(item.optString("volume"));
			results.add(result);
		}
		return results;
	}
}
