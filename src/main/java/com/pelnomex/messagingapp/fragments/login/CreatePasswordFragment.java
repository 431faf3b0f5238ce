/*
 * Collects a new password twice and enables Next only while the first entry has at least 6
 * characters and both entries match. It then creates the password through LoginProvider for the
 * userId passed in the fragment arguments. Field errors stay hidden until a field has lost focus
 * once, tracked by passFocusChanged and conPassFocusChanged. After creation succeeds,
 * onLoginResultSuccess runs a second time for a login with loginId and the new password, and a
 * successful login stores the UserModel and hands off to the hosting LoginActivity.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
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
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LoginFragment;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class CreatePasswordFragment extends LoginFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener, LoginProvider.LoginResultListener {

    private final static String TAG = CreatePasswordFragment.class.getSimpleName();

    EditText etPassword;
    EditText etConfirmPass;

    /**
     * Set when a field first loses focus; until then validation still runs but shows no error for
     * that field.
     */
    boolean passFocusChanged;
    boolean conPassFocusChanged;

    private String userId;
    private String loginId;
    /**
     * Saved from the click because the login that follows password creation needs the same value.
     */
    private String password;

    public CreatePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_password, container, false);

        etPassword = view.findViewById(R.id.et_password);
        etPassword.addTextChangedListener(this);
        etPassword.setOnEditorActionListener(this);
        etPassword.setOnFocusChangeListener(this);

        etConfirmPass = view.findViewById(R.id.et_confirm_pass);
        etConfirmPass.addTextChangedListener(this);
        etConfirmPass.setOnEditorActionListener(this);
        etConfirmPass.setOnFocusChangeListener(this);

        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        // userId identifies the account for createPassword, while loginId is used for the usage
        // event and the follow-up login.
        userId = getArguments().getString("userId");
        loginId = getArguments().getString("loginId");

        return view;
    }

    @Override
    public void onClick(View view) {

        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.CREATE_PASSWORD_SUBMIT, new Pair<String, Object>("loginId", loginId));

        // Only the first field is sent; the confirmation only gates the button.
        password = etPassword.getText().toString();
        startLoading();
        LoginProvider provider = new LoginProvider(this);
        provider.createPassword(userId, password);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Both fields share this watcher, so it runs after edits in either one. For example, "secret"
     * in both enables Next, while "secre" in both keeps it disabled and, once the password field
     * has lost focus, shows the six-character error.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (etPassword.getText().length() >= 6 && etPassword.getText().toString().equals(etConfirmPass.getText().toString())) {
            btnNext.setEnabled(true);
            // After both fields have matched once, a later mismatch shows the confirm error at
            // once, even if the confirm field never lost focus.
            conPassFocusChanged = true;
            etPassword.setError(null);
            etConfirmPass.setError(null);
        } else
            btnNext.setEnabled(false);

        String password = etPassword.getText().toString();
        String confirmPass = etConfirmPass.getText().toString();

        // Errors are recomputed on every edit but shown only for fields already marked as visited.
        validatePassword(password);
        validateConfirmPass(password, confirmPass);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Returning false for the password field leaves the keyboard action to its default
        // handling. On the confirm field a valid pair submits through the button; any other case
        // returns true, consuming the action so nothing happens.
        if (etPassword.getId() == v.getId()) {
            return false;
        } else if (etConfirmPass.getId() == v.getId() && etPassword.getText().length() >= 6 && etPassword.getText().toString().equals(etConfirmPass.getText().toString())) {
            btnNext.callOnClick();
            return false;
        }
        return true;
    }

    private void validatePassword(String password) {
        // A length of 0 gives the required message and 1 to 5 the six-character message; 6 or more
        // sets nothing here, since clearing happens in afterTextChanged.
        if (password.length() <= 0)
            showPasswordError(R.string.password_required);
        else if (password.length() < 6)
            showPasswordError(R.string.password_must_six_characters);
    }

    private void validateConfirmPass(String password, String confirmPass) {
        if (confirmPass.length() <= 0)
            showConfirmPassError(R.string.password_confirm_required);
        else if (!(password.equals(confirmPass)))
            showConfirmPassError(R.string.Password_not_match);
    }

    private void showPasswordError(@StringRes int stringId){
        if (passFocusChanged)
            etPassword.setError(getString(stringId));
    }

    private void showConfirmPassError(@StringRes int stringId){
        if (conPassFocusChanged)
            etConfirmPass.setError(getString(stringId));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus counts; gaining focus neither marks the field nor validates it.
        if (hasFocus)
            return;

        String password = etPassword.getText().toString();
        String confirmPass = etConfirmPass.getText().toString();

        switch (v.getId()){
            case R.id.et_password:
                passFocusChanged = true;
                validatePassword(password);
                break;
            case R.id.et_confirm_pass:
                conPassFocusChanged = true;
                validateConfirmPass(password, confirmPass);
                break;
        }
    }

    @Override
    public void onLoginResultSuccess(@Nullable String returnedUserId, @NonNull String status, @Nullable UserModel userModel) {
        // There are two phases. The createPassword result has no userModel, and on SUCCESS it
        // starts a login; the login result carries the userModel. Enum.valueOf throws if status is
        // not a LoginStatus name.
        if (userModel == null) {
            // stopLoading is left out on this path, so the spinner stays up through the login
            // request.
            if (LoginActivity.LoginStatus.valueOf(status) == LoginActivity.LoginStatus.SUCCESS) {
                LoginProvider provider = new LoginProvider(this);
                provider.login(loginId, password);
            } else {
                stopLoading();
            }
        } else {
            stopLoading();
            // A non-SUCCESS login after a created password shows a toast and keeps the user on
            // this screen.
            if (LoginActivity.LoginStatus.valueOf(status) == LoginActivity.LoginStatus.SUCCESS) {
                PelnomexApp.setUserModel(userModel);
                loginActivity().onLoginSuccess(returnedUserId, loginId, password, userModel.isNewUser());
            } else
                PelnomexUtils.showToast(R.string.unable_to_login, true);
        }
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        // Network or server failures from either phase end up here.
        stopLoading();
        PelnomexUtils.showToast(R.string.unable_to_connect_server, true);
        Log.e(TAG, "onLoginResultError: " + error.toString());
    }
}
