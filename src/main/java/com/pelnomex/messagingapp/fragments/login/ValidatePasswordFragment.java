/*
 * Collects the password for a login ID handed over by the previous login step and submits it. The
 * login ID and training-ID flag arrive as fragment arguments. Typing clears the error text and
 * enables Next once six characters are present. Pressing Next or the keyboard action sends loginId
 * and password through a new LoginProvider, whose result either hands the credentials to the login
 * activity, shows the inline error or shows a toast. The forget-password button returns to the
 * user-validation step in forget-password mode.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public class ValidatePasswordFragment extends LoginFragment implements View.OnClickListener,
        TextWatcher, TextView.OnEditorActionListener, LoginProvider.LoginResultListener {

    private static final String TAG = "ValidatePasswordFragment";

    /**
     * Read from the "loginId" argument in onCreateView and attached to both click events as well
     * as the login request.
     */
    private String loginId;
    private boolean isLoginByTrainingID;
    private Button btnForgetPass;
    /**
     * Captured when Next is clicked so that the value which was sent is the one passed to
     * onLoginSuccess when the asynchronous reply arrives.
     */
    private String password;

    EditText etPassword;
    TextView tvError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_validate_password, container, false);

        etPassword = view.findViewById(R.id.et_password);
        etPassword.addTextChangedListener(this);
        etPassword.setOnEditorActionListener(this);

        btnForgetPass = view.findViewById(R.id.btn_forget_pass);
        btnForgetPass.setText(Html.fromHtml(getString(R.string.forget_password)));
        btnForgetPass.setOnClickListener(this);

        tvError = view.findViewById(R.id.tv_error);

        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        // getArguments() is dereferenced without a check, so this fragment must be created with a
        // Bundle carrying "loginId".
        loginId = getArguments().getString("loginId");

        isLoginByTrainingID = getArguments().getBoolean("PARAM_IS_BY_TRAINING_ID", false);

        // Training-ID logins get no forget-password option.
        if (isLoginByTrainingID) {
            btnForgetPass.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_forget_pass:
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.FORGET_PASSWORD, new Pair<>("loginId", loginId));
                Bundle bundle = new Bundle();
                // ValidateUserFragment reads this flag and switches to its forget-password title
                // and info text, hiding the login-type choice.
                bundle.putBoolean("isForgetPass", true);
                loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.VALIDATE_USER, bundle);
                break;
            case R.id.btn_next:

                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PASSWORD_SUBMIT, new Pair<>("loginId", loginId));

                // Loading starts before the request, and each of the two result callbacks stops
                // it.
                startLoading();
                password = etPassword.getText().toString();
                new LoginProvider(this).login(loginId, password);

                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit hides a previous wrong-password message.
        tvError.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Six characters is the minimum for Next: "abcde" leaves it disabled, while "abcdef"
        // enables it.
        boolean isEnabled = etPassword.getText().length() >= 6;
        btnNext.setEnabled(isEnabled);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true consumes the editor action, so with fewer than six characters the key
        // does nothing. At six or more the Next click runs and false lets default handling
        // continue.
        if (textView.getText().length() >= 6) {
            btnNext.callOnClick();
        }
        return textView.getText().length() < 6;
    }

    @Override
    public void onLoginResultSuccess(@Nullable String userId, @NonNull String loginStatus, @Nullable UserModel userModel) {
        // Replies that arrive after the activity is gone or finishing, or that carry an empty
        // status, are ignored, and loading is left running.
        if (getActivity() != null && !getActivity().isFinishing() && !TextUtils.isEmpty(loginStatus)) {
            stopLoading();

            // SUCCESS stores the user model app-wide before the activity continues with the
            // password captured at click time. FAILED shows the inline error, and any other status
            // gets a toast.
            if (LoginActivity.LoginStatus.valueOf(loginStatus) == LoginActivity.LoginStatus.SUCCESS) {
                PelnomexApp.setUserModel(userModel);
                loginActivity().onLoginSuccess(userId, loginId, password, userModel.isNewUser());

            } else if (LoginActivity.LoginStatus.valueOf(loginStatus) == LoginActivity.LoginStatus.FAILED) {
                tvError.setVisibility(View.VISIBLE);
            } else {
                PelnomexUtils.showToast(R.string.unable_to_login, true);
            }
        }

    }

    @Override
    public void onLoginResultError(VolleyError error) {
        // A network error only ends loading and is logged; the user sees no message.
        stopLoading();
        Log.e(TAG, "onLoginResultError: " + error.toString());
    }

}
