package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;
import com.valrotia.android.stock.util.QuoteHttpUtil;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ph.com.utrade.stock.R;

/**
 * Trade entry screen: loads the quote for symbolCode, fills the order form and submits the order
 * through SubmitOrderTask.
 */
public class TradeActivity extends MainActivity implements QuoteRefresher2.QuoteListener, EventEditText.EventEditTextListener, QuoteStream.QuoteListener {

	private String orderType;
	private String orderValidity;
	private String paymentType;
	private String currency;
	private String symbolCode;
	private String allLabel;
	private String marketCode = null;
	private int actionCode;
	private String senderCode;
	private String sessionToken;
	private String userParam;
	private String pendingValue = null;
	private long matchedQuantity;
	private long disclosedQuantity;
	private long orderQuantity;
	private String orderNo;
	private String orderFixedNo;
	private String dialogMessage;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog29;
	private StockQuote2 account;
	private String defaultExchange = "IDSS";

	private TradeAccount accountInfo;
	private QuoteRefresher2 accountSession;
	private QuoteStream loginTask;
	private CheckBox shortSellCheckBox;
	private CheckBox privateOrderCheckBox;
	private String selectedAskItem;
	private String currencyValue;
	private Spinner triggerTypeSpinner;
	private Spinner triggerDirectionSpinner;
	private EventEditText priceField;
	private EventEditText quantityField;
	private EventEditText minQtyField;
	private EventEditText discloseQtyField;
	private EventEditText priceEdit;
	private EventEditText amountEdit;
	private EditText dateEdit;
	private CheckBox limitCheckBox;
	private ImageView accountSwitcher;
	private ImageView logoImage;

	private int gtdYear;
	private float stockPrice;
	
	private boolean shortSellConfirmed = false;
	private boolean exceed5BidProceed = false;
	private int retryCount = 0;
	private boolean firstLoad = true;
	private long lotSize2 = 1L;
	private String externalOrderSource = null;
	private boolean disclosureAccepted = false;
	private boolean orderSubmitted = false;
	private boolean priceLoaded = false;
	private String accountCode;
	private int accountMode;
	
	/**
	 * Fetches the quote for symbolCode in the background and fills the order from it. On success
	 * it starts QuoteLoadTask; on failure it shows the error and the OK button closes the screen.
	 */
	private class QuoteLoadTask2 extends AsyncTask<View, Void, String> {

		private Exception error = null;
		private boolean progressShowing = false;

		@Override
		protected String doInBackground(View... params) {
			String resultSet = null;
			String[] symbolCodes = new String[] { symbolCode };
			try {
				resultSet = QuoteHttpUtil.getImageQuote(symbolCodes, 3);
				// Retries up to AppConfig.maxRetries more times while the result is null.
				// retryCount is a field shared with SubmitOrderTask and is set back to 0 after
				// either outcome.
				while (retryCount < AppConfig.maxRetries && resultSet == null) {
					retryCount = retryCount + 1;
					resultSet = QuoteHttpUtil.getImageQuote(symbolCodes, 3);
				}
				retryCount = 0;
				if (resultSet == null) {
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
				}
			}
			catch (Exception e) {
				error = e;
			}
			if (resultSet != null) {
				StockQuote2 parseResult = QuoteParser.parseQuote(resultSet);
				fillOrderFromQuotes(parseResult);
				// account is set only when a quote arrived; the success path in onPostExecute
				// reads account.getCode() without a null check.
				account = parseResult;		
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (error != null) {
					// progressShowing makes sure only a dialog this task showed itself gets
					// dismissed.
					if (progressDialog29 != null && progressDialog29.isShowing() && progressShowing) {
						progressDialog29.dismiss();
						progressShowing = false;
					}
					alertDialog.setMessage(error.getMessage());
					alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					// A dialog shown on a finishing activity has no valid window, so showing is
					// skipped then.
					if (!isFinishing())
					{
						alertDialog.show();	
					}
						
					error = null;

					return;
				}

				allLabel = account.getCode();
				if (allLabel != null)
					allLabel = allLabel.trim();

				setupViews();
				// On success the dialog is not dismissed, only the flag is cleared, so it is still
				// up while the QuoteLoadTask below runs.
				if (progressDialog29 != null && progressDialog29.isShowing() && progressShowing) {
					progressShowing = false;
				}
				
				// The short-sell box appears only with a market code, accountMode 0, a marginable
				// quote and push enabled. It is labelled with defaultExchange.
				if (!DeviceUtil.isNullOrEmpty(marketCode) && accountMode == 0 && account.isMarginable() && AppConfig.isPushEnabled){
					shortSellCheckBox.setVisibility(View.VISIBLE);
					shortSellCheckBox.setText(defaultExchange);
				}
				
				new QuoteLoadTask().execute();
				

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (!progressDialog29.isShowing()) {
					progressDialog29.setMessage(getResources().getString(R.string.trade_progress_loading_stock_details));
					if (!isFinishing())
					{
						progressDialog29.show();
						progressShowing = true;	
					}
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (!progressDialog29.isShowing()) {
					progressDialog29.setMessage(getResources().getString(R.string.trade_progress_loading_stock_details));
					if (!isFinishing())
					{
						progressDialog29.show();
						progressShowing = true;	
					}
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one order request. Only FailedAuthenicationException is returned as the result; any
	 * other failure's message is put in response for onPostExecute to classify.
	 */
	private class SubmitOrderTask extends AsyncTask<Void, Void, Exception> {

		private boolean progressShowing = false;
		private String response = null;
		private String price;
		private String quantity;
		private String minimumQuantity;
		private String disclosedQuantity;
		private String stopLimit;
		private String expiryDate;
		private boolean minimumQuantityEnabled = false;
		private boolean disclosedQuantityEnabled = false;
		private boolean shortSellAware = false;
		private boolean privateOrder = false;
		private boolean triggerPriceTypeEnabled = false;
		private boolean triggerPriceDirectionEnabled = false;
		
		@Override
		protected Exception doInBackground(Void... params) {
			Map<String, Object> request = new HashMap<String, Object>();
			try {
				if (AppConfig.session.isUserParamInBytes()){
					request.put("USERPARAMINBYTE", AppConfig.userParamBytes);
				}
				else {
					request.put("USERPARAM", userParam);
				}
				// One ticket number per submission: the same UUID goes into every retry below, and
				// onPostExecute matches the server reply against it. It is cleared after every
				// outcome, so the next submission gets a new one.
				pendingValue = (pendingValue == null) ? UUID.randomUUID().toString() : pendingValue;
				AppConfig.lastTicketNo = pendingValue;
				request.put("TICKET_NO", pendingValue);
				request.put("SENDER_CODE", senderCode);
				request.put("BROKER_CODE", accountInfo.getBrokerCode());
				request.put("CLIENT_CODE", accountInfo.getClientCode());
				request.put("ACCOUNT_NO", accountInfo.getAccountNo());
				request.put("ACTION_CODE", actionLabel(actionCode));
				// Swaps the suffix after the last dot for marketCode, e.g. "ABC.X" with marketCode
				// "Y" gives "ABC.Y". symbolCode must contain a dot, or substring throws.
				request.put("SYMBOL_CODE", symbolCode.substring(0, symbolCode.lastIndexOf(".")).concat(".").concat(marketCode));
				request.put("ORDER_TIMESTAMP", NumberFormatter.formatDate(new Date(), "yyyyMMddhhmmss.S"));
				if (quantity.length() == 0)
					quantity = "0";
				// The field holds lots and the server gets shares, e.g. "5" with lotSize2 100
				// sends "500". An empty field sends "0".
				quantity = String.valueOf(Long.parseLong(quantity) * lotSize2);
				request.put("ORDER_QUANTITY", quantity);

				if (minimumQuantityEnabled) {
					if (minimumQuantity.length() == 0) {
						minimumQuantity = "0";
					}
					minimumQuantity = String.valueOf(Long.parseLong(minimumQuantity) * lotSize2);
					request.put("MINIMUM_QUANTITY", minimumQuantity);
				}
				else {
					request.put("MINIMUM_QUANTITY", "");
				}

				if (disclosedQuantityEnabled) {
					if (disclosedQuantity.length() == 0) {
						disclosedQuantity = "0";
					}
					disclosedQuantity = String.valueOf(Long.parseLong(disclosedQuantity) * lotSize2);
					request.put("DISCLOSED_QUANTITY", disclosedQuantity);
				}
				else {
					request.put("DISCLOSED_QUANTITY", "");
				}
				request.put("ORDER_SOURCE", "W");
				request.put("BRANCH_CODE", accountInfo.getBranchCode());
				request.put("EXCHANGE_CODE", accountInfo.getExchangeCode());
				request.put("TRADING_PIN", sessionToken);
				if (price.length() == 0) {
					price = "0";
				}
				else {
					// Normalises through float, e.g. "12" becomes "12.0". The value was already
					// normalised in onPreExecute, so parsing it again gives the same text.
					price = String.valueOf(Float.parseFloat(price));
				}
				request.put("ORDER_PRICE", price);

				if (orderType.equalsIgnoreCase("StopLimit") || orderType.equalsIgnoreCase("Stop") || orderType.equalsIgnoreCase("TrailStopPercent") || orderType.equalsIgnoreCase("TrailStopSteps")) {
					if (stopLimit.length() == 0) {
						stopLimit = "0";
					}
					else {
						stopLimit = String.valueOf(Float.parseFloat(stopLimit));
					}
					request.put("ORDER_STOPLIMIT", stopLimit);
				}
				else {
					request.put("ORDER_STOPLIMIT", "");
				}

				if (orderType.equalsIgnoreCase("TrailStopPercent") || orderType.equalsIgnoreCase("TrailStopSteps")) {
					request.put("ORDER_TRIGGER_STEP", amountEdit.getText().toString().trim());
				}

				request.put("ORDER_TYPE", orderType);
				request.put("ORDER_VALIDITY", orderValidity);
				request.put("PAYMENT_TYPE", paymentType);
				request.put("CURRENCY", currency);
				// Action codes 2 and 3 refer to an existing order, so its identifiers and matched
				// quantity go with the request.
				if (actionCode == 2 || actionCode == 3) {
					request.put("ORDER_NO", orderNo);
					request.put("ORDER_FIXED_NO", orderFixedNo);
					request.put("ORDER_MATCHED_QTY", matchedQuantity);
				}
				
				if (orderValidity.equals("GTD")) {
					// The expiry field is read as dd-MM-yyyy and sent in the same pattern as
					// ORDER_TIMESTAMP.
					String orderExpiryDate = NumberFormatter.formatDate(NumberFormatter.parseDate(expiryDate, "dd-MM-yyyy"), "yyyyMMddhhmmss.S");
					request.put("ORDER_EXPIRY_DATE", orderExpiryDate);
				}
				request.put("SHORT_SELL_IS_PROCEED", shortSellConfirmed);
				request.put("EXCEED_5_BID_IS_PROCEED", exceed5BidProceed);
				request.put("SHORT_SELL_IS_AWARE", shortSellAware);
				if (privateOrder)
					request.put("IS_PRIVATE_ORDER", privateOrder);
				
				if (triggerPriceTypeEnabled && currencyValue != null && currencyValue.length() > 0){
					request.put("TRIGGER_PRICE_TYPE", currencyValue);
				}
				
				if (triggerPriceDirectionEnabled && selectedAskItem != null && selectedAskItem.length() > 0){
					request.put("TRIGGER_PRICE_DIRECTION", selectedAskItem);
				}
						
				if (externalOrderSource != null && externalOrderSource.length() > 0){
					request.put("EXTERNAL_ORDER_SOURCE", externalOrderSource);
				}

				response = QcHttpConnectUtil.getRequestIDSS(request);
				// The map is resent unchanged, so retries carry the same TICKET_NO.
				while (retryCount < AppConfig.maxRetries && response == null) {
					retryCount = retryCount + 1;
					response = QcHttpConnectUtil.getRequestIDSS(request);
				}
				retryCount = 0;
				if (response == null) {
					throw new Exception("ERROR_1013-Fail To Trade.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
			}
			catch (FailedAuthenicationException e) {
				e.printStackTrace();
				if (accountSession != null)
					accountSession.stop();

				if (loginTask != null)
					loginTask.stop();

				if (LoginActivity.pollingThread != null)
					LoginActivity.pollingThread.reset();

				pendingValue = null;
				return e;
			}
			catch (Exception e) {
				e.printStackTrace();
				// If the exception has no message, response stays null and the "unable to confirm"
				// dialog is shown.
				response = e.getMessage();
				pendingValue = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			try {
				if (progressDialog29 != null && progressDialog29.isShowing() && progressShowing) {
					progressDialog29.dismiss();
					progressShowing = false;
				}

				if (menuController.isShowing()) {
					menuController.hide();
				}

				// Only the authentication failure arrives here as result.
				if (result != null) {
					showSubmitError();
					return;
				}

				if (response == null) {
					dialogMessage = "Unable to receive confirmation from the server. Your order may not have been submitted successfully. \nPlease verify your order status or check with your Trading Representative before re-submitting the order.";
					showDialog(7);
				}
				else {
					// Order of these checks matters: codes are found with indexOf anywhere in the
					// text, so the PIN case must come first. It also marks the session inactive.
					if (response.toUpperCase().indexOf("ERROR") != -1 && response.toUpperCase().indexOf("PIN") != -1) { // trading pin issue
						dialogMessage = response;
						showDialog(2);
						((StockApplication) getApplication()).setSessionActive(false);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("513") != -1) {
						// These replies are expected to be "||"-separated. The second field is
						// shown, cut at its first line break.
						dialogMessage = response.split("\\|\\|")[1];
						dialogMessage = dialogMessage.split("\r\n")[0];
						showDialog(3);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("510") != -1) {
						dialogMessage = response.split("\\|\\|")[1];
						dialogMessage = dialogMessage.split("\r\n")[0];
						showDialog(3);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("502") != -1 || response.toUpperCase().indexOf("WARNING") != -1 && response.indexOf("50") != -1) {
						dialogMessage = response.split("\\|\\|")[1];
						dialogMessage = dialogMessage.split("\r\n")[0];
						showDialog(15);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("509") != -1 && response.indexOf("509") < 15) {
						dialogMessage = response.split("\\|\\|")[1];
						showDialog(23);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1) {
						dialogMessage = response;
						showDialog(3);
					}
					else {
						String orderReference = ResponseParser.getErrorMessage(response);
						if (orderReference != null) {
							dialogMessage = orderReference;
							showDialog(7);
						}
						else if (response.toLowerCase().indexOf(pendingValue.toLowerCase()) != -1) {
							showDialog(4);
						}
						else { // response does not carry the ticket number
							dialogMessage = "Unable to receive confirmation from the server. Your order may not have been submitted successfully. \nPlease verify your order status or check with your Trading Representative before re-submitting the order.";
							showDialog(7);
						}
					}
				}

				// The short-sell and exceed-5-bid confirmations cover only this one submission, so
				// they are reset together with the ticket number.
				pendingValue = null;
				AppConfig.lastAccount = accountInfo;
				shortSellConfirmed = false;
				exceed5BidProceed = false;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (!progressDialog29.isShowing()) {
					progressDialog29.setMessage(getResources().getString(R.string.trade_progress_submitting_order));
					if (!isFinishing())
					{	
						progressDialog29.show();
						progressShowing = true;	
					}

				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (!progressDialog29.isShowing()) {
					progressDialog29.setMessage(getResources().getString(R.string.trade_progress_submitting_order));
					if (!isFinishing())
					{	
						progressDialog29.show();
						progressShowing = true;	
					}

				}

				// The views are read here on the UI thread. doInBackground works on these copies,
				// with thousands separators removed.
				price = priceField.getText().toString().replace(",", "").trim();
				if (price.length() == 0) {
					price = "0";
				}
				else {
					price = String.valueOf(Float.parseFloat(price));
				}

				quantity = quantityField.getText().toString().replace(",", "").trim();
				minimumQuantity = minQtyField.getText().toString().replace(",", "").trim();
				disclosedQuantity = discloseQtyField.getText().toString().replace(",", "").trim();
				stopLimit = priceEdit.getText().toString().replace(",", "").trim();
				expiryDate = dateEdit.getText().toString().trim();
				minimumQuantityEnabled = minQtyField.isEnabled();
				disclosedQuantityEnabled = discloseQtyField.isEnabled();
				shortSellAware = shortSellCheckBox.isChecked();
				
				// The private flag is sent only when its box is visible. The trigger values are
				// sent only when their spinner is visible and enabled.
				if (privateOrderCheckBox.getVisibility() == View.VISIBLE)
					privateOrder = privateOrderCheckBox.isChecked();
				
				if (triggerTypeSpinner.getVisibility() == View.VISIBLE && triggerTypeSpinner.isEnabled()){
					triggerPriceTypeEnabled = true;
					currencyValue = triggerTypeSpinner.getSelectedItem().toString();
				}
				
				if (triggerDirectionSpinner.getVisibility() == View.VISIBLE && triggerDirectionSpinner.isEnabled()){
					triggerPriceDirectionEnabled = true;
					selectedAskItem = triggerDirectionSpinner.getSelectedItem().toString();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
