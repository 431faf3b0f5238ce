package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;

/**
 * Pages through the lesson items of a group with one LesPlanDetailFragment, which reads the
 * launching intent itself (PARAM_LP_CHILD_NODES_JSON, PARAM_LP_SELECTED_NODE_POS,
 * PARAM_LP_CONTENT_TYPE = LES_PLANS). Whenever it finishes it returns RESULT_OK with
 * "PARAM_LP_SELECTED_NODE_ID" = the id of the last item shown, which GroupHomeFragment selects in
 * its tree (request 4001).
 */
public class LesPlanContentActivity extends PelnomexBaseActivity
        implements LesPlanDetailFragment.OnLPNodeChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager reports only later page changes, so the result starts with the item the
        // caller opened.
        setSelectedNodeResult(getIntent().getStringExtra("PARAM_LP_SELECTED_NODE_ID"));

        setContentView(R.layout.activity_les_plan_content);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LesPlanDetailFragment fragment =
                (LesPlanDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setmOnLPNodeChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled as back, so a full-screen video leaves full screen first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLPNodeChanged(String newLPNodeId) {
        setSelectedNodeResult(newLPNodeId);
    }

    private void setSelectedNodeResult(String nodeId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("PARAM_LP_SELECTED_NODE_ID", nodeId);
        setResult(Activity.RESULT_OK, returnIntent);
    }
}
