/*
 * Sends HTTP GET requests to a quote server and to chart and image hosts, and turns the replies
 * into strings, bitmaps or a QcSession. Most request methods follow one path: create
 * AppConfig.qcSession through loginDefault when it is null, build a path with the session access
 * key in brackets, add a suffix chosen by the text-mode and compress settings, read through
 * readUrlString or readUrlBytes, decode, check for auth and error replies, and cut the payload out
 * of a "[]" ... "[END]" wrapper. loginDefault has to run before any session-based request: it
 * fetches a key with getKey or getNewKey and passes it to login, and many request methods call it
 * again to replace the shared session after an auth or network error. Many failures are swallowed
 * and show up as a null result; others reach the caller with a fixed ERROR_ message, passed
 * through sneakyThrow in methods that declare no checked exceptions.
 */
package com.valrotia.android.stock.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.ErrorChecker;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.ListState;
import com.valrotia.android.stock.QcParams;
import com.valrotia.android.stock.QcSession;
import com.valrotia.android.stock.QuoteParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Every member is static, so each call reads host, port, mode flags and the current session from
 * AppConfig at the moment it runs, not from state of its own.
 */
public class QcHttpConnectUtil {
	
	/**
	 * Reentrancy guard for the re-login in readUrlString. loginDefault itself calls getKey or
	 * getNewKey and then login, and those read through readUrlString. Without the flag, a failing
	 * nested read would start another re-login inside the first one.
	 */
	private static boolean isRelogging = false;
	
	/**
	 * Sends an Alive request with the caller's key rather than AppConfig.qcSession and returns the
	 * body. It returns null when any exception is caught, and it declares and rethrows nothing.
	 */
	public static String keepAlive(String userKey) {
		String mUrl = "";
		String mTextMode = "";
		
		try {
			mUrl = AppConfig.host;
			// Text mode ends the path with "|||". Binary mode adds no suffix and, unlike most
			// requests below, no [COMPRESS] parameter either.
			mTextMode = (AppConfig.settings.isTextMode()) ? "|||" : "";
			//build url
			String url = "/["+userKey+"]Alive" + mTextMode;
			// The four-argument URL constructor treats the path as the file part, so host and port
			// come from AppConfig and the key sits in brackets right after the slash; for example,
			// key k gives "/[k]Alive".
			URL authUrl = new URL("http", mUrl, AppConfig.port, url);
			AppLogger.log("[QcHttpConnectUtil][QCAlive] url: " + authUrl.toString());
			
			//send request & read response
			byte[] response ;
			
			if(AppConfig.settings.isTextMode()) {
				response = readUrlString(authUrl).getBytes();
			} else {
				response = readUrlBytes(authUrl);
			}
			// Decoded with the platform default charset rather than ISO-8859-1, and never passed
			// through NumberFormatter.decode.
			String strResponse = new String(response);
			AppLogger.log("[QcHttpConnectUtil][QCAlive] response: " + strResponse);
			return strResponse;
		} catch (EOFException e) {
			// EOFException, MalformedURLException and UnsupportedEncodingException are IOException
			// subtypes, so their clauses must stay above the IOException clause or Java refuses to
			// compile. Here each one only prints the trace and falls through to the null return.
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Only a message that ErrorChecker classes as a network error triggers a fresh login.
			// The new session replaces AppConfig.qcSession, but this call still returns null, so
			// the caller has to ask again.
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches chart data for SYMBOL_CODE from one of two configured chart hosts and returns the
	 * body with a fixed 12-character frame removed from each end. mode indexes QcParams.chartPaths
	 * and also picks the host; no session key is used.
	 */
	public static String getChartImage(Map<String, Object> param, int mode) throws Exception {
		String symbolCode = (String) param.get("SYMBOL_CODE");
		byte[] response = null;
		try {
			// Both chart URLs must be set even though each mode uses only one. Otherwise the
			// ERROR_9992 exception below is caught by the final clause, which rethrows it as is or
			// swaps in ERROR_9999, as ErrorChecker.shouldRethrow decides.
			if(AppConfig.settings.chartUrlSecondary() != null && AppConfig.settings.chartUrlPrimary() != null) {
				String chartHostUrl ;
				// The path is read from QcParams.chartPaths before the host switch, so an index
				// outside that array throws here and ends in the generic clause.
				String chartImageUrl = QcParams.chartPaths[mode] + symbolCode;
				// Modes 1 and 3 append a duration, so CHART_DURATION must then be an Integer; 5
				// gives "...&d=5". A missing value makes intValue throw a NullPointerException,
				// which is swallowed, and the method returns null.
				chartImageUrl = (mode == 1 || mode == 3) ? 
								chartImageUrl+"&d="+((Integer)param.get("CHART_DURATION")).intValue() : chartImageUrl;
				
				// Modes 1 and 3 go to the primary chart host and modes 0, 2 and 4 to the secondary
				// one.
				switch (mode) {
					case 0 : chartHostUrl = AppConfig.settings.chartUrlSecondary(); break;
					case 1 : chartHostUrl = AppConfig.settings.chartUrlPrimary(); break;
					case 2 : chartHostUrl = AppConfig.settings.chartUrlSecondary(); break;
					case 3 : chartHostUrl = AppConfig.settings.chartUrlPrimary(); break;
					case 4 : chartHostUrl = AppConfig.settings.chartUrlSecondary(); break;
					// A null host is concatenated as the text "null", which has no protocol. The
					// URL constructor then throws MalformedURLException, and the caller receives
					// ERROR_9996.
					default : chartHostUrl = null; break;
				}
				
				//build url
				URL url = new URL(chartHostUrl+chartImageUrl);	
				AppLogger.log("[QcHttpConnectUtil][chartImage]Url Address: "+url.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				// Chart replies are always read as ISO-8859-1; the compress flag is not consulted
				// for them.
				String strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][chartImage]response: "+strResponse);
				
				// An error body is thrown before the length test, so a short error text is
				// reported instead of being treated as empty.
				if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse.length() <= 24) {
					return "";
				} else {
					// Keeps the middle: a 40-character body returns characters 12 to 27, which is
					// 16 characters.
					strResponse = strResponse.substring(12, strResponse.length()-12);
				}
				return strResponse;
			}else {
				throw new Exception("ERROR_9992-Invalid Chart URL Request.");
			}
		} catch (EOFException e) {
			// EOF, encoding, I/O and null-pointer failures are swallowed and end in the null
			// return at the bottom; malformed URLs and all other exceptions reach the caller.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// The caught exception's detail is dropped and replaced by the fixed ERROR_9996 text.
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// shouldRethrow judges by the message whether the caught exception, such as a server
			// error text thrown above, passes through unchanged or is replaced by the generic
			// ERROR_9999 text.
			if(ErrorChecker.shouldRethrow(e.getMessage())) {
				throw e;
			} else {
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		}
		return null;
	}
	
	/**
	 * Requests a fixed field list for one symbol on the exchange named by the symbol's suffix and
	 * returns the unwrapped payload. "|||" is appended whatever the text-mode flag says.
	 */
	public static String getImageQuote6(String symbolCode) throws Exception {
		byte[] response = null;
		try {
			if(AppConfig.host != null) {
				// The session is created lazily on first use. If loginDefault yields null,
				// getAccessKey below throws a NullPointerException that is swallowed, and the
				// method returns null.
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				// Takes the text after the last dot, so "1234.KL" gives "KL". With no dot,
				// lastIndexOf returns -1, the start becomes 0, and the whole code is used as the
				// exchange.
				String exchange = symbolCode.substring(symbolCode.lastIndexOf(".")+1, symbolCode.length());
				//build url
				String url = "/" + "["+AppConfig.qcSession.getAccessKey()+"]Image6?[EXCHANGE]="+exchange+"&[LSQUOTE]="+symbolCode
						+"&[FIELD]=33,56,57,232,231,191,101,102" + "|||";
				URL imageUrl = new URL("http", AppConfig.host, AppConfig.port, url);
				AppLogger.log("[QcHttpConnectUtil][ImageQuote6]url:"+imageUrl.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(imageUrl).getBytes();
				} else {
					response = readUrlBytes(imageUrl);
				}
				String strResponse = "";
				// Compressed replies go through NumberFormatter.decode; otherwise each byte maps
				// to one char through ISO-8859-1.
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][imageQuote6]response : "+strResponse);
				
				// Auth errors are tested before general errors so that they reach the
				// FailedAuthenicationException clause, which logs in again, instead of the generic
				// rethrow path.
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					// A body of 9 characters or fewer counts as carrying no data and returns an
					// empty string.
					if(strResponse.length() <= 9) {
						return "";
					} else {
						// Unwraps the reply in five steps. Split on "[]" and take the second
						// piece, or the whole text when there is no "[]". Drop a leading CRLF, cut
						// at the first "[END]", then drop a trailing CRLF. For example,
						// "H[]\r\nA|B\r\n[END]" becomes "A|B". Text after a second "[]" is
						// discarded.
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][imageQuote6]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			// On an auth error the shared session is replaced by a fresh login and null is
			// returned; the request itself is not sent again.
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			// The same network-error re-login as in keepAlive applies here: the session is
			// replaced, and this call still returns null.
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Requests the news category list for source 999 under the current session and returns the
	 * payload, unwrapped the same way as in getImageQuote6.
	 */
	public static String getNewsCategory() throws Exception {
		byte[] response = null;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url
				String url = "/" + "["+AppConfig.qcSession.getAccessKey()+"]NEWSCATEGORY?[SOURCE]=999" + "|||";
				// Despite the variable name, this is the news-category URL, and "|||" is added in
				// every mode.
				URL imageUrl = new URL("http", AppConfig.host, AppConfig.port, url);
				AppLogger.log("[QcHttpConnectUtil][NEWSCATEGORY]url: "+imageUrl.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(imageUrl).getBytes();
				} else {
					response = readUrlBytes(imageUrl);
				}
				String strResponse = "";
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][NEWSCATEGORY]response: "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						// Here a short body gives null, not the empty string that getImageQuote6
						// returns, so callers must handle both.
						return null;
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][NEWSCATEGORY]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Requests business-done records for a symbol and returns the decoded body as is, without
	 * stripping the "[]"/"[END]" wrapper that most other methods remove.
	 */
	public static String getBusinessDoneFeed(String symbol) {
		
		byte[] response = null;
		String mUrl = "", mTextMode = "";
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//drop a trailing "D" from the symbol
				if(symbol.length() > 1 && symbol.toUpperCase().endsWith("D"))
					symbol = symbol.substring(0, symbol.length()-1);
				
				// By this point a trailing "D" or "d" has been removed from symbols longer than
				// one character: "5678d" becomes "5678", while a lone "D" stays. The URL is built
				// as one absolute string with scheme, host and port, not with the four-argument
				// constructor.
				mUrl = "http://" + AppConfig.host + ":" + AppConfig.port + "/[" + AppConfig.qcSession.getAccessKey() 
						+ "]BusinessDone?,," + symbol + ",10,10";
				// Text mode appends "&|||"; binary mode passes the compress flag as [COMPRESS]=1
				// or 0.
				mTextMode = (AppConfig.settings.isTextMode()) ? "&|||" 
						: ((AppConfig.compress) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");
				
				//build url
				URL url = new URL(mUrl + mTextMode);
				AppLogger.log("[QcHttpConnectUtil][getBusinessDoneFeed] url response: "+url.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				String strResponse = "";
					if(AppConfig.compress)
						strResponse = NumberFormatter.decode(response, "", "a").toString();
					else
						strResponse = new String(response, "ISO-8859-1");
				
				AppLogger.log("[QcHttpConnectUtil][getBusinessDoneFeed] BusinessDoneFeed response : "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else {
					// No length check or unwrapping: any non-error reply, including an empty one,
					// is returned as received.
					return strResponse;
				}
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// This method declares no checked exceptions, so sneakyThrow carries the
			// MalformedURLException, and every rethrow below, out to the caller unchanged.
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	/**
	 * Requests index data for the given summary value and returns the unwrapped payload, or an
	 * empty string for a short body.
	 */
	public static String getIndices(String summary) throws Exception {
		
		byte[] response = null;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url parameter
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]Indices?";
				// Text mode puts "[FAST]=" before the summary; binary mode places the summary
				// directly after "?".
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl+"[FAST]=" : mUrl;
				mUrl = mUrl + summary + "&[FIELD]=33,38,50,51,98,55,56,57,132&[DELTA]=0";
				// Unlike most methods here, the [COMPRESS] parameter is added in text mode too,
				// and "|||" follows it. Text mode with compress off therefore ends in
				// "...&[DELTA]=0&[COMPRESS]=0|||".
				mUrl = (AppConfig.compress) ? mUrl+"&[COMPRESS]=1" : mUrl+"&[COMPRESS]=0";
				
				//build url
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl + "|||" : mUrl;
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][getIndices]url: "+url.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				String strResponse = "";
					if(AppConfig.compress) 
						strResponse = NumberFormatter.decode(response, "", "a").toString();
					else
						strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][getIndices]response: "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return "";
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][getIndices]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Obtains a key from the GetKey endpoint without any session. loginDefault passes the result
	 * to login, so it runs before any session-based request can build its path.
	 */
	public static String getKey() {
		String mUrl = "", key = "";
		Date date = new Date();
		try {
			if(AppConfig.host != null) {
			    String s;

			    // Text mode uses "|||" after the endpoint and binary mode uses "?". In both modes
			    // the current time, formatted with pattern yyyyMMddhhmmss.S, is then appended to
			    // the path.
			    mUrl = "/GetKey" + ((AppConfig.settings.isTextMode()) ? "|||" : "?");
			    s = NumberFormatter.formatDate(date, "yyyyMMddhhmmss.S");

			    mUrl += s;
			    
			    //build url
			    URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl); 
			    AppLogger.log("[QcHttpConnectUtil][getKey]Url Address :"+ url.toString());
			    
			    //send request & read response
			    if(AppConfig.settings.isTextMode()) {
			    	key = readUrlString(url);
			    } else {
			    	// Binary replies are turned into text by DeviceUtil.toText; no decompression
			    	// is applied to the key.
			    	key = DeviceUtil.toText(readUrlBytes(url));
			    }
			    AppLogger.log("[QcHttpConnectUtil][getKey]userParamKey :" + key);
			    
			    // Any error body is raised as FailedAuthenicationException and handled by the
			    // catch clauses below; on success the whole body is the key.
			    if(ErrorChecker.isErrorResponse(key)) {
			    	throw new FailedAuthenicationException(key);
				} 
			    return key;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		// Reached when a failure was swallowed; loginDefault then hands this null to login.
		return null;
	}
	
	/**
	 * Follows the getKey flow against GetNewKey, with no timestamp in the path, and extracts the
	 * key from the reply with QuoteParser.parseNewKey instead of returning the whole body.
	 */
	public static String getNewKey() {
		String mUrl = "", key = "";
		String response = "";
		try {
			if(AppConfig.host != null) {
			    // Text mode uses "|||" after the endpoint and binary mode uses a bare "?".
			    mUrl = "/GetNewKey" + ((AppConfig.settings.isTextMode()) ? "|||" : "?");
			    
			    //build url
			    URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl); 
			    AppLogger.log("[QcHttpConnectUtil][getNewKey]Url Address :"+ url.toString());
			    
			    //send request & read response
			    if(AppConfig.settings.isTextMode()) {
			    	response = readUrlString(url);
			    } else {
			    	response = DeviceUtil.toText(readUrlBytes(url));
			    }
			    AppLogger.log("[QcHttpConnectUtil][getNewKey]response :"+response);
			    
			    if(ErrorChecker.isErrorResponse(response)) {
			    	throw new FailedAuthenicationException(response);
				} else {
					// The key is taken from the reply only when no error was detected; an error
					// reply never reaches the parser.
					key = QuoteParser.parseNewKey(response);
				}
			    AppLogger.log("[QcHttpConnectUtil][getNewKey]userParamKey :"+key);
				return key;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	/**
	 * Looks up a symbol code by sending a getstkmap search for the exchange and text, both
	 * inserted into the path without encoding, and returns what QuoteParser.parseSymbolCode
	 * extracts.
	 */
	public static String searchSymbol(String exchange, String str) {
		String mUrl = "", symbol = "";
		String response = "";
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				// The path always ends in "|||", even in binary mode, and the reply is never
				// decompressed.
				mUrl = "/[" + AppConfig.qcSession.getAccessKey() + "]FSEARCH?[F]=getstkmap(" + exchange + "," + str + ")|||";
				
				//build url
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][FSEARCH]Url Address :"+url.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url);
			    } else {
			    	response = DeviceUtil.toText(readUrlBytes(url));
			    }
				AppLogger.log("[QcHttpConnectUtil][FSEARCH]response :"+response);
				
				if(ErrorChecker.isErrorResponse(response)) {
					throw new FailedAuthenicationException(response);
				} else {
					// Any error body was thrown above as FailedAuthenicationException, so the
					// parser only sees replies that passed ErrorChecker.isErrorResponse.
					symbol = QuoteParser.parseSymbolCode(response);
				}
				AppLogger.log("[QcHttpConnectUtil][FSEARCH]mSymbolCode :"+symbol);
				return symbol;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	/**
	 * Builds a news query from all nine arguments by plain concatenation with no URL encoding. A
	 * null argument is sent as the text "null", and characters such as "&" inside searchText go
	 * into the query unchanged.
	 */
	public static String getV2News(String searchText ,String target,
			String nGUID, String nCat, String source ,String dtFrom, String dtTo,
			int size,int from) throws Exception{
		byte[] response = null;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url parameter
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]V2NEWS?";
				mUrl += "[KWORD]="+searchText ;
				mUrl += "&[TARGET]="+target ;
				mUrl += "&[GUID]="+nGUID ;
				mUrl += "&[CAT]="+nCat ;
				mUrl += "&[SOURCE]="+source ;
				// [ACTIVE] is always sent with an empty value.
				mUrl += "&[ACTIVE]="+""  ;
				mUrl += "&[FRDT]="+dtFrom  ; 
				mUrl += "&[TODT]="+dtTo  ;
				// A size of zero or less sends an empty [SIZE] value: size 0 gives "&[SIZE]=" and
				// size 25 gives "&[SIZE]=25". from is always sent as a number.
				mUrl += "&[SIZE]="+(size > 0 ? size:"") ;
				mUrl += "&[FROM]="+from ;
				
				// "|||" ends the path in both modes, and no [COMPRESS] parameter is sent, yet the
				// reply is still decoded when AppConfig.compress is set.
				mUrl = mUrl + "|||";
				
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][getV2News]url: "+url.toString());
				
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				String strResponse = "";
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][getV2News]response: "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return null;
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][getV2News]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Asks for an item count for a sector and exchange. It returns the text after the first "=" in
	 * the unwrapped reply, so "N=57" gives "57".
	 */
	public static String getImageCount(Map<String, String> param) {
		byte[] response = null;
		String strResponse = null;
		String sectors = param.get("SECTOR_CODE");
		String exchange = param.get("EXCHANGE_CODE");
		try {
			// A missing sector, or "10000" after trimming, is replaced by "10".
			if(sectors == null || (sectors != null && sectors.trim().equals("10000"))) {
				sectors = "10";
			}
			
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url parameter
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]Image?[COUNT]="+sectors+","+exchange;
				// Binary mode adds no suffix and no [COMPRESS] parameter.
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl + "|||" : mUrl;
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][imageCount]url: "+url.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					strResponse = readUrlString(url);
				} else {
					response = readUrlBytes(url);
					strResponse = new String(response, "ISO-8859-1");
				}
				
				// With compress on, the reply is decoded again from bytes, overwriting the text
				// built above. In text mode those bytes come from the string's default-charset
				// encoding; in binary mode they are the raw bytes.
				if(AppConfig.compress) 
					strResponse = NumberFormatter.decode(AppConfig.settings.isTextMode() ? strResponse.getBytes() : response, "", "a").toString();
				
				AppLogger.log("[QcHttpConnectUtil][imageCount]response: "+strResponse);
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else  {
					// There is no minimum-length check before unwrapping here, unlike the other
					// Image requests.
					String[] temp = strResponse.split("\\[\\]");
					String str = temp.length > 1 ? temp[1] : temp[0];
					if(str.startsWith("\r\n"))
						str = str.substring(2, str.length());
					temp = str.split("\\[END\\]");
					strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					// split drops trailing empty strings, so "N=" yields one element and null is
					// returned, while "N=5=6" returns "5".
					temp = strResponse.split("=");
					return (temp.length >= 2) ? temp[1] : null;
				} 
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	/**
	 * Searches by text within the configured market and exchange and returns the unwrapped
	 * payload, or null for a body of 9 characters or fewer.
	 */
	public static String searchImage(Map<String, String> param) throws Exception {
		byte[] response = null;
		String strResponse = null;
		String str = param.get("SEARCH_TEXT");
		String exchange = param.get("EXCHANGE_CODE");
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]Image?[MSEARCH]="+str+"&[EXCHANGE]="+exchange+"&[MARKET]="+AppConfig.market;
				// Text mode asks only for fields 33 and 38 and ends with "|||". Binary mode sends
				// no field list and passes the compress flag instead.
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl + "&[FIELD]=33,38|||" 
						: ((AppConfig.compress) ? mUrl + "&[COMPRESS]=1" : mUrl+"&[COMPRESS]=0");
				
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][imageSearch]Url Address: "+url.toString());
				
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				
				AppLogger.log("[QcHttpConnectUtil][imageSearch]response: "+strResponse);
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return null;
					} else {
						String[] temp = strResponse.split("\\[\\]");
						// Reuses str, which held SEARCH_TEXT, for the unwrapped piece; the search
						// text is not needed once the URL is built.
						str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][imageSearch]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Requests a sorted list for an exchange, starting from the given code, with a summary for the
	 * same exchange, and returns the unwrapped payload or null for a short body.
	 */
	public static String getImageMarket(Map<String, String> param) {
		byte[] response = null;
		String strResponse = null;
		String code = param.get("SYMBOL_CODE");
		String exchange = param.get("EXCHANGE_CODE");
		// This runs before the try block, so a null EXCHANGE_CODE throws NullPointerException
		// straight to the caller. The code "MY" is sent as "KL".
		exchange = (exchange.equals("MY")) ? "KL" : exchange;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]Image?[SORT]=0,19,1,10,0,0,"+exchange+",1,"+code
						+"&[FIELD]=33,38,51,98,56,57,40&[SUMMARY]="+exchange+"&[DELTA]=0";
				// Text mode appends "|||"; binary mode passes the compress flag as [COMPRESS]=1 or
				// 0.
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl + "|||" 
						: ((AppConfig.compress) ? mUrl + "&[COMPRESS]=1" : mUrl + "&[COMPRESS]=0");
				
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][imageMarket]url: "+url.toString());
	
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				
				AppLogger.log("[QcHttpConnectUtil][imageMarket]response: "+strResponse);
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return null;
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][imageMarket]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	/**
	 * Requests quotes for several symbols in one call and returns the unwrapped payload. type
	 * picks the field list from QcParams.imageFields, so it must be a valid index into that array.
	 */
	public static String getImageQuote(String[] symbolCode, int type) {
		byte[] response = null;
		String strResponse = null;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//compile stockcode
				StringBuffer code = new StringBuffer();
				// Joins the codes with commas and no trailing comma, so {"A","B","C"} gives
				// "A,B,C". An empty array gives an empty [LSQUOTE] value.
				for(int i=0; i<symbolCode.length; i++) {
					code.append(symbolCode[i]);
					code.append((i==symbolCode.length-1) ? "" : ",");
				}
				
				//build url
				String field = "[FIELD]=" + QcParams.imageFields[type] + "&[DELTA]=0";
				// Extended-fields mode adds a [FIELD17] list; otherwise nothing extra is sent.
				String field17 = (AppConfig.settings.isExtendedFields()) ? "&[FIELD17]=152,153" : "";
				String compress = (AppConfig.settings.isTextMode()) ? "|||" 
						: ((AppConfig.compress) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");
				// The parts join in a fixed order: session key, [LSQUOTE], the field list with
				// [DELTA]=0, the optional [FIELD17] list, and the mode suffix last.
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]Image?[LSQUOTE]="+code.toString()+"&"+field+field17+compress;
				
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][imageQuote] url : "+url.toString());

				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");

				AppLogger.log("[QcHttpConnectUtil][imageQuote] response : "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return "";
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][imageQuote]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	/**
	 * Requests bid/ask data for one symbol, with depth sent as [LEVEL], and returns the unwrapped
	 * payload or an empty string for a short body.
	 */
	public static String getImageDepth(String symbolCode, int depth) throws Exception {
		byte[] response = null;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]Image?[BIDASK]="+symbolCode+"&[LEVEL]="+depth;
				// Text mode appends "|||"; binary mode passes the compress flag as [COMPRESS]=1 or
				// 0.
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl + "|||" 
						: ((AppConfig.compress) ? mUrl + "&[COMPRESS]=1" : mUrl+"&[COMPRESS]=0");
				
				//build url
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][imageQuote2] url response: "+url.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				String strResponse = "";
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
					
				AppLogger.log("[QcHttpConnectUtil][imageQuote2] depth response : "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return "";
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][imageQuote2]final response2 : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Searches within one sector of an exchange and returns the unwrapped payload, or null for a
	 * short body.
	 */
	public static String searchImageBySector(Map<String, String> param) {
		byte[] response = null;
		String strResponse = null;
		String s = param.get("SEARCH_TEXT");
		String exchange = param.get("EXCHANGE_CODE");
		String sector = param.get("SECTOR_CODE");
		// Only a null sector becomes "10"; unlike getImageCount and getImageSort, "10000" is
		// passed through unchanged.
		sector = (sector == null) ? "10" : sector;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]Image?[SEARCH]=0,2,0,"+sector+",30,0,"+s+","+exchange;
				// Text mode restricts the reply to fields 33 and 38 and ends with "|||"; binary
				// mode sends the compress flag instead.
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl+"&[FIELD]=33,38|||" : ((AppConfig.compress) ? mUrl+"&[COMPRESS]=1" : mUrl+"&[COMPRESS]=0");
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][imageSearch]Url Address: "+url.toString());
				
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				
				AppLogger.log("[QcHttpConnectUtil][imageSearch]response: "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return null;
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][imageSearch]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	/**
	 * Requests one page of a sorted list for a sector, exchange and market and returns the
	 * unwrapped payload. mode selects the path template from QcParams.sortPaths.
	 */
	public static String getImageSort(Map<String, String> param, int mode, boolean isWarrant) {
		byte[] response = null;
		String strResponse = null;
		String sector = param.get("SECTOR_CODE");
		String exchange = param.get("EXCHANGE_CODE");
		String market = param.get("MARKET_CODE");
		String field = "";
		// Warrant lists override the caller's mode with 7 and add four more fields to the list.
		if(isWarrant) {
			mode = 7;
			field = "33,38,39,50,51,55,56,57,98,101,102,132,134,40,58,68,78,88";
		} else {
			field = "33,38,39,50,51,55,56,57,98,101,102,132,134,40";
		}
		try {
			// A missing sector, or "10000" after trimming, is sent as "10".
			if(sector == null || (sector != null && sector.trim().equals("10000"))) {
				sector = "10";
			}
			
			if(market == null) {
				// A missing market falls back to AppConfig.defaultMarketCode.
				market = AppConfig.defaultMarketCode;
			}
			
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url
				String mUrl = "/" + "["+AppConfig.qcSession.getAccessKey()+"]" 
					+ QcParams.sortPaths[mode].replace("%SECTOR", sector).replace("%EXCHANGE", exchange).replace("%COUNT", 20+"").replace("%PAGE", ListState.pageIndex+"")
					+ "&[FIELD]="+field
					+ "&[DELTA]=0&[MARKET]="+market;
				// The template's %SECTOR, %EXCHANGE, %COUNT and %PAGE placeholders were filled
				// above with the sector, the exchange, a fixed count of 20 and
				// ListState.pageIndex. The page fetched therefore depends on that shared static
				// value at call time.
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl + "|||" : (AppConfig.compress) ? mUrl+"&[COMPRESS]=1" : mUrl+"&[COMPRESS]=0";
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);
				AppLogger.log("[QcHttpConnectUtil][imageSort] url : "+url.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else 
					strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][imageSort] response : "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) { // no result found
						return "";
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][imageSort]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	/**
	 * Downloads and decodes an image from an absolute URL, independent of the quote server and
	 * session. It returns null when the stream fails with a swallowed error or when BitmapFactory
	 * cannot decode the data.
	 */
	public static Bitmap loadBitmap(String url) throws Exception {
		Bitmap bm = null;
		InputStream inputStream = null;
		try {
			//build url
			URL imageUrl = new URL(url);
			AppLogger.log("[QcHttpConnectUtil][loadBitmap]url: "+imageUrl.toString());
			
			//send request & read response
			inputStream = imageUrl.openStream();
			// URL.openStream is used directly, so none of the connect timeout or error mapping of
			// readUrlBytes applies here.
			bm = BitmapFactory.decodeStream(inputStream);
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} finally {
			// The stream is closed on every path; an IOException thrown by close reaches the
			// caller, since the method declares Exception.
			if(inputStream != null) { inputStream.close(); }
		}
		// Still null if opening the stream failed with one of the swallowed exception types.
		return bm;
	}
	
	/**
	 * Logs in with key and builds a QcSession that holds the user parameters, the alive timeout
	 * and the key itself as its access key. When mResponse is non-null, the raw reply is appended
	 * to it and also stored in the session.
	 */
	public static QcSession login(String key, StringBuffer mResponse) {
		byte[] response = null;
		String strResponse = "", mUrl = "";
		String userParams = "", alive = "0";
		QcSession session = null;
		try {
			if(AppConfig.host != null) {
				// Binary mode sends this path unchanged. In text mode, "&UseEncryption=1" is added
				// when compress is on, followed by "|||".
				mUrl = "/" + "["+key+"]Login2?" + "ClientApp=mobile&PullMode=1";
				if(!AppConfig.settings.isTextMode()) {
					URL loginUrl = new URL("http", AppConfig.host, AppConfig.port, mUrl);
					AppLogger.log("[QcHttpConnectUtil][login] url :"+loginUrl.toString());
					
					if(AppConfig.settings.isTextMode()) {
						response = readUrlString(loginUrl).getBytes();
					} else {
						response = readUrlBytes(loginUrl);
					}
					
					strResponse = new String(response, "ISO-8859-1");
					AppLogger.log("[QcHttpConnectUtil][login]response: "+strResponse);
					if(ErrorChecker.isErrorResponse(strResponse))
						throw new Exception(strResponse);
					// Appending lets a caller pass a buffer that already holds text and read back
					// the combined result; session.setResponse receives that whole buffer.
					if(mResponse != null) {
						mResponse.append(strResponse);
					}
					
					// The values are read from the raw bytes after the "[UserParams]=" and
					// "[AliveTimeOut]=" labels. A missing timeout defaults to "0", so the
					// session's timeout becomes 0.0.
					userParams = DeviceUtil.extractBytesValue(response, "[UserParams]=", false);
					alive = DeviceUtil.extractBytesValueOrNull(response, "[AliveTimeOut]=", false);
					alive = (alive != null) ? alive : "0";
					session = new QcSession();
					if(mResponse != null)
						session.setResponse(mResponse.toString());
					session.setUserParams(userParams);
					// Double.parseDouble throws NumberFormatException on non-numeric text, which
					// lands in the generic clause below.
					session.setAliveTimeout(Double.parseDouble(alive));
					session.setAccessKey(key);
					
				} else {
					mUrl += (AppConfig.compress) ? "&UseEncryption=1" : "";
					mUrl += "|||";
					URL loginUrl = new URL("http", AppConfig.host, AppConfig.port, mUrl);
					AppLogger.log("[QcHttpConnectUtil][login] url : "+loginUrl.toString());
					
					strResponse = readUrlString(loginUrl);
					AppLogger.log("[QcHttpConnectUtil][login] response : "+strResponse);
					
					if(ErrorChecker.isErrorResponse(strResponse))
						throw new Exception(strResponse);
					
					if(mResponse != null)
						mResponse.append(strResponse);
					
					// Text-mode counterpart: the same two labels are read from the decoded string
					// instead of the bytes.
					userParams = DeviceUtil.extractTextValue(strResponse, "[UserParams]=", false);
					alive = DeviceUtil.extractTextValueOrNull(strResponse, "[AliveTimeOut]=", false);
					alive = (alive != null) ? alive : "0";
					session = new QcSession();
					if(mResponse != null)
						session.setResponse(mResponse.toString());
					session.setUserParams(userParams);
					session.setAliveTimeout(Double.parseDouble(alive));
					session.setAccessKey(key);
				}
				return session;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		// Reached when an EOF, encoding, I/O or null-pointer failure was swallowed; loginDefault
		// returns this null, and callers store it as AppConfig.qcSession.
		return null;
	}
	
	/**
	 * Requests news, with the caller's query string appended right after "News?", and returns the
	 * unwrapped payload or null for a short body.
	 */
	public static String getNewsAll(String param) throws Exception {
		byte[] response = null;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				//build url
				String url = "/" + "["+AppConfig.qcSession.getAccessKey()+"]News?"+param;
				// Text mode appends "|||"; binary mode passes the compress flag as [COMPRESS]=1 or
				// 0.
				url = (AppConfig.settings.isTextMode()) ? url + "|||" 
						: ((AppConfig.compress) ? url + "&[COMPRESS]=1" : url + "&[COMPRESS]=0");
				URL newsUrl = new URL("http", AppConfig.host, AppConfig.port, url);
				AppLogger.log("[QcHttpConnectUtil][newsAll]url : "+newsUrl.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(newsUrl).getBytes();
				} else {
					response = readUrlBytes(newsUrl);
				}
				String strResponse = "";
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][newsAll]response : "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return null;
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][newsAll]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Same flow as getNewsAll, except that a comma is inserted before param, so param "X" gives
	 * "News?,X".
	 */
	public static String getNewsUpdate(String param) throws Exception {
		byte[] response = null;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				//build url
				String url = "/" + "["+AppConfig.qcSession.getAccessKey()+"]News?"+","+param;
				url = (AppConfig.settings.isTextMode()) ? url + "|||" 
						: (AppConfig.compress) ? url + "&[COMPRESS]=1" : url + "&[COMPRESS]=0";
				URL newsUrl = new URL("http", AppConfig.host, AppConfig.port, url);
				AppLogger.log("[QcHttpConnectUtil][newsUpdate]url: "+newsUrl.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(newsUrl).getBytes();
				} else {
					response = readUrlBytes(newsUrl);
				}
				String strResponse = "";
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][newsUpdate]response: "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return null;
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][newsUpdate]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Performs a GET on url and returns the full body as bytes. It releases stream and connection
	 * on every path and maps each failure type to a fixed ERROR_ message.
	 */
	private static byte[] readUrlBytes(URL url) throws Exception {
		InputStream is = null;
		ByteArrayOutputStream bao = null;
		HttpURLConnection urlConnection = null;
		byte[] data = null;
		try {
			// Build.VERSION.SDK is a string, so it is parsed first. On API levels below 8, HTTP
			// keep-alive is switched off process-wide through a system property.
			if(Integer.parseInt(Build.VERSION.SDK) < 8) { 
				System.setProperty("http.keepAlive", "false"); 
			}
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			// Only the connect timeout is set, at 8000 ms; reads have no timeout here.
			urlConnection.setConnectTimeout(8000);
			// getResponseCode sends the request and reads the status line, so the request goes out
			// here, before getInputStream is called.
			AppLogger.log("debug: readurldata() responseCode="+urlConnection.getResponseCode());
			
			is = urlConnection.getInputStream();
			// Each read uses a buffer of the size available without blocking, or 1024 when that is
			// 0; for example, 300 bytes available gives 300-byte reads.
			int count = (is.available() > 0) ? is.available() : 1024;
			
			// For a ByteArrayInputStream, one read of count bytes fills data, which is sized to
			// count.
			if (is instanceof ByteArrayInputStream)  {
				data = new byte[count];
				is.read(data, 0, data.length);
			} else {
				bao = new ByteArrayOutputStream();
				byte[] byteArray = new byte[count];
				int ch = 0;
				// Reads until end of stream, appending only the ch bytes actually read in each
				// round.
				while((ch=is.read(byteArray,0,count))!=-1)
				{
					bao.write(byteArray, 0, ch);
				}
				data = bao.toByteArray();
			}
		} catch (EOFException e) {
			e.printStackTrace();
			// Caught before IOException because EOFException is its subtype; the reader turns it
			// into ERROR_9997.
			throw new EOFException("ERROR_9997-Fail To Retrieve Data.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} catch (IOException e) {
			e.printStackTrace();
			// Network errors, as judged by ErrorChecker.isNetworkError, keep their message so
			// callers can match them and log in again; every other I/O failure becomes ERROR_9998.
			if(ErrorChecker.isNetworkError(e.getMessage()))
				throw e;
			else
				throw new IOException("ERROR_9998-Network/Server Not Reachable.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new NullPointerException("ERROR_9995-Fail To Retrieve Data.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} catch (Exception e) {
			// The same pass-through-or-ERROR_9999 choice the callers make, but without printing a
			// trace.
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} finally {
			// The buffer, stream and connection are released in that order, whether the read
			// succeeded or threw.
			if(bao != null) {
				bao.close();
			}
			if(is != null) {
				is.close();
			}
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}
	
	/**
	 * Text-mode counterpart of readUrlBytes. It returns the body decoded with the platform default
	 * charset, may stop reading once an "[END]" marker is seen, and can trigger one re-login after
	 * a non-network failure.
	 */
	private static String readUrlString(URL url) throws Exception {
		InputStream is = null;
		ByteArrayOutputStream bao = null;
		HttpURLConnection urlConnection = null;
		String s = "";
		byte[] buffer = null;
		try {
			if(Integer.parseInt(Build.VERSION.SDK) < 8) { 
				System.setProperty("http.keepAlive", "false"); 
			}
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(8000);
			is = urlConnection.getInputStream();
			
			// Buffer sizing matches readUrlBytes: the available count, or 1024 when that is 0.
			int count = (is.available() > 0) ? is.available() : 1024;
			if (is instanceof ByteArrayInputStream)  {
				buffer = new byte[count];
				is.read(buffer, 0, buffer.length);
				s = new String(buffer);
			} else {
				bao = new ByteArrayOutputStream();
				byte[] byteArray = new byte[count];
				int ch = 0;
				boolean isEnd = false;
				// stop reading once the chunk just read contains the [END] marker
				while(!isEnd && (ch=is.read(byteArray,0,count))!=-1)	{
					// Only the ch bytes just read are appended, but the marker test on the next
					// line converts the whole buffer.
					bao.write(byteArray, 0, ch);
					// Once "[END]" is found, the loop stops without waiting for end of stream, so
					// a reply that ends in that marker returns as soon as it arrives.
					isEnd = new String(byteArray).indexOf("[END]") != -1;
				}	
				buffer = bao.toByteArray();
				// Converted with the platform default charset; callers that need bytes call
				// getBytes on this string again.
				s = new String(buffer);
			}
		} catch (EOFException e) {
			e.printStackTrace();
			throw new EOFException("ERROR_9997-Fail To Retrieve Data.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				throw e;
			else {
				AppLogger.log("debug: readurldata2() responseCode="+urlConnection.getResponseCode());
				AppLogger.log("debug: readurldata2() errorStream="+urlConnection.getErrorStream());
				// A status strictly above 400 starts loginDefault, for example 401 or 500 but not
				// 400, and its result replaces AppConfig.qcSession. The finally clause clears the
				// flag even if login throws. The ERROR_9998 exception is still thrown afterwards,
				// so this request is not repeated.
				if(urlConnection.getResponseCode() > 400 && !isRelogging) {
					isRelogging = true;
					try {
						AppConfig.qcSession = loginDefault();
					} finally {
						isRelogging = false;
					}
				}
				throw new IOException("ERROR_9998-Network/Server Not Reachable.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new NullPointerException("ERROR_9995-Fail To Retrieve Data.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} catch (Exception e) {
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} finally {
			// Only the stream and connection are released here; the ByteArrayOutputStream holds no
			// outside resource.
			if(is != null) {
				is.close();
			}
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return s;
	}

	/**
	 * Creates a session from a fresh key: getNewKey in new-key mode, otherwise getKey. The key is
	 * fetched before login runs, and a null key from a swallowed failure is passed to login as it
	 * is.
	 */
	public static QcSession loginDefault() {
		return login((AppConfig.settings.isNewKeyMode()) ? getNewKey() : getKey(), null);
	}

	/**
	 * Requests sector data and returns the unwrapped payload, or an empty string for a short body.
	 */
	public static String getSectorFast(String param) throws Exception {
		byte[] response = null;
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//build url
				QcParams.setSector(param);
				// setSector(param) must run first, because the path is read back from QcParams'
				// shared state rather than built from param here.
				String mUrl = "/[" + AppConfig.qcSession.getAccessKey() + "]" + QcParams.getSectorPath();
				mUrl = (AppConfig.settings.isTextMode()) ? mUrl+"|||" : 
						((AppConfig.compress) ? mUrl+"&[COMPRESS]=1" : mUrl+"&[COMPRESS]=0");
				URL url = new URL("http", AppConfig.host, AppConfig.port, mUrl);	
				AppLogger.log("[QcHttpConnectUtil][sectorFast]URL: "+url.toString());
					
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				String strResponse = "";
				if(AppConfig.compress)
					strResponse = NumberFormatter.decode(response, "", "a").toString();
				else
					strResponse = new String(response, "ISO-8859-1");
				AppLogger.log("[QcHttpConnectUtil][sectorFast]response: "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else if(strResponse != null) {
					if(strResponse.length() <= 9) {
						return "";
					} else {
						String[] temp = strResponse.split("\\[\\]");
						String str = temp.length > 1 ? temp[1] : temp[0];
						if(str.startsWith("\r\n")) {
							str = str.substring(2, str.length());
						}
						temp = str.split("\\[END\\]");
						strResponse = (temp[0].endsWith("\r\n")) ? temp[0].substring(0, temp[0].length()-2) : temp[0];
					}
				}
				AppLogger.log("[QcHttpConnectUtil][sectorFast]final response : "+strResponse);
				return strResponse;
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw e;
			else
				throw new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	/**
	 * Requests count time-and-sales records for a symbol, starting at start, and returns the
	 * decoded body without unwrapping. Symbol "1234" with start 0 and count 20 gives
	 * "...[T]=1234,0,0,0,0,20".
	 */
	public static String getTransactionTimeSales(String symbol, int start, int count) {
		byte[] response = null;
		String mUrl = "", mTextMode = "";
		try {
			if(AppConfig.host != null) {
				if(AppConfig.qcSession == null)
					AppConfig.qcSession = loginDefault();
				
				//drop a trailing "D" from the symbol
				if(symbol.length() > 1 && symbol.toUpperCase().endsWith("D"))
					symbol = symbol.substring(0, symbol.length()-1);
				
				// As in getBusinessDoneFeed, a trailing "D" or "d" has already been cut from
				// symbols longer than one character, and the URL is one absolute string ending in
				// "&|||" or a [COMPRESS] flag.
				mUrl = "http://" + AppConfig.host + ":" + AppConfig.port + "/[" + AppConfig.qcSession.getAccessKey() + "]TRANSACT?[T]=" + symbol + ",0,0,0," + start +"," + count;
				mTextMode = (AppConfig.settings.isTextMode()) ? "&|||" 
						: ((AppConfig.compress) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");
				
				//build url
				URL url = new URL(mUrl + mTextMode);
				AppLogger.log("[QcHttpConnectUtil][transactionTimeSales] url response: "+url.toString());
				
				//send request & read response
				if(AppConfig.settings.isTextMode()) {
					response = readUrlString(url).getBytes();
				} else {
					response = readUrlBytes(url);
				}
				String strResponse = "";
					if(AppConfig.compress)
						strResponse = NumberFormatter.decode(response, "", "a").toString();
					else
						strResponse = new String(response, "ISO-8859-1");
				
				AppLogger.log("[QcHttpConnectUtil][transactionTimeSales] Transac response : "+strResponse);
				
				if(ErrorChecker.isAuthError(strResponse)) {
					throw new FailedAuthenicationException(strResponse);
				} else if(ErrorChecker.isErrorResponse(strResponse)) {
					throw new Exception(strResponse);
				} else {
					return strResponse;
				}
			} else {
				throw new Exception("ERROR_9992-Invalid QC URL Request.");
			}
		} catch (FailedAuthenicationException e) {
			e.printStackTrace();
			if(ErrorChecker.isAuthError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw sneakyThrow(new MalformedURLException("ERROR_9996-Invalid URL Request."));
		} catch (IOException e) {
			e.printStackTrace();
			if(ErrorChecker.isNetworkError(e.getMessage()))
				AppConfig.qcSession = loginDefault();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if(ErrorChecker.shouldRethrow(e.getMessage()))
				throw sneakyThrow(e);
			else
				throw sneakyThrow(new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks."));
		}
		return null;
	}
	
	// rethrows any exception unchanged from methods that do not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the exception is thrown untouched. Because T is
		// inferred as RuntimeException at each call site, the compiler asks for no throws clause,
		// and the RuntimeException return type lets callers write "throw sneakyThrow(...)" so the
		// branch counts as ending.
		throw (T) thrown;
	}

	/**
	 * Sends an order request (submit, revise or cancel, as its fields say) to the trading server; returns the reply,
	 * or null when the server could not be reached.
	 */
	public static String getRequestIDSS(Map<String, Object> request) throws FailedAuthenicationException {
		// Unlike the other request methods here, this one builds no URL, session key or mode
		// suffix. It hands the map to ApiClient.post with "Order" as the first argument and
		// returns that result as is.
		return ApiClient.post("Order", request);
	}
}
