// Stand-in for Belvedere's source chooser: a list dialog that starts the chosen intent from the
// activity, so the result reaches the activity's onActivityResult with the original code.
package com.zendesk.belvedere;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BelvedereDialog extends DialogFragment {

    private static final String TAG = "BelvedereDialog";
    private static final String ARG_INTENTS = "intents";
    private static final String ARG_CODES = "codes";
    private static final String ARG_LABELS = "labels";

    /**
     * The intents travel in the arguments so a recreated dialog still works.
     */
    static BelvedereDialog newInstance(List<BelvedereIntent> belvedereIntents) {
        ArrayList<Intent> intents = new ArrayList<>();
        int[] codes = new int[belvedereIntents.size()];
        String[] labels = new String[belvedereIntents.size()];
        for (int i = 0; i < belvedereIntents.size(); i++) {
            BelvedereIntent belvedereIntent = belvedereIntents.get(i);
            intents.add(belvedereIntent.getIntent());
            codes[i] = belvedereIntent.getRequestCode();
            // Each row is labelled with the source's enum name, such as Camera, and has no icon.
            // Belvedere's own chooser shows its own icon and text for each source.
            labels[i] = belvedereIntent.getSource().name();
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_INTENTS, intents);
        args.putIntArray(ARG_CODES, codes);
        args.putStringArray(ARG_LABELS, labels);
        BelvedereDialog dialog = new BelvedereDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<Intent> intents = getArguments().getParcelableArrayList(ARG_INTENTS);
        final int[] codes = getArguments().getIntArray(ARG_CODES);
        String[] labels = getArguments().getStringArray(ARG_LABELS);
        return new AlertDialog.Builder(getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            getActivity().startActivityForResult(intents.get(which), codes[which]);
                        } catch (RuntimeException e) {
                            // No app for the intent, or the camera is not permitted.
                            Log.e(TAG, "Cannot start " + intents.get(which), e);
                        }
                    }
                })
                .create();
    }
}
