/*
 * Builds a plain list dialog that offers every whole number from a start value to an end value,
 * both included, and reports the number tapped. The numbers become strings for the list, and the
 * tapped string is parsed back to an int for Callback.onSubmit.
 */
package com.lantara.android.shared.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class NumberPickerDialog {

    public static AlertDialog newInstance(Context context, String title, int startInclusive,
                                   int endInclusive, final Callback callback) {
        final String[] items = createItemsList(startInclusive, endInclusive);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // item is the tapped row's index into items, so parsing that string
                        // returns the chosen number.
                        callback.onSubmit(Integer.parseInt(items[item]));
                    }
                })
                .create();
    }

    private static String[] createItemsList(int startInclusive, int endInclusive) {
        // The size is the count of values in the inclusive range: 3 to 5 gives 5 - 3 + 1 = 3
        // items, "3", "4" and "5". An end one below the start gives an empty list, and an end
        // lower than that makes the size negative, so creating the array throws.
        String[] items = new String[endInclusive - startInclusive + 1];
        int index = 0;
        for (int i = startInclusive; i <= endInclusive; i++) {
            items[index] = String.valueOf(i);
            index++;
        }
        return items;
    }

    public interface Callback {
        void onSubmit(int value);
    }

}
