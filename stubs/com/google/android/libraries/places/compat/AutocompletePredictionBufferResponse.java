/*
 * Stand-in for com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse
 * (Places SDK compatibility library), which no registry serves: the predictions for one query.
 */
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {

    private final List<AutocompletePrediction> mPredictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        mPredictions = new ArrayList<>(predictions);
    }

    public int getCount() {
        return mPredictions.size();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return mPredictions.iterator();
    }

    /**
     * Empties the buffer once the caller has copied what it needs.
     */
    public void release() {
        mPredictions.clear();
    }
}
