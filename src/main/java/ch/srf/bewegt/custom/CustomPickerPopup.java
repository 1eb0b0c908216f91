/*
 * Shows one picker dialog for a login field, chosen by the int extra "type": an entry from the
 * kanton string array, a number from 1915 to 2015, or an entry from the gender string array. Each
 * case inflates the same layout, fills the shared picker np and restyles it with
 * changeDividerColor. Its OK button reads np's current value only when clicked, hands the result
 * to a static setter on LoginActivity and finishes. The choice therefore travels back through
 * LoginActivity's static state, not through an activity result.
 */
package ch.srf.bewegt.custom;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.helpers.FontHelper;

public class CustomPickerPopup extends Activity implements android.widget.NumberPicker.OnValueChangeListener {

	/**
	 * Set by whichever switch case runs; the OK click handlers read it later, so it must be
	 * assigned before the button is tapped.
	 */
	private NumberPicker np;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);

		// A value matching none of the three LoginActivity constants falls to default and leaves
		// the activity with no content view.
		int type = getIntent().getIntExtra("type", 0);

		switch (type) {
		case LoginActivity.KANTON_TYPE:
			//kanton
			setContentView(R.layout.custom_stringpicker);

			TextView title = (TextView) findViewById(R.id.numberpicker_title);
			title.setText(R.string.login_kanton);
			title.setTypeface(tfRegular);

			np = (NumberPicker) findViewById(R.id.numberPicker2);
			// The entries are copied into a plain array so the click handler can still map the
			// picker index back to text after the TypedArray is recycled.
			TypedArray imgs = getResources().obtainTypedArray(R.array.login_kanton_values);
			final String[] array = new String[imgs.length()];
			for (int i = 0; i < imgs.length(); i++) {
				array[i] = imgs.getString(i);
			}
			imgs.recycle();
			// Displayed values are set while the range is still small, then the max becomes length
			// - 1 so index i shows array[i]; five entries give indexes 0 to 4.
			np.setMinValue(0);
			np.setDisplayedValues(array);
			np.setOnValueChangedListener(this);
			np.setMaxValue(array.length - 1);
			changeDividerColor(np, getResources().getColor(R.color.text));

			Button npButton = (Button) findViewById(R.id.numberpicker_ok);
			npButton.setText(R.string.login_ok);
			npButton.setTypeface(tfRegular);
			npButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// np.getValue() is an index here, so what gets stored is the displayed text,
					// not the number.
					LoginActivity.setKantonValue(array[np.getValue()]);
					CustomPickerPopup.this.finish();
				}
			});

			break;
		case LoginActivity.JAHRGANG_TYPE:
			//jahrgang
			setContentView(R.layout.custom_stringpicker);

			TextView title1 = (TextView) findViewById(R.id.numberpicker_title);
			title1.setText(R.string.login_jahrgang_popup);
			title1.setTypeface(tfRegular);

			np = (NumberPicker) findViewById(R.id.numberPicker2);
			// Blocking descendant focus keeps the inner text field from taking focus, so the
			// number changes only by scrolling the wheel.
			np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			np.setMinValue(1915);
			np.setMaxValue(2015);
			np.setValue(1997);
			np.setOnValueChangedListener(this);
			changeDividerColor(np, getResources().getColor(R.color.text));

			Button npButton1 = (Button) findViewById(R.id.numberpicker_ok);
			npButton1.setText(R.string.login_ok);
			npButton1.setTypeface(tfRegular);
			npButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The chosen number is passed as its decimal text, so 1997 becomes "1997".
					LoginActivity.setJahrgangValue(np.getValue() + "");
					CustomPickerPopup.this.finish();
				}
			});

			break;

		case LoginActivity.GENDER_TYPE:
			//gender
			setContentView(R.layout.custom_stringpicker);

			TextView title2 = (TextView) findViewById(R.id.numberpicker_title);
			title2.setText(R.string.login_gender);
			title2.setTypeface(tfRegular);

			np = (NumberPicker) findViewById(R.id.numberPicker2);
			// Built the same way as the kanton list, and its OK handler likewise turns the index
			// back into the displayed text.
			TypedArray imgs2 = getResources().obtainTypedArray(R.array.login_gender_values);
			final String[] array2 = new String[imgs2.length()];
			for (int i = 0; i < imgs2.length(); i++) {
				array2[i] = imgs2.getString(i);
			}
			imgs2.recycle();
			np.setMinValue(0);
			np.setDisplayedValues(array2);
			np.setMaxValue(array2.length - 1);
			np.setOnValueChangedListener(this);
			changeDividerColor(np, getResources().getColor(R.color.text));

			Button npButton2 = (Button) findViewById(R.id.numberpicker_ok);
			npButton2.setText(R.string.login_ok);
			npButton2.setTypeface(tfRegular);
			npButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					LoginActivity.setGenderValue(array2[np.getValue()]);
					CustomPickerPopup.this.finish();
				}
			});

			break;

		default:
			break;
		}

	}

	/**
	 * Does nothing; the value is read only when OK is clicked.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	}

	/**
	 * Reaches private NumberPicker fields by reflection. The selection divider is replaced with
	 * the numberpicker_selection_divider drawable, so color does not affect it. Color goes to the
	 * wheel paint and to the inner EditText text instead. Each reflection failure is printed and
	 * skipped, so a platform without these fields leaves the picker with its default look.
	 */
	private void changeDividerColor(NumberPicker picker, int color) {

		java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (java.lang.reflect.Field pf : pickerFields) {
			// Stops at the first field with this name; if no such field exists, the divider stays
			// unchanged.
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					Drawable d = getResources().getDrawable(R.drawable.numberpicker_selection_divider);
					pf.set(picker, d);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		final int count = picker.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = picker.getChildAt(i);
			// Only the EditText child triggers the paint change, and invalidate redraws the wheel
			// with the new color.
			if (child instanceof EditText) {
				try {
					java.lang.reflect.Field selectorWheelPaintField = picker.getClass().getDeclaredField(
							"mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);

					((Paint) selectorWheelPaintField.get(picker)).setColor(color);

					((EditText) child).setTextColor(color);
					picker.invalidate();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

			}
		}
	}

}
