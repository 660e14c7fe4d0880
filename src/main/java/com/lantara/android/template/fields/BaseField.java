package com.lantara.android.template.fields;

import com.lantara.android.sdk.model.InputField;

/**
 * Holds the input field a form field was built from.
 */
public abstract class BaseField {

    /**
     * Set once by the constructor. Subclasses read it directly.
     */
    protected InputField inputField;

    public BaseField(InputField field) {
        inputField = field;
    }

    public InputField getField() {
        return inputField;
    }
}
