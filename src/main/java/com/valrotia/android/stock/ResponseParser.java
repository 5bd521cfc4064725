package com.valrotia.android.stock;

import com.valrotia.android.stock.model.AtpResponse;
import com.valrotia.android.stock.model.BrokerInfo;
import com.valrotia.android.stock.model.DerivativePortfolio;
import com.valrotia.android.stock.model.DerivativeSummary;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.HoldingPosition;
import com.valrotia.android.stock.model.OrderRule;
import com.valrotia.android.stock.model.OrderTypeInfo;
import com.valrotia.android.stock.model.PaymentConfig;
import com.valrotia.android.stock.model.PortfolioHolding;
import com.valrotia.android.stock.model.PositionEntry;
import com.valrotia.android.stock.model.SummaryInfo;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.model.TradeOrder;
import com.valrotia.android.stock.model.Watchlist;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the replies of the trading server "ATP" (util.ApiClient).
 * <p>
 * A reply is text in ISO-8859-1, in rows ended by CRLF, of four kinds:
 * <ul>
 * <li>{@code [Key]=value} property rows (the login reply, read also as java.util.Properties; trade limits; keys);</li>
 * <li>{@code (=Name|Name|...|} a header row naming the fields of the data rows after it;</li>
 * <li>{@code 1)=value|value|...|}, {@code 2)=...} numbered data rows, one per record, each field ended by '|';</li>
 * <li>{@code )=status|message|extra|} the summary row, last. Status 0 is success (the trade password check answers
 * 200); a refusal has status {@code ERROR_<code>} and the text as message. An order refusal is
 * {@code )=ERROR_<code>||<text>} (the order screen shows what follows "||" up to the row's end). Other statuses
 * (1109 wrong trade password, 1 wrong OTP) carry their text as message.</li>
 * </ul>
 * An unknown or expired session or login key is answered with HTTP 401. The data rows per call, in field order:
 * <ul>
 * <li>Handshake: Modulus|Exponent (hex)|RandomNum|KeyId. PublicKey: Modulus|Exponent. ExchangeKey: KeyId|Expiry.
 * UserKey: [UserKey] (Base64, AES-sealed). SessionKey: [SessionKey].</li>
 * <li>Login: [UserParam] [ParamString] [SenderCode] [BrokerCode] [ClientCode] [ClientName]; Y/N flags [ChangePassword]
 * [ChangePin] [TradeBlocked] [PasswordExpired] [DMAFlag]; [AccountType_&lt;code&gt;]=label, [TradeCfg_&lt;key&gt;],
 * [QuoteCfg_&lt;exchange&gt;] (the fundamentals the user may open there: 1/0 for synopsis, company info,
 * announcement, key person, shareholding, financial report); [MapPaymentCode]=code,code; [Auth_Locked] [Auth_TradeAccount] [Auth_PendingLink]
 * [Auth_OneKey] (Y/N) [Auth_Mobile] [Auth_Devices]=id,id; [CurrencyRate]=From|To|BuyRate|SellRate|Unit| (the rates
 * are for Unit of From); rows
 * ExchangeCode (as the subscription list names it)|Currency|TradeExchangeCode (the order pad takes its order types and validities from [TradeCfg_OrderTypes]
 * and [TradeCfg_Validity], and what a revision may change from [TradeCfg_ReviseFlags_&lt;exchange&gt;], e.g. P,Q-: the price,
 * and the quantity down; the names of its trigger types and trigger directions from [TradeCfg_TriggerTypes] and
 * [TradeCfg_TriggerDirections]; what each order type takes, in new orders and revisions alike, from
 * [OrderRule]=OrderType|Validities|Price|Quantity|TriggerPrice|TriggerType|TriggerDirection|TrailStep (Y/N, the pad's
 * fields)|DisclosedQtyValidities|MinQtyValidities (the validities in which a disclosed or a minimum quantity may be
 * given; empty: none)| rows, which also decide the pad's rows an order type shows; the Currency is the one the pad
 * offers on the exchange when the account's mode has no payment row); then [PaymentCfg_Payment]=Exchange|Mode (B or
 * Def)|PaymentTypes,..|Currencies,..| and [PaymentCfg_Holding]=Exchange|PaymentType|Buy|Sell| (Y/N: whether an order
 * so paid may buy, may sell; the exchange's payment types when the account's mode has no payment row) rows to the
 * end.</li>
 * <li>TradeClient: AccountNo|BranchCode|BrokerCode|ClientCode|ClientName|SenderCode|ExchangeCode|AccountType|Currency|
 * TradeExchangeCodes (comma-separated)|TradingLimit (Y: one trading limit, N: a buy and a sell limit, where the
 * exchange's [TradeCfg_LimitType_&lt;market&gt;] is 3).</li>
 * <li>TradeStatus, TradeHistory: TicketNo ({uuid})|OrderNo|AccountNo|SymbolCode (CODE.TRADECODE)|Action|OrderType|
 * Validity|StatusCode (0 new, 2 filled, 4 cancelled, 5 replaced, 8 rejected, C expired)|StatusText|Price|Quantity|
 * Matched|Unmatched|MatchedPrice|PaymentType|Currency|OrderDate|LastUpdated (both yyyyMMddHHmmss.SSS)|StockName|
 * LotSize|OrderSource (a code that [TradeCfg_Source_&lt;code&gt;] names)|Remarks|TriggerPriceType|TriggerPriceDirection|
 * TriggerStep.</li>
 * <li>Order (SYMBOL_CODE in the trade code form CODE.TRADECODE): TicketNo|OrderNo|StatusCode. TradeLimit: [Trading Limit]
 * [Buy Limit] [Sell Limit] [Cash].</li>
 * <li>Holdings (VIEW_MODE 1 the stocks on hand, 0 the stocks sold): SymbolCode (CODE.TRADECODE)|Quantity|Available|
 * AvgPrice|Currency|ViewMode (the exchange type the portfolio keeps per view)|QtySold (all of it from the holding: the
 * broker takes no short sale)|AggrBuyPrice|AggrSellPrice (also the average sell price)|RealisedGl|RealisedGlPercent|
 * LotSize|InvestmentPortfolio (the payment type)|Brokerage. DerivativeHoldings: SymbolCode|GrossBuy|GrossSell|
 * BfBuy|BfSell|DayBuy|DaySell|Nett|AvgPrice (of the open side)|UnrealisedPl|Currency|RealisedPl|CurrencyRate.
 * DerivativeSummary: [TotalBuyValue] [TotalSellValue] [TotalMarketValue] [TotalCost] [TotalUnrealisedGl]
 * [TotalGlPercent] [CashBalance] [TotalVirtualPl] [TotalBrokerage] [TotalFees] [TotalTax] [TotalVirtualGl] [TotalRate]
 * [TotalAvg]. DerivativePositions: Symbol|Side (B/S)|Quantity|Price|Unrealised, then [AvgBuyPrice] [AvgSellPrice]
 * [TotalBuyQty] [TotalSellQty] [TotalUnrealised] of these positions.</li>
 * <li>Watchlists: Id|Name. WatchlistDetails: SymbolCode (CODE.EXCHANGE).</li>
 * <li>AccountInfo: [9] hint question, [P] mail address. ForgetPin: [/] the new PIN (the new password for FORGET_TYPE 0), 0 when the answer was wrong.
 * PreLogin: [PRE_LOGIN_TOKEN] [STATUS_CODE] (0 when done) [STATUS_MSG].</li>
 * </ul>
 */
public class ResponseParser {

	private static final String DATE_FORMAT = "yyyyMMddHHmmss.SSS";

	/** The fields of the summary row; an empty array when there is none. */
	private static String[] summary(String reply) {
		String[] fields = new String[0];
		for (String row : reply.split("\r\n")) {
			if (row.startsWith(")=")) {
				fields = row.substring(2).split("\\|", -1);
			}
		}
		return fields;
	}

	public static String getStatus(String reply) {
		String[] fields = summary(reply);
		return fields.length > 0 ? fields[0] : null;
	}

	public static String getMessage(String reply) {
		String[] fields = summary(reply);
		return fields.length > 1 ? fields[1] : null;
	}

	/** Null when the call succeeded, else the server's text. */
	public static String getErrorMessage(String reply) {
		String[] fields = summary(reply);
		if (fields.length == 0 || fields[0].equals("0") || fields[0].equals("200")) {
			return null;
		}
		if (fields.length > 2 && fields[1].isEmpty()) {
			return fields[2];
		}
		return fields.length > 1 ? fields[1] : fields[0];
	}

	/** The numbered data rows, split into fields. */
	public static List<String[]> parseRows(String reply) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String row : reply.split("\r\n")) {
			int start = row.indexOf(")=");
			if (start > 0 && row.substring(0, start).matches("\\d+")) {
				String data = row.substring(start + 2);
				rows.add((data.endsWith("|") ? data.substring(0, data.length() - 1) : data).split("\\|", -1));
			}
		}
		return rows;
	}

	/** The [Key]=value rows, keys without brackets. */
	public static Map<String, String> parseKeyValues(String reply) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String row : reply.split("\r\n")) {
			int end = row.indexOf("]=");
			if (row.startsWith("[") && end > 0 && !values.containsKey(row.substring(1, end))) {
				values.put(row.substring(1, end), row.substring(end + 2));
			}
		}
		return values;
	}

	private static Map<String, String> prefixed(String reply, String prefix) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : parseKeyValues(reply).entrySet()) {
			if (entry.getKey().startsWith(prefix + "_")) {
				values.put(entry.getKey().substring(prefix.length() + 1), entry.getValue());
			}
		}
		return values;
	}

	/** The fields of each [key]=field|field|..| row. */
	private static List<String[]> repeated(String reply, String key) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String row : reply.split("\r\n")) {
			if (row.startsWith("[" + key + "]=")) {
				rows.add(row.substring(key.length() + 3).split("\\|", -1));
			}
		}
		return rows;
	}

	private static List<String> list(String csv) {
		List<String> items = new ArrayList<String>();
		if (csv != null && csv.length() > 0) {
			items.addAll(Arrays.asList(csv.split(",")));
		}
		return items;
	}

	private static java.util.Date date(String text) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			AppLogger.log("ATP date " + text + ": " + e);
			return null;
		}
	}

	/** The code part of "CODE.EXCHANGE". */
	private static String code(String symbolCode) {
		int dot = symbolCode.lastIndexOf('.');
		return dot == -1 ? symbolCode : symbolCode.substring(0, dot);
	}

	// ---- handshake ---------------------------------------------------------------------------------------------------

	public static AtpResponse parseHandshake(String reply) {
		String[] row = parseRows(reply).get(0);
		AtpResponse response = new AtpResponse();
		response.setModulus(row[0]);
		response.setExponent(row[1]);
		response.setRandomNumber(row[2]);
		response.setPublicKeyId(row[3]);
		return response;
	}

	// ---- login -------------------------------------------------------------------------------------------------------

	/** Account type code to label. */
	public static Map<String, String> parseAccountTypes(String reply) {
		return prefixed(reply, "AccountType");
	}

	/** The trading rules; the order book's tables among them (Status_&lt;code&gt;, Filter_&lt;label&gt;, Source_&lt;code&gt;) go to AppLogger. */
	public static Map<String, String> parseTradeConfig(String reply) {
		Map<String, String> config = prefixed(reply, "TradeCfg");
		for (Map.Entry<String, String> entry : config.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("Status_")) {
				AppLogger.orderStatusNames().put(key.substring(7), entry.getValue());
			} else if (key.startsWith("Filter_")) {
				AppLogger.filterStatusCodes().put(key.substring(7), list(entry.getValue()));
			} else if (key.startsWith("Source_")) {
				AppLogger.orderSourceNames().put(key.substring(7), entry.getValue());
			}
		}
		return config;
	}

	/** Exchange code to quote feed (R real time, D delayed). */
	public static Map<String, String> parseQuoteSettings(String reply) {
		return prefixed(reply, "QuoteCfg");
	}

	public static List<String> parsePaymentCodes(String reply) {
		return list(parseKeyValues(reply).get("MapPaymentCode"));
	}

	/** Must change password, must change PIN, trading blocked, password expired. */
	public static boolean[] parseBoolFlags(String reply) {
		Map<String, String> values = parseKeyValues(reply);
		String[] keys = { "ChangePassword", "ChangePin", "TradeBlocked", "PasswordExpired" };
		boolean[] flags = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++) {
			flags[i] = "Y".equals(values.get(keys[i]));
		}
		return flags;
	}

	/** The user's exchanges; the currency rate rows go to rateRows, for parseBrokers. */
	public static List<Exchange> parseExchanges(String reply, StringBuffer rateRows) {
		for (String row : reply.split("\r\n")) {
			if (row.startsWith("[CurrencyRate]=")) {
				rateRows.append(row).append("\r\n");
			}
		}
		List<Exchange> exchanges = new ArrayList<Exchange>();
		Map<String, String> trading = prefixed(reply, "TradeCfg");
		List<OrderRule> rules = new ArrayList<OrderRule>();
		List<OrderTypeInfo> infos = new ArrayList<OrderTypeInfo>();
		for (String[] fields : repeated(reply, "OrderRule")) {
			OrderRule rule = new OrderRule();
			rule.setOrderType(fields[0]);
			rule.setValidities(list(fields[1]));
			rule.setPriceEnabled("Y".equals(fields[2]));
			rule.setQuantityEnabled("Y".equals(fields[3]));
			rule.setTriggerPriceEnabled("Y".equals(fields[4]));
			rule.setTriggerTypeEnabled("Y".equals(fields[5]));
			rule.setTriggerDirectionEnabled("Y".equals(fields[6]));
			rule.setTrailStep("Y".equals(fields[7]));
			rule.setDisclosedQtyAllowed(fields[8].length() > 0);
			rule.setDisclosedQtyValidities(list(fields[8]));
			rule.setMinQtyAllowed(fields[9].length() > 0);
			rule.setMinQtyValidities(list(fields[9]));
			rules.add(rule);
			// the pad's rows the order type fills: trigger price, expiry date, disclosed and minimum quantity, trigger
			// type, trigger direction
			OrderTypeInfo info = new OrderTypeInfo();
			info.setOrderType(fields[0]);
			info.setShowsFirstRow(rule.isTriggerPriceEnabled());
			info.setShowsGtd(rule.getValidities().contains("GTD"));
			info.setShowsThirdRow(rule.isDisclosedQtyAllowed() || rule.isMinQtyAllowed());
			info.setShowsBidRow(rule.isTriggerTypeEnabled());
			info.setShowsAskRow(rule.isTriggerDirectionEnabled());
			infos.add(info);
		}
		for (String[] row : parseRows(reply)) {
			Exchange exchange = new Exchange();
			exchange.setExchangeCode(row[0]);
			exchange.setTradeExchangeCode(row[2]);
			exchange.setCurrencyCode(row[1]);
			exchange.setOrderTypes(list(trading.get("OrderTypes")));
			exchange.setAltOrderTypes(list(trading.get("OrderTypes")));
			exchange.setValidities(list(trading.get("Validity")));
			exchange.setAltValidities(list(trading.get("Validity")));
			exchange.setOrderFlags(list(trading.get("ReviseFlags_" + row[0])));
			exchange.setOrderTypeRules(rules);
			exchange.setAltOrderTypeRules(rules);
			exchange.setOrderTypeInfos(infos);
			exchange.setTriggerTypes(list(trading.get("TriggerTypes")));
			exchange.setAccountList(list(trading.get("TriggerDirections")));
			exchange.setCurrencies(list(row[1]));
			for (String[] fields : repeated(reply, "PaymentCfg_Holding")) {
				if (fields[0].equals(row[0])) {
					HoldingPosition position = new HoldingPosition();
					position.setPaymentType(fields[1]);
					position.setBuyAllowed("Y".equals(fields[2]));
					position.setSellAllowed("Y".equals(fields[3]));
					exchange.getHoldingPositions().add(position);
					exchange.getPaymentTypes().add(fields[1]);
				}
			}
			exchange.setIsPaymentEnabled(!exchange.getPaymentTypes().isEmpty());
			exchange.setName(row[0]);
			exchange.setDisplayName(row[0]);
			exchanges.add(exchange);
		}
		return exchanges;
	}

	/** The currency rates of the [CurrencyRate] rows. */
	public static List<BrokerInfo> parseBrokers(String rateRows) {
		List<BrokerInfo> rates = new ArrayList<BrokerInfo>();
		for (String[] fields : repeated(rateRows, "CurrencyRate")) {
			BrokerInfo rate = new BrokerInfo();
			rate.setFromCurrency(fields[0]);
			rate.setToCurrency(fields[1]);
			rate.setBuyRate(Double.parseDouble(fields[2]));
			rate.setSellRate(Double.parseDouble(fields[3]));
			rate.setUnit(fields[4]);
			rates.add(rate);
		}
		return rates;
	}

	/** The [PaymentCfg_Payment] rows, keyed "EXCHANGE|MODE". */
	public static Map<String, PaymentConfig> parsePaymentConfigs(String reply) {
		Map<String, PaymentConfig> configs = new HashMap<String, PaymentConfig>();
		for (String[] fields : repeated(reply, "PaymentCfg_Payment")) {
			PaymentConfig config = new PaymentConfig();
			config.setCode(fields[1]);
			config.setPaymentTypes(list(fields[2]));
			config.setCurrencyCsv(fields[3]);
			config.setCurrencies(list(fields[3]));
			configs.put(fields[0] + "|" + fields[1], config);
		}
		return configs;
	}

	/** The user's second-factor state, into AppConfig.sessionAuth. */
	public static void parseSettings(String reply) {
		Map<String, String> values = prefixed(reply, "Auth");
		AppConfig.sessionAuth.setLocked("Y".equals(values.get("Locked")));
		AppConfig.sessionAuth.setTradeAccount("Y".equals(values.get("TradeAccount")));
		AppConfig.sessionAuth.setPendingLink("Y".equals(values.get("PendingLink")));
		AppConfig.sessionAuth.setOneKeyRegistered("Y".equals(values.get("OneKey")));
		AppConfig.sessionAuth.setMobileNumber(values.get("Mobile"));
		AppConfig.sessionAuth.setDeviceList(list(values.get("Devices")));
	}

	/** The OneKey token settings, into AppConfig.oneKeyConfig. */
	public static void parseExtraConfig(String reply) {
		Map<String, String> values = prefixed(reply, "OneKey");
		AppConfig.oneKeyConfig.setEnabled("Y".equals(values.get("Enabled")));
		AppConfig.oneKeyConfig.setBypassed("Y".equals(values.get("Bypassed")));
		AppConfig.oneKeyConfig.setTokenRequired("Y".equals(values.get("TokenRequired")));
	}

	// ---- accounts, orders, holdings ----------------------------------------------------------------------------------

	public static List<TradeAccount> parseTradeAccounts(String reply) {
		List<TradeAccount> accounts = new ArrayList<TradeAccount>();
		for (String[] row : parseRows(reply)) {
			TradeAccount account = new TradeAccount();
			account.setAccountNo(row[0]);
			account.setBranchCode(row[1]);
			account.setBrokerCode(row[2]);
			account.setClientCode(row[3]);
			account.setClientName(row[4]);
			account.setSenderCode(row[5]);
			account.setExchangeCode(row[6]);
			account.setAccountType(row[7]);
			account.setCurrency(row[8]);
			account.setExchangeCodes(list(row[9]));
			account.setTradingLimit("Y".equals(row[10]));
			accounts.add(account);
		}
		return accounts;
	}

	public static List<TradeOrder> parseTradeOrders(String reply) {
		List<TradeOrder> orders = new ArrayList<TradeOrder>();
		for (String[] row : parseRows(reply)) {
			TradeOrder order = new TradeOrder();
			order.setTicketNo(row[0]);
			order.setOrderNo(row[1]);
			order.setOrderFixedNo(row[1]);
			order.setAccountNo(row[2]);
			order.setSymbolCode(row[3]);
			order.setStockName(row[18]);
			order.setAction(row[4]);
			order.setOrderType(row[5]);
			order.setValidity(row[6]);
			order.setStatusCode(row[7]);
			order.setStatusText(row[8]);
			order.setOrderPrice(Float.parseFloat(row[9]));
			order.setOrderQuantity(Long.parseLong(row[10]));
			order.setMatchedQuantity(Long.parseLong(row[11]));
			order.setUnmatchedQuantity(Long.parseLong(row[12]));
			order.setMatchedPrice(Float.parseFloat(row[13]));
			order.setOrderValue(Double.parseDouble(row[9]) * Long.parseLong(row[10]));
			order.setMatchedValue(Double.parseDouble(row[13]) * Long.parseLong(row[11]));
			order.setPaymentType(row[14]);
			order.setPaymentCurrency(row[15]);
			order.setCurrency(row[15]);
			order.setOrderDate(date(row[16]));
			order.setLastUpdated(row[17]);
			order.setLotSize(Integer.parseInt(row[19]));
			order.setOrderSource(row[20]);
			order.setRemarks(row[21]);
			order.setTriggerPriceType(row[22]);
			order.setTriggerPriceDirection(row[23]);
			order.setTriggerStep(Float.parseFloat(row[24]));
			orders.add(order);
		}
		return orders;
	}

	/** The trading limit of a TradeLimit reply. */
	public static String parseTradeLimitValue(String reply) {
		return parseKeyValues(reply).get("Trading Limit");
	}

	public static List<PortfolioHolding> parseHoldings(String reply) {
		List<PortfolioHolding> holdings = new ArrayList<PortfolioHolding>();
		for (String[] row : parseRows(reply)) {
			PortfolioHolding holding = new PortfolioHolding();
			holding.setSymbolCode(row[0]);
			holding.setStockCode(code(row[0]));
			holding.setQtyOnHand(Long.parseLong(row[1]));
			holding.setAvailableQty(Long.parseLong(row[2]));
			holding.setQueuedSellQty(Long.parseLong(row[1]) - Long.parseLong(row[2]));
			holding.setAvgBuyPrice(Double.parseDouble(row[3]));
			holding.setCurrency(row[4]);
			holding.setExchangeType(Integer.parseInt(row[5]));
			holding.setQtySold(Long.parseLong(row[6]));
			holding.setAggrBuyPrice(Double.parseDouble(row[7]));
			holding.setAggrSellPrice(Double.parseDouble(row[8]));
			holding.setAvgSellPrice(Double.parseDouble(row[8]));
			holding.setQtyFromHoldingUnit(Long.parseLong(row[6]));
			holding.setRealisedGl(Double.parseDouble(row[9]));
			holding.setRealisedGlPercent(Float.parseFloat(row[10]));
			holding.setLotSize(Integer.parseInt(row[11]));
			holding.setInvestmentPortfolio(row[12]);
			holding.setBrokerage(Double.parseDouble(row[13]));
			holdings.add(holding);
		}
		return holdings;
	}

	public static ArrayList<DerivativeSummary> parseDerivativeHoldings(String reply) {
		ArrayList<DerivativeSummary> summaries = new ArrayList<DerivativeSummary>();
		for (String[] row : parseRows(reply)) {
			DerivativeSummary summary = new DerivativeSummary();
			summary.setStockCode(row[0]);
			summary.setSymbol(code(row[0]));
			summary.setGrossBuy(Long.parseLong(row[1]));
			summary.setGrossSell(Long.parseLong(row[2]));
			summary.setBfBuy(Long.parseLong(row[3]));
			summary.setBfSell(Long.parseLong(row[4]));
			summary.setDayBuy(Long.parseLong(row[5]));
			summary.setDaySell(Long.parseLong(row[6]));
			summary.setNettPosition(Long.parseLong(row[7]));
			summary.setAvgPrice(Float.parseFloat(row[8]));
			summary.setUnrealisedPl(Float.parseFloat(row[9]));
			summary.setCurrency(row[10]);
			summary.setRealisedPl(Float.parseFloat(row[11]));
			summary.setCurrencyRate(Float.parseFloat(row[12]));
			summaries.add(summary);
		}
		return summaries;
	}

	public static SummaryInfo parseDerivativeSummary(String reply) {
		Map<String, String> values = parseKeyValues(reply);
		SummaryInfo info = new SummaryInfo();
		info.setTotalBuyValue(Float.parseFloat(values.get("TotalBuyValue")));
		info.setTotalSellValue(Float.parseFloat(values.get("TotalSellValue")));
		info.setTotalMarketValue(Float.parseFloat(values.get("TotalMarketValue")));
		info.setTotalCost(Float.parseFloat(values.get("TotalCost")));
		info.setTotalUnrealisedGl(Float.parseFloat(values.get("TotalUnrealisedGl")));
		info.setTotalGlPercent(Float.parseFloat(values.get("TotalGlPercent")));
		info.setCashBalance(Float.parseFloat(values.get("CashBalance")));
		info.setTotalVirtualPl(Float.parseFloat(values.get("TotalVirtualPl")));
		info.setTotalBrokerage(Float.parseFloat(values.get("TotalBrokerage")));
		info.setTotalFees(Float.parseFloat(values.get("TotalFees")));
		info.setTotalTax(Float.parseFloat(values.get("TotalTax")));
		info.setTotalVirtualGl(Float.parseFloat(values.get("TotalVirtualGl")));
		info.setTotalRate(Float.parseFloat(values.get("TotalRate")));
		info.setTotalAvg(Float.parseFloat(values.get("TotalAvg")));
		return info;
	}

	public static ArrayList<PositionEntry> parsePositions(String reply) {
		ArrayList<PositionEntry> positions = new ArrayList<PositionEntry>();
		for (String[] row : parseRows(reply)) {
			PositionEntry position = new PositionEntry();
			position.setSymbol(row[0]);
			position.setSide(row[1]);
			position.setQuantity(Long.parseLong(row[2]));
			position.setPrice(Float.parseFloat(row[3]));
			position.setUnrealised(Float.parseFloat(row[4]));
			positions.add(position);
		}
		return positions;
	}

	/** The averages and totals of the overnight and the day DerivativePositions replies, into the portfolio. */
	public static void parsePositionTotals(String overnight, String day, DerivativePortfolio portfolio) {
		Map<String, String> values = parseKeyValues(overnight);
		portfolio.setOvernightAvgBuyPrice(Float.parseFloat(values.get("AvgBuyPrice")));
		portfolio.setOvernightAvgSellPrice(Float.parseFloat(values.get("AvgSellPrice")));
		portfolio.setOvernightTotalBuyQty(Long.parseLong(values.get("TotalBuyQty")));
		portfolio.setOvernightTotalSellQty(Long.parseLong(values.get("TotalSellQty")));
		portfolio.setOvernightTotalUnrealised(Float.parseFloat(values.get("TotalUnrealised")));
		values = parseKeyValues(day);
		portfolio.setDayAvgBuyPrice(Float.parseFloat(values.get("AvgBuyPrice")));
		portfolio.setDayAvgSellPrice(Float.parseFloat(values.get("AvgSellPrice")));
		portfolio.setDayTotalBuyQty(Long.parseLong(values.get("TotalBuyQty")));
		portfolio.setDayTotalSellQty(Long.parseLong(values.get("TotalSellQty")));
	}

	// ---- watchlists --------------------------------------------------------------------------------------------------

	public static List<Watchlist> parseWatchlists(String reply) {
		List<Watchlist> watchlists = new ArrayList<Watchlist>();
		for (String[] row : parseRows(reply)) {
			Watchlist watchlist = new Watchlist();
			watchlist.setId(row[0]);
			watchlist.setName(row[1]);
			watchlists.add(watchlist);
		}
		return watchlists;
	}

	/** The symbols of a watchlist, as "CODE.EXCHANGE". */
	public static String[] parseWatchlistDetails(String reply) {
		List<String[]> rows = parseRows(reply);
		String[] symbols = new String[rows.size()];
		for (int i = 0; i < symbols.length; i++) {
			symbols[i] = rows.get(i)[0];
		}
		return symbols;
	}
}
