/*
 * Shows the user's training statistics as nine swipeable pages, two summary pages and seven
 * emotion pages, in a ViewPager kept in step with action-bar tabs whose background color animates
 * to each tab's color. update_stats fetches the stats as JSON, writes every value into the default
 * SharedPreferences, and then restarts the activity with a dont_reload extra. The new instance's
 * fragments, which read only from those preferences, then show the fresh values without fetching
 * again. The options menu can also rename the user or swap the account id on the server, each
 * through a GET request on a one-off Volley queue behind a progress dialog. PlaceholderFragment
 * builds each page from the preferences and draws pie, line and binary-history charts with small
 * custom views sized from the screen width, while the selected tab survives recreation and
 * restarts through the "current_tab" key.
 */
package com.Fentalio.ExpressionTraining;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements TabListener so a tab click moves the pager, while the pager's page listener moves the
 * selected tab back. Both paths meet in onTabSelected, which records the position and animates the
 * color.
 */
public class StatisticsActivity extends Activity implements
ActionBar.TabListener {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Target color of the most recent tab animation, not necessarily what is on screen
     * mid-animation; every new animation starts from this value.
     */
    int currentBackgroundColor;
    /**
     * Most recent tab color animation, kept so onTabUnselected can cancel it; it stays null until
     * the first onTabSelected call.
     */
    ValueAnimator colorAnimation;
    SharedPreferences prefs;
    /**
     * The stored account id, already URL-encoded so it can be appended to query strings as is; the
     * clear-stats reply replaces it with a new id.
     */
    String url_account_id;
    String stats_server;
    ActionBar actionBar;
    /**
     * current_tab is the tab requested at creation, from the intent or the saved state.
     * currentTabPosition follows the tab actually selected afterwards, and it is what gets saved
     * and passed on a restart.
     */
    int current_tab = 0;
    int currentTabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        url_account_id = Uri.encode(prefs.getString("account_id",""));
        // The base URL can be overridden through the stats_server preference; request paths that
        // begin with a slash are appended to it directly.
        stats_server = prefs.getString("stats_server", "https://api.training-service.example");

        // A fresh launch fetches stats unless the launching intent carries dont_reload as true.
        // update_stats sets that flag on its own restart, so the new instance does not fetch and
        // restart again in a loop. A recreation from saved state only restores the tab and shows
        // the cached stats.
        if(savedInstanceState == null){
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                current_tab = extras.getInt("current_tab", 0);
                if(!extras.getBoolean("dont_reload",false)) {
                    update_stats();
                }
            } else {
                update_stats();
            }
        } else {
            current_tab = savedInstanceState.getInt("current_tab",0);
        }

        actionBar = getActionBar();
        // The action bar must be in tab mode before tabs are added to it.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swipes select the matching tab; onTabSelected then asks the pager for the page it
        // already shows.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // Adds one tab per adapter page, titled by getPageTitle. Passing false does not request
        // selection, because the wanted tab is selected explicitly further down.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this), false);
        }

        // Picks the starting color for the requested tab with no animation. This index-to-color
        // mapping is repeated in onTabSelected, and the two must agree; any index outside 0 to 8
        // falls back to jackson_700.
        if(current_tab == 0){
            currentBackgroundColor = getResources().getColor(R.color.jackson_700);
        } else if(current_tab == 1){
            currentBackgroundColor = getResources().getColor(R.color.jackson_900);
        } else if(current_tab == 2){
            currentBackgroundColor = getResources().getColor(R.color.emotion_1);
        } else if(current_tab == 3){
            currentBackgroundColor = getResources().getColor(R.color.emotion_2);
        } else if(current_tab == 4){
            currentBackgroundColor = getResources().getColor(R.color.emotion_3);
        } else if(current_tab == 5){
            currentBackgroundColor = getResources().getColor(R.color.emotion_4);
        } else if(current_tab == 6){
            currentBackgroundColor = getResources().getColor(R.color.emotion_5);
        } else if(current_tab == 7){
            currentBackgroundColor = getResources().getColor(R.color.emotion_6);
        } else if(current_tab == 8){
            currentBackgroundColor = getResources().getColor(R.color.emotion_7);
        } else {
            currentBackgroundColor = getResources().getColor(R.color.jackson_700);
        }
        // Set directly so the very first frame already has the tab's color.
        actionBar.setBackgroundDrawable(new ColorDrawable(currentBackgroundColor));
        // Jumps to the page without smooth scrolling, then selects the tab. When onTabSelected
        // runs for it, it records currentTabPosition, and its animation starts and ends on this
        // same color, so nothing visibly changes.
        mViewPager.setCurrentItem(current_tab, false);
        actionBar.selectTab(actionBar.getTabAt(current_tab));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab on screen under the key that onCreate reads back into current_tab.
        outState.putInt("current_tab", currentTabPosition);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs each time the menu is about to show. It wraps every item title in a span of
        // jackson_gray_dark that covers the whole title, from 0 to its length.
        for(int i = 0; i < menu.size(); i++){
            MenuItem item = menu.getItem(i);
            String title = item.getTitle().toString();
            Spannable s = new SpannableString(title);
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.jackson_gray_dark)),0, s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(s);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_statistics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still reaches the superclass call at the end, and its result is what gets
        // returned, even for the items handled here.
        int id = item.getItemId();

        if (id == R.id.action_refresh_stats) {
           update_stats();

        } else if (id == R.id.action_update_name) {
            // The input is prefilled with the stored display_name; the stored name changes only
            // after the server confirms the rename.
            final String displayName = prefs.getString("display_name","");
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setHint("John Doe");
            input.setText(displayName);
            ContextThemeWrapper ctw;

            // Dialogs use the device-default theme on Honeycomb and later and a light theme before
            // that.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault);
            } else {
                ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
            }

            // Created ahead of the builder so the OK handler and the finished listener below both
            // act on the same dialog.
            final ProgressDialog pDialog = new ProgressDialog(ctw);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(getString(R.string.popup_title_name_edit))
                    .setView(input)
                    .setCancelable(true)
                    .setNegativeButton(getString(android.R.string.cancel),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Read when OK is pressed. The name is URL-encoded here and the id was
                            // encoded in onCreate, so a name such as "Ana B" travels as Ana%20B in
                            // the query string of a GET request.
                            final String new_display_name = input.getText().toString();

                            String url = stats_server + "/v2/updatename?id=" + url_account_id + "&name=" + Uri.encode(new_display_name);

                            // Request a JSON response from the provided URL.
                            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try{
                                                // Only an explicit true success stores the new name
                                                // locally. A false or missing success leaves the old
                                                // name without any message, and a success that is
                                                // not a boolean lands in the catch.
                                                if(response.has("success") && response.getBoolean("success")) {
                                                    prefs.edit().putString("display_name", new_display_name).commit();
                                                }
                                            } catch (Exception e) {
                                                Toast toast = Toast.makeText(getApplicationContext(), "Whoops! There was an error updating your name. Please check your connection and try again.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                    }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Covers network and HTTP failures, which Volley
                                            // reports here instead of to the response listener.
                                            Toast toast = Toast.makeText(getApplicationContext(), "Whoops! There was an error updating your name. Please check your connection and try again.", Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });

                            // show dialog here
                            pDialog.setMessage(getString(R.string.msg_updating_name));
                            pDialog.setIndeterminate(false);
                            // Back can cancel the progress dialog; the request keeps running
                            // either way.
                            pDialog.setCancelable(true);
                            pDialog.show();

                            // Add the request to the RequestQueue.
                            RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
                            requestQueue.add(jsObjRequest);

                            requestQueue.addRequestFinishedListener(
                                    new RequestQueue.RequestFinishedListener<JsonObjectRequest>() {
                                        @Override
                                        public void onRequestFinished(Request<JsonObjectRequest> request){
                                            // Stopping ends this queue's threads. The dismiss is
                                            // guarded because the user may already have cancelled
                                            // the dialog.
                                            requestQueue.stop();
                                            if (pDialog.isShowing()) {
                                                pDialog.dismiss();
                                            }
                                        }
                                    });
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } else if (id == R.id.action_clear_stats) {
            // Same themed dialog setup as the rename branch, but with a confirmation message
            // instead of an input field.
            ContextThemeWrapper ctw;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault);
            } else {
                ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
            }

            // Shared between the OK handler, which shows it, and the finished listener, which
            // decides from it whether to refresh.
            final ProgressDialog pDialog = new ProgressDialog(ctw);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(getString(R.string.popup_title_clear_stats))
                    .setMessage(getString(R.string.popup_msg_clear_stats))
                    .setCancelable(true)
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the current id and expects a replacement id back. Locally only
                            // the id changes, so later stats requests ask for the new id's data.
                            String url = stats_server + "/v2/updateid?id=" + url_account_id;

                            // Request a JSON response from the provided URL.
                            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try{
                                                if(response.has("success") && response.getBoolean("success")) {
                                                    // The new id is saved and re-encoded, so every later
                                                    // request uses it, including the refresh that the
                                                    // finished listener starts.
                                                    String account_id = response.getString("account_id");
                                                    prefs.edit().putString("account_id", account_id).commit();
                                                    url_account_id = Uri.encode(account_id);
                                                } else {
                                                    // An explicit failure and a malformed reply show the
                                                    // same message, and both leave the current id
                                                    // unchanged.
                                                    Toast toast = Toast.makeText(getApplicationContext(),"Whoops! There was an error clearing your stats. Please check your connection and try again.",Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            } catch (Exception e) {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Whoops! There was an error clearing your stats. Please check your connection and try again.",Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        }
                                    }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Toast toast = Toast.makeText(getApplicationContext(),"Whoops! There was an error clearing your stats. Please check your connection and try again.",Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });

                            // show dialog here
                            pDialog.setMessage("Clearing Stats...");
                            pDialog.setIndeterminate(false);
                            pDialog.setCancelable(true);
                            pDialog.show();

                            // Add the request to the RequestQueue.
                            RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
                            requestQueue.add(jsObjRequest);

                            requestQueue.addRequestFinishedListener(
                                    new RequestQueue.RequestFinishedListener<JsonObjectRequest>() {
                                        @Override
                                        public void onRequestFinished(Request<JsonObjectRequest> request){
                                            // update_stats runs only if the progress dialog is
                                            // still showing, so cancelling it with back skips the
                                            // refresh. Volley delivers the response before it
                                            // finishes the request, so url_account_id already
                                            // holds the new id by now.
                                            requestQueue.stop();
                                            if (pDialog.isShowing()) {
                                                pDialog.dismiss();
                                                update_stats();
                                            }
                                        }
                                    });
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {
        // The pager follows the tab, and the position is recorded for onSaveInstanceState and for
        // the restart in update_stats.
        int pos = tab.getPosition();
        mViewPager.setCurrentItem(pos);
        currentTabPosition = pos;

        int colorOld, colorNew;

        // Each branch animates the action bar and its stacked tab strip from
        // currentBackgroundColor to that tab's color, blending ARGB channels over the animator's
        // default duration. It then stores the target at once, so a quick switch through tabs 0, 1
        // and 2 starts the third animation at jackson_900 even if the second was cancelled.
        // Positions beyond 8 leave the color unchanged.
        if(pos == 0){
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.jackson_700);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // ArgbEvaluator yields an Integer color, and each frame wraps it in a new
                    // drawable for both bars.
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                }
            });
            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.jackson_700);

        } else if(pos == 1){
            // Tab 1 targets jackson_900; the remaining branches differ only in the target color
            // resource.
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.jackson_900);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                }
            });
            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.jackson_900);

        } else if(pos == 2){
            // Positions 2 to 8 map to emotion_1 to emotion_7, an offset of 2 that matches the
            // fragment sections and the page titles.
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.emotion_1);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                }
            });
            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_1);

        } else if(pos == 3){
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.emotion_2);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                }
            });
            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_2);

        } else if(pos == 4){
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.emotion_3);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                }
            });
            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_3);

        } else if(pos == 5){
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.emotion_4);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                }
            });
            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_4);

        } else if(pos == 6){
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.emotion_5);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                }
            });
            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_5);

        } else if(pos == 7){
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.emotion_6);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    actionBar.setBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                    actionBar.setStackedBackgroundDrawable(new ColorDrawable((Integer)animator.getAnimatedValue()));
                }
            });
            colorAnimation.start();
            currentBackgroundColor = getResources().getColor(R.color.emotion_6);

        } else if (pos == 8) {
            colorOld = currentBackgroundColor;
            colorNew = getResources().getColor(R.color.emotion_7);

            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorOld, colorNew);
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
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {
        // ActionBar calls onTabUnselected on the old tab before onTabSelected on the new one, so
        // this stops the outgoing animation mid-way. The next animation then starts from
        // currentBackgroundColor, the old target, not from the color left on screen.
        // colorAnimation was set by the onTabSelected call that selected this tab.
        if(colorAnimation.isRunning()) {
            colorAnimation.cancel();
        }
    }

    /**
     * Shows a cancellable progress dialog, requests this account's stats, caches them, then
     * restarts the activity so every fragment rebuilds from the new prefs, unless the user has left
     * it. Each call builds its own request queue and stops it when the request finishes.
     */
    private void update_stats() {
        // Uses the activity itself as the dialog context, unlike the themed wrappers in the menu
        // dialogs.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.msg_refreshing_stats));
        // Shown before the request is queued so it covers the whole fetch. Cancelling it only
        // hides it, because the finished listener restarts the activity whether or not it is still
        // up.
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();

        // A plain GET with the encoded id as its only parameter and no body.
        String url = stats_server + "/v2/stats?id=" + url_account_id;

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            // The write is all or nothing. Every key below except leaders must be
                            // present with a usable type, or a JSONException jumps to the catch
                            // before commit, the editor is dropped, and the preferences keep the
                            // previous stats.
                            if(response.has("success") && response.getBoolean("success") && response.has("stats")) {
                                JSONObject stats = response.getJSONObject("stats");
                                SharedPreferences.Editor editor = prefs.edit();
                                // A missing leaders array is stored as "[]", which the leaderboard
                                // code parses as zero rows; a present array is stored as its JSON
                                // text.
                                editor.putString("leaders", stats.has("leaders") ? stats.getJSONArray("leaders").toString() : "[]");
                                editor.putInt("overall_rank", stats.getInt("overall_rank"));
                                editor.putInt("overall_user_count", stats.getInt("overall_user_count"));
                                // The overall, last and anger timings are read with getLong and
                                // the other emotions with getInt. Either way any fraction is
                                // dropped before the value is stored as a float, so 1534.8 becomes
                                // 1534.0.
                                editor.putFloat("overall_ttr", stats.getLong("overall_ttr"));
                                // overall_history is kept as text and later split on commas, while
                                // last_graph and the emotion histories are read back one character
                                // at a time in PlaceholderFragment.
                                editor.putString("overall_history", stats.getString("overall_history"));
                                editor.putInt("overall_correct", stats.getInt("overall_correct"));
                                editor.putInt("overall_incorrect", stats.getInt("overall_incorrect"));
                                editor.putInt("overall_skipped", stats.getInt("overall_skipped"));
                                editor.putInt("last_rank", stats.getInt("last_rank"));
                                editor.putInt("last_correct", stats.getInt("last_correct"));
                                editor.putInt("last_incorrect", stats.getInt("last_incorrect"));
                                editor.putInt("last_skipped", stats.getInt("last_skipped"));
                                editor.putString("last_graph", stats.getString("last_graph"));
                                editor.putFloat("last_ttr", stats.getLong("last_ttr"));
                                editor.putFloat("anger_ttr", stats.getLong("anger_ttr"));
                                editor.putInt("anger_correct", stats.getInt("anger_correct"));
                                editor.putInt("anger_incorrect", stats.getInt("anger_incorrect"));
                                editor.putInt("anger_skipped", stats.getInt("anger_skipped"));
                                editor.putString("anger_rating", stats.getString("anger_rating"));
                                editor.putString("anger_history", stats.getString("anger_history"));
                                editor.putFloat("contempt_ttr", stats.getInt("contempt_ttr"));
                                editor.putInt("contempt_correct", stats.getInt("contempt_correct"));
                                editor.putInt("contempt_incorrect", stats.getInt("contempt_incorrect"));
                                editor.putInt("contempt_skipped", stats.getInt("contempt_skipped"));
                                editor.putString("contempt_rating", stats.getString("contempt_rating"));
                                editor.putString("contempt_history", stats.getString("contempt_history"));
                                editor.putFloat("disgust_ttr", stats.getInt("disgust_ttr"));
                                editor.putInt("disgust_correct", stats.getInt("disgust_correct"));
                                editor.putInt("disgust_incorrect", stats.getInt("disgust_incorrect"));
                                editor.putInt("disgust_skipped", stats.getInt("disgust_skipped"));
                                editor.putString("disgust_rating", stats.getString("disgust_rating"));
                                editor.putString("disgust_history", stats.getString("disgust_history"));
                                editor.putFloat("fear_ttr", stats.getInt("fear_ttr"));
                                editor.putInt("fear_correct", stats.getInt("fear_correct"));
                                editor.putInt("fear_incorrect", stats.getInt("fear_incorrect"));
                                editor.putInt("fear_skipped", stats.getInt("fear_skipped"));
                                editor.putString("fear_rating", stats.getString("fear_rating"));
                                editor.putString("fear_history", stats.getString("fear_history"));
                                editor.putFloat("happiness_ttr", stats.getInt("happiness_ttr"));
                                editor.putInt("happiness_correct", stats.getInt("happiness_correct"));
                                editor.putInt("happiness_incorrect", stats.getInt("happiness_incorrect"));
                                editor.putInt("happiness_skipped", stats.getInt("happiness_skipped"));
                                editor.putString("happiness_rating", stats.getString("happiness_rating"));
                                editor.putString("happiness_history", stats.getString("happiness_history"));
                                editor.putFloat("sadness_ttr", stats.getInt("sadness_ttr"));
                                editor.putInt("sadness_correct", stats.getInt("sadness_correct"));
                                editor.putInt("sadness_incorrect", stats.getInt("sadness_incorrect"));
                                editor.putInt("sadness_skipped", stats.getInt("sadness_skipped"));
                                editor.putString("sadness_rating", stats.getString("sadness_rating"));
                                editor.putString("sadness_history", stats.getString("sadness_history"));
                                editor.putFloat("surprise_ttr", stats.getInt("surprise_ttr"));
                                editor.putInt("surprise_correct", stats.getInt("surprise_correct"));
                                editor.putInt("surprise_incorrect", stats.getInt("surprise_incorrect"));
                                editor.putInt("surprise_skipped", stats.getInt("surprise_skipped"));
                                editor.putString("surprise_rating", stats.getString("surprise_rating"));
                                editor.putString("surprise_history", stats.getString("surprise_history"));
                                // commit writes synchronously, so the values are on disk before
                                // the finished listener restarts the activity and the new
                                // fragments read them.
                                editor.commit();
                            }
                        } catch (Exception e) {
                            // Reached when the stats payload is malformed. A readable server
                            // message is shown in place of the generic text; a reply with success
                            // false and no exception shows nothing and stores nothing.
                            if(response.has("message")) {
                                try {
                                    Toast toast = Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG);
                                    toast.show();
                                } catch (Exception e1) {
                                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_msg_stats_error), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_msg_stats_error), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failure; the finished listener still runs afterwards and
                        // restarts the activity on the cached stats.
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_msg_stats_network_error), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.add(jsObjRequest);

        requestQueue.addRequestFinishedListener(
                new RequestQueue.RequestFinishedListener<JsonObjectRequest>() {
                    @Override
                    public void onRequestFinished(Request<JsonObjectRequest> request){
                        // Runs for success and failure alike, after the matching listener has run.
                        requestQueue.stop();
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        // A screen the user has already left is not reopened.
                        if (isFinishing()) {
                            return;
                        }
                        // Restart the activity without animation so the tabs show the refreshed stats
                        Intent intent = getIntent();
                        // overridePendingTransition around both finish and startActivity, together
                        // with FLAG_ACTIVITY_NO_ANIMATION, suppresses the exit and enter
                        // transitions, so the restart looks like an in-place redraw.
                        overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("current_tab", currentTabPosition);
                        intent.putExtra("dont_reload", true);
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                });
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {}

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the activity's FragmentManager and
     * calls getItem only for positions it has not created yet. So a page's view can be rebuilt
     * from the preferences while its section argument stays fixed.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Nine pages: two summary pages, then seven emotion pages. onCreate, onTabSelected and
            // onCreateView all branch on these same nine indexes.
            return 9;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the emotion titles are upper-cased, using the default locale; positions outside
            // 0 to 8 get null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.last);
                case 1:
                    return getString(R.string.overall);
                case 2:
                    return getString(R.string.emotion_1).toUpperCase(l);
                case 3:
                    return getString(R.string.emotion_2).toUpperCase(l);
                case 4:
                    return getString(R.string.emotion_3).toUpperCase(l);
                case 5:
                    return getString(R.string.emotion_4).toUpperCase(l);
                case 6:
                    return getString(R.string.emotion_5).toUpperCase(l);
                case 7:
                    return getString(R.string.emotion_6).toUpperCase(l);
                case 8:
                    return getString(R.string.emotion_7).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Static nested so the framework can recreate it without an outer activity instance. It
     * renders one page from SharedPreferences alone, and its chart views are inner classes that
     * read its fields.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Bundle key for the page index.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Color used for correct answers in the history strip. onCreateView resets it to
         * jackson_700 on every call, and emotion pages replace it with their own color.
         */
        private int correct_color;
        /**
         * Pie side in integer pixels is screen_width divided by this.
         */
        private static int PIE_WIDTH_DIVISOR = 3;
        /**
         * Replaced by the display width in onCreateView before any chart is built; the chart views
         * read it both when constructed and when drawing.
         */
        private int screen_width = 600;
        View rootView;

        /**
         * Puts the section in the arguments bundle, which the framework restores along with the
         * fragment, unlike a field that a recreated fragment would lose.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Public no-argument constructor that the framework uses when it re-instantiates the
         * fragment.
         */
        public PlaceholderFragment(){}

        /**
         * Inner class, so it reads the enclosing fragment's screen_width and getActivity(); it
         * must be built and drawn while the fragment is attached.
         */
        public class PieChartView extends View {
            RectF rectf;
            private Paint paint;
            private float[] value_degree;
            private int total;

            /**
             * Takes exactly three counts, correct, incorrect and skipped, and turns each into a
             * sweep in degrees: {6, 3, 1} gives 216, 108 and 36. A zero total leaves every sweep
             * at 0.
             */
            public PieChartView(Context context, int[]values){
                super(context);
                // The pie is a square one third of the screen wide, for example 360 by 360 px on a
                // 1080 px screen.
                rectf = new RectF(0, 0, screen_width/PIE_WIDTH_DIVISOR, screen_width/PIE_WIDTH_DIVISOR);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                value_degree = new float[3];
                // Kept for onDraw, which draws nothing when it is 0.
                total = values[0] + values[1] + values[2];
                for(int i = 0; i < 3; i++) {
                    if (total > 0) {
                        value_degree[i] = (values[i] / (float) total) * 360f;
                    } else {
                        value_degree[i] = 0f;
                    }
                }
            }

            @Override
            protected void onDraw(Canvas canvas){
                super.onDraw(canvas);
                // Fills the whole circle in the correct color, then paints the incorrect and
                // skipped wedges over it, so whatever is left shows as correct. Canvas angles run
                // clockwise from three o'clock, making 270 twelve o'clock. With {6, 3, 1},
                // incorrect starts at 486, that is 126, for 108 degrees, skipped at 234 for 36,
                // and the 216 degrees clockwise from the top stay correct.
                if(total > 0) {
                    paint.setColor(getActivity().getApplicationContext().getResources().getColor(R.color.pie_chart_correct));
                    canvas.drawArc(rectf, 0, 360, true, paint);

                    paint.setColor(getActivity().getApplicationContext().getResources().getColor(R.color.pie_chart_incorrect));
                    canvas.drawArc(rectf, 270 + value_degree[0], value_degree[1], true, paint);

                    paint.setColor(getActivity().getApplicationContext().getResources().getColor(R.color.pie_chart_skipped));
                    canvas.drawArc(rectf, 270 + value_degree[0] + value_degree[1], value_degree[2], true, paint);
                }
            }
        }

        /**
         * Plots a list of integers as joined segments across the full width, mapping each value v
         * to y = 200 - 2v. So 0 sits at the 200 px bottom, 100 at the top, and 75 at y 50.
         */
        public class LineChartView extends View {
            private Paint paint;
            private int[] points;
            private int num_points;
            private int multiplier;
            private int startX, stopX, startY, stopY;

            public LineChartView(Context context, int[]values){
                super(context);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                num_points = 0;
                num_points = values.length;
                points = new int[num_points];
                // Values are copied and spaced only when there are at least two, which keeps the
                // divisor num_points - 1 above zero; 5 points on a 1080 px screen sit 270 px
                // apart. With zero or one value the spacing is 0 and the array stays all zeros.
                if(num_points > 1){
                    for(int i = 0; i < num_points; i++) {
                        points[i] = values[i];
                    }
                    multiplier = screen_width / (num_points-1);
                } else {
                    multiplier = 0;
                }
            }

            @Override
            protected void onDraw(Canvas canvas){
                super.onDraw(canvas);

                // Drawing a boundary for the chart at 100%
                paint.setColor(getActivity().getApplicationContext().getResources().getColor(R.color.jackson_gray_light));
                canvas.drawLine(0,100,screen_width,101,paint);

                // Plotting points
                paint.setColor(getActivity().getApplicationContext().getResources().getColor(R.color.jackson_900));
                paint.setAntiAlias(true);
                paint.setStrokeWidth(2);
                // Each pass draws from point i back to point i - 1. For i equal to 0 the far end
                // is one spacing left of the origin at y 200, outside the view's left edge.
                for(int i = 0; i < num_points; i++){
                    startX = multiplier*i;
                    stopX = multiplier*(i-1);
                    stopY = i > 0 ? 200-(points[i-1]*2):200;
                    startY = 200-(points[i]*2);
                    canvas.drawLine(startX,startY,stopX,stopY,paint);
                }
            }
        }

        /**
         * Draws one fixed-width column per history entry. A 0 fills the lower half, y 100 to 200,
         * in the gray line color, and any other value fills the upper half, y 0 to 100, in the
         * given color, so a run of answers reads as a row of high and low blocks.
         */
        public class BinaryChartView extends View {
            private Paint paint;
            private int[] points;
            private int num_points;
            private int multiplier;
            private int startX, stopX;
            private int top, bottom;
            private int paint_color;
            private int line_color;
            private RectF rectf;

            public BinaryChartView(Context context, int[]values, int paint_color){
                super(context);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                num_points = 0;
                // Resolves the gray through getActivity() in the constructor, so the view must be
                // created while the fragment is attached.
                line_color = getActivity().getApplicationContext().getResources().getColor(R.color.jackson_gray_light);
                rectf = new RectF(0,0,0,0);
                num_points = values.length;
                this.paint_color = paint_color;
                // Column width is (screen_width + 30) / count in integer division; 1080 px and 10
                // entries give 111 px columns that span 1110 px. With no entries, points stays
                // null and onDraw takes the placeholder branch without indexing it.
                if(num_points > 0){
                    points = new int[num_points];
                    for(int i = 0; i < num_points; i++) {
                        points[i] = values[i];
                    }
                    multiplier = num_points > 0 ? (screen_width + 30) / num_points : 0;
                }
            }

            @Override
            protected void onDraw(Canvas canvas){
                super.onDraw(canvas);

                // Plotting points
                paint.setAntiAlias(true);
                if(num_points > 0) {
                    for(int i = 0; i < num_points; i++){
                        startX = multiplier*i;
                        stopX = multiplier+startX;
                        if(points[i] == 0){ // Lower half in the line color
                            top = 100;
                            bottom = 200;
                            paint.setColor(line_color);
                        } else { // Upper half in the given paint color
                            top = 0;
                            bottom = 100;
                            paint.setColor(paint_color);
                        }
                        // One RectF is reused for every column, so drawing allocates nothing.
                        rectf.set(startX,top,stopX,bottom);
                        canvas.drawRect(rectf, paint);
                    }
                } else {
                    // An empty history draws a 5 px gray bar at mid height, screen_width - 30
                    // wide.
                    paint.setColor(line_color);
                    rectf.set(0,100,screen_width-30,105);
                    canvas.drawRect(rectf, paint);
                }
            }
        }

        /**
         * Builds the page for its section from the current preferences. Nothing here listens for
         * preference changes, so new stats appear only when the view is rebuilt, which the
         * activity restart in update_stats arranges.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int section = getArguments().getInt(ARG_SECTION_NUMBER);

            correct_color = getResources().getColor(R.color.jackson_700);

            // Chart sizes follow the real display width; a width of zero or less keeps the 600 px
            // default.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if(metrics.widthPixels > 0)
                screen_width = metrics.widthPixels;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Sections 2 to 8 use the emotion layout, while 0 and 1 use the summary layout with
            // rank, leaderboard and charts.
            if (section != 0 && section != 1) {
                rootView = inflater.inflate(R.layout.fragment_statistics_emo, container, false);

                TextView tv_correct = (TextView) rootView.findViewById(R.id.tv_correct);
                TextView tv_correct_percent = (TextView) rootView.findViewById(R.id.tv_correct_percent);
                TextView tv_incorrect = (TextView) rootView.findViewById(R.id.tv_incorrect);
                TextView tv_incorrect_percent = (TextView) rootView.findViewById(R.id.tv_incorrect_percent);
                TextView tv_skipped = (TextView) rootView.findViewById(R.id.tv_skipped);
                TextView tv_skipped_percent = (TextView) rootView.findViewById(R.id.tv_skipped_percent);
                TextView tv_ttr = (TextView) rootView.findViewById(R.id.tv_ttr);
                TextView tv_total = (TextView) rootView.findViewById(R.id.tv_total);
                TextView tv_accuracy = (TextView) rootView.findViewById(R.id.tv_accuracy);
                TextView tv_rating = (TextView) rootView.findViewById(R.id.tv_rating);

                Button practice_now_button = (Button) rootView.findViewById(R.id.practice_now_button);
                Button learn_now_button = (Button) rootView.findViewById(R.id.learn_now_button);
                // Copied into a final local so the click listeners can capture it.
                final int tabPosition = section;
                practice_now_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PracticeEmotionActivity.class);
                        // Practice receives section - 2 and Learn receives section - 1, so the
                        // page at section 2 opens practice with 0 and learn with 1; the receiving
                        // activities decide what those numbers select.
                        intent.putExtra("current_tab", tabPosition - 2);
                        startActivity(intent);
                    }
                });

                learn_now_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), LearnActivity.class);
                        intent.putExtra("current_tab", tabPosition - 1);
                        startActivity(intent);
                    }
                });

                LinearLayout top_layout = (LinearLayout) rootView.findViewById(R.id.top_layout);

                int correct, incorrect, skipped;
                float ttr;
                String rating, history;

                // Each emotion page reads the six keys that update_stats writes under its own
                // prefix, defaulting to 0, "--" and empty before any fetch. Section s paints its
                // button, header and correct color in emotion_(s - 1).
                if (section == 2) {
                    practice_now_button.setBackgroundColor(getResources().getColor(R.color.emotion_1));
                    top_layout.setBackgroundColor(getResources().getColor(R.color.emotion_1));
                    correct_color = getResources().getColor(R.color.emotion_1);

                    correct = prefs.getInt("anger_correct",0);
                    incorrect = prefs.getInt("anger_incorrect",0);
                    skipped = prefs.getInt("anger_skipped",0);
                    ttr = prefs.getFloat("anger_ttr",0);
                    rating = prefs.getString("anger_rating","--");
                    history = prefs.getString("anger_history","");
                } else if (section == 3) {
                    practice_now_button.setBackgroundColor(getResources().getColor(R.color.emotion_2));
                    top_layout.setBackgroundColor(getResources().getColor(R.color.emotion_2));
                    correct_color = getResources().getColor(R.color.emotion_2);

                    correct = prefs.getInt("contempt_correct",0);
                    incorrect = prefs.getInt("contempt_incorrect",0);
                    skipped = prefs.getInt("contempt_skipped",0);
                    ttr = prefs.getFloat("contempt_ttr",0);
                    rating = prefs.getString("contempt_rating","--");
                    history = prefs.getString("contempt_history","");
                } else if (section == 4) {
                    practice_now_button.setBackgroundColor(getResources().getColor(R.color.emotion_3));
                    top_layout.setBackgroundColor(getResources().getColor(R.color.emotion_3));
                    correct_color = getResources().getColor(R.color.emotion_3);

                    correct = prefs.getInt("disgust_correct",0);
                    incorrect = prefs.getInt("disgust_incorrect",0);
                    skipped = prefs.getInt("disgust_skipped",0);
                    ttr = prefs.getFloat("disgust_ttr",0);
                    rating = prefs.getString("disgust_rating","--");
                    history = prefs.getString("disgust_history","");
                } else if (section == 5) {
                    practice_now_button.setBackgroundColor(getResources().getColor(R.color.emotion_4));
                    top_layout.setBackgroundColor(getResources().getColor(R.color.emotion_4));
                    correct_color = getResources().getColor(R.color.emotion_4);

                    correct = prefs.getInt("fear_correct",0);
                    incorrect = prefs.getInt("fear_incorrect",0);
                    skipped = prefs.getInt("fear_skipped",0);
                    ttr = prefs.getFloat("fear_ttr",0);
                    rating = prefs.getString("fear_rating","--");
                    history = prefs.getString("fear_history","");
                } else if (section == 6) {
                    practice_now_button.setBackgroundColor(getResources().getColor(R.color.emotion_5));
                    top_layout.setBackgroundColor(getResources().getColor(R.color.emotion_5));
                    correct_color = getResources().getColor(R.color.emotion_5);

                    correct = prefs.getInt("happiness_correct",0);
                    incorrect = prefs.getInt("happiness_incorrect",0);
                    skipped = prefs.getInt("happiness_skipped",0);
                    ttr = prefs.getFloat("happiness_ttr",0);
                    rating = prefs.getString("happiness_rating","--");
                    history = prefs.getString("happiness_history","");
                } else if (section == 7) {
                    practice_now_button.setBackgroundColor(getResources().getColor(R.color.emotion_6));
                    top_layout.setBackgroundColor(getResources().getColor(R.color.emotion_6));
                    correct_color = getResources().getColor(R.color.emotion_6);

                    correct = prefs.getInt("sadness_correct",0);
                    incorrect = prefs.getInt("sadness_incorrect",0);
                    skipped = prefs.getInt("sadness_skipped",0);
                    ttr = prefs.getFloat("sadness_ttr",0);
                    rating = prefs.getString("sadness_rating","--");
                    history = prefs.getString("sadness_history","");
                } else if (section == 8) {
                    practice_now_button.setBackgroundColor(getResources().getColor(R.color.emotion_7));
                    top_layout.setBackgroundColor(getResources().getColor(R.color.emotion_7));
                    correct_color = getResources().getColor(R.color.emotion_7);

                    correct = prefs.getInt("surprise_correct", 0);
                    incorrect = prefs.getInt("surprise_incorrect", 0);
                    skipped = prefs.getInt("surprise_skipped", 0);
                    ttr = prefs.getFloat("surprise_ttr", 0);
                    rating = prefs.getString("surprise_rating", "--");
                    history = prefs.getString("surprise_history", "");

                } else {
                    correct = 0;
                    incorrect = 0;
                    skipped = 0;
                    ttr = 0;
                    rating = "N/A";
                    history = "";
                }

                LinearLayout mlinear = (LinearLayout)rootView.findViewById(R.id.linear);
                LinearLayout mlinelayout = (LinearLayout)rootView.findViewById(R.id.linechartlayout);
                // The pie area is a square half the screen wide. The history strip is full width
                // and 200 px high, the same 0 to 200 range the chart views draw in.
                mlinear.setLayoutParams(new LinearLayout.LayoutParams(screen_width/2, screen_width/2));
                mlinelayout.setLayoutParams(new LinearLayout.LayoutParams(screen_width, 200));
                int[] historyInt;
                // Each character becomes one column, '1' as 1 and every other character as 0, so
                // "1101" gives {1, 1, 0, 1}. An empty history gives an empty array, which
                // BinaryChartView draws as the flat placeholder.
                if(history.length() > 0){
                    historyInt = new int[history.length()];
                    for(int i = 0; i < historyInt.length; i++){
                        historyInt[i] = history.charAt(i) == '1' ? 1 : 0;
                    }
                } else {
                    historyInt = new int[]{};
                }

                // Three cases get a text message instead of a pie: no answers, only correct
                // answers, and only incorrect answers. Only skipped answers still draws a pie,
                // fully covered by the skipped wedge. The message is pushed down a fifth of the
                // screen width, 216 px on a 1080 px screen.
                int total = correct+incorrect+skipped;
                if(total == 0){
                    TextView tv = new TextView(getActivity().getApplicationContext());
                    tv.setText(getString(R.string.pie_no_data));
                    tv.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.jackson_very_light));
                    tv.setTextSize(15);
                    tv.setPadding(8, screen_width / 5, 0, 0);
                    mlinear.addView(tv);
                } else {
                    if(incorrect == 0 && skipped == 0) {
                        TextView tv = new TextView(getActivity().getApplicationContext());
                        tv.setText(getString(R.string.pie_good));
                        tv.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.jackson_very_light));
                        tv.setTextSize(15);
                        tv.setPadding(8, screen_width/5, 0, 0);
                        mlinear.addView(tv);
                    } else if (correct == 0 && skipped == 0) {
                        TextView tv = new TextView(getActivity().getApplicationContext());
                        tv.setText(getString(R.string.pie_bad));
                        tv.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.jackson_very_light));
                        tv.setTextSize(15);
                        tv.setPadding(8, screen_width/5, 0, 0);
                        mlinear.addView(tv);
                    } else {
                        PieChartView mPieChartView = new PieChartView(getActivity().getApplicationContext(),new int[]{correct,incorrect,skipped});
                        mlinear.addView(mPieChartView);
                    }
                }
                // The history strip is always added, even when the pie area shows a text message.
                BinaryChartView mBinaryChartView = new BinaryChartView(getActivity().getApplicationContext(),historyInt,correct_color);
                mlinelayout.addView(mBinaryChartView);

                tv_correct.setText(getString(R.string.correct_prefix) + "" + correct);
                tv_incorrect.setText(getString(R.string.incorrect_prefix) + "" + incorrect);
                tv_skipped.setText(getString(R.string.skipped_prefix) + "" + skipped);

                // Each percentage is computed and rounded on its own, so the three can sum to
                // slightly more or less than 100.
                tv_correct_percent.setText(getPercentForTv(correct, total));
                tv_incorrect_percent.setText(getPercentForTv(incorrect, total));
                tv_skipped_percent.setText(getPercentForTv(skipped,total));
                // The stored value is divided by 1000 and shown with two decimals beside the
                // seconds label, so 2350 shows as 2.35.
                tv_ttr.setText(String.format(Locale.US,"%.2f %s",ttr/1000f, getString(R.string.seconds)));

                tv_total.setText(total+"");
                // Accuracy counts skipped answers in the total, so it equals the correct
                // percentage above.
                tv_accuracy.setText(getPercentForTv(correct,total));
                tv_rating.setText(rating);
            } else {
                rootView = inflater.inflate(R.layout.fragment_statistics, container, false);

                TextView overall_rank = (TextView) rootView.findViewById(R.id.overall_rank);
                TextView overall_accuracy = (TextView) rootView.findViewById(R.id.overall_accuracy);
                TextView overall_ttr = (TextView) rootView.findViewById(R.id.overall_ttr);
                TextView last_notes_tv = (TextView) rootView.findViewById(R.id.last_notes_tv);

                int correct, incorrect, skipped;
                String rank, accuracy_str, ttr_str;

                // Section 0 reads the last_ keys and section 1 the overall_ keys; both ranks are
                // shown over overall_user_count, as in "12/340".
                if (section == 0) {
                    correct = prefs.getInt("last_correct",0);
                    incorrect = prefs.getInt("last_incorrect",0);
                    skipped = prefs.getInt("last_skipped",0);
                    rank = prefs.getInt("last_rank",0) + "/" + prefs.getInt("overall_user_count",0);
                    ttr_str = String.format(Locale.US,"%.2f %s", prefs.getFloat("last_ttr",0)/1000f,getString(R.string.seconds));
                    // Accuracy is correct answers over all answers, skips included, so 7 of 9
                    // gives 77.78%. A perfect record prints "100%" with no decimals, and no
                    // answers prints "N/A".
                    if(incorrect+skipped+correct > 0){
                        if(incorrect+skipped == 0){
                            accuracy_str = "100%";
                        } else {
                            double accuracy = (100 / (double) (correct + incorrect + skipped) * correct);
                            accuracy_str = String.format(Locale.US,"%.2f%%", accuracy);
                        }
                    } else {
                        accuracy_str = "N/A";
                    }
                    last_notes_tv.setVisibility(View.VISIBLE);
                } else {
                    correct = prefs.getInt("overall_correct",0);
                    incorrect = prefs.getInt("overall_incorrect",0);
                    skipped = prefs.getInt("overall_skipped",0);
                    rank = prefs.getInt("overall_rank",0) + "/" + prefs.getInt("overall_user_count",0);
                    ttr_str = String.format(Locale.US,"%.2f %s", prefs.getFloat("overall_ttr",0)/1000f,getString(R.string.seconds));

                    // Rows are inflated one per leaders entry and appended in array order, after
                    // whatever the layout already contains.
                    ViewGroup board_section = (ViewGroup)rootView.findViewById(R.id.leaderboard_layout);
                    // Any malformed entry stops filling the leaderboard
                    try{
                        // The default "[]" yields no rows before the first successful fetch.
                        JSONArray leaders = new JSONArray(prefs.getString("leaders", "[]"));
                        for (int i = 0; i < leaders.length(); i++) {
                            JSONObject leader = leaders.getJSONObject(i);
                            // Read before anything is inflated, so an entry without m stops the
                            // loop before adding a row; rows added for earlier entries stay.
                            String m_change = leader.getString("m");
                            View layout = inflater.inflate(R.layout.leader_board_element, null);
                            LinearLayout board = (LinearLayout) layout.findViewById(R.id.leader_board);
                            TextView r = (TextView) layout.findViewById(R.id.leader_board_rank);
                            TextView count = (TextView) layout.findViewById(R.id.leader_board_times_taken_tv);
                            TextView n = (TextView) layout.findViewById(R.id.leader_board_name);
                            ImageView move = (ImageView) layout.findViewById(R.id.leader_board_movement);
                            TextView s = (TextView) layout.findViewById(R.id.leader_board_score_tv);
                            // The shown rank is the entry's 1-based position in the array, not a
                            // value taken from the entry.
                            r.setText(i + 1 + "");
                            // The c count is shown in buckets of 500+, 250+, 100+, 50+ and 10+,
                            // and as "1" for anything below 10, including 0; 120 shows as 100+.
                            int total = leader.getInt("c");
                            String str_total = "1";
                            if(total >= 500){
                                str_total = "500+";
                            } else if (total >= 250) {
                                str_total = "250+";
                            } else if (total >= 100) {
                                str_total = "100+";
                            } else if (total >= 50) {
                                str_total = "50+";
                            } else if (total >= 10) {
                                str_total = "10+";
                            }
                            count.setText(str_total);
                            n.setText(leader.getString("n"));
                            // s is shown as a whole number followed by a percent sign.
                            s.setText(leader.getInt("s") + "%");

                            // Rows at even indexes, the first, third and so on, get the stripe
                            // background.
                            if(i % 2 == 0) {
                                board.setBackgroundColor(getActivity().getResources().getColor(R.color.jackson_gray_stripe));
                            }

                            // m is matched against u and d ignoring case; any other value keeps
                            // the layout's default image.
                            if(m_change.equalsIgnoreCase("u")) {
                                move.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.arrow_up));
                            } else if (m_change.equalsIgnoreCase("d")) {
                                move.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.arrow_down));
                            }
                            // Inflated without a parent, so the row takes the container's default
                            // layout params when added.
                            board_section.addView(layout);
                        }
                    } catch (Exception e) {}

                    // Section 1 reuses the notes text view as the leaderboard header.
                    last_notes_tv.setVisibility(View.VISIBLE);
                    last_notes_tv.setText(getString(R.string.leaderboard_header));

                    // Same accuracy rule as section 0.
                    if(incorrect+skipped+correct > 0){
                        if(incorrect+skipped == 0){
                            accuracy_str = "100%";
                        } else {
                            double accuracy = (100 / (double) (correct + incorrect + skipped) * correct);
                            accuracy_str = String.format(Locale.US,"%.2f%%", accuracy);
                        }
                    } else {
                        accuracy_str = "N/A";
                    }
                }
                overall_rank.setText(rank);
                overall_ttr.setText(ttr_str);
                overall_accuracy.setText(accuracy_str);
                // Same pie-or-message choice as the emotion pages, with the message in
                // jackson_gray_mid.
                LinearLayout mlinear = (LinearLayout)rootView.findViewById(R.id.linear);
                mlinear.setLayoutParams(new LinearLayout.LayoutParams(screen_width/2, screen_width/2));
                int total = correct+incorrect+skipped;
                if(total == 0){
                    TextView tv = new TextView(getActivity().getApplicationContext());
                    tv.setText(getString(R.string.pie_no_data));
                    tv.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.jackson_gray_mid));
                    tv.setTextSize(15);
                    tv.setPadding(8, screen_width / 5, 0, 0);
                    mlinear.addView(tv);
                } else {
                    if(incorrect == 0 && skipped == 0) {
                        TextView tv = new TextView(getActivity().getApplicationContext());
                        tv.setText(getString(R.string.pie_good));
                        tv.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.jackson_gray_mid));
                        tv.setTextSize(15);
                        tv.setPadding(8, screen_width/5, 0, 0);
                        mlinear.addView(tv);
                    } else if (correct == 0 && skipped == 0) {
                        TextView tv = new TextView(getActivity().getApplicationContext());
                        tv.setText(getString(R.string.pie_bad));
                        tv.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.jackson_gray_mid));
                        tv.setTextSize(15);
                        tv.setPadding(8, screen_width/5, 0, 0);
                        mlinear.addView(tv);
                    } else {
                        PieChartView mPieChartView = new PieChartView(getActivity().getApplicationContext(),new int[]{correct,incorrect,skipped});
                        mlinear.addView(mPieChartView);
                    }
                }
                LinearLayout mlinelayout = (LinearLayout)rootView.findViewById(R.id.linechartlayout);
                mlinelayout.setLayoutParams(new LinearLayout.LayoutParams(screen_width, 200));
                // The 15 px side padding on the history strip applies only to the summary pages.
                mlinelayout.setPadding(15,0,15,0);
                if(section == 1) {
                    // overall_history is split on commas and empty segments count as 0, so
                    // "80,,90" gives {80, 0, 90}. An empty string splits into one empty segment
                    // and gives {0}, while a string of only commas splits into nothing.
                    String hist = prefs.getString("overall_history", "");
                    String[]hist_arr = hist.split(",");
                    int[] hist_arr_int;
                    if(hist_arr.length > 0) {
                        hist_arr_int = new int[hist_arr.length];
                        for(int i = 0; i < hist_arr_int.length; i++){
                            if(hist_arr[i].length() > 0) {
                                hist_arr_int[i] = Integer.parseInt(hist_arr[i]);
                            } else {
                                hist_arr_int[i] = 0;
                            }
                        }
                    } else {
                        hist_arr_int = new int[]{};
                    }
                    // LineChartView spaces and plots values only when it gets two or more.
                    LineChartView mLineChartView = new LineChartView(getActivity().getApplicationContext(),hist_arr_int);
                    mlinelayout.addView(mLineChartView);
                    // total is reused here for anger's answer count; the overall pie above has
                    // already consumed the earlier value.
                    total = prefs.getInt("anger_correct",0) + prefs.getInt("anger_incorrect",0) + prefs.getInt("anger_skipped",0);
                    int total2 = prefs.getInt("contempt_correct",0) + prefs.getInt("contempt_incorrect",0) + prefs.getInt("contempt_skipped",0);
                    int total3 = prefs.getInt("disgust_correct",0) + prefs.getInt("disgust_incorrect",0) + prefs.getInt("disgust_skipped",0);
                    int total4 = prefs.getInt("fear_correct",0) + prefs.getInt("fear_incorrect",0) + prefs.getInt("fear_skipped",0);
                    int total5 = prefs.getInt("happiness_correct",0) + prefs.getInt("happiness_incorrect",0) + prefs.getInt("happiness_skipped",0);
                    int total6 = prefs.getInt("sadness_correct",0) + prefs.getInt("sadness_incorrect",0) + prefs.getInt("sadness_skipped",0);
                    int total7 = prefs.getInt("surprise_correct",0) + prefs.getInt("surprise_incorrect",0) + prefs.getInt("surprise_skipped",0);

                    ImageView iv_bar_1 = (ImageView) rootView.findViewById(R.id.bar_chart_1);
                    ImageView iv_bar_2 = (ImageView) rootView.findViewById(R.id.bar_chart_2);
                    ImageView iv_bar_3 = (ImageView) rootView.findViewById(R.id.bar_chart_3);
                    ImageView iv_bar_4 = (ImageView) rootView.findViewById(R.id.bar_chart_4);
                    ImageView iv_bar_5 = (ImageView) rootView.findViewById(R.id.bar_chart_5);
                    ImageView iv_bar_6 = (ImageView) rootView.findViewById(R.id.bar_chart_6);
                    ImageView iv_bar_7 = (ImageView) rootView.findViewById(R.id.bar_chart_7);

                    // Each bar is 3 px per percentage point of that emotion's correct share,
                    // truncated: 30 correct of 40 is 75%, so 225 px, and 100% gives 300 px. An
                    // emotion with no answers gets a full 300 px bar with the placeholder image.
                    // Heights are written into the existing layout params and take effect when the
                    // views are first laid out.
                    if(total > 0){
                        iv_bar_1.getLayoutParams().height = (int) ((100f/total)*prefs.getInt("anger_correct",0)*3);
                    } else {
                        iv_bar_1.getLayoutParams().height = 100*3;
                        iv_bar_1.setImageResource(R.drawable.bar_chart_placeholder_bg);
                    }

                    if(total2 > 0){
                        iv_bar_2.getLayoutParams().height = (int) ((100f/total2)*prefs.getInt("contempt_correct",0)*3);
                    } else {
                        iv_bar_2.getLayoutParams().height = 100*3;
                        iv_bar_2.setImageResource(R.drawable.bar_chart_placeholder_bg);
                    }

                    if(total3 > 0){
                        iv_bar_3.getLayoutParams().height = (int) ((100f/total3)*prefs.getInt("disgust_correct",0)*3);
                    } else {
                        iv_bar_3.getLayoutParams().height = 100*3;
                        iv_bar_3.setImageResource(R.drawable.bar_chart_placeholder_bg);
                    }

                    if(total4 > 0){
                        iv_bar_4.getLayoutParams().height = (int) ((100f/total4)*prefs.getInt("fear_correct",0)*3);
                    } else {
                        iv_bar_4.getLayoutParams().height = 100*3;
                        iv_bar_4.setImageResource(R.drawable.bar_chart_placeholder_bg);
                    }

                    if(total5 > 0){
                        iv_bar_5.getLayoutParams().height = (int) ((100f/total5)*prefs.getInt("happiness_correct",0)*3);
                    } else {
                        iv_bar_5.getLayoutParams().height = 100*3;
                        iv_bar_5.setImageResource(R.drawable.bar_chart_placeholder_bg);
                    }

                    if(total6 > 0){
                        iv_bar_6.getLayoutParams().height = (int) ((100f/total6)*prefs.getInt("sadness_correct",0)*3);
                    } else {
                        iv_bar_6.getLayoutParams().height = 100*3;
                        iv_bar_6.setImageResource(R.drawable.bar_chart_placeholder_bg);
                    }

                    if(total7 > 0){
                        iv_bar_7.getLayoutParams().height = (int) ((100f/total7)*prefs.getInt("surprise_correct",0)*3);
                    } else {
                        iv_bar_7.getLayoutParams().height = 100*3;
                        iv_bar_7.setImageResource(R.drawable.bar_chart_placeholder_bg);
                    }
                } else {
                    // Section 0 hides the per-emotion bar chart and shows last_graph as a binary
                    // strip instead.
                    LinearLayout bar_wrapper = (LinearLayout) rootView.findViewById(R.id.bar_chart_wrapper);
                    LinearLayout bar_label_wrapper = (LinearLayout) rootView.findViewById(R.id.bar_chart_label_wrapper);

                    bar_wrapper.setVisibility(View.GONE);
                    bar_label_wrapper.setVisibility(View.GONE);

                    // Parsed like the emotion histories, with '1' as 1 and anything else as 0.
                    String last = prefs.getString("last_graph", "");
                    int[] last_arr_int;
                    if(last.length() > 0) {
                        last_arr_int = new int[last.length()];
                        for(int i = 0; i < last_arr_int.length; i++){
                            last_arr_int[i] = last.charAt(i) == '1' ? 1 : 0;
                        }
                    } else {
                        last_arr_int = new int[]{};
                    }
                    BinaryChartView mBinaryChartView = new BinaryChartView(getActivity().getApplicationContext(),last_arr_int,getResources().getColor(R.color.jackson_700));
                    mlinelayout.addView(mBinaryChartView);
                }
            }

            return rootView;
        }

        /**
         * Two decimals in the US locale, so the decimal separator is always a dot. A zero total or
         * count returns 0.00% without dividing; 3 of 8 gives 37.50%.
         */
        private String getPercentForTv(int count, int total) {
            if(total == 0 || count == 0) {
                return "0.00%";
            } else {
                return String.format(Locale.US,"%.2f",(100f / total) * count) + "%";
            }
        }
    }
}
