/*
 * Tints the password field's background by length as a TextWatcher that reads the text length from
 * the TextInputLayout's edit text and colours the separately passed EditText. The constructor
 * applies the tint once, and afterTextChanged reapplies it after every edit.
 */
package com.melravel.fullsecurity.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.melravel.fullsecurity.R;

public class PasswordValidateErrorWatcher implements TextWatcher {

  private final TextInputLayout mTextInputLayout;
  private final EditText mEditText;
  private final Context context;

  public PasswordValidateErrorWatcher(TextInputLayout textInputLayout, EditText editText, Context c) {
    mTextInputLayout = textInputLayout;
    mEditText = editText;
    context = c;
    // Runs once here so a field that already holds text is tinted before the first keystroke.
    updateErrorText();
  }

  public void toastMe(Context context, String text) {
    Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
    toast.show();
  }

  private void updateErrorText() {
    // Lengths 1–6 give the weak colour, 7–11 medium and 12 or more strong, so 8 characters gives
    // medium. Length 0 matches no branch and keeps the previous tint.
    int len = mTextInputLayout.getEditText().length();
    // tint background according to password strength
    if(len > 0 && len <= 6){
      mEditText.getBackground().setColorFilter(context.getResources().getColor(R.color.weakStrength),
      PorterDuff.Mode.SRC_ATOP);
    }

    if(len >= 7 && len < 12){
      mEditText.getBackground().setColorFilter(context.getResources().getColor(R.color.mediumStrength),
      PorterDuff.Mode.SRC_ATOP);
    }

    if(len >= 12){
      mEditText.getBackground().setColorFilter(context.getResources().getColor(R.color.strongStrength),
      PorterDuff.Mode.SRC_ATOP);
    }
  }

  @Override
  public void beforeTextChanged(final CharSequence s, final int start,
    final int count, final int after) {
  }

  @Override
  public void onTextChanged(final CharSequence s, final int start,
    final int before, final int count) {
  }

  @Override
  public void afterTextChanged(final Editable s) {
    // Only this callback recolours, after the edit is applied, so the length read is the new one.
    updateErrorText();
  }
}
