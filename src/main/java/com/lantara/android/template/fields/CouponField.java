/*
 * A text input for a coupon code, with a button beside it. The button's click listener comes from
 * the constructor, so the caller decides what pressing it does. The field itself only holds the
 * text, fills in a non-empty default value, and checks that the text is non-empty when the field
 * is required.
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
import android.widget.Button;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class CouponField extends BaseField implements IField {

    private Context mContext;
    private TextInputEditText etValue;
    private TextInputLayout couponLabel;
    /**
     * Handed straight to the button in buildView; FieldFactory passes whatever setCouponListener
     * had set before getField ran.
     */
    private View.OnClickListener onClickListener;

    public CouponField(InputField field, View.OnClickListener onClickListener) {
        super(field);
        this.onClickListener = onClickListener;
    }

    @Override
    public View buildView(Context context) {
        mContext = context;
        View layout = LayoutInflater.from(context)
                .inflate(R.layout.template_couponfield, null, false);

        couponLabel = (TextInputLayout) layout.findViewById(R.id.couponfield_til_coupon_label);

        etValue = (TextInputEditText) layout.findViewById(R.id.couponfield_tiet_coupon);
        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the required error as soon as the text changes.
                couponLabel.setError(null);
            }
        });

        couponLabel.setHint(inputField.getTitle());
        // Only a non-empty default is written, so an empty default leaves the hint visible.
        if (inputField.getDefaultValue() != null && inputField.getDefaultValue().length() > 0) {
            etValue.setText(inputField.getDefaultValue());
        }
        Button bCoupon = (Button) layout.findViewById(R.id.b_coupon);
        // With a null listener, the button has no click action.
        bCoupon.setOnClickListener(onClickListener);
        return layout;
    }

    public String getStringForField() {
        if (this.isValid()) {
            return getValue();
        }
        return null;
    }

    protected String getValue() {
        // Callers get the text with leading and trailing spaces removed.
        return etValue.getText().toString().trim();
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
        // Checks the text as typed, before any trimming.
        if (!TextUtils.isEmpty(etValue.getText().toString())) {
            return true;
        } else {
            if (showError) {
                couponLabel.setError(mContext.getString(R.string.error_field_required));
            }
            return false;
        }
    }
}
