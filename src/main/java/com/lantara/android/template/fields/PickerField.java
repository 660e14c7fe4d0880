/*
 * Lets the user choose one value from the InputField's list through a dialog instead of typing.
 * Touching the text box opens an AlertDialog of the values, and the choice is written into the box
 * and sets isSet, which is what required validation checks. A non-empty default value fills the
 * box and counts as chosen.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.R;

public class PickerField extends BaseField implements IField {

    private Context mContext;
    private AutoCompleteTextView mValueView;
    private TextInputLayout pickerLabel;
    /**
     * True once a default has been shown or a dialog item picked; it is never reset to false, and
     * the text itself is not checked.
     */
    private boolean isSet = false;

    public PickerField(InputField field) {
        super(field);
    }

    @Override
    public InputField getField() {
        return inputField;
    }

    @Override
    public View buildView(final Context context) {
        mContext = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.template_pickerfield, null, false);
        pickerLabel = (TextInputLayout) layout.findViewById(R.id.pickerfield_til_picker_label);
        mValueView = (AutoCompleteTextView) layout.findViewById(R.id.pickerfield_textview_picker);

        pickerLabel.setHint(inputField.getTitle());
        if (!TextUtils.isEmpty(inputField.getDefaultValue())) {
            mValueView.setText(inputField.getDefaultValue());
            isSet = true;
        }
        mValueView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the finger lift opens the dialog, so one tap shows it once rather than on
                // both the press and the release.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    showValuesDialog(context);
                }
                // Returning true consumes every touch, so the box's own touch handling never runs
                // and its text changes only through the dialog.
                return true;
            }
        });

        return layout;
    }

    private void showValuesDialog(Context context) {
        String[] valuesArray = new String[inputField.getValues().size()];
        // The array keeps the order of getValues(), so the index the dialog reports maps straight
        // back into the same list in the callback.
        valuesArray = inputField.getValues().toArray(valuesArray);

        // The title passes the lowercased field title into the input_choose_title string.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.input_choose_title, inputField.getTitle().toLowerCase()))
                .setItems(valuesArray, mValuesDialogCallback);
        builder.show();
    }

    private DialogInterface.OnClickListener mValuesDialogCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // i is the tapped row; for example, tapping the third row sets the text to
            // getValues().get(2).
            String value = inputField.getValues().get(i);
            mValueView.setText(value);
            isSet = true;
            // Clears any required error, since a value now exists.
            pickerLabel.setError(null);
        }
    };

    public String getStringForField() {
        if (this.isValid()) {
            return getValue();
        }
        return null;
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
        if (!isSet) {
            if (showError) {
                pickerLabel.setError(mContext.getString(R.string.error_field_required));
            }
            return false;
        } else {
            return true;
        }
    }

    protected String getValue() {
        return mValueView.getText().toString();
    }
}
