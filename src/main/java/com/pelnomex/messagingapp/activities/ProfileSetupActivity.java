/*
 * Collects a display name, email, company, industry and avatar, checks the name and email as the
 * user types, and sends the profile through LoginProvider.setProfile. The button hides behind a
 * progress bar until the provider calls back. On success the returned user model is stored in
 * PelnomexApp, and the screen either returns RESULT_OK in edit mode or opens HomeActivity. On
 * failure the button comes back and an offline alert or a toast is shown. Avatars are picked from
 * a sliding panel of radio buttons that Back closes before it leaves the screen.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.ToggleButtonGroupTableLayout;

import java.util.Arrays;

public class ProfileSetupActivity extends PelnomexBaseActivity
        implements ToggleButtonGroupTableLayout.OnToggleChangeListener, TextWatcher, TextView.OnEditorActionListener, LoginProvider.LoginResultListener {
    private static final String TAG = ProfileSetupActivity.class.getSimpleName();
    private EditText etName, etEmail, etCompany;
    private AutoCompleteTextView etIndustry;
    private ImageView ivAvatar;
    private Button btnNext;
    private ProgressBar progressBar;
    private ToggleButtonGroupTableLayout avatarPicker;
    /**
     * Name sent to the server; the defaults describe the first avatar, and onToggleChange always
     * changes the name and the drawable together.
     */
    private String selectedAvatarName = "svg-1";
    private int selectedAvatarId = R.drawable.svg_1;
    private String[] industryList;
    /**
     * Set from PARAM_IS_EDIT; decides whether the name is prefilled, which usage event is logged
     * and whether success returns a result or opens home.
     */
    private boolean isEdit=false;

    /**
     * Read by onBackPressed so Back closes an open picker instead of leaving the screen.
     */
    private boolean isAvatarPickerVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setup);
        setSupportActionBar(findViewById(R.id.toolbar));
        isEdit = getIntent().getBooleanExtra("PARAM_IS_EDIT",false);

        etName = findViewById(R.id.et_name);
        etEmail = findViewById(R.id.et_email);
        etCompany = findViewById(R.id.et_company);
        // Only name and email get watchers, because they are the only fields validateForm checks.
        etName.addTextChangedListener(this);
        etEmail.addTextChangedListener(this);
        etIndustry = findViewById(R.id.et_industry);
        etIndustry.setOnEditorActionListener(this);
        industryList=getResources().getStringArray(R.array.industries);
        ArrayAdapter adapter = new
                ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, industryList);
        etIndustry.setAdapter(adapter);
        btnNext = findViewById(R.id.btn_next);
        progressBar = findViewById(R.id.progress_bar);
        avatarPicker = findViewById(R.id.tb_avatar_group);
        avatarPicker.setOnToggleChangeListener(this);
        ivAvatar = findViewById(R.id.iv_avatar);
        // Email, company and industry are prefilled whenever a user model exists, and the name
        // only in edit mode. The avatar image and name come from the model, leaving
        // selectedAvatarId at its default until a toggle.
        if (null != PelnomexApp.userModel()) {
            if(isEdit) {
                etName.setText(PelnomexApp.userModel().getName());
            }
            ivAvatar.setImageResource(PelnomexApp.userModel().getProfileAvatarResource());
            selectedAvatarName = PelnomexApp.userModel().getProfileAvatar();

            etEmail.setText(PelnomexApp.userModel().getEmail());
            etCompany.setText(PelnomexApp.userModel().getCompany());
            etIndustry.setText(PelnomexApp.userModel().getIndustry());

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        pageLoaded(null);
    }

    public void onAvatarClick(View view) {
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.CHANGE_PROFILE_AVATAR);
        showAvatarPicker();
    }

    public void onDoneClick(View view) {
        // Nothing is sent when the form is invalid or no user is loaded, since the request needs
        // the user id.
        if (!validateForm() || null == PelnomexApp.userModel())
            return;
        if(isEdit) {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PROFILE_UPDATE_SUBMIT);
        } else {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PROFILE_CREATE_SUBMIT, new Pair<>("loginId", PelnomexApp.userModel().getLoginId()));
        }
        // The name is sent untrimmed, although validation checks the trimmed text.
        String displayName = etName.getText().toString();
        String email = etEmail.getText().toString();
        String company = etCompany.getText().toString();
        String industry = etIndustry.getText().toString();
        String updatedIndustry="";
        // Only an exact, case-sensitive match with an entry of R.array.industries is sent; any
        // other typed text, including part of an entry, is sent as an empty string.
        if ( Arrays.asList(industryList).contains(industry) ) {
             updatedIndustry = industry;
        }
        // Both provider callbacks swap these two views back.
        btnNext.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        LoginProvider loginProvider = new LoginProvider(this);
        loginProvider.setProfile(PelnomexApp.userModel().getId(), displayName, selectedAvatarName, email, company,updatedIndustry);
    }

    private void showAvatarPicker() {
        avatarPicker.setVisibility(View.VISIBLE);
        // Slides up from the offset hideAvatarPicker leaves, which is its own height below its
        // resting position.
        avatarPicker.animate().translationY(0).setInterpolator(new AccelerateDecelerateInterpolator());
        isAvatarPickerVisible = true;
    }

    private void hideAvatarPicker() {
        // Moves the panel down by its full height but leaves it VISIBLE, so the flag, not
        // visibility, says whether it is open.
        avatarPicker.animate().translationY(avatarPicker.getHeight()).setInterpolator(new DecelerateInterpolator());
        isAvatarPickerVisible = false;
    }

    @Override
    public void onBackPressed() {
        if (isAvatarPickerVisible) {
            hideAvatarPicker();
        } else {
            // Logged on every Back that leaves the screen, in edit mode or not.
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PROFILE_UPDATE_CANCEL);
            super.onBackPressed();
        }
    }

    @Override
    public void onToggleChange(RadioButton toggledButton) {
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PROFILE_AVATAR);
        // Each of the twelve radio ids maps to its drawable and name, for example rb_svg3 gives
        // R.drawable.svg_3 and "svg-3". An unmatched id keeps the previous pair, yet the image is
        // still redrawn and the picker still closes.
        switch (toggledButton.getId()) {
            case R.id.rb_svg1:
                selectedAvatarId = R.drawable.svg_1;
                selectedAvatarName = "svg-1";
                break;
            case R.id.rb_svg2:
                selectedAvatarId = R.drawable.svg_2;
                selectedAvatarName = "svg-2";
                break;
            case R.id.rb_svg3:
                selectedAvatarId = R.drawable.svg_3;
                selectedAvatarName = "svg-3";
                break;
            case R.id.rb_svg4:
                selectedAvatarId = R.drawable.svg_4;
                selectedAvatarName = "svg-4";
                break;
            case R.id.rb_svg5:
                selectedAvatarId = R.drawable.svg_5;
                selectedAvatarName = "svg-5";
                break;
            case R.id.rb_svg6:
                selectedAvatarId = R.drawable.svg_6;
                selectedAvatarName = "svg-6";
                break;
            case R.id.rb_svg7:
                selectedAvatarId = R.drawable.svg_7;
                selectedAvatarName = "svg-7";
                break;
            case R.id.rb_svg8:
                selectedAvatarId = R.drawable.svg_8;
                selectedAvatarName = "svg-8";
                break;
            case R.id.rb_svg9:
                selectedAvatarId = R.drawable.svg_9;
                selectedAvatarName = "svg-9";
                break;
            case R.id.rb_svg10:
                selectedAvatarId = R.drawable.svg_10;
                selectedAvatarName = "svg-10";
                break;
            case R.id.rb_svg11:
                selectedAvatarId = R.drawable.svg_11;
                selectedAvatarName = "svg-11";
                break;
            case R.id.rb_svg12:
                selectedAvatarId = R.drawable.svg_12;
                selectedAvatarName = "svg-12";
                break;

        }
        ivAvatar.setImageResource(selectedAvatarId);
        hideAvatarPicker();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // validateForm also sets error messages, so errors appear as the user types.
        btnNext.setEnabled(validateForm());
    }

    /**
     * The name must be non-blank and at most 35 characters; the email is optional but must match
     * Patterns.EMAIL_ADDRESS when given. The blank check trims but the length check counts the raw
     * text, so 34 letters plus two trailing spaces, 36 in all, fail, and that case sets no error
     * message.
     */
    private boolean validateForm() {
        boolean valid = true;
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            etName.setError("Name is required.");
            valid = false;
        }else if(etName.getText().length()>35){
            valid = false;
        }
        String email= etEmail.getText().toString();
        if(!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            etEmail.setError("Email id is invalid.");
            valid = false;
        }
        return valid;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // When the form is valid, this triggers the button's click handler and returns false so
        // the editor's default action still runs; when invalid, returning true consumes the
        // action.
        if (validateForm()) {
            btnNext.callOnClick();
            return false;
        }
        return true;
    }

    @Override
    public void onLoginResultSuccess(@Nullable String userId, @NonNull String status, @Nullable UserModel userModel) {
        progressBar.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);
        // Carries the Firebase auth tokens over from the current model before replacing it, which
        // needs PelnomexApp.userModel() to be non-null.
        if (null != userModel) {
            userModel.setFirebaseAuthToken(PelnomexApp.userModel().getFirebaseAuthToken());
            userModel.setFirebaseAuthTokenOld(PelnomexApp.userModel().getFirebaseAuthTokenOld());

            PelnomexApp.setUserModel(userModel);
            if(isEdit) {
                // In edit mode the caller gets RESULT_OK and this screen closes; otherwise home
                // opens and this screen is finished, so Back does not return here.
                setResult(RESULT_OK);
            } else {
                Intent intentProfile = new Intent(ProfileSetupActivity.this, HomeActivity.class);
                startActivity(intentProfile);
            }
            finish();
        } else {
            PelnomexUtils.showToast(R.string.unable_to_setup_profile, true);
        }
    }

    @Override
    public void onLoginResultError(VolleyError errorReason) {
        Crashlytics.logException(errorReason);
        Log.e(TAG, "onLoginResultError: " + errorReason.toString());
        progressBar.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);
        // The emptiness check guards the equals call against a null message; only the exact text
        // Device Offline brings up the offline alert.
        if (!TextUtils.isEmpty(errorReason.getMessage()) && errorReason.getMessage().equals("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showToast(R.string.unable_to_setup_profile, true);
        }
    }
}
