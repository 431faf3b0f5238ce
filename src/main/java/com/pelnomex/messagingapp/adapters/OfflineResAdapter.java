/*
 * Lists downloaded offline resources with an icon and name, reusing the lesson plan row layout. A
 * row tap is forwarded as a selection, and a tap on the row's share icon, repurposed as delete, is
 * forwarded as a deletion. The adapter uses the passed list directly, so the caller owns it and
 * has to notify the adapter after changing it.
 */
package com.pelnomex.messagingapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.offline.OfflineResource;

import java.util.ArrayList;
import java.util.List;

public class OfflineResAdapter extends RecyclerView.Adapter<OfflineResAdapter.OfflineResViewHolder> {

    /**
     * Every constructor call replaces this empty default with the list passed in.
     */
    private List<OfflineResource> offlineResList = new ArrayList<>();

    private OnOfflineResSelectedListener onOfflineResSelectedListener;

    public OfflineResAdapter(List<OfflineResource> offlineResList, OnOfflineResSelectedListener offlineResSelectedListener) {
        this.offlineResList = offlineResList;
        this.onOfflineResSelectedListener = offlineResSelectedListener;
    }

    @Override
    public OfflineResViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_les_plan, parent, false);
        return new OfflineResViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OfflineResViewHolder holder, int position) {
        OfflineResource offlineRes = offlineResList.get(position);
        // getPicto is used as a drawable resource id.
        holder.ivPicto.setImageResource(offlineRes.getPicto());
        holder.tvTitle.setText(offlineRes.getName());
    }

    @Override
    public int getItemCount() {
        return offlineResList.size();
    }

    class OfflineResViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvTitle;
        ImageView ivPicto;
        ImageView ivDelete;

        OfflineResViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_title);
            ivPicto = view.findViewById(R.id.iv_picto);
            // These settings are the same for every row, so they are done once per holder rather
            // than on each bind.
            ivPicto.setBackgroundResource(R.drawable.shape_dark_accent_circle);
            // The layout's share icon is reused as the delete button; here it is shown and given a
            // delete image.
            ivDelete = view.findViewById(R.id.iv_share);
            ivDelete.setVisibility(View.VISIBLE);
            ivDelete.setImageResource(R.drawable.ic_delete_accent);
            // Reads the adapter's listener when the holder is created, so with no listener the
            // rows and icons are not clickable at all.
            if (onOfflineResSelectedListener != null) {
                view.setOnClickListener(this);
                ivDelete.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View v) {
            if (onOfflineResSelectedListener != null) {
                // The clicked view's id separates delete from select; any other view, including
                // the row itself, counts as select.
                if (v.getId() == R.id.iv_share) {
                    onOfflineResSelectedListener.onOfflineResDeleted(offlineResList.get(getAdapterPosition()));
                } else {
                    onOfflineResSelectedListener.onOfflineResSelected(offlineResList.get(getAdapterPosition()));
                }
            }
        }
    }

    public interface OnOfflineResSelectedListener {
        void onOfflineResSelected(OfflineResource offlineResource);

        void onOfflineResDeleted(OfflineResource offlineResource);
    }
}
