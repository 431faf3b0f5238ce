/*
 * Drives the assessment and survey screens end to end under Robolectric against the backend
 * replacement, acting as a member or an admin who signs in and opens a learning group's items.
 * Static helpers find the card, start or close the assessment screen, and drive the activity
 * lifecycle by hand in the order a device would, because only the screens built through
 * TestSupport.nextScreen run their own lifecycle. Checks read the app's views and, under a lock on
 * the server, the attempts the backend stored. Other members' attempts are seeded either by
 * posting them as their devices would or by writing the backend state directly before the app
 * loads it.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.adapters.AssmtQuestionPagerAdapter;
import com.pelnomex.messagingapp.fragments.assessment.AdminViewQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.LPAssmtFragment;
import com.pelnomex.messagingapp.fragments.assessment.MemberViewQuestionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.pelnomex.messagingapp.activities.LessonResourcesTest.ASHA;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.dayOf;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.openLearningGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Assessments and surveys from a group's resources (and a card shared in its chat), against the
 * backend replacement and the realtime database it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentTest extends BackendTest {

    /**
     * Opens the item's card from the group's tree (members find it under day 2) and waits until
     * it is drawn.
     */
    static LesPlanContentActivity openCard(GroupHomeActivity groupHome, String item) throws Exception {
        // Day 2 is resolved through dayOf, so this overload and the folder overload share the same
        // wait.
        return openCard(groupHome, dayOf(2), item);
    }

    /** Admins find the items under the folder's name. */
    static LesPlanContentActivity openCard(GroupHomeActivity groupHome, String folder, String item) throws Exception {
        // openItem only opens the item's screen; the card's fragment and its buttons are drawn
        // later, after its data loads, so the wait below is what makes the returned screen usable.
        final LesPlanContentActivity content = LessonContentTest.openItem(groupHome, folder, item);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts are needed: the page can already be an LPAssmtFragment while its view
                // or its buttons are still hidden, and footer returns null until one of them
                // shows.
                return LessonContentTest.page(content) instanceof LPAssmtFragment && footer(content) != null;
            }
        });
        return content;
    }

    /** The card's main button (member) or the admin's "by question" button, once drawn. */
    static TextView footer(LesPlanContentActivity content) {
        // The page's view is null until the fragment has created it; the loop then finds no button
        // and the method gives null, which callers treat as "not drawn yet".
        View page = LessonContentTest.page(content).getView();
        // A member's card shows btn_done and an admin's shows btn_by_ques; the first one that is
        // shown wins, so the label of whichever button applies can be compared directly.
        for (int id : new int[]{R.id.btn_done, R.id.btn_by_ques}) {
            View button = page == null ? null : page.findViewById(id);
            if (button != null && button.isShown()) {
                return (TextView) button;
            }
        }
        return null;
    }

    /** Every shown text of the view, in order. */
    static List<String> texts(View view, List<String> found) {
        // Buttons are TextViews too, so their labels land in the list along with plain texts;
        // hidden views, and every view under a hidden parent, are skipped because isShown checks
        // the whole ancestry.
        if (view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        // Depth first, parent before children, so the list follows the layout's order; the same
        // list is filled through each call and also returned, letting a caller pass a fresh list
        // and use the result inline.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static List<String> cardTexts(LesPlanContentActivity content) {
        // The card page's view is passed straight in; this is only called once openCard has waited
        // for the page, so the view is not null here.
        return texts(LessonContentTest.page(content).getView(), new ArrayList<String>());
    }

    /** Waits until the card shows the text. */
    static void waitForCardText(final LesPlanContentActivity content, final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact match on one whole text, so "1/3" is not found inside a longer string such
                // as "1/3 answered".
                return cardTexts(content).contains(text);
            }
        });
    }

    /** Taps the card's button and plays the system's part in opening the assessment. */
    static AssmtActivity start(LesPlanContentActivity content) throws Exception {
        // The button's click only records an intent with Robolectric; the card's screen is then
        // paused as the system would pause it when another screen comes over it, and nextScreen
        // builds the assessment screen from that recorded intent.
        footer(content).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(content);
        return TestSupport.nextScreen(AssmtActivity.class);
    }

    /**
     * Closes the assessment screen and brings the card's screen back, in a device's order: the
     * closing screen pauses, the one below resumes, then the closed one stops and goes.
     */
    static void close(AssmtActivity assmt, LesPlanContentActivity content) throws Exception {
        // Tap waits until the button shows, is enabled and no loader covers it; the assertion then
        // proves the tap really finished the screen before its lifecycle is driven.
        TestSupport.tap(assmt, R.id.btn_close);
        assertTrue(assmt.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(assmt);
        // The card's screen resumes before the closed one stops, so anything the card reloads on
        // resume sees what the closing screen stored while pausing.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(content);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(assmt);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(assmt);
    }

    /**
     * Closes an attempt as close does, once the earlier stores have landed; the attempt, stored as
     * the screen pauses, reaches the backend in the moment the screen below takes to come back.
     */
    void closeAttempt(AssmtActivity assmt, LesPlanContentActivity content, final String assmtId) throws Exception {
        // Stores from earlier steps must have landed first; otherwise the endTime checked below
        // could come from a store already in flight.
        TestSupport.waitForRequests();
        // Taken before the tap, so an endTime at or after this moment can only come from the store
        // this close makes, not from an earlier pause.
        final long closedAt = System.currentTimeMillis();
        TestSupport.tap(assmt, R.id.btn_close);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(assmt);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The attempt is always read for usr101, the member these tests sign in as;
                // assessmentInfo exists once the attempt has started, which holds by the time a
                // member can close it.
                JsonObject info = stored(assmtId, "usr101").getAsJsonObject("assessmentInfo");
                return info.has("endTime") && info.get("endTime").getAsLong() >= closedAt;
            }
        });
        // The card resumes only once the backend has the closing times, so its reload shows the
        // progress this attempt reached.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(content);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(assmt);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(assmt);
    }

    /** Plays the system's part when a screen finishes. */
    static void finish(Activity screen) {
        // Guards against driving the lifecycle of a screen the preceding tap did not finish.
        assertTrue(screen.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    static Fragment question(AssmtActivity assmt) {
        // The adapter is set only after the questions load, so null here means "no questions yet",
        // as in the failed-load test.
        ViewPager pager = (ViewPager) assmt.findViewById(R.id.questions_view_pager);
        // The primary fragment is the question the pager currently shows, not one of the
        // neighbours it keeps alive.
        return pager.getAdapter() == null ? null : ((AssmtQuestionPagerAdapter) pager.getAdapter()).getPrimaryFragment();
    }

    /** The options of the question shown, once laid out. */
    static RecyclerView options(final AssmtActivity assmt, final int count) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment question = question(assmt);
                // Both the fragment and its view can be missing while the pager is still building
                // its pages.
                if (question == null || question.getView() == null) {
                    return false;
                }
                RecyclerView options = (RecyclerView) question.getView().findViewById(R.id.rv_options);
                // An exact count ties the wait to the intended question: in the untimed quiz the
                // first question has three options and the second two, so waiting for 2 after a
                // swipe passes only once the second question is shown.
                return options.getChildCount() == count;
            }
        });
        // Looked up again after the wait rather than kept from the callable, since the question
        // can change between polls.
        return (RecyclerView) question(assmt).getView().findViewById(R.id.rv_options);
    }

    /** Taps the option row of the question shown, and gives the screen a moment to redraw. */
    static void answer(AssmtActivity assmt, int count, int option) throws Exception {
        // The child at that index is the row of that option only while every row is on screen,
        // which holds for the few options these tests use.
        options(assmt, count).getChildAt(option).performClick();
        settle();
    }

    static void settle() {
        // Runs 200 ms of main looper time, which moves the app's clock on, so posted work and
        // short delays after a tap can run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Taps the number of a question in the strip. */
    static void goTo(final AssmtActivity assmt, final int position) throws Exception {
        // Tapping the strip's number moves the pager; the wait then makes sure both the position
        // and the new question's view are there before the caller uses options.
        number(assmt, position).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Position alone is not enough: the pager can reach the item before its fragment
                // has made its view.
                return ((ViewPager) assmt.findViewById(R.id.questions_view_pager)).getCurrentItem() == position
                        && question(assmt) != null && question(assmt).getView() != null;
            }
        });
    }

    /** Swipes to the next question. */
    static void swipe(final AssmtActivity assmt) throws Exception {
        final ViewPager pager = (ViewPager) assmt.findViewById(R.id.questions_view_pager);
        // Computed before the swipe, since getCurrentItem changes once it lands; for example on
        // the first question this is 1.
        final int next = pager.getCurrentItem() + 1;
        // TestSupport.swipe ends any earlier slide, drags 70% of the width left and waits until
        // the pager is idle again.
        TestSupport.swipe(pager);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment question = question(assmt);
                // The shown fragment's question number argument must equal the target pager
                // position, so this passes only once the primary fragment is the one for the next
                // page.
                return question != null && question.getArguments().getInt("PARAM_ASSMT_QUES_NO") == next;
            }
        });
    }

    static View number(AssmtActivity assmt, int position) {
        // The strip's child at that index; with three questions every number is laid out, so index
        // and position agree.
        return ((RecyclerView) assmt.findViewById(R.id.rv_ques_numbers)).getChildAt(position);
    }

    /** The drawable a number of the strip (or any view) has behind it. */
    static int background(View view) {
        // A strip entry keeps its circle on the qv_ques_no badge; for any other view the view's
        // own background is used.
        View badge = view.findViewById(R.id.qv_ques_no);
        // getCreatedFromResId gives the drawable resource the background was inflated from, so
        // tests compare it with R.drawable ids directly.
        return shadowOf((badge != null ? badge : view).getBackground()).getCreatedFromResId();
    }

    /** The submit or result dialog with that title, once shown. */
    static DialogFragment dialog(final AssmtActivity assmt, final String title) throws Exception {
        // A one-slot array lets the anonymous callable hand the found fragment back out.
        final DialogFragment[] found = new DialogFragment[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : assmt.getSupportFragmentManager().getFragments()) {
                    // Only a dialog fragment whose dialog is showing and whose title text matches
                    // counts; a dismissed dialog that is still attached, or another dialog, is
                    // passed over.
                    if (fragment instanceof DialogFragment && fragment.getView() != null
                            && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing()
                            && fragment.getView().findViewById(R.id.tv_title) != null
                            && title.equals(((TextView) fragment.getView().findViewById(R.id.tv_title)).getText().toString())) {
                        found[0] = (DialogFragment) fragment;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for the system alert with that title or message and gives it. */
    static AlertDialog alert(final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest dialog is looked at, so an alert shown earlier and still open is
                // not found once a newer dialog has appeared.
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Title and message are both among the shown texts of the alert's window, so
                // either can be passed.
                return dialog instanceof AlertDialog && dialog.isShowing()
                        && texts(dialog.getWindow().getDecorView(), new ArrayList<String>()).contains(text);
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the backend holds of the user's attempt, or null. */
    JsonObject stored(String assmtId, String userId) {
        // The backend replacement writes its state from its own thread; locking on the server
        // object here pairs with the other reads and writes of state in these tests.
        synchronized (server) {
            JsonElement attempts = server.state().get("assessmentAttempts");
            // Null when the backend has no attempts at all, none for that assessment, or none for
            // that user.
            if (attempts == null || !attempts.getAsJsonObject().has(assmtId)
                    || !attempts.getAsJsonObject().getAsJsonObject(assmtId).has(userId)) {
                return null;
            }
            // A deep copy, so the caller can read it outside the lock while the backend goes on
            // changing its state.
            return attempts.getAsJsonObject().getAsJsonObject(assmtId).getAsJsonObject(userId).deepCopy();
        }
    }

    /** Waits until the backend holds the user's attempt as completed. */
    void waitForCompleted(final String assmtId, final String userId) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JsonObject attempt = stored(assmtId, userId);
                // progStatus 1 marks a completed attempt, as info writes it for completed ones; a
                // stored attempt without assessmentInfo keeps waiting.
                return attempt != null && attempt.has("assessmentInfo")
                        && attempt.getAsJsonObject("assessmentInfo").get("progStatus").getAsInt() == 1;
            }
        });
    }

    @Test
    public void aMemberStartsAnAssessmentFromItsCardAndTheCardShowsTheProgress() throws Exception {
        // The member signs in with the seeded password and reaches the group home of the learning
        // group.
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openCard(groupHome, "Cash handling test");

        List<String> card = cardTexts(content);
        // The list goes into the assertion message so a failure shows what the card did show.
        assertTrue(card.toString(), card.contains("3 questions"));
        // "05:00" is the timed quiz's five-minute limit; the timer test below works from the same
        // 300000 ms.
        assertTrue(card.toString(), card.contains("05:00"));
        assertEquals("Start", footer(content).getText().toString());
        View page = LessonContentTest.page(content).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_details).getVisibility());
        // The header toggles the details: one tap hides them, a second shows them again.
        page.findViewById(R.id.rl_header).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.ll_details).getVisibility());
        page.findViewById(R.id.rl_header).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_details).getVisibility());

        AssmtActivity assmt = start(content);
        // The second of three options on the first question, then the attempt is closed without
        // submitting.
        answer(assmt, 3, 1);
        closeAttempt(assmt, content, "lp-assmt-timed");

        // One of three questions answered, so the card now shows "1/3" and offers Resume instead
        // of Start.
        waitForCardText(content, "1/3");
        assertEquals("Resume", footer(content).getText().toString());
        assertTrue(cardTexts(content).toString(), cardTexts(content).contains("Time spent"));
    }

    @Test
    public void aMemberTakesAnAssessmentSubmitsItAndSeesTheResult() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openCard(groupHome, "Products quiz");
        // Unlike the timed quiz, this one is untimed, so tv_timer is gone below.
        AssmtActivity assmt = start(content);
        // The attempt is stored as soon as it starts.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The attempt entry appears as the screen starts, before any answer is given.
                JsonObject attempt = stored("lp-assmt-untimed", "usr101");
                return attempt != null && attempt.has("assessmentInfo");
            }
        });
        assertEquals("Products quiz", ((TextView) assmt.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, assmt.findViewById(R.id.tv_timer).getVisibility());
        // Submit stays disabled until every question has an answer; it turns enabled only after
        // the third is answered below.
        assertTrue(!assmt.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(3, ((RecyclerView) assmt.findViewById(R.id.rv_ques_numbers)).getAdapter().getItemCount());

        // Third of three options on the first question.
        answer(assmt, 3, 2);
        // A swipe moves on and stores the answer; the answered number turns dark.
        swipe(assmt);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JsonObject attempt = stored("lp-assmt-untimed", "usr101");
                // The answer to the first question is stored once the pager leaves it.
                return attempt.has("questions") && attempt.getAsJsonObject("questions").has("q-prod-1");
            }
        });
        // Number 0 (answered) has the dark circle, number 2 (not yet visited) the light one.
        assertEquals(R.drawable.shape_dark_primary_circle, background(number(assmt, 0)));
        assertEquals(R.drawable.shape_light_white_circle, background(number(assmt, 2)));
        // A pinch zoom on an option's web view is no tap: it picks nothing.
        View zoomed = options(assmt, 2).getChildAt(0).findViewById(R.id.wv_option);
        // All events share one down time, as one gesture's events do.
        long now = android.os.SystemClock.uptimeMillis();
        zoomed.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The pointer index 1 is packed into the action's high bits, making this the second finger
        // going down and then up.
        zoomed.dispatchTouchEvent(twoFingers(now, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        zoomed.dispatchTouchEvent(twoFingers(now, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        zoomed.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        // No option is checked after the pinch, while the plain down and up below on the other row
        // do count as a tap.
        assertTrue(!checked(options(assmt, 2), 0));
        // The option's web view answers a tap too.
        View option = options(assmt, 2).getChildAt(1).findViewById(R.id.wv_option);
        option.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        option.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        // Third question (position 2), answered with its second option; the wait then sees its
        // answer stored, which leaves every question answered.
        goTo(assmt, 2);
        answer(assmt, 3, 1);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored("lp-assmt-untimed", "usr101").getAsJsonObject("questions").has("q-prod-2");
            }
        });
        assertTrue(assmt.findViewById(R.id.btn_submit).isEnabled());

        // Cancel goes back to the questions, OK completes the attempt.
        TestSupport.tap(assmt, R.id.btn_submit);
        // The confirm dialog's title and message are checked before its buttons are used.
        DialogFragment confirm = dialog(assmt, "Submit this assessment?");
        assertEquals("You cannot change your answers after you submit this assessment.",
                ((TextView) confirm.getView().findViewById(R.id.tv_message)).getText().toString());
        // Negative is Cancel: the dialog goes and the questions stay open, so submit is tapped
        // again for OK.
        confirm.getView().findViewById(R.id.btn_negative).performClick();
        settle();
        assertTrue(!assmt.isDialogShowing());
        TestSupport.tap(assmt, R.id.btn_submit);
        dialog(assmt, "Submit this assessment?").getView().findViewById(R.id.btn_positive).performClick();

        DialogFragment result = dialog(assmt, "Assessment result");
        assertEquals("Assessment result", ((TextView) result.getView().findViewById(R.id.tv_title)).getText().toString());
        // All three questions attempted; 67% matches the two correct answers out of three that the
        // backend then holds.
        assertEquals("3/3", ((TextView) result.getView().findViewById(R.id.tv_ques_attempted)).getText().toString());
        assertEquals("67%", ((TextView) result.getView().findViewById(R.id.tv_result)).getText().toString());
        // Time spent is shown as two two-digit fields; the exact value depends on the clock the
        // test moved.
        assertTrue(((TextView) result.getView().findViewById(R.id.tv_time_spend)).getText().toString().matches("\\d\\d:\\d\\d"));
        // The result dialog can show before the completed attempt has reached the backend, so this
        // waits for it.
        waitForCompleted("lp-assmt-untimed", "usr101");
        JsonObject info = stored("lp-assmt-untimed", "usr101").getAsJsonObject("assessmentInfo");
        assertEquals(3, info.getAsJsonArray("quesAttempted").size());
        assertEquals(2, info.getAsJsonArray("quesAnsweredCorrect").size());
        // ats is the attempt's total time spent in milliseconds; any time at all proves it was
        // counted.
        assertTrue(info.get("ats").getAsLong() > 0);

        // View attempt opens it again, read-only.
        result.getView().findViewById(R.id.btn_positive).performClick();
        finish(assmt);
        // The new screen reads the completed attempt, so its questions are the member's read-only
        // view fragments.
        final AssmtActivity review = TestSupport.nextScreen(AssmtActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return question(review) instanceof MemberViewQuestionFragment;
            }
        });
        assertEquals(View.GONE, review.findViewById(R.id.btn_submit).getVisibility());
        close(review, content);
        // After closing the review, the card shows the score and offers to view answers rather
        // than resume.
        waitForCardText(content, "67%");
        assertEquals("View answers", footer(content).getText().toString());
    }

    /** The titles of the usage events the backend has received. */
    List<String> eventTitles() {
        // Titles in arrival order, with duplicates; callers only check membership.
        List<String> titles = new ArrayList<>();
        synchronized (server) {
            // The backend holds no usageEvents until the first event arrives.
            if (server.state().has("usageEvents")) {
                for (JsonElement event : server.state().getAsJsonArray("usageEvents")) {
                    titles.add(event.getAsJsonObject().get("title").getAsString());
                }
            }
        }
        return titles;
    }

    static String timer(AssmtActivity assmt) {
        return ((TextView) assmt.findViewById(R.id.tv_timer)).getText().toString();
    }

    /** A touch event of two fingers, the second 40 px off the first. */
    static android.view.MotionEvent twoFingers(long now, int action) {
        // The first finger keeps the default id 0 and the second gets id 1, so both pointers are
        // distinct.
        android.view.MotionEvent.PointerProperties[] fingers = {new android.view.MotionEvent.PointerProperties(),
                new android.view.MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        android.view.MotionEvent.PointerCoords[] at = {new android.view.MotionEvent.PointerCoords(),
                new android.view.MotionEvent.PointerCoords()};
        // The first finger at (5, 5) and the second at (45, 45): 40 px off on each axis.
        at[0].x = at[0].y = 5;
        at[1].x = at[1].y = 45;
        // Two pointers with the given action, pressure and size 1, no meta state, edge flags,
        // device or source.
        return android.view.MotionEvent.obtain(now, now + 20, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static boolean checked(RecyclerView options, int option) {
        // The row's radio button shows whether that option is the chosen answer.
        return ((android.widget.RadioButton) options.getChildAt(option).findViewById(R.id.rb_attempt_status)).isChecked();
    }

    @Test
    public void aTimedAssessmentResumesWithItsAnswersAndTimeAndEndsWhenTheTimeIsUp() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openCard(groupHome, "Cash handling test");
        AssmtActivity assmt = start(content);
        // Second option of three on the first question.
        answer(assmt, 3, 1);
        final AssmtActivity first = assmt;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counting down from 00:05:00, any reading from 00:04:50 to 00:04:59 means the
                // timer has run a few seconds.
                return timer(first).startsWith("00:04:5");
            }
        });

        // Paused, the time stands still; resumed, it runs on.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(assmt);
        String paused = timer(assmt);
        // Five seconds of main looper time pass while paused; the shown time must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(paused, timer(assmt));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(assmt);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The readings are fixed-width, zero-padded "HH:MM:SS", so string order is time order: a
        // smaller string means less time left.
        assertTrue(timer(assmt).compareTo(paused) < 0);
        // Closing stores the attempt with its time spent, including the five seconds it ran after
        // resume.
        closeAttempt(assmt, content, "lp-assmt-timed");
        waitForCardText(content, "1/3");

        // Opened again, it resumes at the stored answer and with the time left.
        assmt = start(content);
        RecyclerView options = options(assmt, 3);
        // Reopened, the first question shows the stored second option, and only that one, as
        // chosen.
        assertTrue(checked(options, 1) && !checked(options, 0));
        final long spent = stored("lp-assmt-timed", "usr101").getAsJsonObject("assessmentInfo").get("ats").getAsLong();
        // At least the five seconds the timer ran after resume were counted.
        assertTrue(spent >= 5000);
        final AssmtActivity resumed = assmt;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The timer must show no more than the limit minus the stored time; for example
                // with 6200 ms spent, 293800 ms is left, giving 293800 / 60000 = 4 minutes and
                // 293800 / 1000 % 60 = 53 seconds, so "00:04:53" or less passes.
                return !timer(resumed).isEmpty() && timer(resumed).compareTo(String.format("00:%02d:%02d", (300000 - spent) / 60000, (300000 - spent) / 1000 % 60)) <= 0;
            }
        });
        // Still within the fifth minute, so the resumed time was neither reset to 05:00 nor lost.
        assertTrue(timer(assmt).startsWith("00:04:"));

        goTo(assmt, 1);
        answer(assmt, 3, 0);
        // The answer has to reach the backend before the clock jumps, so the time-up store sees
        // two answered questions.
        TestSupport.waitForRequests();
        // Five more minutes exceed what is left of the limit, so the timer runs out during this
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        DialogFragment timeUp = dialog(assmt, "Time is up");
        // Time is up has no Cancel: the attempt ends whatever the member chooses.
        assertEquals(View.GONE, timeUp.getView().findViewById(R.id.btn_negative).getVisibility());
        waitForCompleted("lp-assmt-timed", "usr101");
        JsonObject attempt = stored("lp-assmt-timed", "usr101");
        // The two answered questions are attempted; the third was never answered.
        assertEquals(2, attempt.getAsJsonObject("assessmentInfo").getAsJsonArray("quesAttempted").size());
        // The question shown when the time ran out keeps its time.
        assertTrue(attempt.getAsJsonObject("questions").getAsJsonObject("q-cash-2").get("ats").getAsLong() > 0);
        // The positive button leads on to the result dialog.
        timeUp.getView().findViewById(R.id.btn_positive).performClick();
        DialogFragment result = dialog(assmt, "Assessment result");
        assertEquals("2/3", ((TextView) result.getView().findViewById(R.id.tv_ques_attempted)).getText().toString());
        assertEquals("33%", ((TextView) result.getView().findViewById(R.id.tv_result)).getText().toString());
        // The time spent is shown against the limit, ending in "/05:00".
        assertTrue(((TextView) result.getView().findViewById(R.id.tv_time_spend)).getText().toString().endsWith("/05:00"));
        // The negative button only closes the result; the screen then finishes.
        result.getView().findViewById(R.id.btn_negative).performClick();
        settle();
        finish(assmt);

        // Each step reached the backend as a usage event.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // containsAll ignores order and repeats, so any arrival order passes once each
                // title has arrived at least once.
                return eventTitles().containsAll(java.util.Arrays.asList("assessmentStarted", "assessmentPaused",
                        "assessmentResumed", "assessmentFinished", "assessmentAttempted", "questionStarted",
                        "questionPaused", "questionResumed", "questionFinished", "questionAttempted"));
            }
        });
    }

    /** Stores a completed attempt of the untimed assessment, as an earlier session left it. */
    void storeCompletedAttempt() {
        // Written straight into the backend state before the app loads it, under the lock the
        // reads use.
        synchronized (server) {
            // Two of three questions attempted, one answered correctly, with 95000 ms spent in
            // all; the review test checks the card against these figures.
            JsonObject attempts = new com.google.gson.JsonParser().parse("{\"lp-assmt-untimed\": {\"usr101\": {"
                    + "\"assessmentInfo\": {\"ats\": 95000, \"id\": \"lp-assmt-untimed\", \"parent\": \"lp41\", \"progStatus\": 1,"
                    + " \"quesAttempted\": [\"q-prod-1\", \"q-prod-2\"], \"quesAnsweredCorrect\": [\"q-prod-1\"],"
                    + " \"startTime\": 1514851200000, \"endTime\": 1514851295000},"
                    + " \"questions\": {\"q-prod-1\": {\"ats\": 40000, \"id\": \"q-prod-1\", \"parent\": \"lp-assmt-untimed\", \"answers\": [\"o3\"], \"isCorrect\": 1},"
                    + " \"q-prod-2\": {\"ats\": 55000, \"id\": \"q-prod-2\", \"parent\": \"lp-assmt-untimed\", \"answers\": [\"o2\"], \"isCorrect\": 0}}}}}")
                    .getAsJsonObject();
            // add replaces any assessmentAttempts the seed held with this single attempt.
            server.state().add("assessmentAttempts", attempts);
        }
    }

    static int mark(RecyclerView options, int option) {
        ImageView state = (ImageView) options.getChildAt(option).findViewById(R.id.iv_state);
        // 0 means no mark shown; otherwise the mark's drawable resource id.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void aMemberReviewsACompletedAttemptWithTheChosenCorrectAndWrongMarks() throws Exception {
        storeCompletedAttempt();
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openCard(groupHome, "Products quiz");
        List<String> card = cardTexts(content);
        // 95000 ms shows as "01:35", and two of three questions as "2/3".
        assertTrue(card.toString(), card.contains("33%") && card.contains("2/3") && card.contains("01:35"));
        assertEquals("View answers", footer(content).getText().toString());

        // The attempt is complete, so start opens it for viewing only and submit is gone.
        final AssmtActivity review = start(content);
        assertEquals(View.GONE, review.findViewById(R.id.btn_submit).getVisibility());
        RecyclerView options = options(review, 3);
        final RecyclerView first = options;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The third option was chosen and is correct (isCorrect 1 for q-prod-1), so it
                // gets the green check; the first option has no mark.
                return mark(first, 2) == R.drawable.ic_check_green;
            }
        });
        assertTrue(checked(options, 2));
        assertEquals(0, mark(options, 0));
        // Strip colours follow the stored answers: green for the right answer, accent for the
        // wrong one, light for the question never attempted.
        assertEquals(R.drawable.shape_green_circle, background(number(review, 0)));
        assertEquals(R.drawable.shape_dark_accent_circle, background(number(review, 1)));
        assertEquals(R.drawable.shape_light_white_circle, background(number(review, 2)));
        // A holder that showed the chosen correct option, bound again to a plain one, shows neither
        RecyclerView.ViewHolder holder = options.getAdapter().createViewHolder(options, 0);
        options.getAdapter().bindViewHolder(holder, 2);
        options.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.iv_state).getVisibility());
        assertFalse(((android.widget.RadioButton) holder.itemView.findViewById(R.id.rb_attempt_status)).isChecked());

        // Second question, two options: the chosen second one was wrong, so it shows the red cross
        // and the first, correct one the green check.
        goTo(review, 1);
        final RecyclerView second = options(review, 2);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mark(second, 1) == R.drawable.ic_close_red;
            }
        });
        assertTrue(checked(second, 1));
        assertEquals(R.drawable.ic_check_green, mark(second, 0));
        // Viewing stores nothing.
        assertEquals(1, stored("lp-assmt-untimed", "usr101").getAsJsonObject("assessmentInfo").get("progStatus").getAsInt());
        assertEquals(95000, stored("lp-assmt-untimed", "usr101").getAsJsonObject("assessmentInfo").get("ats").getAsLong());
    }

    @Test
    public void aMemberCompletesTheSurveyAndItsCardSaysSo() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openCard(groupHome, "Branch survey");
        // The card counts the survey's questions before it is started.
        assertTrue(cardTexts(content).contains("2 questions"));
        AssmtActivity survey = start(content);
        // The first question has three options and the second two, so the counts passed here
        // differ.
        answer(survey, 3, 0);
        swipe(survey);
        answer(survey, 2, 0);
        TestSupport.tap(survey, R.id.btn_submit);
        DialogFragment confirm = dialog(survey, "Submit this survey?");
        confirm.getView().findViewById(R.id.btn_positive).performClick();
        DialogFragment result = dialog(survey, "Survey result");
        // A survey's result dialog shows the survey part and hides the assessment score card.
        assertEquals(View.VISIBLE, result.getView().findViewById(R.id.ll_result_survey).getVisibility());
        assertEquals(View.GONE, result.getView().findViewById(R.id.card_result_assmt).getVisibility());
        waitForCompleted("lp-survey", "usr101");
        assertEquals(2, stored("lp-survey", "usr101").getAsJsonObject("questions").size());
        result.getView().findViewById(R.id.btn_negative).performClick();
        settle();
        finish(survey);
        // finish does not resume the screen below, so the card's screen is resumed here to reload
        // the survey's state.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(content);

        waitForCardText(content, "Thank you! You have completed this survey.");
        assertEquals("View answers", footer(content).getText().toString());
        // The event is already in by the time the card has reloaded, so no wait is needed.
        assertTrue(eventTitles().contains("surveyAttempted"));
    }

    @Test
    public void inactivityInAnUntimedAssessmentEndsTheSessionUntilRefresh() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openCard(groupHome, "Products quiz");
        AssmtActivity assmt = start(content);
        answer(assmt, 3, 0);
        // The answer's store must have landed before the clock jumps 15 minutes.
        TestSupport.waitForRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        AlertDialog expired = alert("Session expired");
        assertTrue(texts(expired.getWindow().getDecorView(), new ArrayList<String>())
                .contains("You have been inactive for 15 minutes. Tap Refresh to continue."));
        TestSupport.waitForRequests();
        // Read once the stores made at the inactivity have landed; this is the time counted up to
        // the alert.
        final long spent = stored("lp-assmt-untimed", "usr101").getAsJsonObject("assessmentInfo").get("ats").getAsLong();
        // The session's time stops at the inactivity: no more is counted while the alert shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The positive button is Refresh.
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(!expired.isShowing());
        // Refresh starts the timers again: the next move stores the time since.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        goTo(assmt, 1);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                long now = stored("lp-assmt-untimed", "usr101").getAsJsonObject("assessmentInfo").get("ats").getAsLong();
                // At least the ten seconds after Refresh, but less than the minute the alert was
                // open, so the time while it showed was not counted.
                return now >= spent + 10000 && now < spent + 60000;
            }
        });
    }

    /**
     * Stores a member's attempt as that member's device would (PERSIST_ATTEMPT): the assessment
     * info, then each answer.
     */
    void persist(String userId, String assmtId, String info, String... answers) throws Exception {
        // Each post goes through BackendTest.post, which fails the test unless the backend answers
        // 200.
        post("/attempt?asmId=" + assmtId + "&userId=" + userId, "{\"assessmentInfo\": " + info + "}");
        // Answers are posted one at a time after the info, in the order given.
        for (String answer : answers) {
            post("/attempt?asmId=" + assmtId + "&userId=" + userId, "{\"questionAttempt\": " + answer + "}");
        }
    }

    static String info(String assmtId, boolean completed, String attempted, String correct) {
        // attempted and correct are the inner parts of JSON arrays with their items already
        // quoted; an empty string gives an empty array.
        return "{\"ats\": 60000, \"id\": \"" + assmtId + "\", \"parent\": \"lp41\", \"progStatus\": " + (completed ? 1 : 0)
                + ", \"quesAttempted\": [" + attempted + "], \"quesAnsweredCorrect\": [" + correct + "]}";
    }

    static String answerOf(String assmtId, String quesId, String option, boolean correct) {
        // Each answer counts 20000 ms and holds one chosen option id.
        return "{\"ats\": 20000, \"id\": \"" + quesId + "\", \"parent\": \"" + assmtId + "\", \"answers\": [\"" + option
                + "\"], \"isCorrect\": " + (correct ? 1 : 0) + "}";
    }

    /** Asha got one of two right, Ravi all three. */
    void twoMembersCompleteTheQuiz() throws Exception {
        // Across both members 4 of 5 answered questions are correct, matching the 80% the admin
        // views show.
        persist("usr101", "lp-assmt-untimed", info("lp-assmt-untimed", true, "\"q-prod-1\", \"q-prod-2\"", "\"q-prod-1\""),
                answerOf("lp-assmt-untimed", "q-prod-1", "o3", true), answerOf("lp-assmt-untimed", "q-prod-2", "o2", false));
        persist("usr105", "lp-assmt-untimed", info("lp-assmt-untimed", true, "\"q-prod-1\", \"q-prod-2\", \"q-prod-3\"",
                        "\"q-prod-1\", \"q-prod-2\", \"q-prod-3\""), answerOf("lp-assmt-untimed", "q-prod-1", "o3", true),
                answerOf("lp-assmt-untimed", "q-prod-2", "o1", true), answerOf("lp-assmt-untimed", "q-prod-3", "o2", true));
    }

    static String percentage(RecyclerView options, int option) {
        return ((TextView) options.getChildAt(option).findViewById(R.id.tv_percentage)).getText().toString();
    }

    @Test
    public void theAdminCardShowsTheGroupsResultsLiveAndTheAnswersByQuestion() throws Exception {
        // Two of the group's three members have completed the quiz before the admin looks.
        twoMembersCompleteTheQuiz();
        GroupHomeActivity groupHome = openLearningGroup(LessonResourcesTest.MEERA, "meera1234");
        LesPlanContentActivity content = openCard(groupHome, "Checks", "Products quiz");
        // Two of three members completed, so the admin's card shows "2/3".
        waitForCardText(content, "2/3");
        List<String> card = cardTexts(content);
        assertTrue(card.toString(), card.contains("3 questions") && card.contains("80%") && card.contains("View Assessment reports"));
        View page = LessonContentTest.page(content).getView();
        // The admin's card has the by-member report button as well as by-question.
        assertTrue(page.findViewById(R.id.btn_by_mem).isShown());
        // A third member completes it while the admin looks on.
        persist("usr102", "lp-assmt-untimed", info("lp-assmt-untimed", true, "\"q-prod-1\"", ""),
                answerOf("lp-assmt-untimed", "q-prod-1", "o1", false));
        // The third member's attempt adds one wrong answer, giving 4 correct of 6 answered, and
        // the card shows 67%.
        waitForCardText(content, "3/3");
        assertTrue(cardTexts(content).contains("67%"));

        // For an admin, the card's button opens the questions with the members' responses instead
        // of an attempt.
        final AssmtActivity byQuestion = start(content);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment question = question(byQuestion);
                return question instanceof AdminViewQuestionFragment && question.getView() != null
                        && question.getView().findViewById(R.id.tv_quesion_percentage).isShown();
            }
        });
        // All three members answered the first question.
        assertEquals("100% of members responded", ((TextView) question(byQuestion).getView().findViewById(R.id.tv_quesion_percentage)).getText().toString());
        RecyclerView options = options(byQuestion, 3);
        // First question: one member chose the first option and two the third, none the second, so
        // 33%, 0% and 67%.
        assertEquals("33%", percentage(options, 0));
        assertEquals("0%", percentage(options, 1));
        assertEquals("67%", percentage(options, 2));
        // Only the correct third option carries the mark in the admin's view.
        assertEquals(View.VISIBLE, options.getChildAt(2).findViewById(R.id.iv_state).getVisibility());
        assertEquals(View.GONE, options.getChildAt(0).findViewById(R.id.iv_state).getVisibility());
        assertEquals(View.GONE, byQuestion.findViewById(R.id.btn_submit).getVisibility());
        goTo(byQuestion, 2);
        final Fragment third = question(byQuestion);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only one of three members answered the third question, so 33% responded.
                return ((TextView) third.getView().findViewById(R.id.tv_quesion_percentage)).getText().toString()
                        .equals("33% of members responded");
            }
        });
        close(byQuestion, content);
        // The admin only looked: no attempt of theirs is stored.
        JsonObject own = stored("lp-assmt-untimed", "usr100");
        // The admin's user id must have no assessmentInfo, whether or not an entry exists.
        assertTrue(own == null || !own.has("assessmentInfo"));
    }

    static List<String> rows(AssmtMemberReportActivity report) {
        // The first two cells are the table's header, so only the members' cells remain, two per
        // member: name then score.
        List<String> cells = texts(report.findViewById(R.id.sortable_tableview), new ArrayList<String>());
        // Each member adds a name cell and a score cell, so three members make six cells.
        return cells.subList(2, cells.size());
    }

    @Test
    public void theMemberReportListsEachMembersScoreSortsAndFilters() throws Exception {
        twoMembersCompleteTheQuiz();
        GroupHomeActivity groupHome = openLearningGroup(LessonResourcesTest.MEERA, "meera1234");
        LesPlanContentActivity content = openCard(groupHome, "Checks", "Products quiz");
        // pageView finds the button on the card's page.
        LessonContentTest.pageView(content, R.id.btn_by_mem).performClick();
        // Pauses the card as the report screen comes over it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(content);
        final AssmtMemberReportActivity report = TestSupport.nextScreen(AssmtMemberReportActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Six cells: three members with a name and a score each.
                return rows(report).size() == 6;
            }
        });
        assertEquals("Products quiz", ((TextView) report.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(rows(report).toString(), rows(report).containsAll(java.util.Arrays.asList("Asha Rao", "33%", "Ravi Kumar", "100%", "Not attempted")));

        ViewGroup header = (ViewGroup) ((ViewGroup) report.findViewById(R.id.sortable_tableview)).getChildAt(0);
        // The second header cell sorts by score: 33%, 100%, then the member who has not attempted.
        header.getChildAt(1).performClick();
        // The new joiner has no name yet and shows by mobile number.
        assertEquals(java.util.Arrays.asList("Asha Rao", "33%", "Ravi Kumar", "100%", "9000000102", "Not attempted"), rows(report));
        // The first header cell sorts by name; the number shown for the nameless member comes
        // first.
        header.getChildAt(0).performClick();
        assertEquals(java.util.Arrays.asList("9000000102", "Not attempted", "Asha Rao", "33%", "Ravi Kumar", "100%"), rows(report));

        android.widget.Spinner filter = (android.widget.Spinner) report.findViewById(R.id.spinner_filter);
        // Each filter entry shows a subset: the first gives the full-score member, the third the
        // one who scored 33%, the fourth the one who has not attempted.
        filter.setSelection(1);
        settle();
        assertEquals(java.util.Arrays.asList("Ravi Kumar", "100%"), rows(report));
        filter.setSelection(3);
        settle();
        assertEquals(java.util.Arrays.asList("Asha Rao", "33%"), rows(report));
        filter.setSelection(4);
        settle();
        assertEquals(java.util.Arrays.asList("9000000102", "Not attempted"), rows(report));
        TestSupport.tap(report, R.id.btn_close);
        finish(report);
    }

    @Test
    public void aSurveysReportFiltersCompletedMembers() throws Exception {
        // One member completed both survey questions; another answered one and did not complete
        // it.
        persist("usr105", "lp-survey", info("lp-survey", true, "\"q-srv-1\", \"q-srv-2\"", ""));
        persist("usr101", "lp-survey", info("lp-survey", false, "\"q-srv-1\"", ""));
        GroupHomeActivity groupHome = openLearningGroup(LessonResourcesTest.MEERA, "meera1234");
        LesPlanContentActivity content = openCard(groupHome, "Checks", "Branch survey");
        // One of three members completed the survey.
        waitForCardText(content, "1/3");
        LessonContentTest.pageView(content, R.id.btn_by_mem).performClick();
        final AssmtMemberReportActivity report = TestSupport.nextScreen(AssmtMemberReportActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(report).size() == 6;
            }
        });
        android.widget.Spinner filter = (android.widget.Spinner) report.findViewById(R.id.spinner_filter);
        // A survey's filter has three entries, fewer than the assessment's.
        assertEquals(3, filter.getAdapter().getCount());
        filter.setSelection(1);
        settle();
        // The first entry keeps only completed members.
        assertEquals(java.util.Arrays.asList("Ravi Kumar", "Completed"), rows(report));
        filter.setSelection(2);
        settle();
        // The second entry keeps the two members who have not completed it; each member is two
        // cells.
        assertEquals(2, rows(report).size() / 2);
        assertTrue(rows(report).contains("Asha Rao") && !rows(report).contains("Completed"));
    }

    /**
     * An admin shares the quiz to the group chat (as LesPlanListFragment.onLessonPlanShared
     * writes it); the user opens the group chat and waits for the card.
     */
    ChatActivity openSharedQuiz(String loginId, String password) throws Exception {
        // Signed in first: the app's date formats take the user's zone when first used.
        GroupHomeActivity groupHome = openLearningGroup(loginId, password);
        // The quiz's metadata is read from the backend state under the lock, as the app would have
        // it.
        JsonObject item;
        synchronized (server) {
            item = server.state().getAsJsonObject("lessonItems").getAsJsonObject("lp-assmt-untimed").getAsJsonObject("meta");
        }
        // A share-type message in group grp21, from usr100, with its caption.
        com.pelnomex.messagingapp.model.chat.ChatMsg share = new com.pelnomex.messagingapp.model.chat.ChatMsg(
                com.pelnomex.messagingapp.utils.Constants.FBASE_CHAT_TYPE.share, "grp21", "usr100", "Try this quiz");
        // The chat card's data is generated from the item's metadata, as the share writes it.
        share.insertChatData(com.pelnomex.messagingapp.model.group.LPMeta.fromJson(item.toString()).generateChatData());
        // Pushed to the group's chat path in the realtime database, where the chat screen reads
        // it.
        com.pelnomex.messagingapp.utils.PelnomexUtils.firebaseForChatMessages("grp21", "ch_grp21").push().setValue(share);

        // Opening the group chat after the message is written, so the card comes in with the
        // chat's messages.
        TestSupport.tap(groupHome, R.id.ll_group_chat);
        final ChatActivity chat = TestSupport.nextScreen(ChatActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The card's status chip shows once the card has been bound.
                return chat.findViewById(R.id.tv_info_chip_status) != null && chat.findViewById(R.id.tv_info_chip_status).isShown();
            }
        });
        return chat;
    }

    static String chip(ChatActivity chat, int id) {
        // Text of one of the card's chips.
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    @Test
    public void theAdminsSharedCardShowsTheGroupsCompletionLive() throws Exception {
        twoMembersCompleteTheQuiz();
        final ChatActivity chat = openSharedQuiz(LessonResourcesTest.MEERA, "meera1234");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The chip's texts follow the stored attempts: two of three members completed,
                // four of five answers correct.
                return "2/3 completed".equals(chip(chat, R.id.tv_info_chip_user_completed));
            }
        });
        assertEquals("3 questions", chip(chat, R.id.tv_info_chip_ques_count));
        assertEquals("80% average accuracy", chip(chat, R.id.tv_info_chip_result));
        // The admin's card offers details, not an attempt.
        assertEquals("View details", chip(chat, R.id.tv_info_chip_status));
        // A third member completes with one wrong answer while the chat is open.
        persist("usr102", "lp-assmt-untimed", info("lp-assmt-untimed", true, "\"q-prod-1\"", ""),
                answerOf("lp-assmt-untimed", "q-prod-1", "o1", false));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both chips must update: three of three completed and 4 correct of 6 answered,
                // 67%.
                return "3/3 completed".equals(chip(chat, R.id.tv_info_chip_user_completed))
                        && "67% average accuracy".equals(chip(chat, R.id.tv_info_chip_result));
            }
        });
    }

    @Test
    public void aCardSharedInTheChatShowsTheMembersProgressLiveAndOpensTheAssessment() throws Exception {
        final ChatActivity chat = openSharedQuiz(ASHA, "asha1234");
        assertEquals("3 questions", ((TextView) chat.findViewById(R.id.tv_info_chip_ques_count)).getText().toString());
        // Nothing stored yet, so the card offers Start.
        assertEquals("Start", ((TextView) chat.findViewById(R.id.tv_info_chip_status)).getText().toString());

        // Stored from another device, the attempt shows at once.
        persist("usr101", "lp-assmt-untimed", info("lp-assmt-untimed", false, "\"q-prod-1\"", "\"q-prod-1\""),
                answerOf("lp-assmt-untimed", "q-prod-1", "o3", true));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Resume".equals(((TextView) chat.findViewById(R.id.tv_info_chip_status)).getText().toString());
            }
        });
        // One of the quiz's three questions answered.
        assertEquals("1/3 answered", ((TextView) chat.findViewById(R.id.tv_info_chip_ques_count)).getText().toString());

        View card = chat.findViewById(R.id.tv_info_chip_status);
        // Walks up from the chip to the share card itself, whose click opens the assessment.
        while (!(card instanceof com.pelnomex.messagingapp.utils.widgets.ShareDataView)) {
            card = (View) card.getParent();
        }
        card.performClick();
        final AssmtActivity assmt = TestSupport.nextScreen(AssmtActivity.class);
        // Opened from the chat, the screen keeps the chat's id and the chat as its source.
        assertEquals("ch_grp21", assmt.getChatId());
        assertEquals(com.pelnomex.messagingapp.utils.Constants.LU_SOURCE_TYPE.CHAT, assmt.getLuSourceType());
        RecyclerView options = options(assmt, 3);
        // The stored answer to the first question is the third option.
        assertTrue(checked(options, 2));
        assertEquals("Products quiz", ((TextView) assmt.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aFailedLoadAsksToRetryAndKeepsTheStoredAttempt() throws Exception {
        // One question answered, not completed, so the card offers Resume.
        persist("usr101", "lp-assmt-untimed", info("lp-assmt-untimed", false, "\"q-prod-1\"", "\"q-prod-1\""),
                answerOf("lp-assmt-untimed", "q-prod-1", "o3", true));
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openCard(groupHome, "Products quiz");
        assertEquals("Resume", footer(content).getText().toString());

        // The server is away when the member opens it: no attempt is made up, the alert asks.
        JsonObject state;
        synchronized (server) {
            // A deep copy, kept to restore the attempts after the restart.
            state = server.state().deepCopy();
        }
        // Stopped while the card is open, so the assessment screen's own load fails.
        server.stop();
        AssmtActivity assmt = start(content);
        AlertDialog alert = alert("Unable to reach the server. Please try again.");
        // No question is shown while the load has failed.
        assertTrue(question(assmt) == null);
        // The new server starts from its seed, so the copied attempts are put back before the
        // retry; @After stops this one.
        server = backend.BackendServer.start();
        synchronized (server) {
            server.state().add("assessmentAttempts", state.get("assessmentAttempts"));
        }
        // The positive button retries the load.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView options = options(assmt, 3);
        assertTrue(checked(options, 2));
        // Still one attempted question: the failed load stored no new attempt over the member's.
        assertEquals(1, stored("lp-assmt-untimed", "usr101").getAsJsonObject("assessmentInfo").getAsJsonArray("quesAttempted").size());
        closeAttempt(assmt, content, "lp-assmt-untimed");
        waitForCardText(content, "1/3");

        // The card opened while the server is away: one alert for both of its loads, and Refresh
        // draws it with the stored progress.
        content.onBackPressed();
        finish(content);
        synchronized (server) {
            // Copied again, now with the attempt this close stored.
            state = server.state().deepCopy();
        }
        server.stop();
        // Clears the recorded dialogs, so only the alerts of the new screen are counted.
        ShadowDialog.reset();
        final LesPlanContentActivity again = LessonContentTest.openItem(groupHome, dayOf(2), "Products quiz");
        // Waits for the first alert, then lets the others come up.
        alert("Unable to reach the server. Please try again.");
        settle();
        // Each card of the screen asks once: the quiz and the two cards the pager keeps beside it.
        List<AlertDialog> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                alerts.add((AlertDialog) dialog);
            }
        }
        // Three alerts: the quiz's card and the two cards the pager keeps beside it, each asking
        // once.
        assertEquals(3, alerts.size());
        server = backend.BackendServer.start();
        synchronized (server) {
            server.state().add("assessmentAttempts", state.get("assessmentAttempts"));
        }
        for (AlertDialog each : alerts) {
            // Retries all of them, so each card loads from the restored backend.
            each.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The card is drawn with the stored progress, offering Resume.
                return footer(again) != null && "Resume".equals(footer(again).getText().toString());
            }
        });
        assertTrue(cardTexts(again).contains("1/3"));
    }


}
