package com.valrotia.android.stock;

import com.valrotia.android.stock.util.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared background thread that watches the user's trading session. Every poll interval (AppConfig.pollInterval
 * seconds) it asks the trading server about the session and hands the answer to the screen that listens, as a list:
 * user name, message, status ("0" while the session lives). When the server refuses the session (it expired, or the
 * user logged in elsewhere) the status is not "0" and the stream stops; the screen then ends the session.
 * While paused it neither asks nor tells.
 */
public class QuoteStream extends Poller {

	/** Told the session's status: [0] user name, [1] message, [2] status, "0" when the session is alive. */
	public interface QuoteListener {
		void onStatusReceived(List<String> status);
	}

	private final String userName;
	private final String userParam;
	private volatile byte[] userParamBytes;
	private volatile QuoteListener listener;

	public QuoteStream(String userName, String userParam) {
		super("QuoteStream");
		this.userName = userName;
		this.userParam = userParam;
	}

	/** Sends the session in binary form (settings' user param in bytes) instead of the text user param. */
	public void setUserParamBytes(byte[] bytes) {
		userParamBytes = bytes;
	}

	public void setListener(QuoteListener listener) {
		this.listener = listener;
	}

	@Override
	protected int interval() {
		return AppConfig.pollInterval;
	}

	@Override
	protected void poll() {
		Map<String, Object> fields = new HashMap<String, Object>();
		if (userParamBytes != null) {
			fields.put("USERPARAMINBYTE", userParamBytes);
		} else {
			fields.put("USERPARAM", userParam);
		}
		List<String> status = new ArrayList<String>();
		status.add(userName);
		try {
			String reply = ApiClient.fetchTradeClient(fields);
			if (reply == null) {
				// not reached, or the call refused: the session is asked about again next time
				return;
			}
			status.add(ResponseParser.getMessage(reply));
			status.add(ResponseParser.getStatus(reply));
		} catch (FailedAuthenicationException e) {
			AppLogger.log("[QuoteStream] session refused: " + e.getMessage());
			status.add(e.getMessage());
			status.add("ERROR_1040");
			stopped = true;
		}
		QuoteListener current = listener;
		if (current != null && !paused) {
			current.onStatusReceived(status);
		}
	}
}
