/*
 * A single labelled text input that shows the field title as its hint and fills in a non-empty
 * default value. When the field is required, isValid shows an error on an empty input, and the
 * next edit clears it. getStringForField returns the text as typed, or null when validation fails.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class TextField extends BaseField implements IField {

    private Context mContext;
    private TextInputEditText mView;
    private TextInputLayout textLabel;

    public TextField(InputField field) {
        super(field);
    }

    @Override
    public View buildView(Context context) {
        mContext = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.template_textfield, null, false);
        textLabel = (TextInputLayout) layout.findViewById(R.id.textfield_textinputlayout_textfield_label);
        mView = (TextInputEditText) layout.findViewById(R.id.et_textfield_value);
        mView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the error, even one that empties the box again.
                textLabel.setError(null);
            }
        });

        textLabel.setHint(inputField.getTitle());
        // An empty default is skipped so the hint stays visible.
        if (inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            mView.setText(inputField.getDefaultValue());
        }
        return layout;
    }

    public String getStringForField() {
        if (this.isValid()) {
            return getValue();
        }
        return null;
    }

    public String getValue() {
        // Returned untrimmed, unlike CouponField's value.
        return mView.getText().toString();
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
        // Any non-empty text counts as complete, spaces included.
        if (!TextUtils.isEmpty(mView.getText().toString())) {
            return true;
        } else {
            if (showError) {
                textLabel.setError(mContext.getString(R.string.error_field_required));
            }
            return false;
        }
    }
}
