/*
 * Shows an admin the group-wide results of one assessment question. The question metadata, group
 * id and question number come in as fragment arguments. onCreate also subscribes to that
 * question's live totals in the Firebase Realtime Database. Each update lands in loadQuesInfo,
 * which rewrites the response percentage and refreshes the option list. The option adapter is
 * given this fragment as its AssmtQuesProvider and reads option ids, texts, correctness and the
 * latest totals back through the provider methods. The listener added in onCreate is removed in
 * onDestroy.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.adapters.AdminOptionAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuestionView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * This is used to show details of a question to admin (like number of members
 * attempted, correct, selected options, etc.).
 * 
 *
 */
public class AdminViewQuestionFragment extends QuestionFragment implements ValueEventListener, AssmtQuesProvider {
	private final static String TAG = AdminViewQuestionFragment.class.getSimpleName();
	private TextView tvQuesPercentage;
	private TextView tvOptionPercentage;
	private RecyclerView rvOptions;
	private AssmtQuestionView questionView;
	
	private AdminOptionAdapter adminOptionAdapter;
	private DatabaseReference fbaseDbRef;
	private AdminQuesInfo adminQuesInfo;
	private String groupId;
	private QuesMeta mQuesMeta;
	private int quesNo;
	
	
	/**
	 * Returns null once the fragment is detached, so callers must null-check; isSurvey then
	 * answers false.
	 */
	private AssmtActivity assmtActivity() {
		if (getActivity() != null)
			return (AssmtActivity)getActivity();
		
		return null;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced without a check, so the bundle must be set before the
		// fragment is created.
		groupId = getArguments().getString("PARAM_GROUP_ID");
		mQuesMeta = QuesMeta.fromJson(getArguments().getString("PARAM_ASSMT_QUES_INFO_JSON"));
		quesNo = getArguments().getInt("PARAM_ASSMT_QUES_NO");
		setupFirebaseForQuestion();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_assmt_attempt, container, false);
		tvQuesPercentage = layout.findViewById(R.id.tv_quesion_percentage);
		tvOptionPercentage = layout.findViewById(R.id.tv_option_percentage);
		rvOptions = ((RecyclerView)layout.findViewById(R.id.rv_options));
		rvOptions.setLayoutManager(new LinearLayoutManager(getActivity()));
		questionView = ((AssmtQuestionView)layout.findViewById(R.id.ques_view));
		questionView.setInfo(quesNo, mQuesMeta.getQuestionText(), AssmtQuesNoView.THEME.ACCENT);
		// The adapter takes this fragment as its data source; loadQuesInfo calls
		// notifyDataSetChanged on it so rows are rebound after each snapshot.
		adminOptionAdapter = new AdminOptionAdapter(this);
		rvOptions.setAdapter(adminOptionAdapter);
		
		return layout;
	}
	
	private void setupFirebaseForQuestion() {
		fbaseDbRef = PelnomexUtils.firebaseForAdminQuestionInfo(groupId, mQuesMeta.getId());
		fbaseDbRef.addValueEventListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fbaseDbRef != null) {
			fbaseDbRef.removeEventListener(this);
		}
	}
	
	@Override
	public void onDataChange(DataSnapshot dataSnapshot) {
		loadQuesInfo(dataSnapshot);
	}
	
	@Override
	public void onCancelled(DatabaseError databaseError) {
	}
	
	
	private void loadQuesInfo(DataSnapshot dataSnapshot) {
		
		// A node with no value yields a fresh AdminQuesInfo, so the getters below and the adapter
		// never see a null object.
		if (dataSnapshot.getValue() != null)
			adminQuesInfo = dataSnapshot.getValue(AdminQuesInfo.class);
		else
			adminQuesInfo = new AdminQuesInfo();
		
		tvQuesPercentage.setVisibility(View.VISIBLE);
		tvOptionPercentage.setVisibility(View.VISIBLE);
		
		int groupSize = PelnomexApp.getSelectedGroupModel().getMembersCount();
		// The cast makes the division floating-point, since integer division would truncate any
		// partial response to 0. For example, 7 answers in a 20-member group gives 7/20 = 0.35,
		// times 100 = 35, shown as 35. A zero member count does not throw: 0/0 gives NaN, which
		// Math.round turns into 0.
		float respondedPercent = ((float)adminQuesInfo.getQuesAnsweredBy() / groupSize) * 100;
		tvQuesPercentage.setText(String.format(getString(R.string._members_responded), Math.round(respondedPercent)));
		
		if (adminOptionAdapter != null)
			adminOptionAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean isSurvey() {
		return assmtActivity() != null && assmtActivity().isSurvey();
	}
	
	@Override
	public MemberQuesInfo getMemberQuesInfo() {
		// This view covers the whole group rather than one member, so this provider hook returns
		// null.
		return null;
	}
	
	@Override
	public AdminQuesInfo getAdminQuesInfo() {
		return adminQuesInfo;
	}
	
	@Override
	public int getOptionCount() {
		return mQuesMeta.getOptions().size();
	}
	
	@Override
	public String getOptionId(int position) {
		// Positions follow the options map's key iteration order, and a new list is built on every
		// call, so each lookup is linear in the option count. getOptionData and isCorrectOption
		// both go through this method, so all three use the same order.
		return new ArrayList<>(mQuesMeta.getOptions().keySet()).get(position);
	}
	
	@Override
	public String getOptionData(int position) {
		String optionId = getOptionId(position);
		return mQuesMeta.getOptions().get(optionId);
	}
	
	@Override
	public boolean isCorrectOption(int position) {
		String optionId = getOptionId(position);
		return mQuesMeta.isCorrectOption(optionId);
	}
	
	@Override
	public void onOptionSelected(int position) {
		
	}
}
