/*
 * An integer counter with minus and plus controls, built for stepper and passenger inputs. The
 * value starts at the default, or at the minimum when that is above zero, or else at 1. Each click
 * moves it by one within the InputField's bounds. lowLimit and highLimit remember which control
 * was made unclickable at a bound, so a click the other way can turn it back on. Validation always
 * passes.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class StepperField extends BaseField implements View.OnClickListener, IField {

    private TextView mMinusView, mPlusView;
    private TextView mValueView;
    /**
     * Set when a decrement reaches the minimum, and cleared by the next increment.
     */
    private boolean lowLimit = false;
    private boolean highLimit = false;
    private int mStepperValue;

    public StepperField(InputField field) {
        super(field);
        mStepperValue = 1;
    }

    @Override
    public View buildView(Context context) {
        if (inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            // Parsed as a decimal integer and used as is, without being clamped to the minimum or
            // maximum.
            mStepperValue = Integer.valueOf(inputField.getDefaultValue());
        } else if (inputField.getMinValue() > 0) {
            mStepperValue = inputField.getMinValue();
        }

        View layout = LayoutInflater.from(context).inflate(R.layout.template_stepperfield, null, false);
        TextView title = (TextView) layout.findViewById(R.id.tv_stepperfield_title);
        mMinusView = (TextView) layout.findViewById(R.id.tv_stepperfield_minus);
        mMinusView.setOnClickListener(this);

        mValueView = (TextView) layout.findViewById(R.id.tv_stepperfield_value);
        mValueView.setText(String.valueOf(mStepperValue));

        mPlusView = (TextView) layout.findViewById(R.id.tv_stepperfield_plus);
        mPlusView.setOnClickListener(this);

        title.setText(inputField.getTitle());
        return layout;
    }

    public Integer getIntegerForField() {
        if (this.isValid()) {
            return getValue();
        }
        return null;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isCompleted(boolean showError) {
        return true;
    }

    protected Integer getValue() {
        // Reads the displayed text rather than mStepperValue; the two are updated together on
        // every change.
        return Integer.valueOf(mValueView.getText().toString());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.tv_stepperfield_minus) {
            decrement();
        } else if (id == R.id.tv_stepperfield_plus) {
            increment();
        }
    }

    private void decrement() {
        // A press at or below the minimum does nothing.
        if (mStepperValue > inputField.getMinValue()) {
            --mStepperValue;
            mValueView.setText(String.valueOf(mStepperValue));

            if (mStepperValue == inputField.getMinValue()) {
                mMinusView.setClickable(false);
                lowLimit = true;
            }
            if (highLimit) {
                mPlusView.setClickable(true);
                highLimit = false;
            }
        }
    }

    private void increment() {
        // A maximum of 0 means there is no upper bound. For example, with minimum 1 and maximum 3,
        // starting at 1: plus gives 2, plus again gives 3 and disables plus, and minus gives 2 and
        // enables plus again.
        if (mStepperValue < inputField.getMaxValue() || inputField.getMaxValue() == 0) {
            ++mStepperValue;
            mValueView.setText(String.valueOf(mStepperValue));

            if (mStepperValue == inputField.getMaxValue()) {
                mPlusView.setClickable(false);
                highLimit = true;
            }
            if (lowLimit) {
                mMinusView.setClickable(true);
                lowLimit = false;
            }

        }
    }
}
