/*
 * Common base type for assessment question pages; adds nothing to Fragment.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.support.v4.app.Fragment;

public class QuestionFragment extends Fragment {

}
