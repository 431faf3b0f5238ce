/*
 * Base for login screens. Subclasses must assign btnNext and progressBar before startLoading or
 * stopLoading is called, or either call throws NullPointerException.
 */
package com.pelnomex.messagingapp.fragments.base;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.pelnomex.messagingapp.activities.LoginActivity;

public class LoginFragment extends Fragment {
    public Button btnNext;
    public ProgressBar progressBar;

    public LoginFragment() {

    }

    public LoginActivity loginActivity() {
        return (LoginActivity) getActivity();
    }

    /**
     * Swaps the button for the spinner; stopLoading reverses the swap.
     */
    public void startLoading() {
        btnNext.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        btnNext.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

}
