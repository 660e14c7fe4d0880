package com.lantara.android.template.fields;

import android.content.Context;
import android.view.View;

import com.lantara.android.sdk.model.InputField;

/**
 * An extra input of a service level, shown in the ride setup form.
 */
public interface IField {

    /**
     * Creates the form view. isValid and isCompleted then check what is entered in it.
     */
    View buildView(Context context);

    boolean isValid();

    boolean isCompleted(boolean showError);

    InputField getField();
}
