/*
 * Shows the lesson-plan detail fragment declared in its layout. On Back or Up, it returns the id
 * of the last node that fragment reported, or a cancelled result if none was reported.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;

public class OfflineContentActivity extends PelnomexBaseActivity
		implements LesPlanDetailFragment.OnLPNodeChangeListener {
	private String currentNodeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_content);
		setSupportActionBar(findViewById(R.id.toolbar));
		LesPlanDetailFragment fragment =
				(LesPlanDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

		// Registers for node changes so currentNodeId tracks what the user last viewed.
		fragment.setmOnLPNodeChangeListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				sendResult();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		sendResult();
		// The base class lets a fullscreen video take the press to leave fullscreen first.
		super.onBackPressed();
	}

	/**
	 * Called before finishing in both exit paths, because a result set after finish is not
	 * delivered to the caller.
	 */
	private void sendResult() {
		if (currentNodeId != null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("PARAM_LP_SELECTED_NODE_ID", currentNodeId);
			setResult(Activity.RESULT_OK, returnIntent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	public void onLPNodeChanged(String nodeId) {
		currentNodeId = nodeId;
    }
}
