/*
 * Lists offline resources whose download has completed, opens a chosen one in
 * OfflineContentActivity and deletes resources on confirmation. The list is loaded once from the
 * user resource DAO session and shared by the adapter, the selection bundle and deletion, which
 * removes an entry from it before redrawing. Deleting a resource also removes its stored file and
 * every voice note row and file whose parent is that resource.
 */
package com.pelnomex.messagingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.adapters.OfflineResAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.dao.OfflineVoiceNoteDao;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.File;
import java.util.List;

public class OfflineResListActivity extends PelnomexBaseActivity implements OfflineResAdapter.OnOfflineResSelectedListener {

    private RecyclerView rvOfflineResList;
    private OfflineResAdapter offlineResAdapter;
    /**
     * In-memory list the adapter shows; deletions change it, while new downloads only appear on
     * the next onCreate.
     */
    private List<OfflineResource> offlineResources;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_res_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rvOfflineResList = findViewById(R.id.rv_offline_res_list);
        tvEmpty = findViewById(R.id.tv_empty);
        // fetch all downloaded resources from offline database
        offlineResources = PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().queryBuilder()
                .where(OfflineResourceDao.Properties.IsDownloadComplete.eq(true)).list();
        updateOfflineResoureList();
    }

    /**
     * Builds a new adapter on each call rather than notifying the old one. An empty list hides the
     * RecyclerView and shows the empty text, and nothing here shows the list again, since the list
     * only shrinks.
     */
    private void updateOfflineResoureList() {
        if(offlineResources.size() > 0) {
            offlineResAdapter = new OfflineResAdapter(offlineResources, this);
            rvOfflineResList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            rvOfflineResList.setAdapter(offlineResAdapter);
        } else {
            rvOfflineResList.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOfflineResSelected(OfflineResource offlineResource) {
        Bundle bundle = new Bundle();
        // The full list goes along as the fragment's nodes, so the content screen can move between
        // resources; index is the selected item's position found by equals, for example 2 for the
        // third entry.
        String childNodesJson = PelnomexApp.gson().toJson(offlineResources);
        bundle.putString("PARAM_LP_CHILD_NODES_JSON", childNodesJson);
        int index = offlineResources.indexOf(offlineResource);
        bundle.putInt("PARAM_LP_SELECTED_NODE_POS", index);
        // For selected node
        bundle.putString("PARAM_LP_SELECTED_NODE_ID", offlineResource.getId());
        bundle.putSerializable("PARAM_LP_CONTENT_TYPE", LesPlanDetailFragment.CONTENT_TYPE.OFFLINE_RESOURCES);
        Intent intent = new Intent(this, OfflineContentActivity.class);
        intent.putExtras(bundle);
        // Request code 4001 identifies the result OfflineContentActivity sets with the last viewed
        // node id.
        startActivityForResult(intent, 4001);
    }

    @Override
    public void onOfflineResDeleted(final OfflineResource offlineResource) {
        // The positive slot carries the no label and only dismisses; the negative slot, labelled
        // yes, runs the delete.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.confirm_offline_res_delete)
                .setPositiveButton(R.string.no, null)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteOfflineResource(offlineResource);
                    }
                })
                .show();
    }

    private void deleteOfflineResource(OfflineResource offlineResource) {
        // The entry leaves the list and the screen first, so the UI updates before the database
        // and file work below runs on this thread.
        offlineResources.remove(offlineResource);
        updateOfflineResoureList();
        // Delete associated db record
        PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().deleteByKey(offlineResource.getId());
        // Delete resource file
        String filePath = PelnomexUtils.offlineResourcePath(PelnomexApp.getInstance(), offlineResource.getId());
        // The file path is derived from the resource id alone, so it can be built after the row is
        // deleted.
        File resourceFile = new File(filePath);
        resourceFile.delete();
        // Delete all voice notes
        List<OfflineVoiceNote> offlineVoiceNotes = PelnomexApp.getInstance().getUserResDaoSession().getOfflineVoiceNoteDao().queryBuilder()
                .where(OfflineVoiceNoteDao.Properties.ParentResId.eq(offlineResource.getId()))
                .list();
        for (OfflineVoiceNote offlineVoiceNote : offlineVoiceNotes) {
            // Delete associated db record
            PelnomexApp.getInstance().getUserResDaoSession().getOfflineVoiceNoteDao().deleteByKey(offlineVoiceNote.getId());
            // Delete voice note file
            String voiceNoteFilePath = PelnomexUtils.offlineVoiceNoteFilePath(PelnomexApp.getInstance(), offlineVoiceNote.getId());
            File voiceNoteFile = new File(voiceNoteFilePath);
            voiceNoteFile.delete();
        }
    }
}
