/*
 * Dialog that lets the user join a group by entering a six-character code. Typing enables the
 * submit button only at exactly six characters, and submitting sends the code through
 * GroupProvider while a progress bar replaces the button. The result callbacks show a status
 * message. After a successful join the submit button turns into "view group", and pressing it
 * dismisses the dialog and reports the joined branch to HomeActivity. Closing the dialog reports
 * the branch with false.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.utils.Constants;

import org.json.JSONException;

public class JoinGroupDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener,
        TextWatcher,
        GroupProvider.JoinGroupResultListener {

    private Button btnJoin;
    private ProgressBar progressBar;
    private EditText etCode;
    private TextView tvStatusMsg;

    /**
     * Once set, the submit button stops sending codes and instead opens the joined group, so this
     * flag decides what a click means.
     */
    private boolean isSubmitSuccess;
    /**
     * Stays null until a successful join, and is passed to HomeActivity from both the submit and
     * close paths.
     */
    private String joinedBranchId;

    public static JoinGroupDialogFragment newInstance() {
        return new JoinGroupDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar so only the inflated layout shows.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_join_group_dialog, container, false);

        etCode = rootView.findViewById(R.id.et_code);
        etCode.addTextChangedListener(this);

        progressBar = rootView.findViewById(R.id.progress_bar);
        tvStatusMsg = rootView.findViewById(R.id.tv_status_msg);

        btnJoin = rootView.findViewById(R.id.btn_submit);
        btnJoin.setOnClickListener(this);

        rootView.findViewById(R.id.btn_close).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // The window exists only once the dialog is started, so the full-width layout is
            // applied here rather than in onCreateView.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:

                if (isSubmitSuccess) {
                    dismiss();
                    ((HomeActivity) getActivity()).onJoinedGroup(joinedBranchId, true);
                } else {
                    // Hiding the button while the request runs keeps the user from submitting the
                    // same code twice.
                    showLoader();
                    String code = etCode.getText().toString();
                    GroupProvider groupProvider = new GroupProvider();
                    groupProvider.setJoinGroupResultListener(this).joinGroup(code);
                }
                break;

            case R.id.btn_close:
                dismiss();
                ((HomeActivity) getActivity()).onJoinedGroup(joinedBranchId, false);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The button is enabled only at exactly six characters. For example, five characters
        // disable it and the sixth enables it, and this also re-enables it after a failed attempt
        // once the text is edited.
        btnJoin.setEnabled(etCode.getText().length() == 6);
    }

    @Override
    public void onJoinGroupResultSuccess(Constants.JOIN_GROUP_STATUS status, @Nullable String joinedBranchId) {
        tvStatusMsg.setVisibility(View.VISIBLE);
        // Disabled by default so a failure can't be resubmitted unchanged, and only the success
        // case turns it back on.
        btnJoin.setEnabled(false);

        switch (status) {
            case success:
                tvStatusMsg.setText(R.string.join_group_success);
                tvStatusMsg.setTextColor(ContextCompat.getColor(tvStatusMsg.getContext(), R.color.colorPrimary));
                btnJoin.setText(R.string.view_group);
                btnJoin.setEnabled(true);
                isSubmitSuccess = true;
                this.joinedBranchId = joinedBranchId;
                break;
            case Invalid_Code:
                tvStatusMsg.setText(R.string.join_group_error_invalid_code);
                break;
            case Permission_Denied:
                tvStatusMsg.setText(R.string.join_group_error_denied);
                break;
            case User_Already_Added:
                tvStatusMsg.setText(R.string.join_group_error_already_added);
                break;
            // Both limit statuses share the same "limit reached" message.
            case Group_Limit_Exceed:
            case Branch_Limit_Exceed:
                tvStatusMsg.setText(R.string.join_group_error_limit_reached);
                break;
        }
        hideLoader();
    }

    @Override
    public void onJoinGroupResultError(VolleyError error) {
        tvStatusMsg.setVisibility(View.VISIBLE);
        // A parsing or argument failure inside the request is shown as an invalid code, and any
        // other error as a connection problem. The button is not disabled here, so the user can
        // retry at once.
        if (error.getCause() instanceof IllegalArgumentException || error.getCause() instanceof JSONException) {
            tvStatusMsg.setText(R.string.join_group_error_invalid_code);
        } else {
            tvStatusMsg.setText(R.string.unable_to_connect_server);
        }
        hideLoader();
    }

    /**
     * The button and progress bar swap places, so only one is visible at a time.
     */
    private void showLoader() {
        btnJoin.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        progressBar.setVisibility(View.GONE);
        btnJoin.setVisibility(View.VISIBLE);
    }
}
