/*
 * Base fragment whose helper returns the host activity cast to GroupHomeActivity; if the fragment
 * is hosted by any other activity, that call throws ClassCastException.
 */
package com.pelnomex.messagingapp.fragments.base;

import android.support.v4.app.Fragment;

import com.pelnomex.messagingapp.activities.GroupHomeActivity;

public class GroupFragment extends Fragment {

    public GroupFragment() {

    }

    public GroupHomeActivity groupHomeActivity() {
        return (GroupHomeActivity) getActivity();
    }

}
