package com.valrotia.android.stock.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports its text when the user closes the soft keyboard with Back, so the order
 * pad can act on a value typed without pressing Done.
 */
public class EventEditText extends EditText {

	public interface EventEditTextListener {
		public void onTextEvent(EventEditText v, String text);
	}

	private EventEditTextListener listener;

	public EventEditText(Context context) {
		super(context);
	}

	public EventEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnImeBackListener(EventEditTextListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Reported once, on release of Back; the keyboard still closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
			listener.onTextEvent(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
