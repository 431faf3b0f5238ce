/*
 * Takes a phone number, training ID or email and decides which login screen comes next. In normal
 * mobile login the request chain is: check for splash users, then fetch the role, then validate
 * the user, with each callback starting the next request. Training-ID login skips straight to
 * validation, and forget-password mode calls forgetPassword. All requests share one LoginProvider.
 * Every chain ends either with an inline error that stops loading, or with a switch to the OTP,
 * create-password or password fragment, which receives a Bundle carrying userId, loginId and the
 * training-ID flag. Next stays enabled only while the input has the exact required length or is a
 * well-formed email.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LoginFragment;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class ValidateUserFragment extends LoginFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, LoginProvider.LoginResultListener, LoginProvider.GetRoleResultListener, RadioGroup.OnCheckedChangeListener, LoginProvider.GetSplashUsersListener {
    private static final String TAG = "ValidateUserFragment";

    /**
     * Used both as the maximum length of the phone field in mobile mode and as the exact length
     * isValidPhoneNo requires.
     */
    private static final int PHONE_NO_LENGTH = 10;
    /**
     * Used both as the maximum length of the shared field in training-ID mode and as the exact
     * length required there.
     */
    private static final int TRAINING_ID_LENGTH = 7;

    /**
     * Built once in onCreateView with this fragment as its listener and reused for every request
     * in the chain.
     */
    private LoginProvider loginProvider;

    private String loginId;
    /**
     * isForgetPass comes from the arguments. isLoginByTrainingID changes only through the radio
     * group and starts false.
     */
    private boolean isForgetPass, isLoginByTrainingID;
    private Button btnForgetTrainingID;

    private RadioGroup rgLoginType;
    private EditText etPhoneNo, etEmailId;
    private TextView tvInfo, tvTitle, tvError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_validate_user, container, false);
        loginProvider = new LoginProvider(this);

        rgLoginType = view.findViewById(R.id.rg_login_type);
        rgLoginType.setOnCheckedChangeListener(this);

        etPhoneNo = view.findViewById(R.id.et_phone_no);
        etPhoneNo.addTextChangedListener(this);
        etPhoneNo.setOnEditorActionListener(this);

        etEmailId = view.findViewById(R.id.et_email_id);
        etEmailId.addTextChangedListener(this);
        etEmailId.setOnEditorActionListener(this);

        tvTitle = view.findViewById(R.id.tv_title);
        tvInfo = view.findViewById(R.id.tv_info);
        tvError = view.findViewById(R.id.tv_error);

        btnForgetTrainingID = view.findViewById(R.id.btn_forget_training_id);
        btnForgetTrainingID.setText(Html.fromHtml(getString(R.string.forget_trining_id)));
        btnForgetTrainingID.setOnClickListener(this);

        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        // Arguments are optional here; without them the fragment runs in normal login mode.
        if (getArguments() != null) {
            isForgetPass = getArguments().getBoolean("isForgetPass");
        }

        // Forget-password mode hides the login-type radio group, so the fragment stays in mobile
        // or email mode and processNextAction takes the forgetPassword branch.
        if (isForgetPass) {
            tvTitle.setText(R.string.title_forget_password);
            tvInfo.setText(PelnomexApp.appConfig().isPrimaryContactEmail() ? R.string.forget_pass_info_email : R.string.forget_pass_info_mobile);
            tvInfo.setVisibility(View.VISIBLE);
            rgLoginType.setVisibility(View.GONE);
        }

        // With email as the primary contact, only the email field is shown, and processNextAction
        // reads the login ID from it.
        if (PelnomexApp.appConfig().isPrimaryContactEmail()) {
            etEmailId.setVisibility(View.VISIBLE);
            etPhoneNo.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The phone and training-ID modes share one field, so it is cleared first. That clear
        // fires afterTextChanged, which disables Next until the new mode's length is reached.
        etPhoneNo.setText("");
        switch (checkedId) {
            case R.id.rb_login_type_mobile:
                isLoginByTrainingID = false;

                etPhoneNo.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_hint_phone, 0, 0, 0);

                tvInfo.setVisibility(View.INVISIBLE);
                etPhoneNo.setHint(R.string.hint_enter_your_number);
                // Caps typing at the length the mode requires, so the exact-length check cannot be
                // passed by extra characters.
                PelnomexUtils.setEditTextMaxLength(etPhoneNo, PHONE_NO_LENGTH);
                btnForgetTrainingID.setVisibility(View.GONE);
                break;

            case R.id.rb_login_type_training_id:
                isLoginByTrainingID = true;

                etPhoneNo.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_hint_training, 0, 0, 0);

                tvInfo.setText(R.string.training_id_login_after_);
                tvInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                tvInfo.setVisibility(View.VISIBLE);
                etPhoneNo.setHint(R.string.hint_enter_your_training_id);
                PelnomexUtils.setEditTextMaxLength(etPhoneNo, TRAINING_ID_LENGTH);
                btnForgetTrainingID.setVisibility(View.VISIBLE);
                break;

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                processNextAction();
                break;

            case R.id.btn_forget_training_id:
                showWebAppAlert();
                break;
        }
    }

    private void processNextAction() {
        // The source matches the visible field chosen in onCreateView.
        loginId = PelnomexApp.appConfig().isPrimaryContactEmail() ? etEmailId.getText().toString() : etPhoneNo.getText().toString();

        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.LOGIN_BUTTON, new Pair<>("loginId", loginId));

        startLoading();
        tvError.setVisibility(View.INVISIBLE);

        // Forget-password mode takes priority over the login type. A training ID goes straight to
        // validateUser, and every other login starts the splash-user check, whose callback
        // continues the chain.
        if (isForgetPass) {
            loginProvider.forgetPassword(loginId);
        } else if (isLoginByTrainingID) {
            loginProvider.validateUser(loginId);
        } else {
            loginProvider.getSplashUsers(loginId, this);
        }
    }

    private void showWebAppAlert() {
        // Linkify turns web addresses and similar text in the message into clickable spans.
        SpannableString spannableString = new SpannableString(getString(R.string.webapp_feature));
        Linkify.addLinks(spannableString, Linkify.ALL);
        final AlertDialog d = new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_name)
                .setMessage(spannableString)
                .setPositiveButton(R.string.ok, null)
                .create();

        d.show();

        // The message view is looked up after show(), once the dialog's views exist. Without
        // LinkMovementMethod the spans would not respond to taps.
        View textV = d.findViewById(android.R.id.message);

        if (textV != null)
            ((TextView) textV).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        tvError.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        btnNext.setEnabled(isValidInput());
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (isValidInput()) {
            btnNext.callOnClick();
        }
        // This returns true, consuming the action, when the input is invalid, so the key does
        // nothing until Next would be enabled.
        return !isValidInput();
    }

    /**
     * Both fields are checked whatever mode is shown. For example, a 10-character phone field in
     * mobile mode, a 7-character field in training mode, or a well-formed email each make this
     * true.
     */
    private boolean isValidInput() {
        return isValidEmailId() || isValidPhoneNo();
    }

    private boolean isValidPhoneNo() {
        if (isLoginByTrainingID) {
            return etPhoneNo.getText().length() == TRAINING_ID_LENGTH;
        } else {
            return etPhoneNo.getText().length() == PHONE_NO_LENGTH;
        }
    }

    private boolean isValidEmailId() {
        String emailId = etEmailId.getText().toString();
        return Patterns.EMAIL_ADDRESS.matcher(emailId).matches();
    }

    @Override
    public void onGetRoleSuccess(@NonNull String userRole) {
        // Role strings are mapped onto the UserRole enum. Only USER continues the chain, and
        // loading stays on while validateUser runs.
        switch (LoginActivity.UserRole.valueOf(userRole)) {
            case NOT_EXIST:
                alertUserNotExist();
                break;

            case USER:
                loginProvider.validateUser(loginId);
                break;

            // Admin accounts are stopped here with an inline message, and loading ends.
            case BANK_ADMIN:
                tvError.setText(R.string.admin_not_allowed);
                tvError.setVisibility(View.VISIBLE);
                stopLoading();
                break;
        }
    }

    @Override
    public void onGetRoleError(VolleyError error) {
        stopLoading();
        Log.e(TAG, "onGetRoleError: " + error.toString());
    }

    @Override
    public void onGetSplashUsersSuccess(boolean isSplashUser) {
        // Splash users are refused and Next is disabled; the next edit runs afterTextChanged and
        // can enable it again. Other users continue to the role check.
        if (isSplashUser) {
            stopLoading();
            tvError.setText(R.string.splash_user_error);
            tvError.setVisibility(View.VISIBLE);
            btnNext.setEnabled(false);
        } else {
            loginProvider.getRole(loginId, this);
        }
    }

    @Override
    public void onGetSplashUsersError(VolleyError error) {
        // A failed splash check ends loading and is only logged.
        stopLoading();
        Log.e(TAG, "onGetRoleError: " + error.toString());
    }

    @Override
    public void onLoginResultSuccess(@Nullable String userId, @NonNull String loginStatus, @Nullable UserModel userModel) {
        // Replies after the activity is gone or finishing, or with an empty status, are ignored.
        if (getActivity() != null && !getActivity().isFinishing() && !TextUtils.isEmpty(loginStatus)) {

            // Loading is kept on for the screen switches, and only the INVALID_LOGIN_ID and
            // NOT_EXIST branches stop it.
            startLoading();


            Log.d(TAG, "onLoginResultSuccess: " + loginStatus);

            // The keys match what the next fragments read; ValidatePasswordFragment, for example,
            // reads "loginId" and "PARAM_IS_BY_TRAINING_ID".
            Bundle bundle = new Bundle();
            bundle.putString("userId", userId);
            bundle.putString("loginId", loginId);
            bundle.putBoolean("PARAM_IS_BY_TRAINING_ID", isLoginByTrainingID);

            switch (LoginActivity.LoginStatus.valueOf(loginStatus)) {
                case VERIFY_LOGIN_ID:
                    loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.VERIFY_OTP, bundle);
                    break;

                case INVALID_LOGIN_ID:
                    // The message wording follows the primary contact type, mirroring the field
                    // that was shown.
                    tvError.setText(PelnomexApp.appConfig().isPrimaryContactEmail() ? R.string.please_enter_valid_email : R.string.please_enter_valid_mobile_number);
                    tvError.setVisibility(View.VISIBLE);
                    stopLoading();
                    break;

                case CREATE_PASSWORD:
                    loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.CREATE_PASSWORD, bundle);
                    break;

                case USER_EXIST:
                    loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.VALIDATE_PASSSWORD, bundle);
                    break;

                case NOT_EXIST:
                    alertUserNotExist();
                    break;
            }
        }
    }

    /**
     * Shared by the role check and the validation reply, so both report an unknown user the same
     * way.
     */
    private void alertUserNotExist() {
        tvError.setText(R.string.not_invited_error_msg);
        tvError.setVisibility(View.VISIBLE);
        stopLoading();
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        // A failed validation ends loading and is only logged.
        stopLoading();
        Log.e(TAG, "onLoginResultError: " + error.toString());
    }


}
