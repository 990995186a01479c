package com.example.ikea.vamdodoma.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a Russian mobile number in the form "+7 (XXX) XXX-XX-XX" (18 characters) while it is typed.
 * The separators are written only in front of a digit, so "+7 (" alone (what the focus listeners
 * put into an empty field) and an empty field are left as they are. Deleting a separator deletes
 * the digit in front of it, otherwise the separator would come straight back.
 */
public class myPhoneNumberFormattingTextWatcher implements TextWatcher {

    static final String PREFIX = "+7 (";
    static final int MAX_DIGITS = 10;

    EditText editText;
    boolean selfChange = false;

    // set in beforeTextChanged when the change removes only separators
    boolean deletedSeparator = false;
    int deleteStart;

    public myPhoneNumberFormattingTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (selfChange) return;
        deletedSeparator = false;
        if (count > 0 && after == 0) {
            deletedSeparator = true;
            for (int i = start; i < start + count; i++) {
                if (Character.isDigit(s.charAt(i))) {
                    deletedSeparator = false;
                    break;
                }
            }
            deleteStart = start;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) return;

        String text = s.toString();
        // the "+7" in front is the country code, not a digit of the number
        int skip = text.startsWith("+7") ? 2 : 0;

        int cursor = editText.getSelectionEnd();
        if (cursor < 0) cursor = text.length();

        StringBuilder digits = new StringBuilder();
        int digitsBeforeCursor = 0;
        int digitsBeforeDelete = 0;
        for (int i = skip; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
                if (i < cursor) digitsBeforeCursor++;
                if (i < deleteStart) digitsBeforeDelete++;
            }
        }

        // a pasted number without "+7": 8XXXXXXXXXX or 7XXXXXXXXXX
        if (skip == 0 && digits.length() == 11 && (digits.charAt(0) == '8' || digits.charAt(0) == '7')) {
            digits.deleteCharAt(0);
            if (digitsBeforeCursor > 0) digitsBeforeCursor--;
            if (digitsBeforeDelete > 0) digitsBeforeDelete--;
        }

        if (deletedSeparator && digitsBeforeDelete > 0) {
            digits.deleteCharAt(digitsBeforeDelete - 1);
            digitsBeforeCursor = digitsBeforeDelete - 1;
        }
        deletedSeparator = false;

        // no digits yet: leave "+7 (", a shorter prefix or an empty field as typed
        if (digits.length() == 0) return;

        if (digits.length() > MAX_DIGITS) digits.setLength(MAX_DIGITS);
        if (digitsBeforeCursor > digits.length()) digitsBeforeCursor = digits.length();

        String formatted = format(digits.toString());
        if (!formatted.equals(text)) {
            selfChange = true;
            s.replace(0, s.length(), formatted);
            selfChange = false;
        }

        int position = positionAfterDigits(s.toString(), digitsBeforeCursor);
        if (position <= s.length()) editText.setSelection(position);
    }

    /**
     * "9161234567" gives "+7 (916) 123-45-67"; "9161" gives "+7 (916) 1".
     */
    static String format(String digits) {
        StringBuilder sb = new StringBuilder(PREFIX);
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3) sb.append(") ");
            else if (i == 6 || i == 8) sb.append('-');
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Index just after the given number of digits of the number (the "+7" is not counted). Zero
     * digits gives the end of the prefix.
     */
    static int positionAfterDigits(String formatted, int digitCount) {
        if (digitCount == 0) return Math.min(PREFIX.length(), formatted.length());
        int seen = 0;
        for (int i = 2; i < formatted.length(); i++) {
            if (Character.isDigit(formatted.charAt(i))) {
                seen++;
                if (seen == digitCount) return i + 1;
            }
        }
        return formatted.length();
    }
}
