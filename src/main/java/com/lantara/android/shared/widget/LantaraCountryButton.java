package com.lantara.android.shared.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocaleCountry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * LantaraCountryButton
 * View that shows an alert dialog containing all supported countries.
 */
public class LantaraCountryButton extends LinearLayout
{
    private TextView mTextView;
    private ImageView mImageView;

    private List<LocaleCountry> mCountries;

    private Callback mCallback;

    private String mISO;

    private AlertDialog mAlertDialog;

    /**
     * Callback
     * Interface for callback to activity.
     */
    public interface Callback {
        void onPhoneNumberRetrieved(String phone);
        void onCountrySelected(String code);
    }

    public LantaraCountryButton(Context context)
    {
        super(context);
        initialize(context, null, 0);
        // Built in code, not from a layout, so no inflation calls onFinishInflate.
        onFinishInflate();
    }

    public LantaraCountryButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LantaraCountryButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle)
    {
        do
        {
            // Assign our callback. This must be an activity that implements Callback.
            try
            {
                // The context passed to the view must implement Callback, so this view only works
                // when inflated directly by such an activity (a wrapped context fails the cast).
                mCallback = (Callback) context;
            }
            catch (ClassCastException e)
            {
                // Rethrown with the context's description so the failure names the host that lacks
                // Callback.
                throw new ClassCastException(context.toString() + " must implement Country Button Callback");
            }

        } while (false);

        this.setOrientation(HORIZONTAL);
        this.setClickable(true);

        // Inflation happens here, but child lookups wait for onFinishInflate, which runs after the
        // XML children are attached.
        inflate(getContext(), R.layout.dr_country_button, this);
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
        mTextView = (TextView)this.findViewById(R.id.dr_textview_country_button);
        mImageView = (ImageView)this.findViewById(R.id.dr_imageview_country_button);

        // Add event listeners so we know when the button is pressed.
        this.setOnTouchListener(mOnClickListener);

        // Get the countries that we will show in the dialog.
        mCountries = getCountries();
        // With a missing or empty country list no dialog is built, and touches then do nothing.
        if (mCountries != null && mCountries.size() > 0)
        {
            // If the countries are good, build the dialog.
            buildAlertDialog();
        }
    }

    /**
     * setDefaultLocale
     * Sets the default country.
     */
    public void setDefaultLocale()
    {
        // Shows "+1" with the "us" flag and reports "US" through the callback.
        updateUI("+1", "US");
    }

    /**
     * setLocale
     * Sets the country matching the given ISO code.
     * @param iso Country to set
     */
    public void setLocale(String iso)
    {
        // A null or empty iso, or one not found in the list, falls through to the "+1"/"US"
        // default; matching is exact and case-sensitive.
        if (mCountries != null && !TextUtils.isEmpty(iso))
        {
            for (LocaleCountry country : mCountries)
            {
                String code = country.getCode();
                if (code.contentEquals(iso))
                {
                    updateUI(country.getDialCode(), code);
                    return;
                }
            }
        }

        // No matching country, so use the default country.
        updateUI("+1", "US");
    }

    /**
     * OnClickListener
     * Handler for when the button is pressed. Shows the country selection dialog.
     */
    private View.OnTouchListener mOnClickListener
        = new View.OnTouchListener()
    {
        // Every touch event, not only a release, lands here; returning true consumes the whole
        // gesture so the dialog opens on the first down event.
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            LantaraCountryButton.this.requestFocus();

            // The isShowing check stops the repeated move and up events of one gesture from
            // reopening the dialog.
            if (mAlertDialog != null && !mAlertDialog.isShowing())
            {
                mAlertDialog.show();
            }

            return true;
        }
    };

    /**
     * getCountries
     * Obtain the countries that we will display in the select menu.
     */
    private List<LocaleCountry> getCountries()
    {
        do
        {
            // The raw resource is read as a JSON array of LocaleCountry and sorted by name; any
            // other shape yields null.
            InputStream stream = this.getResources().
                openRawResource(R.raw.dr_locale_index);
            if (stream != null)
            {
                BufferedReader streamReader =
                    new BufferedReader(new InputStreamReader(stream));

                Gson gson = new Gson();

                // We have our object
                List<LocaleCountry> countryList = gson.
                    fromJson(streamReader,
                        new TypeToken<Collection<LocaleCountry>>(){}.getType());
                try
                {
                    // Closing the reader closes the raw resource stream too.
                    streamReader.close();
                }
                catch (IOException e)
                {
                    // The list is already read.
                }

                if (countryList != null && countryList.size() > 0)
                {
                    // The list should be sorted on name, and not code
                    Collections.sort(countryList, new Comparator<LocaleCountry>() {
                        @Override
                        public int compare(LocaleCountry object1, LocaleCountry object2) {
                            // Sorted by display name, so list positions match the dialog rows and
                            // the index passed to the click listener.
                            return object1.getName().compareTo(object2.getName());
                        }
                    });

                    return countryList;
                }
            }
        } while (false);

        // Reached when the resource is empty or holds no countries.
        return null;
    }

    private DialogInterface.OnClickListener mOnAlertDialogClickListener
        = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // "which" indexes mCountries directly, relying on the adapter showing the same list in
            // the same order.
            LocaleCountry country = mCountries.get(which);
            updateUI(country.getDialCode(), country.getCode());
        }
    };

    /**
     * buildAlertDialog
     * Build the alert dialog with it's items and callback for when items are clicked.
     */
    private void buildAlertDialog()
    {
        mAlertDialog = new AlertDialog.Builder(this.getContext())
            .setTitle(getContext().getString(R.string.select_country_title))
            .setAdapter(new LantaraCountryButtonAdapter(this.getContext(),
                mCountries), mOnAlertDialogClickListener).create();
    }

    /**
     * Assumes onFinishInflate has run, since mTextView and mImageView are set there.
     */
    private void updateUI(String dialCode, String iso)
    {
        mTextView.setText(dialCode);

        // Flag drawables are found by name, e.g. ISO "GB" looks up drawable "country_gb".
        String imageName = "country_" + iso.toLowerCase(Locale.ENGLISH);
        Drawable drawable = ContextCompat.getDrawable(this.getContext(),
            this.getResources().getIdentifier(imageName,
            "drawable", this.getContext().getPackageName()));
        mImageView.setImageDrawable(drawable);

        // The callback fires on every update, including the default set by setDefaultLocale and
        // setLocale fallbacks.
        mCallback.onCountrySelected(iso);

        // Keep the ISO around for later use.
        mISO = iso;
    }

    public String getISO()
    {
        return mISO;
    }
}
