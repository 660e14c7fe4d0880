/*
 * A single checkbox, labelled with the field title, for a yes/no input that can be marked
 * required. When a required box is unchecked, validation shows an error on the checkbox itself,
 * and the next toggle clears it.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class CheckboxField extends BaseField implements IField {

    private Context mContext;
    private CheckBox mCheckBoxView;

    public CheckboxField(InputField field) {
        super(field);
    }

    @Override
    public View buildView(Context context) {
        mContext = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.template_checkboxfield, null, false);
        mCheckBoxView = (CheckBox) layout.findViewById(R.id.cb_checkboxfield_value);
        mCheckBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Any toggle clears the required error, unchecking included.
                mCheckBoxView.setError(null);
            }
        });
        mCheckBoxView.setText(inputField.getTitle());
        return layout;
    }

    @Override
    public boolean isValid() {
        if (inputField.isRequired()) {
            return isCompleted(true);
        }
        return true;
    }

    @Override
    public boolean isCompleted(boolean showError) {
        // A box that is not required counts as complete whether it is checked or not.
        if (mCheckBoxView.isChecked() || !inputField.isRequired()) {
            return true;
        } else {
            if (showError) {
                mCheckBoxView.setError(mContext.getString(R.string.error_field_required));
            }
            return false;
        }
    }

    /**
     * Returns false both for an unchecked box and for a required box that fails validation, and in
     * the second case the error is also shown.
     */
    public boolean getBooleanForField() {
        if (this.isValid()) {
            return getValue();
        }
        return false;
    }

    protected boolean getValue() {
        return mCheckBoxView.isChecked();
    }
}
