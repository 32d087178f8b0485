/*
 * Runs a timed quiz in which each tap draws a random face image, shows it briefly, swaps the view,
 * and then waits for the user to pick one of seven emotions, skip, or move on. The onCreate
 * listeners, skip_question and answer all share one per-question state: currentEmotion,
 * questionNumber, the is_skipped/is_answered flags and the ttr timer. Every drawn question ends up
 * in the results map as q/a/s/ttr entries keyed by its number. After TEST_LENGTH draws, the next
 * tap on the image switcher posts the map as JSON to a server and then opens StatisticsActivity
 * whether the post succeeds or fails.
 */
package com.Fentalio.ExpressionTraining;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tap on the switcher increments questionNumber and picks currentEmotion. Exactly one of answer
 * or skip_question then records that question, and the two flags block a second record until the
 * next draw.
 */
public class PracticeActivity extends Activity {

    /**
     * The next tap posts results once questionNumber reaches this count. The field is static and
     * non-final, so every instance reads the same value.
     */
    static int TEST_LENGTH = 50; // ################################ test length
    static int TEST_SPEED = 100; // ################################ time animation shown in ms
    static int TEST_DELAY_TIME = 500; // ################################ time until screen switches back to base

    /**
     * Index i holds the display name for emotion index i, which answer button i+1 also reports.
     * The array is filled in onCreate before any answer can read it.
     */
    static String[] emotionNames = new String[7];

    ArrayList<Emotion> emotions = new ArrayList<>();
    Random random = new Random();
    SharedPreferences prefs;

    /**
     * Copied from the drawn Emotion's emotionIndex and compared with the index a button passes to
     * answer.
     */
    int currentEmotion = 0;
    /**
     * Stays 0 until the first draw, and both skip_question and answer check for 0 to ignore input
     * before the test starts.
     */
    int questionNumber = 0;
    /**
     * Counts correct answers only. Skips and wrong answers leave it unchanged but still lower the
     * shown percentage.
     */
    int questionCorrect = 0;
    /**
     * Both flags are cleared on every draw. Each one is set by the first skip_question or answer
     * call for that question.
     */
    boolean is_skipped = false;
    boolean is_answered = false;
    /**
     * Stays null until the results are posted. A non-null value makes later taps on the final
     * screen return without posting again.
     */
    RequestQueue queue;

    // status animation
    ValueAnimator correctColorAnimation;
    ValueAnimator skipColorAnimation;
    ValueAnimator incorrectColorAnimation;

    // layout elements
    ImageView top_image;
    ImageView bottom_image;
    ImageSwitcher img_switcher;
    TextView status;
    TextView stats_left;
    TextView stats_right;
    Button btn_next;
    Vibrator vibrator;


    // track data
    long ttr;
    int[] answers = new int[7];
    /**
     * Holds "id" and "ts" plus q_n, a_n, s_n and ttr_n for each question n from 1 to TEST_LENGTH,
     * all as strings, so it converts directly to the posted JSON object.
     */
    HashMap<String, String> results = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, which is why these calls
        // come before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        emotionNames[0] = getString(R.string.emotion_1);
        emotionNames[1] = getString(R.string.emotion_2);
        emotionNames[2] = getString(R.string.emotion_3);
        emotionNames[3] = getString(R.string.emotion_4);
        emotionNames[4] = getString(R.string.emotion_5);
        emotionNames[5] = getString(R.string.emotion_6);
        emotionNames[6] = getString(R.string.emotion_7);

        setContentView(R.layout.activity_practice);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        status = (TextView) findViewById(R.id.practice_status_bar);
        stats_right = (TextView) findViewById(R.id.stats_right);
        stats_left = (TextView) findViewById(R.id.stats_left);

        stats_left.setText("0 (100%)");


        // The account id stored in the default preferences is sent with the results under "id".
        String accountID = prefs.getString("account_id", "");

        results.put("id", accountID);
        // The start time of this test session, sent with the results under "ts".
        results.put("ts", "" + System.currentTimeMillis());

        // status bar animations
        correctColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.jackson_gray_light), getResources().getColor(R.color.jackson_very_light));
        // All three listeners paint the status bar background with each interpolated ARGB value,
        // so whichever animation started last drives the color.
        correctColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                status.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        incorrectColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.jackson_very_light), getResources().getColor(R.color.jackson_red));
        incorrectColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                status.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        skipColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.jackson_very_light), getResources().getColor(R.color.jackson_400));
        skipColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                status.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });

        // vibration feedback for wrong answer
        vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);

        // get next button
        btn_next = (Button) findViewById(R.id.next);

        // create list of emotions:
        emotions.add(new Emotion(0, "anger1", "base1"));
        emotions.add(new Emotion(0, "anger2", "base2"));
        emotions.add(new Emotion(0, "anger3", "base3"));
        emotions.add(new Emotion(0, "anger4", "base4"));

        emotions.add(new Emotion(1, "contempt1", "base1"));
        emotions.add(new Emotion(1, "contempt2", "base2"));
        emotions.add(new Emotion(1, "contempt3", "base3"));
        emotions.add(new Emotion(1, "contempt4", "base4"));

        emotions.add(new Emotion(2, "disgust1", "base1"));
        emotions.add(new Emotion(2, "disgust2", "base2"));
        emotions.add(new Emotion(2, "disgust3", "base3"));
        emotions.add(new Emotion(2, "disgust4", "base4"));

        emotions.add(new Emotion(3, "fear1", "base1"));
        emotions.add(new Emotion(3, "fear2", "base2"));
        emotions.add(new Emotion(3, "fear3", "base3"));
        emotions.add(new Emotion(3, "fear4", "base4"));

        emotions.add(new Emotion(4, "happiness1", "base1"));
        emotions.add(new Emotion(4, "happiness2", "base2"));
        emotions.add(new Emotion(4, "happiness3", "base3"));
        emotions.add(new Emotion(4, "happiness4", "base4"));

        emotions.add(new Emotion(5, "sadness1", "base1"));
        emotions.add(new Emotion(5, "sadness2", "base2"));
        emotions.add(new Emotion(5, "sadness3", "base3"));
        emotions.add(new Emotion(5, "sadness4", "base4"));

        emotions.add(new Emotion(6, "surprise1", "base1"));
        emotions.add(new Emotion(6, "surprise2", "base2"));
        emotions.add(new Emotion(6, "surprise3", "base3"));
        emotions.add(new Emotion(6, "surprise4", "base4"));

        img_switcher = (ImageSwitcher) findViewById(R.id.switcher);
        bottom_image = (ImageView) findViewById(R.id.bottomImg);
        top_image = (ImageView) findViewById(R.id.topImg);

        // fade in animation
        final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        // to hide image
        final Handler mImgHideHandler = new Handler();
        final Handler mImgShowHandler = new Handler();

        final Runnable mImgShowRunnable = new Runnable() {
            @Override
            public void run() {
                img_switcher.showPrevious();
            }
        };

        // With the defaults this runs 500 ms after a draw. It switches to the other child,
        // schedules the return 100 ms later, and hides the next button even if an answer had
        // already shown it.
        final Runnable mImgHideRunnable = new Runnable() {
            @Override
            public void run() {
                img_switcher.showNext();
                // Dropping any pending switch-back first means a repeated run cannot leave two
                // showPrevious calls queued, which would flip the switcher an extra time.
                mImgShowHandler.removeCallbacks(mImgShowRunnable);
                mImgShowHandler.postDelayed(mImgShowRunnable, TEST_SPEED);

                btn_next.setVisibility(View.GONE);
            }
        };


        Button answer_1 = (Button) findViewById(R.id.button1);
        Button answer_2 = (Button) findViewById(R.id.button2);
        Button answer_3 = (Button) findViewById(R.id.button3);
        Button answer_4 = (Button) findViewById(R.id.button4);
        Button answer_5 = (Button) findViewById(R.id.button5);
        Button answer_6 = (Button) findViewById(R.id.button6);
        Button answer_7 = (Button) findViewById(R.id.button7);

        // Button k passes index k-1 to answer, which lines the buttons up with emotionNames and
        // the Emotion indices 0 to 6.
        answer_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(0, v);
            }
        });

        answer_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(1, v);
            }
        });

        answer_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(2, v);
            }
        });

        answer_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(3, v);
            }
        });

        answer_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(4, v);
            }
        });

        answer_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(5, v);
            }
        });

        answer_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(6, v);
            }
        });

        // A press-and-hold control. It shows the other switcher child while held and counts as a
        // skip for the current question.
        ImageButton btn_show = (ImageButton) findViewById(R.id.button8);

        btn_show.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Each press switches the image back and calls skip_question, which records a
                // skip only for a drawn question not yet answered or skipped. Release switches
                // forward again.
                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN):
                    case (MotionEvent.ACTION_POINTER_DOWN):
                        img_switcher.showPrevious();
                        skip_question();
                        v.setBackgroundColor(getResources().getColor(R.color.jackson_very_dark));

                        break;
                    case (MotionEvent.ACTION_MOVE):
                        break;
                    case (MotionEvent.ACTION_UP):
                    case (MotionEvent.ACTION_CANCEL):
                    case (MotionEvent.ACTION_POINTER_UP):
                        v.setBackgroundColor(getResources().getColor(R.color.jackson_gray_dark));
                        img_switcher.showNext();
                        break;
                }

                // Returning true for every event, ACTION_DOWN included, makes the view keep
                // delivering the rest of the gesture, so the release case is reached and the image
                // switches back.
                return true;
            }
        });

        img_switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A question that is on screen but neither answered nor skipped is recorded as
                // skipped before moving on. skip_question records nothing on the very first tap,
                // which only starts the test.
                skip_question();

                // The skip above runs first, so the last question is stored before the results are
                // posted. Until a response arrives, questionNumber stays at TEST_LENGTH, so each
                // later tap comes here again and returns, as the results are posted once.
                if (questionNumber == TEST_LENGTH) {
                    if (queue != null) {
                        return;
                    }
                    // log test results to server
                    JSONObject test_results = new JSONObject(results);
                    Response.Listener<JSONObject> serverResponseListener = new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Any response without a true "success" field shows a toast, using
                                // the server's "message" if there is one and a generic server
                                // error otherwise.
                                if (!response.has("success") || !response.getBoolean("success")) {
                                    if (response.has("message")) {
                                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.error_msg_server_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                // Reached when "success" or "message" is present but of a type the
                                // getters cannot convert.
                                Toast.makeText(getApplicationContext(), getString(R.string.error_msg_app_error), Toast.LENGTH_LONG).show();
                            }


                            // Whatever the response says, the queue is stopped and the user moves
                            // on to StatisticsActivity, so a rejected post still ends the test.
                            queue.stop();
                            Intent intent = new Intent(getApplicationContext(), StatisticsActivity.class);

                            finish();
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                    };

                    Response.ErrorListener serverErrorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure ends the test the same way as a response, after a
                            // toast about the error.
                            Toast.makeText(getApplicationContext(), getString(R.string.error_msg_network_error), Toast.LENGTH_LONG).show();
                            queue.stop();

                            Intent intent = new Intent(getApplicationContext(), StatisticsActivity.class);

                            finish();
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                    };


                    // The server base address comes from the "results_server" preference and falls
                    // back to the given default. The store path is appended to it.
                    JsonObjectRequest request = new JsonObjectRequest(prefs.getString("results_server", "https://api.facetrainer.example") + "/v1/store_test", test_results, serverResponseListener, serverErrorListener);

                    // The queue is created here, not in onCreate, so it stays null until the first
                    // post and can serve as the guard above.
                    queue = Volley.newRequestQueue(getApplicationContext());
                    queue.add(request);
                } else {

                    // Remove next button
                    btn_next.setVisibility(View.GONE);

                    is_skipped = false;
                    is_answered = false;

                    // Drawn with replacement, so the same image or emotion can come up several
                    // times in one test.
                    Emotion currentImg = emotions.get(random.nextInt(emotions.size()));

                    currentEmotion = currentImg.emotionIndex;
                    // Incremented before anything is stored, so questions are numbered from 1 to
                    // TEST_LENGTH. This is the n used in the result keys and the divisor in the
                    // percentage.
                    questionNumber++;

                    // Looks up the drawable by the name the Emotion returns. The base image goes
                    // on top and the emotion image goes below.
                    top_image.setImageResource(getResources().getIdentifier(currentImg.getBaseImg(), "drawable", getPackageName()));
                    bottom_image.setImageResource(getResources().getIdentifier(currentImg.getImg(), "drawable", getPackageName()));

                    stats_right.setText(questionNumber + "/" + TEST_LENGTH);
                    // questionNumber is at least 1 here, so the division is safe. It is integer
                    // division: 2 correct after 3 draws gives 200/3 = 66%. The first draw changes
                    // the initial "0 (100%)" to "0 (0%)".
                    stats_left.setText(questionCorrect + " (" + (100 * questionCorrect) / questionNumber + "%)");

                    // fade in
                    img_switcher.startAnimation(fadeIn);

                    // start timer for fade out
                    mImgHideHandler.removeCallbacks(mImgHideRunnable);
                    // Cancelling first keeps one pending hide per draw, so quick repeated taps do
                    // not stack switches.
                    mImgHideHandler.postDelayed(mImgHideRunnable, TEST_DELAY_TIME);

                    // Records when the question was drawn. The elapsed time later includes the
                    // delay and display phases.
                    ttr = System.currentTimeMillis();
                }
            }
        });

    }

    /**
     * Stores a_n as "0", which equals answer index 0, so only s_n = "1" tells a skip apart from
     * choosing the first emotion. Only a drawn question that is neither answered nor skipped yet is
     * recorded.
     */
    public void skip_question() {
        if (is_answered || is_skipped || questionNumber == 0) {
            return;
        }
        is_skipped = true;
        skipColorAnimation.start();
        status.setText(getString(R.string.skipped));

        // results
        ttr = System.currentTimeMillis() - ttr;
        // These are the same four keys answer writes, and only one of the two ever writes them for
        // a given question.
        results.put("q_" + questionNumber, "" + currentEmotion);
        results.put("a_" + questionNumber, "0");
        results.put("s_" + questionNumber, "1");
        results.put("ttr_" + questionNumber, "" + ttr);

    }

    /**
     * After a skip or an earlier answer to the question, or before the first question, the answer
     * is neither scored nor recorded, but the next button is still shown.
     */
    public void answer(int index, View v) {
        if (!is_skipped && !is_answered && questionNumber > 0) {
            // Measured from the draw, so the time includes the TEST_DELAY_TIME wait before the
            // view switches.
            ttr = System.currentTimeMillis() - ttr;

            results.put("q_" + questionNumber, "" + currentEmotion);
            results.put("a_" + questionNumber, "" + index);
            results.put("s_" + questionNumber, "0");
            results.put("ttr_" + questionNumber, "" + ttr);


            // If 3 of 4 drawn questions are answered correctly, the stats show "3 (75%)". A wrong
            // answer changes the text only at the next draw, where the divisor has also grown.
            if (index == currentEmotion) {
                status.setText(emotionNames[currentEmotion].toLowerCase());
                correctColorAnimation.start();
                questionCorrect++;

                // questionNumber is at least 1 here, as answers before the first question are not
                // scored.
                String percentage = "(" + (100 * questionCorrect) / questionNumber + "%)";

                stats_left.setText(questionCorrect + " " + percentage);
            } else {
                // Either way, the status bar names the correct emotion, and only the color
                // animation and vibration differ.
                status.setText(emotionNames[currentEmotion].toLowerCase());
                incorrectColorAnimation.start();

                // vibrate when answer is wrong
                vibrator.vibrate(50);
            }
        }
        // This is set even when nothing was recorded, so a later skip on a skipped or answered
        // question stays ignored.
        is_answered = true;

        // The next button is shown for every call, including answers after a skip.
        btn_next.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the click through the switcher's own click listener, so this goes through exactly the
     * same skip, draw or post flow as tapping the image.
     */
    public void swapImg(View v) {
        img_switcher.callOnClick();
    }

}
