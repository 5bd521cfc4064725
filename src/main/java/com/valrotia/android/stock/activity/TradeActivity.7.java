package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import ph.com.utrade.stock.R;

/**
 * Trade entry screen that shows its validation errors, confirmations and results through id-keyed
 * dialogs built in onCreateDialog.
 */
public class TradeActivity extends MainActivity implements QuoteRefresher2.QuoteListener, EventEditText.EventEditTextListener, QuoteStream.QuoteListener {

	/**
	 * These ids are the keys passed to showDialog and removeDialog, so each must stay unique; they
	 * run from 0 to 28.
	 */
	private final static int DIALOG_INVALID_PRICE = 0;
	private final static int DIALOG_INVALID_QUANTITY = 1;
	private final static int DIALOG_INVALID_PIN = 2;
	private final static int DIALOG_SUBMISSION_ERROR = 3;
	private final static int DIALOG_SUBMIT_SUCCEEDED = 4;
	private final static int DIALOG_NO_ACCOUNT = 5;
	private final static int DIALOG_DATE_PICKER = 6;
	private final static int DIALOG_DISPLAY_MESSAGE = 7;

	private final static int DIALOG_INVALID_PRICE_LESS = 8;
	private final static int DIALOG_INVALID_PRICE_MORE = 9;
	private final static int DIALOG_INVALID_QUANTITY_LESS = 10;
	private final static int DIALOG_INVALID_QUANTITY_MORE = 11;
	private final static int DIALOG_INVALID_TRIGGER_PRICE = 12;
	private final static int DIALOG_INVALID_TRIGGER_PRICE_LESS = 13;
	private final static int DIALOG_INVALID_TRIGGER_PRICE_MORE = 14;
	private final static int DIALOG_CONFIRM_SHORTSELL = 15;
	private final static int DIALOG_NO_CHANGES = 16;
	private final static int DIALOG_INVALID_DISPLAY_QUANTITY_LESS = 17;
	private final static int DIALOG_INVALID_DISPLAY_QUANTITY_MORE = 18;
	private final static int DIALOG_INVALID_MINIMUM_QUANTITY_LESS = 19;
	private final static int DIALOG_INVALID_MINIMUM_QUANTITY_MORE = 20;
	private final static int DIALOG_INVALID_PAYMENT_METHOD = 21;
	private final static int DIALOG_INVALID_PAYMENT_METHOD_SELL = 22;
	private final static int DIALOG_CONFIRM_EXCEEDS_5BID = 23;
	private final static int DIALOG_BUY_INSUFFICIENT = 24;
	private final static int DIALOG_BUY_INSUFFICIENT_REVISURE = 25;
	private final static int DIALOG_BUY_MULTIPLE= 26;
	private final static int DIALOG_BUY_IDSS_NOT_ALLOWED= 27;
	private final static int DIALOG_SELL_IDSS_NOT_ALLOWED= 28;

	/**
	 * Seed date for the date picker dialog.
	 */
	private int gtdYear;
	private int gtdMonth;
	private int day;

	private ImageView image;

	private EventEditText priceField;
	private EventEditText quantityField;
	private EventEditText priceEdit;
	private EventEditText discloseQtyField;
	private EventEditText minQtyField;

	private Spinner paymentSpinner;

	/**
	 * shortSellConfirmed and exceed5BidProceed record the user's answer to the short-sell and
	 * bid-warning prompts. pendingValue takes over AppConfig.pendingTradeValue when a short sell
	 * is confirmed.
	 */
	private float priceValue;
	/**
	 * Message text used by the dialogs that show variable content; it must be set before the
	 * matching showDialog call.
	 */
	private String dialogMessage;
	private boolean shortSellConfirmed = false;
	private boolean exceed5BidProceed = false;
	private String pendingValue = null;

	/**
	 * Dialogs are built here only on the first showDialog for an id and are then cached and
	 * reused. Dialogs whose text comes from dialogMessage call removeDialog when dismissed, so the
	 * next show rebuilds them with the current message. An id with no case returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_INVALID_PRICE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_price_title))
					.setMessage(getResources().getString(R.string.trade_invalid_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Any exception from dismiss or requestFocus is printed and swallowed,
							// so the OK button does not propagate it. The same pattern repeats in
							// the other buttons.
							try {
							dialog.dismiss();
							// Focus goes back to the field that failed validation so the user can
							// correct it directly.
							priceField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PRICE_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_price_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PRICE_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_price_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_QUANTITY:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
					.setMessage(getResources().getString(R.string.trade_invalid_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							quantityField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_QUANTITY_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							quantityField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_QUANTITY_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							quantityField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PIN:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_pin_title))
					.setMessage(dialogMessage)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Dropping the cached dialog makes the next DIALOG_INVALID_PIN read
							// dialogMessage again instead of showing the text captured at first
							// creation.
							removeDialog(DIALOG_INVALID_PIN);
						}
					})
					.create();
				break;
			case DIALOG_SUBMISSION_ERROR:
				dialog = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.trade_submission_error_title))
						.setMessage(dialogMessage)
						.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
								dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Removed for the same reason as the PIN dialog: its message is
								// read from dialogMessage when the dialog is created.
								removeDialog(DIALOG_SUBMISSION_ERROR);
							}
						})
						.create();
				break;
			case DIALOG_SUBMIT_SUCCEEDED:
				dialog = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(getResources().getString(R.string.trade_submit_success_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A successful submission closes the trade screen once the user
							// acknowledges it.
							finish();
						}
					})
					.create();
				break;
			case DIALOG_NO_ACCOUNT:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_no_account_title))
					.setMessage(getResources().getString(R.string.trade_no_account_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// With no account, nothing can be traded here, so acknowledging the
							// message closes the screen.
							finish();
						}
					})
					.create();
				break;
			case DIALOG_DATE_PICKER:
				// gtdYear, gtdMonth and day are read only when this dialog is first created.
				// gtdMonth follows DatePickerDialog's zero-based months, 0 to 11.
				dialog = new DatePickerDialog(this, dateSetListener, gtdYear, gtdMonth, day);
				
				break;
			case DIALOG_DISPLAY_MESSAGE:
				dialog = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(dialogMessage)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The cached dialog is removed before the activity finishes, so a
							// later show reads a fresh dialogMessage.
							removeDialog(DIALOG_DISPLAY_MESSAGE);
							finish();
						}
					})
					.create();
				break;
			case DIALOG_NO_CHANGES:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_no_changes_title))
					.setMessage(getResources().getString(R.string.trade_no_changes_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_TRIGGER_PRICE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
					.setMessage(getResources().getString(R.string.trade_invalid_tr_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							// Trigger price errors send focus to priceEdit, not priceField.
							priceEdit.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_TRIGGER_PRICE_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_tr_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceEdit.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_TRIGGER_PRICE_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_tr_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceEdit.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PAYMENT_METHOD:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_payment_title))
					.setMessage(getResources().getString(R.string.trade_invalid_payment_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							// Payment method errors return focus to the payment spinner for both
							// the buy and sell variants.
							paymentSpinner.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PAYMENT_METHOD_SELL:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_payment_msg))
					.setMessage(getResources().getString(R.string.trade_invalid_payment_sell_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							paymentSpinner.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_DISPLAY_QUANTITY_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_dis_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_dis_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							// Disclosed quantity errors focus discloseQtyField.
							discloseQtyField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_DISPLAY_QUANTITY_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_dis_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_dis_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							discloseQtyField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_MINIMUM_QUANTITY_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_min_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_min_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							// Minimum quantity errors focus minQtyField.
							minQtyField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_MINIMUM_QUANTITY_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_min_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_min_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							minQtyField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_CONFIRM_SHORTSELL:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_short_sell_conf_title))
					.setMessage(dialogMessage)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The session timer is reset only when one exists and the session is
							// not idle, so answering this prompt counts as user activity.
							if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
								MainActivity.sessionTimer.resetTimer();
							}
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							removeDialog(DIALOG_CONFIRM_SHORTSELL);
							// The confirmation flag and pendingValue are both set before
							// startPinCheckTask is called. Cancel sets the flag back to false and
							// starts nothing.
							shortSellConfirmed = true;
							// take over the shared pending value once, then clear it
							if(AppConfig.pendingTradeValue != null){
								// When no shared value is waiting, pendingValue keeps whatever it
								// already held.
								pendingValue = AppConfig.pendingTradeValue;
								AppConfig.pendingTradeValue = null;
							}
							startPinCheckTask();
						}
					})
					.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
								MainActivity.sessionTimer.resetTimer();
							}
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							removeDialog(DIALOG_CONFIRM_SHORTSELL);
							shortSellConfirmed = false;
						}
					}).create();
				break;

			case DIALOG_CONFIRM_EXCEEDS_5BID:
				dialog = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.trade_submission_warning_title))
						.setMessage(dialogMessage)
						.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
									MainActivity.sessionTimer.resetTimer();
								}
								try {
								dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The proceed flag is set before the cached dialog is removed and
								// the PIN check starts. Cancel clears the flag and starts no
								// check.
								exceed5BidProceed = true;
								removeDialog(DIALOG_CONFIRM_EXCEEDS_5BID);
								startPinCheckTask();
							}
						})
						.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
									MainActivity.sessionTimer.resetTimer();
								}
								exceed5BidProceed = false;
								try {
								dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								removeDialog(DIALOG_CONFIRM_EXCEEDS_5BID);
							}
						}).create();
				break;

			case DIALOG_BUY_INSUFFICIENT:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_insufficient_title))
					.setMessage(getResources().getString(R.string.trade_insufficient_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							// Insufficient funds returns the user to the quantity field, since
							// lowering the quantity is the change the screen offers.
							quantityField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_BUY_INSUFFICIENT_REVISURE:
				// A custom TextView is used so the anchor in the message can be tapped.
				// LinkMovementMethod makes the link clickable, and Html.fromHtml turns the
				// resource text plus the anchor into styled text.
				AlertDialog.Builder buyInsufficientbuilder=new AlertDialog.Builder(this);
				buyInsufficientbuilder.setTitle(getResources().getString(R.string.trade_insufficient_title));
				TextView textMsg = new TextView(this);
				textMsg.setMovementMethod(LinkMovementMethod.getInstance());
				textMsg.setText(Html.fromHtml(getResources().getString(
						R.string.trade_insufficient_cut_msg)
						+ "<a href=\"https://www.broker.example/app/help.client.services.z?cat=01&subcat=01_03&subsubcat=8a3e938c4761fbe0014766fbe86b017d\">"
						+ getResources().getString(R.string.trade_insufficient_cut_faq)
						+ "</a> "));
				buyInsufficientbuilder.setView(textMsg);
				buyInsufficientbuilder.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
						dialog.dismiss();
						quantityField.requestFocus();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				dialog = buyInsufficientbuilder.create();
				break;
			case DIALOG_BUY_IDSS_NOT_ALLOWED:
				// These cases return the built dialog directly instead of breaking to the shared
				// return, with the same result.
				return new AlertDialog.Builder(this)
						.setTitle("Buy action not allowed")
						.setMessage("Buy Action not allowed for IDSS.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
								dialog.dismiss();
								quantityField.requestFocus();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.create();
			case DIALOG_SELL_IDSS_NOT_ALLOWED:
				return new AlertDialog.Builder(this)
						.setTitle("Sell action not allowed")
						.setMessage("Sell Action not allowed for IDSS.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									dialog.dismiss();
									quantityField.requestFocus();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.create();
			case DIALOG_BUY_MULTIPLE:
				// This dialog has no title and sends focus to minQtyField.
				return new AlertDialog.Builder(this)
						.setMessage(getResources().getString(R.string.trade_invalid_min_qty))
						.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								minQtyField.requestFocus();
							}
						})
						.create();

		}
		
		return dialog;
	}
}
