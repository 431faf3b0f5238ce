package com.pelnomex.messagingapp.fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class PelnomexBaseDialogFragment extends DialogFragment {

	
	/**
	 * Adds the dialog under the LoaderDialogFragment tag (the given tag is not
	 * used) and commits allowing state loss.
	 */
	public void show(FragmentManager manager, String tag) {
		
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, LoaderDialogFragment.class.getSimpleName());
		// Committing with state loss allowed lets this run after the host saved its state, where
		// commit() would throw.
		ft.commitAllowingStateLoss();
	}
	
}
