/*
 * Types the slash of an MM/YY expiry date for the user as soon as the field holds two characters.
 */
package com.melravel.fullsecurity.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class ExpiryDateFormatWatcher implements TextWatcher {

	private static final char slash = '/';

	private EditText etExpiryDate;

	public ExpiryDateFormatWatcher(EditText etExpiryDate) {

		this.etExpiryDate = etExpiryDate;
	}

	@Override
	public void afterTextChanged(Editable source) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	// Adds the slash after the month's second digit, so the field reads MM/YY
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String working = s.toString();

		// before == 0 means text was added, so deleting "12/" back to "12" does not re-add the
		// slash; setText calls this method again with length 3, which ends the recursion.
		if (working.length() == 2 && before == 0) {
			working += slash;
			etExpiryDate.setText(working);
			etExpiryDate.setSelection(working.length());
		}
	}
}
