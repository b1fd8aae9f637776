/*
 * Inserts dashes into a card number as it is typed, grouped by the card type spinner's selected
 * text: "Visa" or "Mastercard" gives 4-4-4-4, "Amex" gives 4-6-5, and other types are left alone.
 */
package com.melravel.fullsecurity.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Spinner;

public class CreditCardFormatWatcher implements TextWatcher {

	private static final char dash = '-';

	private EditText etCreditCardNumber;
	private Spinner spCardType;

	public CreditCardFormatWatcher(EditText etCreditCardNumber, Spinner spCardType) {

		this.etCreditCardNumber = etCreditCardNumber;
		this.spCardType = spCardType;
	}

	@Override
	public void afterTextChanged(Editable source) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String working = s.toString();
		String cardType = spCardType.getSelectedItem().toString();

		if (cardType.equals("Visa") || cardType.equals("Mastercard")) {
			if ((working.length() == 4) || working.length() == 9 || working.length() == 14) {
				// Only additions (before == 0) get a dash, so deleting to a group boundary adds
				// none, and the call setText triggers by replacing the whole text is skipped.
				if (before == 0) {
					working += dash;
					etCreditCardNumber.setText(working);
					etCreditCardNumber.setSelection(working.length());
				}
			}
		} else if (cardType.equals("Amex")) {
			if ((working.length() == 4) || working.length() == 11) {
				if (before == 0) {
					working += dash;
					etCreditCardNumber.setText(working);
					etCreditCardNumber.setSelection(working.length());
				}
			}
		}
	}
}
