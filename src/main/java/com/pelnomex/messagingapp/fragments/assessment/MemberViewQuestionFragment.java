/*
 * Shows a question read-only, together with the member's saved answer. onCreate parses the
 * metadata and question number from the arguments and asks AssmtProvider for the saved attempt.
 * onCreateView builds the question header and a MemberViewOptionAdapter, which reads options and
 * the record back through the AssmtQuesProvider methods. Because the result can come before or
 * after the view exists, onQuestMemberInfoResult stores it and applies it only once a view exists.
 * onCreateView then applies any result that came early. A null result becomes a blank record, so
 * getMemberQuesInfo is non-null once any result has come.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.adapters.MemberViewOptionAdapter;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuestionView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * This class implements the same interfaces as the answering fragment, but its database callbacks
 * and selection callback do nothing.
 */
public class MemberViewQuestionFragment extends QuestionFragment implements ValueEventListener, AssmtQuesProvider,
        AssmtProvider.QuestMemberInfoListener {
    private static final String TAG = MemberViewQuestionFragment.class.getSimpleName();

    private QuesMeta mQuesMeta;
    private DatabaseReference fbaseDbRef;

    private int quesNo;
    private RecyclerView rvOptions;
    private AssmtQuestionView questionView;
    private MemberViewOptionAdapter memberViewOptionAdapter;
    private MemberQuesInfo memberQuesInfo;

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    private AssmtActivity assmtActivity() {
        if (getActivity() != null)
            return (AssmtActivity) getActivity();

        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuesMeta = QuesMeta.fromJson(getArguments().getString("PARAM_ASSMT_QUES_INFO_JSON"));
        quesNo = getArguments().getInt("PARAM_ASSMT_QUES_NO");

        // The request is sent once and no reference to the provider is kept. The result comes back
        // through onQuestMemberInfoResult.
        AssmtProvider.newInstance().getQuestionAttempt(mQuesMeta.getParent(), mQuesMeta.getId(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assmt_attempt, container, false);
        rvOptions = view.findViewById(R.id.rv_options);
        rvOptions.setLayoutManager(new LinearLayoutManager(getActivity()));

        questionView = view.findViewById(R.id.ques_view);
        // The header starts in the accent theme until a result recolours it.
        questionView.setInfo(quesNo, mQuesMeta.getQuestionText(), AssmtQuesNoView.THEME.ACCENT);

        memberViewOptionAdapter = new MemberViewOptionAdapter(this);
        rvOptions.setAdapter(memberViewOptionAdapter);
        // A result that came before the view is shown now.
        if (memberQuesInfo != null)
            onQuestMemberInfoResult(memberQuesInfo);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fbaseDbRef != null)
            fbaseDbRef.removeEventListener(this);
    }

    @Override
    public void onQuestMemberInfoResult(MemberQuesInfo memberQuesInfo) {
        if (memberQuesInfo != null)
            this.memberQuesInfo = memberQuesInfo;
        else
            this.memberQuesInfo = new MemberQuesInfo(mQuesMeta.getId(), mQuesMeta.getParent(), PelnomexUtils.currentTimeStamp());

        // Correct answers show green, wrong ones accent, and unanswered ones normal. Before
        // onCreateView there is no view yet; it shows the result when it is built.
        if (questionView == null)
            return;
        // Example: an answered record with isCorrect true gives GREEN, and one with isCorrect
        // false gives ACCENT.
        if (this.memberQuesInfo.isAnswered())
            questionView.updateTheme(this.memberQuesInfo.isCorrect() ?
                    AssmtQuesNoView.THEME.GREEN : AssmtQuesNoView.THEME.ACCENT);
        else
            questionView.updateTheme(AssmtQuesNoView.THEME.NORMAL);

        // The adapter is redrawn so each option reflects the stored answer.
        if (memberViewOptionAdapter != null)
            memberViewOptionAdapter.notifyDataSetChanged();
    }

    /**
     * Database updates are not used by this read-only page.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }

    @Override
    public MemberQuesInfo getMemberQuesInfo() {
        return memberQuesInfo;
    }

    @Override
    public AdminQuesInfo getAdminQuesInfo() {
        return null;
    }

    @Override
    public int getOptionCount() {
        return mQuesMeta.getOptions().size();
    }

    @Override
    public String getOptionId(int position) {
        // Positions follow the map's key order, the same way the answering fragment maps them.
        return new ArrayList<>(mQuesMeta.getOptions().keySet()).get(position);
    }

    @Override
    public String getOptionData(int position) {
        return mQuesMeta.getOptions().get(getOptionId(position));
    }

    @Override
    public boolean isCorrectOption(int position) {
        String id = getOptionId(position);
        return mQuesMeta.isCorrectOption(id);
    }

    @Override
    public boolean isSurvey() {
        return (assmtActivity() != null && assmtActivity().isSurvey());
    }

    /**
     * This is left empty so tapping an option changes nothing on this page.
     */
    @Override
    public void onOptionSelected(int position) {
    }
}
