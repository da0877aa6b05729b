/*
 * When typing stops, the handler on the main looper runs the real filter. performFiltering only
 * shows the indicator and reschedules, and onFilterComplete hides it again. setLoadingIndicator is
 * optional, and without an indicator only the delay applies.
 */
package com.gardelor.buysellxch.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * An AutoCompleteTextView that filters only after a short pause in typing, so a word typed fast
 * sends one search, not one per letter. The loading indicator shows while the filter runs.
 */
public class DelayedAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * In milliseconds: filtering waits this long after the last keystroke.
     */
    private static final int AUTOCOMPLETE_DELAY = 750;

    private ProgressBar loadingIndicator;

    /**
     * Bound to the main looper, so the delayed filter always runs on the UI thread, whatever
     * thread built the view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Calls the parent's performFiltering directly. Going through this class's override
            // would only post another delayed message, so the filter would never run.
            DelayedAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayedAutoCompleteTextView(Context context) {
        super(context);
    }

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        loadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The indicator appears at the first keystroke, before the delay ends, so the user sees
        // that a search is coming.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        // Each keystroke drops the pending filter and starts the pause again.
        handler.removeMessages(MESSAGE_TEXT_CHANGED);
        // Example: typing "bike" with 200 ms between letters drops three pending messages, and one
        // filter runs with "bike" 750 ms after the "e". The key code travels in arg1 and the text
        // in obj.
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            // Hidden before the parent shows the results, whether or not any were found.
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
