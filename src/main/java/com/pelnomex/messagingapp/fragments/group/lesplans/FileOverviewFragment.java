/*
 * Shows a dialog with three usage figures for a learning item: total views, unique views and
 * average time spent. The factory that built it sets its mode. The FILE factory carries a
 * LuTrendModel as JSON, and the figures are drawn from it at once. The CHAT_MSG factory carries a
 * group id and an item id, and the figures come from a Firebase node that the fragment listens to.
 * In that mode the host activity's loader shows until the first snapshot arrives or the dialog is
 * dismissed, and the listener is removed in onDestroy.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment;
import com.pelnomex.messagingapp.model.group.LuTrendModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Acts as its own Firebase value listener, so the same instance is added in
 * setupFirebaseForAnalytics and removed in onDestroy.
 */
public class FileOverviewFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, ValueEventListener {


    private static final String ARG_TITLE = "title";
    private static final String ARG_GROUP_ID = "groupId";
    private static final String ARG_LU_NID = "luNid";
    private static final String ARG_LU_TREND_DATA = "luTrendData";
    private static final String ARG_INFO_TYPE = "infoType";
    private static final String TAG = "LuAnalyticsDialogFragme";
    private TextView tvUniqueViews;
    private TextView tvTotalViews;
    private TextView tvAvgTimeSpent;
    private String groupId;
    private String luNid;
    private DatabaseReference firebaseRef;
    private TextView tvTitle;
    private AnalyticsInfoFragment.INFO_TYPE analyticsInfoType;


    /**
     * FILE mode: the model travels as JSON, so no network read happens, and groupId and luNid stay
     * null in onCreate.
     */
    public static FileOverviewFragment newInstance(@NonNull LuTrendModel luTrendModel) {
        Bundle args = new Bundle();
        args.putString(ARG_LU_TREND_DATA, luTrendModel.toJson());
        FileOverviewFragment fragment = new FileOverviewFragment();
        fragment.setArguments(args);
        // The mode goes in the arguments, so a dialog that the system recreates keeps it;
        // onCreate reads it back and onCreateView switches on it.
        args.putSerializable(ARG_INFO_TYPE, AnalyticsInfoFragment.INFO_TYPE.FILE);
        return fragment;
    }

    /**
     * CHAT_MSG mode: only the two ids are stored, and the figures are fetched later from the
     * Firebase node they point to.
     */
    public static FileOverviewFragment newInstance(String groupId, String luNid) {
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        args.putString(ARG_LU_NID, luNid);
        args.putInt(ARG_TITLE, R.string.analysis_for_file_shared);

        FileOverviewFragment fragment = new FileOverviewFragment();
        fragment.setArguments(args);
        args.putSerializable(ARG_INFO_TYPE, AnalyticsInfoFragment.INFO_TYPE.CHAT_MSG);
        return fragment;
    }

    /**
     * Precondition: the fragment was built by one of the two factories, because the arguments are
     * read without a null check.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        groupId = getArguments().getString(ARG_GROUP_ID);
        luNid = getArguments().getString(ARG_LU_NID);
        analyticsInfoType = (AnalyticsInfoFragment.INFO_TYPE) getArguments().getSerializable(ARG_INFO_TYPE);
    }


    /**
     * Sizing happens here, once the dialog exists: full width, with height following the content.
     * getDialog() is null when the fragment is not shown as a dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lu_analytics, container, false);
        tvTitle = view.findViewById(R.id.tv_title);
        tvTotalViews = view.findViewById(R.id.tv_total_views);
        tvUniqueViews = view.findViewById(R.id.tv_unique_views);
        tvAvgTimeSpent = view.findViewById(R.id.tv_avg_time_spent);

        // The title differs per mode. CHAT_MSG starts the Firebase read, while FILE parses the
        // stored JSON and fills the three fields straight away.
        switch (analyticsInfoType) {
            case CHAT_MSG:
                tvTitle.setText(R.string.analysis_for_file_shared);
                setupFirebaseForAnalytics();
                break;
            case FILE:
                tvTitle.setText(R.string.analysis_for_this_resource);
                updateView(LuTrendModel.fromJson(getArguments().getString(ARG_LU_TREND_DATA)));
                break;
        }

        return view;
    }

    /**
     * Only setupFirebaseForAnalytics sets firebaseRef, so it stays null in FILE mode and nothing
     * is removed. Removing the listener stops further onDataChange calls after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (firebaseRef!=null)
            firebaseRef.removeEventListener(this);
    }

    /**
     * The loader goes up before attaching, because addValueEventListener reports the current value
     * asynchronously and then every later change, each through onDataChange.
     */
    private void setupFirebaseForAnalytics() {
        showLoader();
        firebaseRef = PelnomexUtils.firebaseForLuAnalytics(groupId, luNid);
        firebaseRef.addValueEventListener(this);
    }

    @Override
    public void onClick(View view) {
        dismissAllowingStateLoss();
    }


    private void showLoader() {

        // The host activity must be a PelnomexBaseActivity. The null check covers calls made after
        // detach.
        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).showLoader();
        }
    }

    private void hideLoader() {

        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).hideLoader();
        }
    }

    /**
     * Hiding the loader on dismissal keeps it from staying up when the dialog closes before any
     * snapshot arrives.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        hideLoader();
        super.onDismiss(dialog);
    }

    /**
     * Runs for the first snapshot and again for each change while the listener is attached,
     * redrawing the three fields each time.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        hideLoader();

        // When the node does not exist the snapshot value is null, and a fresh LuTrendModel with
        // its default values is shown instead.
        LuTrendModel luTrendModel = new LuTrendModel();
        if (dataSnapshot.getValue() != null)
            luTrendModel = dataSnapshot.getValue(LuTrendModel.class);
        updateView(luTrendModel);
    }

    /**
     * Each figure is passed as the format argument of its own string resource, so the label
     * wording comes from the resources.
     */
    private void updateView(LuTrendModel luTrendModel) {
        tvTotalViews.setText(getString(R.string._total_views, luTrendModel.getMember_views()));
        tvUniqueViews.setText(getString(R.string._unique_views, luTrendModel.getMember_unique_views()));
        tvAvgTimeSpent.setText(getString(R.string._avg_time_spent, luTrendModel.getAvgTimeSpent()));
    }


    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
