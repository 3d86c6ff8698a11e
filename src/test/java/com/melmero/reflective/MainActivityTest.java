package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    private static final int[] PAGES = {R.id.page_news, R.id.page_messenger, R.id.page_friends, R.id.page_history,
            R.id.page_map};

    @Test
    public void bottomNavigationShowsEachOfTheFivePagesAndHidesTheOthers() {
        signIn("alice", "secret-pass-1");
        MainActivity activity = startMain();
        assertTrue(page(activity, R.id.page_map) instanceof MapFragment);

        for (int pageId : PAGES) {
            activity.findViewById(pageId).performClick();
            waitFor(() -> page(activity, pageId) != null && page(activity, pageId).isVisible());
            for (int other : PAGES) {
                Fragment page = page(activity, other);
                assertTrue(other == pageId || page == null || page.isHidden());
            }
            assertEquals(activity.getString(titleOf(pageId)), activity.getToolbar().getTitle().toString());
        }
        assertTrue(page(activity, R.id.page_news) instanceof NewsFragment);
        assertTrue(page(activity, R.id.page_messenger) instanceof MessengerFragment);
        assertTrue(page(activity, R.id.page_friends) instanceof FriendsFragment);
        assertTrue(page(activity, R.id.page_history) instanceof HistoryFragment);
    }

    private static Fragment page(MainActivity activity, int pageId) {
        return activity.getSupportFragmentManager().findFragmentByTag("PAGE_" + pageId);
    }

    private static int titleOf(int pageId) {
        if (pageId == R.id.page_news) {
            return R.string.main_page_news;
        } else if (pageId == R.id.page_messenger) {
            return R.string.title_activity_messenger;
        } else if (pageId == R.id.page_friends) {
            return R.string.title_activity_friends;
        } else if (pageId == R.id.page_history) {
            return R.string.main_page_history;
        }
        return R.string.main_page_map;
    }
}
