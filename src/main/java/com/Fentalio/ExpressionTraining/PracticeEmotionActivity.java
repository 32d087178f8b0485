/*
 * Runs an emotion-recognition practice screen with seven action-bar tabs, one per emotion
 * category, each backed by a ViewPager page built by SectionsPagerAdapter. Swiping a page selects
 * the matching tab, and selecting a tab moves the pager. onTabSelected then animates the action
 * bar from the previous tab's color to the new one and sets the title. Each page is a
 * PlaceholderFragment that runs rounds: a tap on the top image loads a base face and an expression
 * face, flashes the ImageSwitcher to its other child and back on Handler timers, and the user
 * answers Yes or No to whether the flashed face shows the tab's emotion. The static emotionNames
 * array, filled in onCreate, supplies the names used in the feedback text.
 */
package com.Fentalio.ExpressionTraining;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Hosts the tab pager and is the listener for every tab it adds, so tab selection, color animation
 * and title changes all run through the three TabListener callbacks below.
 */
public class PracticeEmotionActivity extends Activity implements ActionBar.TabListener {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    ActionBar actionBar;
    /**
     * Indexed by emotion category 0 to 6. It is static so the static fragments can read it, which
     * means onCreate must fill it before any answer button builds its message.
     */
    static String[] emotionNames = new String[7];
    /**
     * Holds the most recently started tab color animation so onTabUnselected can cancel it before
     * the next one starts.
     */
    ValueAnimator colorAnimation;

    static int TEST_SPEED = 100;   //How long the pictures will be visible for (in milli seconds)
    static int TEST_DELAY_TIME = 500; //How long before the positive image will be shown  (in milli seconds)

    /**
     * Color the next tab animation starts from. It is set to the target color as soon as each
     * animation starts, not when it ends.
     */
    int currentBackgroundColor;

    /**
     * Picks the tab to show, builds the tabs and pager, and colors the action bar for that tab
     * before selecting it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn);

        int tab_position;

        // On a fresh start the tab comes from the launching intent's "current_tab" extra; after
        // recreation the index written by onSaveInstanceState is used instead, and both default to
        // 0.
        if (savedInstanceState == null) {
            tab_position = getIntent().getExtras().getInt("current_tab", 0);
        } else {
            tab_position = savedInstanceState.getInt("current_tab", 0);
        }

        //Fill the emotionNames array
        emotionNames[0] = getString(R.string.emotion_1);
        emotionNames[1] = getString(R.string.emotion_2);
        emotionNames[2] = getString(R.string.emotion_3);
        emotionNames[3] = getString(R.string.emotion_4);
        emotionNames[4] = getString(R.string.emotion_5);
        emotionNames[5] = getString(R.string.emotion_6);
        emotionNames[6] = getString(R.string.emotion_7);

        // Set up the action bar.
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the tab bar in step with swipes. The resulting onTabSelected calls setCurrentItem
        // on the page already shown, so the two listeners do not keep triggering each other.
        mViewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        // Tabs are added unselected, so no color animation or title change happens here; the real
        // selection comes at the end of onCreate, once the start color is set.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this), false);
        }

        //Set the initial background color
        if (tab_position == 0) {
            currentBackgroundColor = getResources().getColor(R.color.emotion_1);
        } else if (tab_position == 1) {
            currentBackgroundColor = getResources().getColor(R.color.emotion_2);
        } else if (tab_position == 2) {
            currentBackgroundColor = getResources().getColor(R.color.emotion_3);
        } else if (tab_position == 3) {
            currentBackgroundColor = getResources().getColor(R.color.emotion_4);
        } else if (tab_position == 4) {
            currentBackgroundColor = getResources().getColor(R.color.emotion_5);
        } else if (tab_position == 5) {
            currentBackgroundColor = getResources().getColor(R.color.emotion_6);
        } else if (tab_position == 6) {
            currentBackgroundColor = getResources().getColor(R.color.emotion_7);
        } else {
            // Any tab index outside 0 to 6 falls back to the first emotion's color.
            currentBackgroundColor = getResources().getColor(R.color.emotion_1);
        }
        // Coloring the bar now means the first onTabSelected animation runs from this color to the
        // same color and shows no visible shift.
        actionBar.setBackgroundDrawable(new ColorDrawable(currentBackgroundColor));

        // These two calls select the tab, through the page-change listener or through selectTab
        // directly. That runs onTabSelected, which sets the title and the colorAnimation field
        // that onTabUnselected later uses.
        mViewPager.setCurrentItem(tab_position, false);
        actionBar.selectTab(actionBar.getTabAt(tab_position));
    }

    /**
     * Stores the selected tab under the same "current_tab" key that onCreate reads back, so
     * recreation keeps the user on the same emotion.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_tab", actionBar.getSelectedNavigationIndex());
    }

    /**
     * Moves the pager to the chosen tab and animates both the action bar and its stacked tab bar
     * from currentBackgroundColor to the tab's own color. It also puts the emotion name after the
     * title prefix.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        int position = tab.getPosition();
        mViewPager.setCurrentItem(position);
        String title = "";

        // The branches differ only in their string and color resources. For example, moving from
        // tab 0 to tab 3 interpolates ARGB from emotion_1 to emotion_4, then stores emotion_4 as
        // the start color for the next switch.
        if (position == 0) {
            title = getString(R.string.emotion_1);
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentBackgroundColor, getResources().getColor(R.color.emotion_1));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                }

            });

            colorAnimation.start();
            // Updated right after start, so if the animation is cancelled midway, the next one
            // begins from this target rather than from the color the bar actually reached.
            currentBackgroundColor = getResources().getColor(R.color.emotion_1);

        } else if (position == 1) {
            title = getString(R.string.emotion_2);
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentBackgroundColor, getResources().getColor(R.color.emotion_2));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                }

            });

            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_2);

        } else if (position == 2) {
            title = getString(R.string.emotion_3);
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentBackgroundColor, getResources().getColor(R.color.emotion_3));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                }

            });

            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_3);

        } else if (position == 3) {
            title = getString(R.string.emotion_4);
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentBackgroundColor, getResources().getColor(R.color.emotion_4));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                }

            });

            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_4);

        } else if (position == 4) {
            title = getString(R.string.emotion_5);
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentBackgroundColor, getResources().getColor(R.color.emotion_5));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                }

            });

            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_5);

        } else if (position == 5) {
            title = getString(R.string.emotion_6);
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentBackgroundColor, getResources().getColor(R.color.emotion_6));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                }

            });

            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_6);

        } else if (position == 6) {
            title = getString(R.string.emotion_7);
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentBackgroundColor, getResources().getColor(R.color.emotion_7));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                }

            });

            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_7);
        }

        // For a position outside 0 to 6 the title stays empty, leaving only the prefix and a
        // trailing space.
        setTitle(getString(R.string.practice_title_prefix) + " " + title);
    }

    /**
     * Stops an in-flight color animation so its listener does not keep repainting the bar while
     * the next tab's animation runs. It relies on onTabSelected having assigned colorAnimation
     * first.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        if (colorAnimation.isRunning()) {
            colorAnimation.cancel();
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page gets its tab index through newInstance, and the fragment uses that index to
         * choose which emotion it tests.
         */
        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must match the seven entries of emotionNames, the seven rows of emotion_index and
            // the seven tab cases handled throughout the file.
            return 7;
        }

        /**
         * Tab labels are the emotion names upper-cased in the device's default locale; positions
         * outside 0 to 6 return null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.emotion_1).toUpperCase(l);
                case 1:
                    return getString(R.string.emotion_2).toUpperCase(l);
                case 2:
                    return getString(R.string.emotion_3).toUpperCase(l);
                case 3:
                    return getString(R.string.emotion_4).toUpperCase(l);
                case 4:
                    return getString(R.string.emotion_5).toUpperCase(l);
                case 5:
                    return getString(R.string.emotion_6).toUpperCase(l);
                case 6:
                    return getString(R.string.emotion_7).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * One practice page. onCreateView wires the image switcher, the hold-to-view button and the
     * answer buttons, and the two Handler runnables at the end of the class time the flash in each
     * round.
     */
    public static class PlaceholderFragment extends Fragment {

        //Fragment States
        View rootView;
        TextView status;
        ImageView topImg;
        ImageView botImg;
        /**
         * Emotion category this page tests, read from the arguments; an answer is judged against
         * whether the flashed face's category equals it.
         */
        int tabPosition;

        //Colors for State Feedback
        ValueAnimator correctColorAnimation;
        /**
         * Both feedback animations are built once per view and only restarted. Each paints the
         * status bar background: grey to light for a correct answer, light to red for a wrong one.
         */
        ValueAnimator incorrectColorAnimation;

        //Store Emotion Data
        ArrayList<Emotion> emotions = new ArrayList<Emotion>();

        Random random = new Random();
        /**
         * Category of the face in the current round, copied from the chosen Emotion so the answer
         * handlers can compare it with tabPosition.
         */
        int currentEmotion = 0;

        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Passes the tab index in the arguments bundle, so a fragment rebuilt through the
         * no-argument constructor still finds its position.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reads "account_id" from the default shared preferences; it is null when no value was
            // stored.
            account_id = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("account_id", null);

            rootView = inflater.inflate(R.layout.fragment_emotion_test, container, false);

            // Read before any listener is attached, since the image click, the answer handlers and
            // the Yes button color all depend on it.
            tabPosition = getArguments().getInt(ARG_SECTION_NUMBER);
            status = (TextView) rootView.findViewById(R.id.practice_status_bar);
            botImg = (ImageView) rootView.findViewById(R.id.bottomImg);
            topImg = (ImageView) rootView.findViewById(R.id.topImg);

            //Color Animations for Feedback (Set once)
            correctColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.jackson_gray_light), getResources().getColor(R.color.jackson_very_light));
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

            //Add the emotion data (emotion category index, expression image, base image)
            emotions.add(new Emotion(0, "anger1", "base1"));
            // Keep the list in blocks of four per category, in category order, because
            // emotion_index addresses entries by position: row i lists positions 4i to 4i+3.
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

            //storing what kind of emotion that should be showed on each tabs
            final int[][] emotion_index = {{0,1,2,3}, {4,5,6,7}, {8,9,10,11}, {12,13,14,15}, {16,17,18,19}, {20,21,22,23}, {24,25,26,27}};

            // Yes and No are visible only while a round awaits an answer, and Next only after it
            // is answered; the click handlers swap their visibility.
            final ImageButton button_show = (ImageButton) rootView.findViewById(R.id.btnShow);
            final Button button_yes = (Button) rootView.findViewById(R.id.btnYes);
            final Button button_no = (Button) rootView.findViewById(R.id.btnNo);
            final Button button_next = (Button) rootView.findViewById(R.id.btnNext);

            final Animation fadeIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in);
            final ImageSwitcher img_switcher = (ImageSwitcher) rootView.findViewById(R.id.switcher);

            //Set the button action when it's pressed and released
            button_show.setOnTouchListener(new View.OnTouchListener(){
                // Shows the switcher's other child while the button is held. Each press, including
                // an extra finger, steps back with showPrevious, and each release or cancel steps
                // forward with showNext. Returning true claims the gesture, so the release events
                // still reach this listener.
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            img_switcher.showPrevious();

                            //Highlight the entire button
                            v.setBackgroundColor(getResources().getColor(R.color.jackson_very_dark));
                            break;

                        case MotionEvent.ACTION_POINTER_DOWN:
                            img_switcher.showPrevious();

                            //Highlight the entire button
                            v.setBackgroundColor(getResources().getColor(R.color.jackson_very_dark));
                            break;

                        case MotionEvent.ACTION_UP:
                            //Reset the button highlight
                            v.setBackgroundColor(getResources().getColor(R.color.jackson_gray_dark));

                            img_switcher.showNext();
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            //Reset the button highlight
                            v.setBackgroundColor(getResources().getColor(R.color.jackson_gray_dark));

                            img_switcher.showNext();
                            break;

                        case MotionEvent.ACTION_POINTER_UP:
                            //Reset the button highlight
                            v.setBackgroundColor(getResources().getColor(R.color.jackson_gray_dark));

                            img_switcher.showNext();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

            //Set the action of expression picture button
            topImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Starts a round. It picks a face, shows Yes and No, loads the base image into
                    // topImg and the expression into botImg, fades the switcher in and schedules
                    // the timed flash.
                    Emotion current = null;
                    // A coin flip chooses between one of the tab's four faces and any of the 28
                    // faces. A matching face therefore comes up with probability 1/2 + 1/2 × 4/28,
                    // about 57 percent. On tab 2 the first branch picks position 8 to 11, the
                    // disgust entries.
                    if (random.nextInt(2) == 1) { //Get a pic of same emotion
                        current = emotions.get(emotion_index[tabPosition][random.nextInt(emotion_index[tabPosition].length)]);
                    } else { //Get a pic of random emotion
                        current = emotions.get(random.nextInt(emotions.size()));
                    }

                    currentEmotion = current.emotionIndex;

                    button_no.setVisibility(View.VISIBLE);
                    button_yes.setVisibility(View.VISIBLE);
                    button_next.setVisibility(View.GONE);

                    //Set the source images
                    topImg.setImageResource(getResources().getIdentifier(
                            current.getBaseImg(), "drawable", getActivity().getPackageName()));
                    // getIdentifier looks up the drawable by name in this package and returns 0
                    // when no drawable has that name.
                    botImg.setImageResource(getResources().getIdentifier(
                            current.getImg(), "drawable", getActivity().getPackageName()));

                    img_switcher.startAnimation(fadeIn);

                    // Clearing the pending hide first means a second tap within 500 ms restarts
                    // the wait instead of queuing a second flash.
                    mImgHideHandler.removeCallbacks(mImgHideRunnable);
                    mImgHideHandler.postDelayed(mImgHideRunnable, PracticeEmotionActivity.TEST_DELAY_TIME);
                }
            });



            //Yes button action
            button_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Test the difference between Yes button clicked time and the time presented the facial expressions
                    long answerTime = 0;
                    // The reaction time is the milliseconds from when mImgShowRunnable last ran to
                    // this click. It stays 0 while ttr has never been set, and ttr is not reset
                    // between rounds.
                    if (ttr > 0) {
                        long answerEndTime = new Date().getTime();
                        answerTime = answerEndTime - ttr;
                    }

                    // Yes is right only when the flashed face's category equals this tab. For
                    // example, on tab 0 a contempt face has currentEmotion 1, so the message names
                    // emotionNames[1] in lower case and the red animation runs.
                    if (tabPosition == currentEmotion) {
                        status.setText(getString(R.string.correct_msg));
                        correctColorAnimation.start();
                    } else {
                        status.setText(getString(R.string.incorrect_msg_prefix)
                          + emotionNames[currentEmotion].toLowerCase());
                        incorrectColorAnimation.start();
                    }

                    // Hiding Yes and No after one answer leaves Next as the only way to start
                    // another round.
                    button_no.setVisibility(View.GONE);
                    button_yes.setVisibility(View.GONE);
                    button_next.setVisibility(View.VISIBLE);
                }
            });
            //No Button Action
            button_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Test the difference between No button clicked time and the time presented the facial expressions
                    long answerTime = 0;
                    if (ttr > 0) {
                        long answerEndTime = new Date().getTime();
                        answerTime = answerEndTime - ttr;
                    }

                    // The reverse of the Yes check: No is right when the face belongs to another
                    // category, and either way the message names that face's emotion.
                    if (tabPosition == currentEmotion) {
                        status.setText(getString(R.string.no_btn_incorrect_msg_prefix)
                          + emotionNames[currentEmotion].toLowerCase());
                        incorrectColorAnimation.start();
                    } else {
                        status.setText(getString(R.string.no_btn_correct_msg_prefix)
                          + emotionNames[currentEmotion].toLowerCase());
                        correctColorAnimation.start();
                    }

                    button_no.setVisibility(View.GONE);
                    button_yes.setVisibility(View.GONE);
                    button_next.setVisibility(View.VISIBLE);
                }
            });
            //Next button action
            button_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the top image's click handler, so Next starts a round exactly as
                    // tapping the image does.
                    topImg.callOnClick();
                }
            });

            //Yes button color locked to page tab
            if (tabPosition == 0) {
                // Gives Yes the same color resource as this tab's action-bar color. For a tab
                // outside 0 to 6 the button keeps the background from the layout.
                button_yes.setBackgroundResource(R.color.emotion_1);
            } else if (tabPosition == 1) {
                button_yes.setBackgroundResource(R.color.emotion_2);
            } else if (tabPosition == 2) {
                button_yes.setBackgroundResource(R.color.emotion_3);
            } else if (tabPosition == 3) {
                button_yes.setBackgroundResource(R.color.emotion_4);
            } else if (tabPosition == 4) {
                button_yes.setBackgroundResource(R.color.emotion_5);
            } else if (tabPosition == 5) {
                button_yes.setBackgroundResource(R.color.emotion_6);
            } else if (tabPosition == 6) {
                button_yes.setBackgroundResource(R.color.emotion_7);
            }

            return rootView;
        }

        //Time at which the expression was shown again, used for the answer time
        private long ttr=0;
        String account_id;


        //Set up image handlers (timers)
        Handler mImgHideHandler = new Handler();
        /**
         * Both Handlers are created with the fragment and bind to the Looper of the thread that
         * built it, so their runnables run on that thread.
         */
        Handler mImgShowHandler = new Handler();
        /**
         * First timer step, run TEST_DELAY_TIME ms after the image tap. It advances the switcher
         * to its other child, then asks mImgShowRunnable to step back after TEST_SPEED ms. With
         * the defaults, the other child appears 500 ms after the tap and stays for 100 ms.
         */
        Runnable mImgHideRunnable = new Runnable() {
            @Override
            public void run() {
                // The switcher is looked up again from rootView on each run, so it acts on
                // whichever view this fragment last inflated.
                ViewSwitcher imgSwitcher =(ViewSwitcher) rootView.findViewById(R.id.switcher);
                imgSwitcher.showNext();
                showTopImg(PracticeEmotionActivity.TEST_SPEED);
            }
        };

        /**
         * Second timer step: it returns the switcher to the child shown before the flash and
         * stamps ttr, the start point for the answer time.
         */
        Runnable mImgShowRunnable = new Runnable() {
            @Override
            public void run() {
                ViewSwitcher imgSwitcher =(ViewSwitcher) rootView.findViewById(R.id.switcher);
                imgSwitcher.showPrevious();
                ttr = new Date().getTime();
            }
        };

        /**
         * Cancels any pending return step before posting a new one, so only one return is queued
         * at a time; delay is in milliseconds.
         */
        public void showTopImg(int delay) {
            mImgShowHandler.removeCallbacks(mImgShowRunnable);
            mImgShowHandler.postDelayed(mImgShowRunnable, delay);
        }
    }
}
