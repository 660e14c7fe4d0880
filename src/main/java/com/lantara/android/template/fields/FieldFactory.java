/*
 * Maps an InputField's numeric input type to the matching field class; coupon fields also get the
 * stored click listener. The Stepper and Passengers types both produce a StepperField, and any
 * type that matches nothing yields null, which callers must handle.
 */
package com.lantara.android.template.fields;

import android.view.View;

import com.lantara.android.sdk.model.InputField;

public class FieldFactory {

    /**
     * Read when getField runs, so setCouponListener must be called first for coupon fields to
     * receive it.
     */
    private View.OnClickListener mListener;

    public IField getField(InputField inputField) {
        int type = inputField.getInputType();

        if (type == InputField.InputType.Text.getValue()) {
            return new TextField(inputField);
        } else if (type == InputField.InputType.Stepper.getValue() || type == InputField.InputType.Passengers.getValue()) {
            return new StepperField(inputField);
        } else if (type == InputField.InputType.Checkbox.getValue()) {
            return new CheckboxField(inputField);
        } else if (type == InputField.InputType.Picker.getValue()) {
            return new PickerField(inputField);
        } else if (type == InputField.InputType.AirportCheckbox.getValue()) {
            return new AirportCheckbox(inputField);
        } else if (type == InputField.InputType.CouponCode.getValue()) {
            return new CouponField(inputField, mListener);
        }
        return null;
    }

    public void setCouponListener(View.OnClickListener listener) {
        mListener = listener;
    }
}
