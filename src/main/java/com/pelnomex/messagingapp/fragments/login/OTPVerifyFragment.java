/*
 * Takes a six-character code and validates it through LoginProvider for the userId from the
 * fragment arguments, and can also ask the provider to resend it. Both requests report back to
 * onLoginResultSuccess. That method turns the returned status into an inline message, or on
 * CREATE_PASSWORD moves to the password screen with the userId and loginId that
 * CreatePasswordFragment reads.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.fragments.base.LoginFragment;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;

public class OTPVerifyFragment extends LoginFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, LoginProvider.LoginResultListener {

    private final static String TAG = OTPVerifyFragment.class.getSimpleName();

    private EditText etOTP;
    private TextView tvPhoneNo;
    private TextView tvError;

    private String loginId;
    private String userId;

    public OTPVerifyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_otpverify, container, false);

        userId = getArguments().getString("userId");
        loginId = getArguments().getString("loginId");

        tvError = view.findViewById(R.id.tv_error);
        etOTP = view.findViewById(R.id.et_otp);
        etOTP.addTextChangedListener(this);
        etOTP.setOnEditorActionListener(this);
        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        view.findViewById(R.id.btn_resent_otp).setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Clearing first means an earlier invalid-code or code-sent message does not stay up while
        // a new request runs.
        tvError.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.btn_next:
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.OTP_SUBMIT, new Pair<String, Object>("loginId", loginId));
                String otp = etOTP.getText().toString();
                startLoading();
                LoginProvider provider = new LoginProvider(this);
                provider.validateOTP(userId, otp);
                break;
            case R.id.btn_resent_otp:
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.RESEND_OTP, new Pair<String, Object>("loginId", loginId));
                startLoading();
                LoginProvider resendProvider = new LoginProvider(this);
                resendProvider.resendOTP(userId);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Exactly 6 characters enable Next; 5 or 7 disable it.
        if (etOTP.getText().length() == 6)
            btnNext.setEnabled(true);
        else
            btnNext.setEnabled(false);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Uses the same length rule as the button: 6 characters submit through the button and
        // return false, while other lengths return true so the action is consumed.
        if (v.getText().length()==6) {
            btnNext.callOnClick();
            return false;
        }
        return true;
    }

    @Override
    public void onLoginResultSuccess(@Nullable String returnedUserId, @NonNull String status, @Nullable UserModel userModel) {
        // Runs before the status is parsed, so the spinner stops whatever comes back.
        stopLoading();
        // An unknown status makes Enum.valueOf throw, and unlisted statuses do nothing beyond
        // stopping the spinner.
        switch (LoginActivity.LoginStatus.valueOf(status)) {
            case INVALID_VERIFICATION_CODE:
                tvError.setText(R.string.invalid_otp);
                tvError.setVisibility(View.VISIBLE);
                break;
            case CREATE_PASSWORD:
                // These two keys are the ones CreatePasswordFragment reads in onCreateView.
                Bundle bundle = new Bundle();
                bundle.putString("userId", userId);
                bundle.putString("loginId", loginId);
                loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.CREATE_PASSWORD, bundle);
                break;
            case VERIFY_LOGIN_ID:
                // This non-error message reuses the same view as the invalid-code error.
                tvError.setText(R.string.otp_has_been_sent);
                tvError.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        // Unlike the password screen, no toast is shown here; the failure is only logged.
        stopLoading();
        Log.e(TAG, "onLoginResultError: " + error.toString());
    }
}
