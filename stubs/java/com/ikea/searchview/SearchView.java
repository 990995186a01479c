/*
 * Stand-in for the search bar library com.ikea.searchview (SearchView), which is not served to
 * this build. Written from MainActivity's use of it; it works: a small search bar, built in code,
 * with the members MainActivity calls.
 */
package com.ikea.searchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A search bar: a text field and a close button in a row. Hidden while closed; open() shows it and
 * puts the focus and the keyboard on the field. The search key of the keyboard, or Enter, hands the
 * typed text to OnQueryTextListener.onQueryTextSubmit; every change of the text goes to
 * onQueryTextChange. The text stays when the bar is closed, so it is there on the next open.
 */
public class SearchView extends LinearLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public static final int ANIMATION_DURATION = 200;

    private final EditText editText;
    private final TextView closeButton;
    private OnQueryTextListener onQueryTextListener;

    // Kept as the app sets them; the stand-in has one layout and no voice search.
    private int version;
    private int versionMargins;
    private boolean voice;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(8);
        setPadding(padding, 0, padding, 0);

        editText = new EditText(context);
        editText.setHint("Поиск");
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        closeButton = new TextView(context);
        closeButton.setText("\u2715");
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setContentDescription("Закрыть поиск");
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                // Enter from a hardware keyboard comes as a down and an up; only the down submits.
                if (enter && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (onQueryTextListener != null) onQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });

        setTheme(0, true);
        setVisibility(GONE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void submit() {
        if (onQueryTextListener != null) onQueryTextListener.onQueryTextSubmit(editText.getText().toString());
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVersionMargins(int versionMargins) {
        this.versionMargins = versionMargins;
    }

    /**
     * light true: a white bar with dark text; false: a dark bar with light text. The theme number
     * does not change the stand-in's look.
     */
    public void setTheme(int theme, boolean light) {
        setBackgroundColor(light ? Color.WHITE : Color.parseColor("#303030"));
        int text = light ? Color.parseColor("#212121") : Color.WHITE;
        int hint = light ? Color.parseColor("#8A8A8A") : Color.parseColor("#B0B0B0");
        editText.setTextColor(text);
        editText.setHintTextColor(hint);
        closeButton.setTextColor(hint);
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    /**
     * Shows the bar and puts the keyboard on the field. menuItem is the toolbar item that opened
     * it; the stand-in does not animate from it.
     */
    public void open(boolean animate, MenuItem menuItem) {
        // A closing animation still running must not hide the bar afterwards.
        animate().cancel();
        setVisibility(VISIBLE);
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
        } else {
            setAlpha(1f);
        }
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard and the bar.
     */
    public void close(boolean animate) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
        if (animate && getVisibility() == VISIBLE) {
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                    setAlpha(1f);
                }
            }).start();
        } else {
            setVisibility(GONE);
        }
    }
}
