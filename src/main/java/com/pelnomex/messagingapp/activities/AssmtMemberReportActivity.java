/*
 * Shows one assessment's or survey's results per member in a sortable two-column table of name and
 * score. onCreate parses the assessment from the intent and picks the filter options by survey
 * type. It then issues one single-value database read per member of the selected group. Each reply
 * appends a row to memberResults, and the table is filled once the row count reaches the group's
 * member count. The filter spinner rebuilds the table from memberResults, so it narrows the loaded
 * rows without reading the database again.
 */
package com.pelnomex.messagingapp.activities;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.adapters.MemberAssmtInfoAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.assessment.AssmtModel;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.util.ArrayList;
import java.util.Comparator;

public class AssmtMemberReportActivity extends PelnomexBaseActivity implements ValueEventListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "AssmtMemberReportActivi";
    private TextView tvTitle;
    private SortableTableView sortableTableView;
    private Spinner spnFilter;


    private GroupModel groupModel(){
        return PelnomexApp.getSelectedGroupModel();
    }

    private String groupId;

    private AssmtModel mAssmtModel;
    private DatabaseReference firebaseRef;
    /**
     * Sentinel score for members who have not completed the assessment; it lies above any score
     * out of 100, so it never matches a real result and sorts after all of them in the score
     * column.
     */
    private static final int NOT_ATTEMPT_SCORE = 101;
    /**
     * Rows gathered from the member reads, in the order the replies arrive; every filter option
     * works from this full list.
     */
    private ArrayList<Pair<String, Integer>> memberResults = new ArrayList<>();

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assmt_member_report);
        // The group id is read here, but the member list always comes from the group selected in
        // PelnomexApp.
        groupId = getIntent().getStringExtra("PARAM_GROUP_ID");
        // The assessment arrives as JSON in the intent; its survey flag decides the filter options
        // here and how scores are built and filtered later.
        mAssmtModel = PelnomexApp.gson().fromJson(getIntent().getStringExtra("PARAM_ASSMT_INFO_JSON"), AssmtModel.class);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(mAssmtModel.getName());
        sortableTableView = findViewById(R.id.sortable_tableview);
        sortableTableView.setHeaderAdapter(new SimpleTableHeaderAdapter(this, R.string.name, R.string.score));
        spnFilter = findViewById(R.id.spinner_filter);
        // Survey and assessment reports read different string arrays; onItemSelected acts on
        // positions 0 to 4 and ignores any other.
        String[] filterOptions = getResources().getStringArray( mAssmtModel.isSurvey() ? R.array.survey_report_filter_options : R.array.assmt_report_filter_options);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.item_assmt_report_filter_option, R.id.tv_option, filterOptions);
        spnFilter.setAdapter(spinnerAdapter);
        spnFilter.setOnItemSelectedListener(this);

        setupFirebaseForMemberInfo();
    }

    private void setupFirebaseForMemberInfo(){
        showLoader();
        for (UserModel userModel : groupModel().getOnlyMembers()) {
            // Each member gets its own single-value read with this activity as listener, so
            // onDataChange runs once per member reply.
            PelnomexUtils.firebaseForMemberAssessmentInfo(userModel.getId(), mAssmtModel.getId()).addListenerForSingleValueEvent(this);
        }
        // With no members no read answers, so the empty table is shown now.
        if (groupModel().getOnlyMembers().isEmpty()) {
            hideLoader();
            updateScreen();
        }
    }

    public void onCloseClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        MemberAssmtInfo memberAssmtInfo;
        if (dataSnapshot.getValue() != null) {
            memberAssmtInfo = dataSnapshot.getValue(MemberAssmtInfo.class);
        } else {
            // An absent node still yields a row, built from a default info object, so the
            // completion count can still be reached.
            memberAssmtInfo = new MemberAssmtInfo();
        }
        // The member's user id is taken from the parent of the node read, so the info must sit
        // directly under the user's key.
        String memberUserId = dataSnapshot.getRef().getParent().getKey();
        String memberName = groupModel().getMemberName(memberUserId);
        // For Assessment report score out of 100 but for survey report showing the value as 1 for yes and 0 for NO
        Pair<String, Integer> tableRow = mAssmtModel.isSurvey() ?
                new Pair<>(memberName, memberAssmtInfo.isCompleted() ? 1 : 0) :
                new Pair<>(memberName, memberAssmtInfo.isCompleted() ? memberAssmtInfo.getResult(mAssmtModel.getNoOfQuestions()) : NOT_ATTEMPT_SCORE);
        memberResults.add(tableRow);

        // The table is drawn only when the last expected reply lands; with 5 members, for example,
        // the first four replies only add rows.
        if(memberResults.size() == groupModel().getMembersCount()) {
            hideLoader();
            updateScreen();
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A refused read never adds its row, so the table cannot be completed.
        hideLoader();
        PelnomexUtils.showToast(R.string.load_data_error, true);
    }

    private void updateScreen(){
        MemberAssmtInfoAdapter adapter = new MemberAssmtInfoAdapter(this, memberResults, mAssmtModel.isSurvey());
        sortableTableView.setDataAdapter(adapter);
        // Column 1 compares the integer scores, so for an assessment not-attempted rows (101) sort
        // after every real score.
        sortableTableView.setColumnComparator(0, new NameComparator());
        sortableTableView.setColumnComparator(1, new ScoreComparator());
    }

    private class NameComparator implements Comparator<Pair<String, Integer>>{

        @Override
        public int compare(Pair<String, Integer> LPair, Pair<String, Integer> RPair) {
            String stringLeft = LPair.first;
            String stringRight = RPair.first;
            // Plain String.compareTo, so name ordering is case-sensitive.
            return stringLeft.compareTo(stringRight);
        }
    }

    private class ScoreComparator implements Comparator<Pair<String, Integer>>{
        @Override
        public int compare(Pair<String, Integer> LPair, Pair<String, Integer> RPair) {
            Integer score1 = LPair.second;
            Integer score2 = RPair.second;
            return score1.compareTo(score2);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        ArrayList<Pair<String, Integer>> newData = new ArrayList<>();
        switch (pos) {
            case 0: // ALL
                newData.addAll(memberResults);
                break;
            case 1: // 80% and Above
                // For a survey this keeps the yes rows (1); for an assessment it keeps 80 to 100,
                // and the upper bound leaves out the 101 sentinel.
                for (Pair<String, Integer> tableRow : memberResults) {
                    if (mAssmtModel.isSurvey() ?
                            tableRow.second == 1 : tableRow.second >= 80 && tableRow.second < NOT_ATTEMPT_SCORE) {
                        newData.add(tableRow);
                    }
                }
                break;
            case 2: // 50% and above
                // For a survey this keeps the no rows (0); for an assessment it keeps 50 to 79, so
                // a score of 80 lands only in the option above.
                for (Pair<String, Integer> tableRow : memberResults) {
                    if (mAssmtModel.isSurvey() ?
                            tableRow.second == 0 : tableRow.second >= 50 && tableRow.second < 80) {
                        newData.add(tableRow);
                    }
                }
                break;
            case 3: // Below 50%
                for (Pair<String, Integer> tableRow : memberResults) {
                    // The sentinel 101 is above 50, so not-attempted rows never appear here.
                    if (tableRow.second < 50) {
                        newData.add(tableRow);
                    }
                }
                break;
            case 4: // Not yet Taken
                for (Pair<String, Integer> tableRow : memberResults) {
                    // Matches only rows given the sentinel because the member's info was not
                    // completed.
                    if (tableRow.second == NOT_ATTEMPT_SCORE) {
                        newData.add(tableRow);
                    }
                }
                break;
            default: // Invalid Option chosen
        }

        // The filtered list is shown through a new adapter while memberResults stays whole, so
        // choosing All again restores every row.
        MemberAssmtInfoAdapter adapter = new MemberAssmtInfoAdapter(this, newData, mAssmtModel.isSurvey());
        sortableTableView.setDataAdapter(adapter);
    }
}
