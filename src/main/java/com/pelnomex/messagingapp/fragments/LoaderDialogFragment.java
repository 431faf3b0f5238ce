package com.pelnomex.messagingapp.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnomex.messagingapp.R;

/**
 * A loader overlay with no dialog frame. It inherits show() from PelnomexBaseDialogFragment, which
 * adds it under this class's simple name.
 */
public class LoaderDialogFragment extends PelnomexBaseDialogFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The transparent window background leaves only the inflated loader layout visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = inflater.inflate(R.layout.fragment_loader_dialog, container, false);
		
		return view;
	}
}
