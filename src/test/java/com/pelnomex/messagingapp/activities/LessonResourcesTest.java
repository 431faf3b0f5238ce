package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's home and its lesson resources, from Home against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonResourcesTest extends BackendTest {

    static final String ASHA = "9000000101";
    static final String MEERA = "9000000100";

    static GroupHomeActivity openLearningGroup(String loginId, String password) throws Exception {
        HomeActivity home = TestSupport.signIn(loginId, password);
        TestSupport.waitForGroupCards(home, 1).getChildAt(0).performClick();
        final GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(groupHome, "Year-end review") != null;
            }
        });
        return groupHome;
    }

    /**
     * The shown tree row whose title is the text, or null.
     */
    static View row(Activity screen, String title) {
        for (TextView text : titles(screen.getWindow().getDecorView(), new ArrayList<TextView>())) {
            if (text.isShown() && title.equals(text.getText().toString())) {
                return (View) text.getParent().getParent();
            }
        }
        return null;
    }

    private static List<TextView> titles(View view, List<TextView> found) {
        if (view.getId() == R.id.tv_title && view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Taps the tree row as a finger would: the tree listens on the row's wrapper.
     */
    static void tapRow(Activity screen, String title) {
        View view = row(screen, title);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static void openFolder(Activity screen, final String folder, final String item) throws Exception {
        tapRow(screen, folder);
        final Activity s = screen;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(s, item) != null;
            }
        });
    }

    /**
     * The title members see on the folder of that day of the group (the seed's users joined on
     * 1 January 2018).
     */
    static String dayOf(int day) {
        return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date(1514764800000L + (day - 1) * 86400000L));
    }

    private static int picto(View row) {
        ImageView picto = (ImageView) row.findViewById(R.id.iv_picto);
        return shadowOf(picto.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void memberSeesTheGroupHomeAndItsResourceTree() throws Exception {
        FirebaseDatabase.getInstance().getReference("userGroups/usr101/grp21/tr/unseenMsgs").setValue(3);
        final GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");

        assertEquals("Retail Basics", groupHome.getTitle().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView badge = (TextView) groupHome.findViewById(R.id.tv_unseen_msg);
                return badge.isShown() && badge.getText().toString().equals("3");
            }
        });
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) groupHome.findViewById(R.id.tab_layout);
        assertEquals("Resources (13)", tabs.getTabAt(0).getText().toString());
        assertEquals("Chat", tabs.getTabAt(1).getText().toString());

        // The group publishes by day: members see each folder titled by the day it opens for them
        // (day 1 is the day they joined).
        assertNull(row(groupHome, "Banking basics"));
        assertTrue(row(groupHome, dayOf(3)) != null);
        // Not yet published: dimmed, with its date
        View upcoming = row(groupHome, "Year-end review");
        assertEquals(0.5f, upcoming.getAlpha(), 0.001f);
        assertTrue(((TextView) upcoming.findViewById(R.id.tv_sub_title)).getText().toString().startsWith("Available on "));

        openFolder(groupHome, dayOf(1), "Branch handbook");
        assertEquals(R.drawable.selector_res_picto_document, picto(row(groupHome, "Branch handbook")));
        assertEquals(R.drawable.selector_res_picto_video, picto(row(groupHome, "Opening an account")));
        assertEquals(R.drawable.selector_res_picto_image, picto(row(groupHome, "Branch floor plan")));
        assertEquals(R.drawable.selector_res_picto_form, picto(row(groupHome, "Course feedback")));
        assertEquals(R.drawable.ic_picto_folder, picto(row(groupHome, dayOf(1))));
        // Admin-only form and the admin's icons stay hidden from members
        assertNull(row(groupHome, "Branch audit"));
        assertEquals(View.GONE, row(groupHome, "Branch handbook").findViewById(R.id.iv_share).getVisibility());
        openFolder(groupHome, dayOf(2), "Branch survey");
        assertEquals(R.drawable.selector_res_picto_survey, picto(row(groupHome, "Branch survey")));
        assertEquals(R.drawable.selector_res_picto_assessment, picto(row(groupHome, "Cash handling test")));
    }

    @Test
    public void adminSeesAdminFormsAndTheByDayFolderByName() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(MEERA, "meera1234");
        assertTrue(row(groupHome, "Day 3 recap") != null);
        assertEquals(1f, row(groupHome, "Year-end review").getAlpha(), 0.001f);
        openFolder(groupHome, "Banking basics", "Branch audit");
        assertEquals(View.VISIBLE, row(groupHome, "Branch handbook").findViewById(R.id.iv_share).getVisibility());
        assertEquals(View.VISIBLE, row(groupHome, "Branch handbook").findViewById(R.id.iv_trend).getVisibility());
    }
}
