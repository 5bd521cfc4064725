package com.valrotia.android.stock.util;

import com.valrotia.android.stock.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The addresses of the fundamentals pages: the Capital IQ page of a stock (settings' Capital IQ URL) and the
 * fundamentals' category and report pages (settings' fundamental URL, paths /category and /report). The parameters
 * go in the query, URL-encoded.
 */
public class FundamentalRequests {

	public static String buildCapitalIQUrl(String stockCode, String brokerCode, String userName, String packageId) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("STOCK_CODE", stockCode);
		params.put("BROKER_CODE", brokerCode);
		params.put("USERNAME", userName);
		params.put("PACKAGE_ID", packageId);
		return AppConfig.settings.getCapitalIQUrl() + query(params);
	}

	/** The page of a category (PARAM_FC_CATEGORY) of the stock's fundamentals. */
	public static String getCategoryUrl(Map<String, String> params) {
		return AppConfig.settings.getFundamentalUrl() + "/category" + query(params);
	}

	/** The report (PARAM_FC_RPT_TYPE) for the period (PARAM_FC_RPT_PERIOD) of the stock's fundamentals. */
	public static String getReportUrl(Map<String, String> params) {
		return AppConfig.settings.getFundamentalUrl() + "/report" + query(params);
	}

	private static String query(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
				if (param.getValue() != null) {
					query.append(query.length() == 0 ? "?" : "&").append(param.getKey()).append('=')
							.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
