/*
 * Drives PracticeActivity under Robolectric by clicking its views and advancing the main looper's
 * clock. It checks the screen texts, the results map the activity keeps and what the test server
 * stored. A question is drawn by tapping the image switcher and answered with one of seven
 * buttons. It is skipped by holding Show or by tapping the switcher again before answering. The
 * tap after the last question sends the results. Each test starts from a fresh activity from open
 * and a fresh server from the base class.
 */
package com.Fentalio.ExpressionTraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PracticeActivityTest extends StubServerTest {

    /**
     * The position matches the emotion index 0 to 6, so answer(e) clicks the button for emotion e.
     */
    static final int[] ANSWER_BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7};

    PracticeActivity activity;
    ImageSwitcher switcher;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        switcher = (ImageSwitcher) activity.findViewById(R.id.switcher);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String drawableName(int id) {
        // The shadow records the resource id the drawable was loaded from, whose entry name is,
        // for example, base3 or fear2.
        int resId = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(resId);
    }

    void answer(int emotion) {
        activity.findViewById(ANSWER_BUTTONS[emotion]).performClick();
    }

    /** Answers all TEST_LENGTH questions rightly; the next tap submits. */
    void answerAllQuestions() {
        for (int i = 0; i < PracticeActivity.TEST_LENGTH; i++) {
            switcher.performClick();
            answer(activity.currentEmotion);
        }
    }

    @Test
    public void tapDrawsAQuestionAndFlashesTheExpression() {
        switcher.performClick();

        String[] names = {"anger", "contempt", "disgust", "fear", "happiness", "sadness", "surprise"};
        assertTrue(drawableName(R.id.topImg).matches("base[1-4]"));
        assertTrue(drawableName(R.id.bottomImg).matches(names[activity.currentEmotion] + "[1-4]"));
        assertEquals("1/50", text(R.id.stats_right));
        assertEquals(0, switcher.getDisplayedChild());
        // idleFor moves the looper clock forward and runs the posts due by then. After
        // TEST_DELAY_TIME the expression (child 1) is shown, and TEST_SPEED later the base face is
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PracticeActivity.TEST_DELAY_TIME));
        assertEquals(1, switcher.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PracticeActivity.TEST_SPEED));
        assertEquals(0, switcher.getDisplayedChild());
    }

    @Test
    public void answersScoreAndNextDrawsTheNextQuestion() {
        switcher.performClick();
        int shown = activity.currentEmotion;
        answer(shown);
        assertEquals(PracticeActivity.emotionNames[shown].toLowerCase(), text(R.id.practice_status_bar));
        assertEquals("1 (100%)", text(R.id.stats_left));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.next).getVisibility());

        activity.findViewById(R.id.next).performClick();
        assertEquals("2/50", text(R.id.stats_right));
        shown = activity.currentEmotion;
        // (shown + 1) % 7 always differs from shown (for example 6 gives 0), so this answer is
        // wrong.
        answer((shown + 1) % 7);
        assertEquals(PracticeActivity.emotionNames[shown].toLowerCase(), text(R.id.practice_status_bar));
        // A second answer to the same question is neither recorded nor scored.
        answer(shown);
        // a_2 keeps the first answer, stored as the emotion index in a string.
        assertEquals("" + ((shown + 1) % 7), activity.results.get("a_2"));
        // One right out of two answered gives 1 (50%).
        assertEquals("1 (50%)", text(R.id.stats_left));
        // The shadow holds the length of the last requested vibration, 50 ms here.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    static void press(View show) {
        show.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        show.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void holdingShowOrTappingOnSkipsTheQuestion() {
        View show = activity.findViewById(R.id.button8);
        // Before the first question neither Show nor an answer records anything.
        press(show);
        answer(0);
        // Neither the press nor the answer wrote a key for question number 0.
        assertFalse(activity.results.containsKey("q_0"));

        switcher.performClick();
        // With a question open and none answered the score reads 0 (0%), unlike the 0 (100%) shown
        // before the first question.
        assertEquals("0 (0%)", text(R.id.stats_left));
        show.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // While Show is held down, the expression view is displayed.
        assertEquals(1, switcher.getDisplayedChild());
        show.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("1", activity.results.get("s_1"));
        assertEquals(activity.getString(R.string.skipped), text(R.id.practice_status_bar));
        String ttr = activity.results.get("ttr_1");
        // A second press on a question already skipped leaves its time unchanged.
        press(show);
        assertEquals(ttr, activity.results.get("ttr_1"));

        switcher.performClick();
        int second = activity.currentEmotion;
        // Tapping the switcher with question 2 unanswered marks it skipped, keeps its shown
        // emotion in q_2 and draws question 3.
        switcher.performClick();
        assertEquals("1", activity.results.get("s_2"));
        assertEquals("" + second, activity.results.get("q_2"));

        // Show after an answer keeps the answer.
        answer(activity.currentEmotion);
        press(show);
        assertEquals("0", activity.results.get("s_3"));
    }

    @Test
    public void theTapAfterTheLastQuestionSubmitsTheTest() throws Exception {
        answerAllQuestions();
        // Taps before the reply arrives post nothing more.
        switcher.performClick();
        switcher.performClick();
        switcher.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The pause and idle let any request from the extra taps complete, so the check below that
        // no second activity started means something.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(StatisticsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        // The results are read back from the server's account with the empty id.
        JSONObject stats = server.stats("").getJSONObject("stats");
        assertEquals(50, stats.getInt("overall_correct"));
        // last_graph holds one character per question, so its length is 50.
        assertEquals(50, stats.getString("last_graph").length());
    }

    @Test
    public void aRefusedOrUnsentTestStillOpensStatistics() throws Exception {
        answerAllQuestions();
        // Emotion 9 is outside 0 to 6, so the server refuses the whole test with a message that
        // the activity shows as a toast.
        activity.results.put("q_1", "9");
        switcher.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The test was not stored"));
        assertEquals(StatisticsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.stats("").getJSONObject("stats").getInt("overall_correct"));

        // With the server stopped, open builds a new activity whose settings still name the
        // stopped server's address, so sending fails with a network error.
        server.stop();
        open();
        answerAllQuestions();
        switcher.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(activity.getString(R.string.error_msg_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(StatisticsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
