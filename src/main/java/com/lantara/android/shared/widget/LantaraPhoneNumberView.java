package com.lantara.android.shared.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lantara.android.shared.R;

/**
 * LantaraPhoneNumberView class
 * Class that contains the country button and the edit text for collecting the phone number.
 */
public class LantaraPhoneNumberView extends LinearLayout
{
    /**
     * Set in onFinishInflate, so both fields stay null until the layout has inflated.
     */
    public LantaraCountryButton mCountryButton;

    public EditText mEditText;

    public LantaraPhoneNumberView(Context context)
    {
        super(context);
        initialize(context, null, 0);
        // Built in code, not from a layout, so no inflation calls onFinishInflate.
        onFinishInflate();
    }

    public LantaraPhoneNumberView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LantaraPhoneNumberView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle)
    {
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // The layout's country button requires this view's context to implement
        // LantaraCountryButton.Callback.
        inflate(getContext(), R.layout.dr_view_phone_number, this);
    }

    /**
     * onFinishInflate
     * We're ready to do inflation now that we have the layout.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Obtain references to the controls.
        mCountryButton = (LantaraCountryButton)this.findViewById(R.id.dr_phone_number_view_country_button);
        mEditText = (EditText)this.findViewById(R.id.dr_phone_number_view_edittext);
    }

    public String getPhone()
    {
        // Keeps only digits, e.g. "(555) 123-4567" becomes "5551234567"; the dial code is not
        // included.
        return mEditText.getText().toString().replaceAll("[\\D]", "");
    }
}
