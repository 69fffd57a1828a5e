/*
 * Extends AutoCompleteTextView to catch paste from the context menu. When a paste listener is set,
 * the clipboard is read through DeviceUtils.getClipboardSopUrl: text made only of digits is pasted
 * as usual, other non-null text calls the listener instead of being pasted, and null pastes
 * nothing. Cut and all other menu items go to the superclass.
 */
package com.sellalix.soptohttp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

@SuppressLint("AppCompatCustomView")
public class AutoCompleteEditText extends AutoCompleteTextView {
    private static final String TAG = "AutoCompleteEditText";
    /**
     * While this is null, paste always behaves as in the superclass.
     */
    OnTextPasteListener pasteListener;

    public AutoCompleteEditText(Context context) {
        super(context);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * intercepts text paste
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = false;

        if (id == android.R.id.cut) {
            consumed = false;
        }
        else if (id == android.R.id.paste) {
            if (pasteListener != null) {
                String clipText = DeviceUtils.getClipboardSopUrl(getContext());
                // Clipboard text made only of digits is left to the default paste handling.
                if (clipText != null && TextUtils.isDigitsOnly(clipText)) {
                    consumed = false;
                }
                else {
                    // whatever user pasted - notify listener to handle it
                    // null clipText will result in no action
                    if (clipText != null) {
                        pasteListener.onTextPaste();
                    }
                    // Marked consumed even when clipText is null, so the superclass never pastes
                    // in that case.
                    consumed = true;
                }
            }
        }

        if (!consumed) {
            consumed = super.onTextContextMenuItem(id);
        }

        return consumed;
    }

    public void setOnTextPasteListener(OnTextPasteListener listener) {
        pasteListener = listener;
    }

    public interface OnTextPasteListener {
        void onTextPaste();
    }
}
