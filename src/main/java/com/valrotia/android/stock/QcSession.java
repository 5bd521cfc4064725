package com.valrotia.android.stock;

/**
 * A login on the quote server (QcHttpConnectUtil.login): the access key every request carries, the user params and
 * the alive timeout, in seconds, after which the server forgets an idle key.
 */
public class QcSession {

	private final String server;
	private String response;
	private String userParams;
	private double aliveTimeout;
	private String accessKey;

	public QcSession() {
		server = "http://" + AppConfig.host + ":" + AppConfig.port;
	}

	/** The quote server this session lives on. */
	public String getServer() {
		return server;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getUserParams() {
		return userParams;
	}

	public void setUserParams(String userParams) {
		this.userParams = userParams;
	}

	public double getAliveTimeout() {
		return aliveTimeout;
	}

	public void setAliveTimeout(double aliveTimeout) {
		this.aliveTimeout = aliveTimeout;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
}
