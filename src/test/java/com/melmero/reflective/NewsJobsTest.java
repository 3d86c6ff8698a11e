package com.melmero.reflective;

import static com.melmero.reflective.ReflectionJobsTest.hasText;
import static com.melmero.reflective.ReflectionJobsTest.newId;
import static com.melmero.reflective.ReflectionJobsTest.reflect;
import static com.melmero.reflective.ReflectionJobsTest.rowWith;
import static com.melmero.reflective.ReflectionJobsTest.showPage;
import static com.melmero.reflective.ReflectionJobsTest.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.melmero.reflective.server.State;

import org.junit.Test;
import java.time.Duration;

// The news feed's grid, feed and glance modes page through the server's items; search finds text
public class NewsJobsTest extends AppTest {

    // bob's 12 public rays: "Trip 1" with 44 text reflections, "Trip 2".."Trip 12" with one each (55 in all)
    private void seedNews() throws Exception {
        State.Login bob = state().createUser("bob", "secret2", "bob@example.com");
        for (int ray = 1; ray <= 12; ray++) {
            String rayId = newId();
            for (int i = 1; i <= (ray == 1 ? 44 : 1); i++) {
                reflect(bob, rayId, "Trip " + ray, 4, null, "Reflection[remark]", "Note " + ray + "." + i);
            }
        }
    }

    // Scrolls the list to its last item, as a fling to the end does; returns how many items it holds then
    private static int scrollToEnd(RecyclerView list) {
        rowWith(list, "");
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        rowWith(list, "");
        idle();
        return list.getAdapter().getItemCount();
    }

    @Test
    public void gridAndGlancePageThroughTheNewsUntilTheyEnd() throws Exception {
        seedNews();
        signIn("alice", "secret1");
        MainActivity main = startMain();
        View news = showPage(main, R.id.page_news);
        RecyclerView list = news.findViewById(R.id.list);

        // grid: 50 reflections a page
        waitFor(() -> list.getAdapter().getItemCount() == State.GRID_PAGE);
        assertNotNull(rowWith(list, "Note 12.1"));
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 55);
        assertEquals(55, scrollToEnd(list)); // the last page was short: no more requests, no loading row

        // glance: 10 rays a page, each with its reflections
        news.findViewById(R.id.mode_button).performClick();
        waitFor(() -> list.getAdapter() instanceof NewsGlanceAdapter && list.getAdapter().getItemCount() == State.LIST_PAGE);
        waitFor(() -> rowWith(list, "Note 12.1") != null);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(12, scrollToEnd(list));
    }

    // grid -> glance -> grid comes back to the item the user was on, and the list rests there: a later scroll stays
    @Test
    public void switchingModesKeepsTheItemAndLetsTheListRest() throws Exception {
        State.Login bob = state().createUser("bob", "secret2", "bob@example.com");
        for (int ray = 1; ray <= 20; ray++) { // a reflection each: glance shows the grid's item as its ray's first
            reflect(bob, newId(), "Walk " + ray, 4, null, "Reflection[remark]", "Step " + ray + ".");
        }
        signIn("alice", "secret1");
        MainActivity main = startMain();
        View news = showPage(main, R.id.page_news);
        RecyclerView list = news.findViewById(R.id.list);
        View mode = news.findViewById(R.id.mode_button);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        mode.performClick();
        waitFor(() -> list.getAdapter() instanceof NewsGlanceAdapter && list.getAdapter().getItemCount() == State.LIST_PAGE);
        mode.performClick();
        waitFor(() -> !(list.getAdapter() instanceof NewsGlanceAdapter));

        list.scrollToPosition(8);
        waitWithClock(100, () -> first(list) > 0);
        int item = first(list);
        int step = 1;
        while (step < 20 && !hasText(list.findViewHolderForAdapterPosition(item).itemView, "Step " + step + ".")) {
            step++;
        }
        String text = "Step " + step + ".";
        mode.performClick();
        waitWithClock(100, () -> list.getAdapter() instanceof NewsGlanceAdapter && first(list) >= 0 // at that item's ray
                && hasText(list.findViewHolderForAdapterPosition(first(list)).itemView, text));
        mode.performClick();
        waitWithClock(100, () -> !(list.getAdapter() instanceof NewsGlanceAdapter) && first(list) == item);

        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, first(list));
    }

    private static int first(RecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void feedModeLeftFromAnEarlierRunPagesToo() throws Exception {
        seedNews();
        signIn("alice", "secret1");
        // no control picks the feed mode; the mode saved last (news_fragment_mode_0) can be it
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
                .putInt("news_fragment_mode_0", 1).commit();
        MainActivity main = startMain();
        RecyclerView list = showPage(main, R.id.page_news).findViewById(R.id.list);

        waitFor(() -> list.getAdapter() instanceof NewsAdvancedAdapter && list.getAdapter().getItemCount() == State.GRID_PAGE);
        NewsAdvancedAdapter.ViewHolder row = (NewsAdvancedAdapter.ViewHolder) rowWith(list, "Note 12.1");
        assertEquals("Trip 12", row.rayDescription.getText().toString());
        assertEquals("bob", row.creatorUsername.getText().toString());
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 55);
        assertEquals(55, scrollToEnd(list));
    }

    @Test
    public void searchFromTheDrawerFindsTextOfReflectionsAndRays() throws Exception {
        State.Login bob = state().createUser("bob", "secret2", "bob@example.com");
        String harbour = newId();
        reflect(bob, harbour, "Harbour walk", 4, null, "Reflection[remark]", "Boats");
        reflect(bob, harbour, "Harbour walk", 4, null, "Reflection[remark]", "Gulls");
        String town = newId();
        reflect(bob, town, "Old town", 4, null, "Reflection[remark]", "The harbour from the hill");
        reflect(bob, town, "Old town", 4, null, "Reflection[remark]", "Market square");
        signIn("alice", "secret1");
        MainActivity main = startMain();

        main.<NavigationView>findViewById(R.id.navigation_view).getMenu()
                .performIdentifierAction(R.id.nav_search, 0);
        SearchActivity search = startNext(main, SearchActivity.class);
        RecyclerView list = search.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        search.<EditText>findViewById(R.id.search).setText("HARBOUR ");
        waitWithClock(() -> list.getAdapter().getItemCount() == 3);
        assertNotNull(rowWith(list, "Boats"));
        assertNotNull(rowWith(list, "Gulls"));
        assertNotNull(rowWith(list, "The harbour from the hill"));

        search.<EditText>findViewById(R.id.search).setText("gulls");
        waitWithClock(() -> list.getAdapter().getItemCount() == 1 && rowWith(list, "Gulls") != null);
    }
}
