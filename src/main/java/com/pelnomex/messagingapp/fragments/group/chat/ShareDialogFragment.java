/*
 * Shows a dialog for sharing one lesson-plan item with a message and reports the choice to a
 * ShareConfirmListener. newInstance stores the LPMeta as JSON in the arguments. onCreateView
 * decodes it into lpMeta, shows its name and type icon, and wires the message field and both
 * buttons to this fragment. Send is enabled only while the field has text. Each button, and the
 * editor action when there is text, hides the keyboard and dismisses the dialog before calling the
 * listener.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.model.group.LPMeta;

public class ShareDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    private EditText etMessage;
    private Button btnSend;
    /**
     * Decoded in onCreateView and passed to every listener call, so the handlers rely on the view
     * having been created.
     */
    private LPMeta lpMeta;

    /**
     * Kept only in this field, not in the arguments; each call checks it for null.
     */
    private ShareConfirmListener shareConfirmListener;

    public void setShareConfirmListener(ShareConfirmListener newShareConfirmListener) {
        this.shareConfirmListener = newShareConfirmListener;
    }

    public static ShareDialogFragment newInstance(@NonNull LPMeta lessonPlanMeta, ShareConfirmListener shareConfirmListener){
        ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
        Bundle arguments = new Bundle();
        // Read back under the same key in updateLessonPlanInfo.
        arguments.putString("PARAM_LP_META",lessonPlanMeta.toJson());
        shareDialogFragment.setArguments(arguments);
        shareDialogFragment.setShareConfirmListener(shareConfirmListener);

        return shareDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set this to get rid of the dialog title
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_dialog_share, container, false);
        // Runs before the handlers are wired, so lpMeta is set before any click or editor action.
        updateLessonPlanInfo(inflate);

        etMessage = inflate.findViewById(R.id.et_message);
        etMessage.setOnEditorActionListener(this);
        etMessage.addTextChangedListener(this);
        btnSend = inflate.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        inflate.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return inflate;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // to make the dialog fit the screen
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Back presses and outside touches are ignored, so the user leaves through the buttons
            // or the editor action.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    private void updateLessonPlanInfo(View view) {
        lpMeta = LPMeta.fromJson(getArguments().getString("PARAM_LP_META"));

        ((TextView) view.findViewById(R.id.tv_filename)).setText(lpMeta.getName());
        ImageView ivPicto = view.findViewById(R.id.iv_picto);
        // Only these six types get an icon; any other type keeps the image from the layout.
        switch (lpMeta.getLpType()) {
            case DOCUMENT:
                ivPicto.setImageResource(R.drawable.ic_picto_document_white);
                break;
            case IMAGE:
                ivPicto.setImageResource(R.drawable.ic_picto_image_white);
                break;
            case VIDEO:
                ivPicto.setImageResource(R.drawable.ic_picto_video_white);
                break;
            case FORM:
                ivPicto.setImageResource(R.drawable.ic_picto_form_white);
                break;
            case ASSESSMENT:
                ivPicto.setImageResource(R.drawable.ic_picto_assessment_white);
                break;
            case SURVEY:
                ivPicto.setImageResource(R.drawable.ic_picto_survey_white);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden while etMessage still has its window token, and
        // dismissAllowingStateLoss also works after the host has saved its state. Cancel passes
        // only the item; Send passes the item and the typed text.
        clearFocus();
        dismissAllowingStateLoss();
        switch (view.getId()) {
            case R.id.btn_cancel:
                if (shareConfirmListener != null) {
                    shareConfirmListener.onLessonPlanShareCancelled(lpMeta);
                }
                break;
            case R.id.btn_send:
                if (shareConfirmListener != null) {
                    shareConfirmListener.onLessonPlanShared(lpMeta, etMessage.getText().toString());
                }
                break;
        }
    }

    private void clearFocus() {
        if (etMessage != null && getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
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
        // For example, typing "hi" enables Send and clearing the field disables Send; before the
        // first edit, the layout decides.
        boolean isBtnEnabled = s.toString().length() > 0;
        btnSend.setEnabled(isBtnEnabled);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // With an empty field this returns true and reports nothing. Otherwise it closes the
        // dialog as Send does, reports the text and returns false.
        String message = etMessage.getText().toString();
        boolean returnValue = true;
        if (message.length() > 0) {
            // Same order as onClick: hide the keyboard, dismiss, then report.
            clearFocus();
            dismissAllowingStateLoss();
            if (shareConfirmListener != null) {
                shareConfirmListener.onLessonPlanShared(lpMeta, message);
            }
            returnValue = false;
        }
        return returnValue;
    }
    /**
     * Implemented by the host, which receives the item with its message when shared, or the item
     * alone when cancelled.
     */
    public interface ShareConfirmListener {
        void onLessonPlanShared(LPMeta lessonPlanMeta, String message);

        void onLessonPlanShareCancelled(LPMeta lessonPlanMeta);
    }
}
