/*
 * Shows the four photographs of one emotion as swipeable pages under an action bar titled and
 * coloured for it. onCreate turns the 1-based current_tab extra into a 0-based index into the
 * three parallel arrays. It keeps the drawable base name in imageName, which the inner adapter
 * reads to load each page by resource name.
 */
package com.Fentalio.ExpressionTraining;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages through the four expression images of one emotion. The emotion comes in the extra
 * current_tab, 1 to 7, the N of emotion_N.
 */
public class LearnActivity extends Activity {

    static int[] emotionNames = {R.string.emotion_1, R.string.emotion_2, R.string.emotion_3,
            R.string.emotion_4, R.string.emotion_5, R.string.emotion_6, R.string.emotion_7};
    static int[] emotionColors = {R.color.emotion_1, R.color.emotion_2, R.color.emotion_3,
            R.color.emotion_4, R.color.emotion_5, R.color.emotion_6, R.color.emotion_7};
    // The drawable names of the Emotion lists: anger1 to anger4 and so on.
    static String[] emotionImages = {"anger", "contempt", "disgust", "fear", "happiness", "sadness", "surprise"};

    ViewPager mViewPager;
    ActionBar actionBar;
    String imageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn);

        // A missing current_tab gives 1, so index 0. current_tab 4 gives index 3, which picks fear
        // and emotion_4's title and colour. Values outside 1 to 7 make the array lookups throw.
        int emotion = getIntent().getExtras().getInt("current_tab", 1) - 1;
        imageName = emotionImages[emotion];

        setTitle(getString(emotionNames[emotion]));
        actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(emotionColors[emotion])));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new ImagePagerAdapter());
    }

    /**
     * One page per expression image of the emotion, each a plain ImageView.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(LearnActivity.this);
            // Positions 0 to 3 add suffixes 1 to 4, so fear loads fear1 to fear4. getIdentifier
            // gives 0 when no drawable has that name.
            image.setImageResource(getResources().getIdentifier(imageName + (position + 1), "drawable", getPackageName()));
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's object is its own ImageView, so identity decides.
            return view == object;
        }
    }
}
