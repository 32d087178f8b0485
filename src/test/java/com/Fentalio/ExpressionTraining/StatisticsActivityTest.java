/*
 * Checks StatisticsActivity against the test server and the shared preferences it caches into. A
 * normal open fetches the account's statistics, stores them in preferences and restarts itself
 * with dont_reload and the same tab. openCached starts straight from preferences, so
 * cacheStatistics must run before it. The menu tests go through confirmMenuItem, which waits until
 * the progress dialog shown after OK closes.
 */
package com.Fentalio.ExpressionTraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StatisticsActivityTest extends StubServerTest {

    StatisticsActivity activity;

    StatisticsActivity open(Intent intent) {
        activity = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        return activity;
    }

    StatisticsActivity openCached() {
        return open(new Intent().putExtra("dont_reload", true));
    }

    View page(int position) {
        return page(activity, position).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The values are chosen for easy checks: last 3 right of 4 gives 75.00%, and last_ttr 1500 ms
     * gives 1.50 seconds. Overall 30 of 50 gives 60.00%, and fear 2 of 4 gives 50.00% with 2500 ms
     * as 2.50 seconds. Ada's 12 tests show as 10+, and her m of u shows as an up arrow.
     */
    void cacheStatistics() {
        prefs.edit().putInt("last_rank", 2).putInt("overall_user_count", 5).putFloat("last_ttr", 1500)
                .putInt("last_correct", 3).putInt("last_incorrect", 1)
                .putInt("overall_rank", 1).putInt("overall_correct", 30).putInt("overall_incorrect", 10).putInt("overall_skipped", 10)
                .putString("overall_history", "50,60,70,80")
                .putString("leaders", "[{\"n\":\"Ada\",\"c\":12,\"s\":80,\"m\":\"u\"},{\"n\":\"Bo\",\"c\":3,\"s\":70,\"m\":\"\"}]")
                .putInt("fear_correct", 2).putInt("fear_incorrect", 1).putInt("fear_skipped", 1)
                .putFloat("fear_ttr", 2500).putString("fear_rating", "1/5").commit();
    }

    /** Clicks OK on the dialog that the menu item opens, then waits for its request to finish. */
    void confirmMenuItem(int id, String name) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null name skips the text field, as for clear stats.
        if (name != null) {
            ((EditText) shadowOf(dialog).getView()).setText(name);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The progress dialog is looked up after OK, so it is the one the request shows; waitFor
        // returns once it is hidden.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void fetchCachesTheStatisticsAndReopensOnTheTabInView() throws Exception {
        // Two questions: fear (3) answered right in 1200 ms, and anger (0) answered as contempt in
        // 800 ms. That gives 1 right overall and a mean time of (1200 + 800) / 2 = 1000 ms. It
        // also gives a history of one 50% test and a graph of 10. The fear rating is 1/1, as this
        // is the only account with tests.
        server.storeTest("{\"id\":\"\",\"q_1\":\"3\",\"a_1\":\"3\",\"s_1\":\"0\",\"ttr_1\":\"1200\","
                + "\"q_2\":\"0\",\"a_2\":\"1\",\"s_2\":\"0\",\"ttr_2\":\"800\"}");
        open(new Intent().putExtra("current_tab", 4));
        // The activity finishes after caching the statistics and starting its own restart.
        waitFor(() -> activity.isFinishing());

        assertEquals(1, prefs.getInt("overall_correct", -1));
        assertEquals(1, prefs.getInt("anger_incorrect", -1));
        assertEquals(1, prefs.getInt("fear_correct", -1));
        assertEquals(1000f, prefs.getFloat("overall_ttr", -1), 0);
        assertEquals("50", prefs.getString("overall_history", null));
        assertEquals("10", prefs.getString("last_graph", null));
        assertEquals("1/1", prefs.getString("fear_rating", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("dont_reload", false));
        assertEquals(4, restart.getIntExtra("current_tab", -1));
    }

    @Test
    public void aScreenLeftBeforeTheReplyIsNotReopened() throws Exception {
        // The stand-in answers under its own lock, so the reply waits until the screen is left.
        synchronized (server) {
            open(new Intent());
            // The progress dialog is cancelled and the screen finished while the reply is still
            // held back.
            ShadowDialog.getLatestDialog().cancel();
            activity.finish();
        }
        // The late reply is still cached, but no restart follows.
        waitFor(() -> prefs.contains("last_graph"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tabsShowTheCachedStatistics() {
        cacheStatistics();
        openCached();

        View last = page(0);
        // This is last_rank over overall_user_count.
        assertEquals("2/5", text(last, R.id.overall_rank));
        assertEquals("75.00%", text(last, R.id.overall_accuracy));
        assertEquals("1.50 seconds", text(last, R.id.overall_ttr));

        View overall = page(1);
        assertEquals("1/5", text(overall, R.id.overall_rank));
        assertEquals("60.00%", text(overall, R.id.overall_accuracy));
        ViewGroup board = (ViewGroup) overall.findViewById(R.id.leaderboard_layout);
        assertEquals(2, board.getChildCount());
        assertEquals("Ada", text(board.getChildAt(0), R.id.leader_board_name));
        assertEquals("10+", text(board.getChildAt(0), R.id.leader_board_times_taken_tv));
        assertEquals("80%", text(board.getChildAt(0), R.id.leader_board_score_tv));
        assertEquals(R.drawable.arrow_up, shadowOf(((ImageView) board.getChildAt(0).findViewById(R.id.leader_board_movement)).getDrawable()).getCreatedFromResId());

        View fear = page(5);
        // Showing page 5 also selects action bar tab 5.
        assertEquals(5, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals("Correct: 2", text(fear, R.id.tv_correct));
        assertEquals("50.00%", text(fear, R.id.tv_correct_percent));
        assertEquals("2.50 seconds", text(fear, R.id.tv_ttr));
        assertEquals("4", text(fear, R.id.tv_total));
        assertEquals("1/5", text(fear, R.id.tv_rating));
    }

    @Test
    public void overallHistoryLineStartsAtTheFirstTest() {
        cacheStatistics();
        openCached();
        View chart = ((ViewGroup) page(1).findViewById(R.id.linechartlayout)).getChildAt(0);
        List<String> lines = new ArrayList<>();
        chart.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // Records each line as startY>stopX,stopY, dropping startX and fractions.
                lines.add((int) startY + ">" + (int) stopX + "," + (int) stopY);
            }
        });
        // The segment of the second test (60) starts at the first test's 50, at x 0.
        assertTrue(lines.toString(), lines.contains("80>0,100"));
    }

    @Test
    public void updateNameStoresOnlyANameTheServerTakes() throws Exception {
        prefs.edit().putString("display_name", "Old").commit();
        openCached();

        // The server refuses an empty name, so the stored display name stays Old.
        confirmMenuItem(R.id.action_update_name, "");
        assertEquals("Old", prefs.getString("display_name", null));

        confirmMenuItem(R.id.action_update_name, "Ada Lovelace");
        assertEquals("Ada Lovelace", prefs.getString("display_name", null));
        // A stored test puts the account among the leaders, where its name shows the update
        // reached the server.
        server.storeTest("{\"id\":\"\",\"q_1\":\"3\",\"a_1\":\"3\",\"s_1\":\"0\",\"ttr_1\":\"1200\"}");
        JSONObject leader = server.stats("").getJSONObject("stats").getJSONArray("leaders").getJSONObject(0);
        assertEquals("Ada Lovelace", leader.getString("n"));
    }

    @Test
    public void clearStatsGivesANewIdAndFetchesEmptyStatistics() throws Exception {
        // Before clearing, the server holds a test for the empty id, and preferences hold a stale
        // overall_correct of 7.
        server.storeTest("{\"id\":\"\",\"q_1\":\"3\",\"a_1\":\"3\",\"s_1\":\"0\",\"ttr_1\":\"1200\"}");
        prefs.edit().putInt("overall_correct", 7).commit();
        openCached();

        confirmMenuItem(R.id.action_clear_stats, null);
        waitFor(() -> activity.isFinishing());

        // Clearing stores a new account id. The refetch of that empty account zeroes the cache and
        // empties the history, and the old account's test is gone from the server.
        String id = prefs.getString("account_id", "");
        assertNotEquals("", id);
        assertEquals(0, prefs.getInt("overall_correct", -1));
        assertEquals("", prefs.getString("overall_history", null));
        assertEquals(0, server.stats("").getJSONObject("stats").getInt("overall_correct"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("dont_reload", false));
    }

    @Test
    public void learnNowOpensTheEmotionsImages() {
        openCached();
        page(5).findViewById(R.id.learn_now_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LearnActivity.class.getName(), intent.getComponent().getClassName());

        LearnActivity learn = Robolectric.buildActivity(LearnActivity.class, intent).setup().get();
        assertEquals("Fear", learn.getTitle().toString());
        assertEquals(4, learn.mViewPager.getAdapter().getCount());
        ImageView first = (ImageView) learn.mViewPager.getChildAt(0);
        // The first page holds fear1: position 0 plus one.
        assertEquals(R.drawable.fear1, shadowOf(first.getDrawable()).getCreatedFromResId());
    }
}
