/*
 * Shows a placeholder for a lesson item that is not yet published, with its publish date filled
 * into a localized message. The date travels through the fragment arguments from newInstance to
 * onCreateView.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;

public class LPUnPublishedFragment extends LuContentFragment {

    private static final String PARAM_PUB_DATE = "PARAM_PUB_DATE";

    /**
     * Stores the date string unchanged in the arguments bundle, which onCreateView reads back
     * under the same key.
     */
    public static LPUnPublishedFragment newInstance(String pubDate) {
        Bundle args = new Bundle();
        args.putString(PARAM_PUB_DATE, pubDate);

        LPUnPublishedFragment fragment = new LPUnPublishedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unpublished_res, container, false);

        TextView tvPubDate = rootView.findViewById(R.id.tv_publish_date);
        tvPubDate.setText(PelnomexApp.getPelnomexString(R.string.this_res_will_be_published_on_,
                getArguments().getString(PARAM_PUB_DATE)));

        return rootView;
    }
}
