package com.valrotia.android.stock.util;

import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.model.AtpResponse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import android.util.Base64;

/**
 * The number and date texts the screens show, and the login's password encryption.
 * <p>
 * Prices show three decimals below 1 and two from 1 up; on markets quoted in whole units (codes ending in "JK") they
 * show none. Where a format argument is a DecimalFormat pattern (it holds '0' or '#') it is used as it is; otherwise
 * it names the market (exchange code, or the symbol code "CODE.MARKET"). Quantities, volumes and counts show whole
 * numbers with grouping, amounts and values two decimals. A text argument named empty is shown instead of a zero
 * (or missing) value when it is not null.
 * <p>
 * Password encryption (E2EE, after ATP's handshake): encryptPassword binds the password to the handshake's random
 * number (hex SHA-256 of random number + password); encryptRsa seals it with the handshake's RSA key (PKCS#1 v1.5,
 * Base64), which only the server can open. buildPublicKey makes that key from its hex modulus and exponent, and checks
 * it against its key id (hex of the first 8 bytes of the SHA-256 of the modulus) when one is given.
 */
public class NumberFormatter {

	private static final String WHOLE = "#,##0";
	private static final String TWO_DECIMALS = "#,##0.00";
	private static final String THREE_DECIMALS = "#,##0.000";

	private static String number(Object value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}

	private static boolean isPattern(String format) {
		return format != null && (format.indexOf('0') >= 0 || format.indexOf('#') >= 0);
	}

	private static boolean isWholeUnitMarket(String market) {
		return market != null && market.toUpperCase(Locale.US).endsWith("JK");
	}

	private static String pricePattern(double price, String format) {
		if (isPattern(format)) {
			return format;
		}
		if (isWholeUnitMarket(format)) {
			return WHOLE;
		}
		return Math.abs(price) < 1 ? THREE_DECIMALS : TWO_DECIMALS;
	}

	private static boolean isEmpty(Number value, String empty) {
		return empty != null && (value == null || value.doubleValue() == 0);
	}

	// ---- prices --------------------------------------------------------------------------------------------------------

	public static String formatPrice(float price) {
		return number(price, pricePattern(price, null));
	}

	public static String formatPrice(float price, String empty, String market) {
		return isEmpty(price, empty) ? empty : number(price, pricePattern(price, market));
	}

	/** A price of a whole-unit market. */
	public static String formatPriceJk(float price, String empty) {
		return isEmpty(price, empty) ? empty : number(price, WHOLE);
	}

	public static String formatAveragePrice(float price) {
		return number(price, THREE_DECIMALS);
	}

	/** A price change with its sign. */
	public static String formatChange(float change, String market) {
		String text = number(change, pricePattern(change, market));
		return change > 0 ? "+" + text : text;
	}

	/** A change in percent with its sign. */
	public static String formatChangePercent(float percent) {
		String text = number(percent, TWO_DECIMALS) + "%";
		return percent > 0 ? "+" + text : text;
	}

	public static String formatPercent(double percent) {
		return number(percent, TWO_DECIMALS) + "%";
	}

	public static String formatWithPattern(Number value, String pattern) {
		return number(value, pattern);
	}

	/** A price in the given format (pattern or market). */
	public static String formatWithPattern(Number value, String empty, String format) {
		return isEmpty(value, empty) ? empty : number(value, pricePattern(value.doubleValue(), format));
	}

	public static String formatRate(double rate) {
		return number(rate, "#,##0.0000");
	}

	public static String formatRatio(Number ratio, String empty) {
		return isEmpty(ratio, empty) ? empty : number(ratio, TWO_DECIMALS);
	}

	// ---- quantities and amounts ----------------------------------------------------------------------------------------

	public static String formatQuantity(long quantity) {
		return number(quantity, WHOLE);
	}

	public static String formatQuantity(long quantity, String empty) {
		return isEmpty(quantity, empty) ? empty : number(quantity, WHOLE);
	}

	public static String formatVolume(double volume) {
		return number(volume, WHOLE);
	}

	public static String formatVolume(double volume, String empty) {
		return isEmpty(volume, empty) ? empty : number(volume, WHOLE);
	}

	public static String formatCount(int count) {
		return number(count, WHOLE);
	}

	public static String formatCount(int count, String empty) {
		return isEmpty(count, empty) ? empty : number(count, WHOLE);
	}

	public static String formatLotSize(int lotSize, String empty) {
		return isEmpty(lotSize, empty) ? empty : number(lotSize, WHOLE);
	}

	public static String formatAmount(double amount) {
		return number(amount, TWO_DECIMALS);
	}

	public static String formatAmount(double amount, String empty) {
		return isEmpty(amount, empty) ? empty : number(amount, TWO_DECIMALS);
	}

	public static String formatCurrencyAmount(double amount, String empty) {
		return formatAmount(amount, empty);
	}

	public static String formatDecimal(double value, String empty) {
		return formatAmount(value, empty);
	}

	public static String formatFixed(double value, String empty) {
		return formatAmount(value, empty);
	}

	public static String formatBrokerage(double value, String empty) {
		return formatAmount(value, empty);
	}

	public static String formatValue(Number value, String empty) {
		return isEmpty(value, empty) ? empty : number(value, TWO_DECIMALS);
	}

	/** A traded value of the market: whole units on whole-unit markets. */
	public static String formatValue(Number value, String empty, String market) {
		return isEmpty(value, empty) ? empty : number(value, isWholeUnitMarket(market) ? WHOLE : TWO_DECIMALS);
	}

	public static String formatValueJk(double value, String empty) {
		return isEmpty(value, empty) ? empty : number(value, WHOLE);
	}

	/** A turnover in the currency, shortened as formatLargeNumber does. */
	public static String formatTurnover(Number value, String empty, String currency) {
		if (isEmpty(value, empty)) {
			return empty;
		}
		String text = formatLargeNumber(value.longValue(), true, empty);
		return currency == null || currency.length() == 0 ? text : currency + " " + text;
	}

	/** A large whole number; shortened to K, M or B with two decimals when asked. */
	public static String formatLargeNumber(long value, boolean shorten, String empty) {
		if (isEmpty(value, empty)) {
			return empty;
		}
		long size = Math.abs(value);
		if (!shorten || size < 1000) {
			return number(value, WHOLE);
		}
		if (size < 1000000L) {
			return number(value / 1e3, TWO_DECIMALS) + "K";
		}
		if (size < 1000000000L) {
			return number(value / 1e6, TWO_DECIMALS) + "M";
		}
		return number(value / 1e9, TWO_DECIMALS) + "B";
	}

	// ---- dates ---------------------------------------------------------------------------------------------------------

	public static String formatDate(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** The date of the text, or null when it does not follow the pattern. */
	public static Date parseDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			AppLogger.log("[NumberFormatter] not a date: " + text);
			return null;
		}
	}

	/** The date text in another pattern; the text itself when it does not follow the first. */
	public static String convertDate(String text, String fromPattern, String toPattern) {
		Date date = parseDate(text, fromPattern);
		return date == null ? text : formatDate(date, toPattern);
	}

	/** A server time stamp (yyyyMMddHHmmss.SSS) as the order book shows it. */
	public static String formatLastUpdated(String stamp) {
		return convertDate(stamp, "yyyyMMddHHmmss.SSS", "yyyy-MM-dd HH:mm:ss");
	}

	/** The digits of a time stamp (yyyyMMddHHmmssSSS) in the server's form yyyyMMddHHmmss.SSS. */
	public static String formatTimeStamp(String digits) {
		return digits.length() <= 3 ? digits : digits.substring(0, digits.length() - 3) + "." + digits.substring(digits.length() - 3);
	}

	// ---- symbols and texts ---------------------------------------------------------------------------------------------

	/** A quote's symbol code (CODE.QUOTECODE) in the holdings' form (CODE.EXCHANGE); see DeviceUtil.getBaseSymbol. */
	public static String normalizeSymbol(String symbolCode) {
		int dot = symbolCode.lastIndexOf('.');
		if (dot < 0) {
			return symbolCode;
		}
		String code = symbolCode.substring(dot + 1);
		for (java.util.Map.Entry<String, String> entry : AppLogger.getExchangeAliases().entrySet()) {
			if (code.equals(entry.getValue())) {
				return symbolCode.substring(0, dot + 1) + entry.getKey();
			}
		}
		return symbolCode;
	}

	/** The mobile number with all but its last visible digits hidden. */
	public static String maskMobileNumber(String number, int visible) {
		if (number == null || number.length() <= visible) {
			return number;
		}
		char[] mask = new char[number.length() - visible];
		Arrays.fill(mask, '*');
		return new String(mask) + number.substring(number.length() - visible);
	}

	/**
	 * A compressed quote server reply (zlib) as text: the prefix, then the inflated bytes read as ISO-8859-1 ("a")
	 * or UTF-8 (any other charset mode).
	 */
	public static String decode(byte[] data, String prefix, String mode) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!inflater.finished()) {
			int n = inflater.inflate(buffer);
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				break;
			}
			out.write(buffer, 0, n);
		}
		inflater.end();
		try {
			return prefix + out.toString("a".equals(mode) ? "ISO-8859-1" : "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- password encryption -------------------------------------------------------------------------------------------

	/** The password bound to the handshake's random number. */
	public static String encryptPassword(AtpResponse handshake, String password) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest((handshake.getRandomNumber() + password).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		return String.format("%064x", new BigInteger(1, hash));
	}

	/** The RSA key of the hex modulus and exponent; refused when keyId is given and does not name it. */
	public static PublicKey buildPublicKey(String modulus, String exponent, String keyId) throws GeneralSecurityException {
		BigInteger n = new BigInteger(modulus, 16);
		if (keyId != null && keyId.length() > 0) {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(n.toByteArray());
			if (!new BigInteger(1, Arrays.copyOf(digest, 8)).equals(new BigInteger(keyId, 16))) {
				throw new GeneralSecurityException("The handshake key does not match its id " + keyId);
			}
		}
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, new BigInteger(exponent, 16)));
	}

	/** The text sealed with the RSA key, Base64. */
	public static String encryptRsa(PublicKey key, String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)), Base64.NO_WRAP);
	}
}
