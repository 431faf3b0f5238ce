/*
 * Shows a dialog that asks for a follow-up message about one chat item and reports the result to a
 * FollowUpConfirmListener. newInstance puts the ChatData as JSON and the unseen member count into
 * the arguments, and sets the listener on the instance. onCreateView decodes the item into
 * chatData, fills the title, info text and icon, and wires the message field and both buttons to
 * this fragment. Send is enabled only while the field has text. A keyboard action with text sends
 * the message the same way Send does, and the cancel button reports a cancel.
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
import com.pelnomex.messagingapp.model.chat.ChatData;

public class FollowUpDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    private EditText etMessage;
    private Button btnSend;
    /**
     * Decoded from the arguments in onCreateView and passed to every listener call, so the click
     * and editor handlers rely on the view having been created first.
     */
    private ChatData chatData;
    private TextView tvTitle;

    /**
     * Held only in this field, not in the arguments, so it may be null; every callback checks it
     * first.
     */
    private FollowUpConfirmListener followUpConfirmListener;

    public void setFollowUpConfirmListener(FollowUpConfirmListener newFollowUpConfirmListener) {
        this.followUpConfirmListener = newFollowUpConfirmListener;
    }

    /**
     * The item travels as JSON under PARAM_CHAT_DATA_JSON and the count under unseenMemCount;
     * onCreateView and updateChatDataInfo read the same keys back.
     */
    public static FollowUpDialogFragment newInstance(@NonNull ChatData chatData, FollowUpConfirmListener followUpConfirmListener,int unseenUserCount){
        FollowUpDialogFragment followUpDialogFragment = new FollowUpDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("PARAM_CHAT_DATA_JSON",chatData.toJson());
        arguments.putInt("unseenMemCount",unseenUserCount);
        followUpDialogFragment.setArguments(arguments);
        followUpDialogFragment.setFollowUpConfirmListener(followUpConfirmListener);

        return followUpDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set this to get rid of the dialog title
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_dialog_follow_up, container, false);
        // Runs before the handlers are wired, so chatData is set before any click can pass it on.
        // The title and info strings both take the unseen count as their format argument, for
        // example 3.
        updateChatDataInfo(inflate);

        ((TextView)inflate.findViewById(R.id.tv_title)).setText(getString(R.string.followe_up_with_member,getArguments().getInt("unseenMemCount")));
        ((TextView)inflate.findViewById(R.id.tv_info)).setText(getString(R.string.followe_up_info,getArguments().getInt("unseenMemCount")));
        etMessage = inflate.findViewById(R.id.et_message);
        // The editor action lets the keyboard's action key send, and the text watcher toggles Send
        // as the text changes.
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
            // Back presses and outside touches do not close the dialog, so the user leaves it
            // through the two buttons or the editor action.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    private void updateChatDataInfo(View view) {
        chatData = ChatData.fromJson(getArguments().getString("PARAM_CHAT_DATA_JSON"));

        ((TextView) view.findViewById(R.id.tv_filename)).setText(chatData.getName());
        ImageView ivPicto = view.findViewById(R.id.iv_picto);
        // pdf and html share the document icon; a type not listed here keeps the image set by the
        // layout.
        switch (chatData.getType()) {
            case pdf:
                ivPicto.setImageResource(R.drawable.ic_picto_document_white);
                break;
            case image:
                ivPicto.setImageResource(R.drawable.ic_picto_image_white);
                break;
            case video:
                ivPicto.setImageResource(R.drawable.ic_picto_video_white);
                break;
            case audio:
                ivPicto.setImageResource(R.drawable.ic_picto_audio_white);
                break;
            case form:
                ivPicto.setImageResource(R.drawable.ic_picto_form_white);
                break;
            case assessment:
                ivPicto.setImageResource(R.drawable.ic_picto_assessment_white);
                break;
            case survey:
                ivPicto.setImageResource(R.drawable.ic_picto_survey_white);
                break;
            case html:
                ivPicto.setImageResource(R.drawable.ic_picto_document_white);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden while etMessage still has its window token, then the dialog
        // closes; dismissAllowingStateLoss does not throw if the host has already saved its state.
        // The listener is called after the dismiss.
        clearFocus();
        dismissAllowingStateLoss();
        switch (view.getId()) {
            case R.id.btn_cancel:
                if (followUpConfirmListener != null) {
                    followUpConfirmListener.onFollowUpCancelled(chatData);
                }
                break;
            case R.id.btn_send:
                if (followUpConfirmListener != null) {
                    followUpConfirmListener.onFollowUpConfirmed(chatData, etMessage.getText().toString());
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
        // For example, typing "a" enables Send and deleting it disables Send again; before the
        // first edit, the layout decides.
        boolean isBtnEnabled = s.toString().length() > 0;
        btnSend.setEnabled(isBtnEnabled);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Empty text returns true, which consumes the action and leaves the dialog open. Otherwise
        // the listener gets the text before dismiss() closes the dialog, the keyboard is not
        // hidden here, and false is returned.
        String message = etMessage.getText().toString();
        boolean returnValue = true;
        if (message.length() > 0) {
            if (followUpConfirmListener != null) {
                followUpConfirmListener.onFollowUpConfirmed(chatData, message);
            }
            dismiss();
            returnValue = false;
        }
        return returnValue;
    }
    /**
     * Implemented by the host, which receives the ChatData the dialog was built from, plus the
     * message on confirm.
     */
    public interface FollowUpConfirmListener {
        void onFollowUpConfirmed(ChatData chatData, String message);

        void onFollowUpCancelled(ChatData chatData);
    }
}
