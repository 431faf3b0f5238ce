/*
 * Feeds a list of attendance slots to a spinner using the stock ArrayAdapter, which shows each
 * slot's toString() in the given text view of the given layout.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import com.pelnomex.messagingapp.model.attendance.SlotMeta;

import java.util.List;

public class SlotSpinnerAdapter extends ArrayAdapter<SlotMeta> {

    public SlotSpinnerAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<SlotMeta> objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
