/*
 * Follows the path from the fear tab of the statistics screen into PracticeEmotionActivity and
 * checks the Yes and No answers on the fear page. The shown emotion is drawn at random, so each
 * expected message is worked out from the fragment's currentEmotion. Yes is right only when that
 * emotion is fear (3), and No only when it is not.
 */
package com.Fentalio.ExpressionTraining;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PracticeEmotionActivityTest extends StubServerTest {

    @Test
    public void yesOrNoSaysRightOrWrongAndNamesTheShownEmotion() {
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class, new Intent().putExtra("dont_reload", true)).setup().get();
        page(statistics, 5).getView().findViewById(R.id.practice_now_button).performClick();
        Intent intent = shadowOf(statistics).getNextStartedActivity();
        // Statistics page 5 sends current_tab 3, the index of the fear page that page(activity, 3)
        // opens below.
        assertEquals(3, intent.getIntExtra("current_tab", -1));

        PracticeEmotionActivity activity = Robolectric.buildActivity(PracticeEmotionActivity.class, intent).setup().get();
        assertEquals("Practice Fear", activity.getTitle().toString());
        PracticeEmotionActivity.PlaceholderFragment fear = (PracticeEmotionActivity.PlaceholderFragment) page(activity, 3);
        View page = fear.getView();
        TextView status = (TextView) page.findViewById(R.id.practice_status_bar);
        String[] names = PracticeEmotionActivity.emotionNames;

        page.findViewById(R.id.topImg).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnYes).getVisibility());
        page.findViewById(R.id.btnYes).performClick();
        assertEquals(fear.currentEmotion == 3 ? activity.getString(R.string.correct_msg)
                : activity.getString(R.string.incorrect_msg_prefix) + names[fear.currentEmotion].toLowerCase(), status.getText().toString());
        // After an answer Yes is gone; after Next, No is visible again.
        assertEquals(View.GONE, page.findViewById(R.id.btnYes).getVisibility());

        page.findViewById(R.id.btnNext).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnNo).getVisibility());
        page.findViewById(R.id.btnNo).performClick();
        String prefix = activity.getString(fear.currentEmotion == 3 ? R.string.no_btn_incorrect_msg_prefix : R.string.no_btn_correct_msg_prefix);
        assertEquals(prefix + names[fear.currentEmotion].toLowerCase(), status.getText().toString());
    }
}
