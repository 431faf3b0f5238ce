/*
 * Dialog with a transparent window background, a toolbar titled from a string resource and a close
 * icon that dismisses it.
 */
package com.pelnomex.messagingapp.fragments.downloadTCC;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnomex.messagingapp.R;

//Dialog
public class DownloadTCCFragment extends DialogFragment {
	
	public DownloadTCCFragment() {
		
	}
	 ImageView closeDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Takes no arguments, so nothing is stored in a Bundle and the dialog has no state to restore.
	 */
	public static DownloadTCCFragment newInstance() {
		DownloadTCCFragment dialog=new DownloadTCCFragment();
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_download_tcc, container, false);


		// This relies on the fragment being shown as a dialog; when it is embedded as a plain
		// fragment, getDialog() returns null.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		closeDialog = view.findViewById(R.id.iv_img_close);
		closeDialog.setOnClickListener(closeDialogListener);

		toolbar.setTitle(R.string.download_tcc);

		return view;
	}

	/**
	 * Field initializers run at construction, so this listener already exists when onCreateView
	 * attaches it.
	 */
	private OnClickListener closeDialogListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
		}
	};

}
