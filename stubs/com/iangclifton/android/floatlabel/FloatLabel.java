/*
 * Stand-in for the FloatLabel widget (not served by a registry): an EditText whose hint floats
 * above it as a label once text is entered. Reads android:hint and android:inputType.
 */
package com.iangclifton.android.floatlabel;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatLabel extends LinearLayout {

	private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType};

	private final TextView label;
	private final EditText editText;

	public FloatLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		CharSequence hint = a.getText(0);
		int inputType = a.getInt(1, InputType.TYPE_CLASS_TEXT);
		a.recycle();

		label = new TextView(context);
		label.setText(hint);
		label.setTextSize(12);
		label.setVisibility(View.INVISIBLE);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		editText = new EditText(context);
		editText.setHint(hint);
		editText.setInputType(inputType);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				label.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});
		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public EditText getEditText() {
		return editText;
	}
}
