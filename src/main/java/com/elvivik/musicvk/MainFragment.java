/*
 * Shows the account's audio list from the audio.get method at BuildConfig.VK_API, using the access
 * token saved in the mysettings preferences. onCreateView requests the first 100 tracks and parses
 * each item into a SubjectData of "title artist", stream URL and thumbnail. The rows are appended
 * to the static arrayList behind customAdapter. A scroll listener then loads further blocks of 100
 * by offset until the reported total is passed. Each network callback posts back through
 * runOnUiThread and first checks whether its call was cancelled, which onDestroyView does. MyTask
 * can fill the same list from DbHandler rows instead, and a ViewPager shows six numbered
 * placeholder pages.
 */
package com.elvivik.musicvk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

    /**
     * Name of the private preferences file that holds the access token under APP_PREFERENCES_NAME.
     */
    public final static String APP_PREFERENCES = "mysettings";
    public final static String APP_PREFERENCES_NAME = "Token";
    public final static String APP_PREFERENCES_NAME2 = "PlayOK";

    SharedPreferences mSettings;

    /**
     * Total track count from the first page's response, kept as text. onScroll parses it to decide
     * whether another page exists.
     */
    String countmusic;
    /**
     * Offset of the last page requested. It starts at 0, the first request, and moves in steps of
     * 100.
     */
    int pageOffset = 0;
    /**
     * Set while a page request is in flight and cleared when that request succeeds or fails.
     */
    boolean loadingPage = false;

    ProgressBar prog;
    ProgressBar prog2;

    /**
     * AsyncTask that loads tracks from the local database into arrayList.
     */
    MyTask mt;

    /**
     * Static, so every instance of this fragment shares one list. onCreateView clears it before
     * loading.
     */
    final static ArrayList<SubjectData> arrayList = new ArrayList<SubjectData>();

    ListView listView;

    CustomAdapter customAdapter;

    DbHandler db;

    /** The request in flight, cancelled when the view is destroyed. */
    Call call;

    private FragmentActivity activity;

    @Nullable
    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // The list is static and outlives the view. Without this, a recreated view would show the
        // old rows again followed by the newly loaded ones.
        arrayList.clear();

        prog = view.findViewById(R.id.progressBar4);
        prog2 = view.findViewById(R.id.progressBar2);

        listView = view.findViewById(R.id.listvieww);
        // The adapter wraps arrayList itself, so rows added to the list appear once the adapter is
        // attached again.
        customAdapter = new CustomAdapter(getLifecycleActivity().getApplicationContext(), arrayList);

        // The token is read from the Token key. When it is missing, an empty string is put into
        // the URL.
        mSettings = getLifecycleActivity().getApplicationContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        db = new DbHandler(getLifecycleActivity().getApplicationContext());

        OkHttpClient client = new OkHttpClient();

        // The first page has no offset parameter and so starts at the beginning, while later pages
        // add &offset=.
        String url = BuildConfig.VK_API + "audio.get?access_token=" + mSettings.getString(APP_PREFERENCES_NAME, "") +
                "&count=100&v=5.89";

        Request request = new Request.Builder()

                .url(url)
                .addHeader("user-agent", "VKAndroidApp/5.40-3904")

                .build();

        // OkHttp runs these callbacks on a background thread, so all view and list changes go
        // through runOnUiThread, and they are skipped once the call is cancelled.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Handle the error

                getLifecycleActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable checks the call it was given, so a cancelled request leaves
                        // the views alone.
                        if (call.isCanceled()) {
                            return;
                        }
                        prog.setVisibility(View.GONE);
                        // The adapter is attached even on failure, so the list shows whatever
                        // arrayList already holds, which may be nothing.
                        listView.setAdapter(customAdapter);
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Read on the OkHttp background thread. Only the finished items list is handed to
                // the main thread.
                String myResponse = response.body().string();

                try {
                    // Expects {"response":{"count":...,"items":[...]}}. A missing response, count
                    // or items key throws JSONException, which the catch below turns into the
                    // failure path.
                    JSONObject jObject = new JSONObject(myResponse);
                    String aJsonString = jObject.getString("response");
                    JSONObject responseObject = new JSONObject(aJsonString);
                    countmusic = responseObject.getString("count");
                    String bJsonString = responseObject.getString("items");

                    JSONArray itemsArray = new JSONArray(bJsonString);
                    // Rows are built in a local list and added to arrayList only on the main
                    // thread.
                    final ArrayList<SubjectData> items = new ArrayList<SubjectData>();

                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject jsonObj = itemsArray.optJSONObject(i);
                        String title = jsonObj.optString("title");
                        String urlmusic = jsonObj.optString("url");
                        String artist = jsonObj.optString("artist");

                        String thumb = "";
                        // optString returns "" for a missing key, so the album object is parsed
                        // only when present. Otherwise thumb stays "".
                        if (!(jsonObj.optString("album").equals(""))) {
                            String albumString = jsonObj.getString("album");
                            JSONObject album = new JSONObject(albumString);
                            if (album.has("thumb")) {
                                String thumbString = album.getString("thumb");
                                JSONObject c = new JSONObject(thumbString);
                                // optString gives "" when photo_300 is absent, and the row then
                                // keeps the layout's picture.
                                thumb = c.optString("photo_300");
                            }
                        }

                        // Items with an empty url are dropped. The row label joins title and
                        // artist with a space, for example "Song Artist".
                        if (!(urlmusic.equals(""))) {
                            items.add(new SubjectData((title + " " + artist), urlmusic, thumb));
                        }
                    }

                    getLifecycleActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (call.isCanceled()) {
                                return;
                            }
                            // Appended rather than replaced, so rows from earlier pages stay.
                            arrayList.addAll(items);
                            prog.setVisibility(View.GONE);

                            // Setting the adapter again makes the list redraw with the new rows.
                            listView.setAdapter(customAdapter);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reuses the failure path, which hides the spinner and attaches the adapter
                    // with no new rows.
                    onFailure(call, new IOException(e));
                }
            }

        });

        // Loads the next page when the last row comes into view.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // loadingPage is true while a page request is in flight, so repeated onScroll calls
                // at the bottom send no duplicate requests.
                if (!(loadingPage)) {
                    // True when the last row is visible. For example, with 100 rows, 95 as the
                    // first visible item and 5 visible rows, 95 + 5 equals 100. The zero check
                    // stops an empty list from counting as scrolled to the end.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                        // pageOffset is the offset of the next 100-item page and is advanced before
                        // the check. With count 250, offsets 100 and 200 are requested, and 300 is
                        // over the count, so nothing is sent.
                        pageOffset = pageOffset + 100;
                        if (pageOffset <= Integer.parseInt(countmusic)) {


                            loadingPage = true;//Включаем фильтр чтоб ничего не делал
                            // prog2 is the bottom spinner for page loads, separate from prog,
                            // which is used for the first load.
                            prog2.setVisibility(View.VISIBLE);

                            OkHttpClient client = new OkHttpClient();
                            // Same request as the first page, with pageOffset as the offset, for
                            // example offset=100 for the second block of 100 tracks.
                            String url = BuildConfig.VK_API + "audio.get?access_token=" + mSettings.getString(APP_PREFERENCES_NAME, "")
                                    + "&count=100&offset=" + pageOffset
                                    + "&v=5.89";
                            Request request = new Request.Builder()
                                    .url(url)
                                    .addHeader("user-agent", "VKAndroidApp/5.40-3904")
                                    .build();

                            // Replaces the stored call, so onDestroyView cancels this page
                            // request.
                            call = client.newCall(request);
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Handle the error
                                    getLifecycleActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (call.isCanceled()) {
                                                return;
                                            }
                                            prog2.setVisibility(View.GONE);

                                            // Reset so that a later scroll to the end can send
                                            // another request, for this same page.
                                            loadingPage = false;
                                            // Steps the offset back, so the next increment asks
                                            // for the failed offset again. For example, a failed
                                            // request at 200 drops back to 100, and the next
                                            // scroll to the end raises it to 200 again.
                                            pageOffset = pageOffset - 100;
                                        }
                                    });

                                }
                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    // Parsing below matches the first-page parser, except that
                                    // count is not read again.
                                    final String myResponse = response.body().string();

                                    try {
                                        JSONObject jObject = new JSONObject(myResponse);
                                        String aJsonString = jObject.getString("response");
                                        JSONObject responseObject = new JSONObject(aJsonString);
                                        String bJsonString = responseObject.getString("items");

                                        JSONArray itemsArray = new JSONArray(bJsonString);
                                        final ArrayList<SubjectData> items = new ArrayList<SubjectData>();

                                        for (int i = 0; i < itemsArray.length(); i++) {
                                            JSONObject jsonObj = itemsArray.optJSONObject(i);
                                            String title = jsonObj.optString("title");
                                            String urlmusic = jsonObj.optString("url");
                                            String artist = jsonObj.optString("artist");
                                            String thumb = "";
                                            if (!(jsonObj.optString("album").equals(""))) {
                                                String albumString = jsonObj.getString("album");
                                                JSONObject album = new JSONObject(albumString);
                                                if (album.has("thumb")) {
                                                    String thumbString = album.getString("thumb");
                                                    JSONObject c = new JSONObject(thumbString);
                                                    thumb = c.optString("photo_300");
                                                }
                                            }

                                            if (!(urlmusic.equals(""))) {
                                                items.add(new SubjectData((title + " " + artist), urlmusic, thumb));
                                            }
                                        }

                                        getLifecycleActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (call.isCanceled()) {
                                                    return;
                                                }
                                                arrayList.addAll(items);
                                                prog2.setVisibility(View.GONE);
                                                listView.setAdapter(customAdapter);
                                                // setAdapter scrolls the list back to the top, so
                                                // this moves it to row firstVisibleItem + 3, placed
                                                // firstVisibleItem pixels below the top. For
                                                // example, firstVisibleItem 95 puts row 98 at 95 px.
                                                listView.setSelectionFromTop((firstVisibleItem+3), firstVisibleItem);

                                                // Cleared only here and in onFailure, which a
                                                // response that fails to parse also goes through.
                                                loadingPage = false;
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        onFailure(call, new IOException(e));
                                    }
                                }

                            });

                        }
                    }
                }
            }
        });


        // A pager of six numbered placeholder pages, built by the PagerAdapter below.
        ViewPager mViewPager = view.findViewById(R.id.pager);

        PagerAdapter  adapter = new PagerAdapter();
        mViewPager.setAdapter(adapter);
        return view;
    }

    /**
     * Loads tracks saved in DbHandler into arrayList in the background, then hides the spinner and
     * attaches the adapter on the main thread.
     */
    class MyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            // GetUsers is parsed as a JSON array of objects with name, location and designation. A
            // parse error is printed and any rows already added stay in the list.
            String myResponse = db.GetUsers();

            try {
                JSONArray jsonArray = new JSONArray(myResponse);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    String name = jsonObj.optString("name");
                    String location = jsonObj.optString("location");
                    String designation = jsonObj.optString("designation");

                    // Prefer a locally saved copy of the track when it exists
                    if(new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + name + ".mp3").exists()){
                        location = "file://" + Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + name + ".mp3";

                    }

                    // Entries with no location, and no local file, are left out.
                    if(!(location.equals(""))) {
                        arrayList.add(new SubjectData(name, location, designation));
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread after doInBackground, so the views can be changed here.
            prog.setVisibility(View.GONE);

            listView.setAdapter(customAdapter);

        }
    }


    /**
     * Six pages, each a RelativeLayout with an accent-black background and its page number, from 0
     * to 5, centered in large white bold text.
     */
    private class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so checking identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            TextView tv = getTextView(container.getContext());
            tv.setText(String.valueOf(position));
            tv.setLayoutParams(params);
            RelativeLayout layout = new RelativeLayout(container.getContext());
            layout.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.colorAccentblack));
            layout.setLayoutParams(params);
            layout.addView(tv);
            // The page must be added to the container here. The pager does not add the returned
            // object itself.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the layout that instantiateItem added for this position.
            container.removeView((RelativeLayout) object);
        }

        private TextView getTextView(Context context) {
            TextView tv = new TextView(context);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(30);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            return tv;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes every pending callback skip its view updates, since each runnable
        // checks isCanceled first.
        call.cancel();
        // Releases the player service binding held by the adapter together with the view.
        customAdapter.unbindPlayerService();
    }

    /** The activity, kept after the fragment is detached so that late answers can still post. */
    private FragmentActivity getLifecycleActivity() {
        // getActivity returns null once the fragment is detached. The cached activity is returned
        // then, and null is returned only if no activity was ever attached.
        if (getActivity() != null) {
            activity = getActivity();
        }
        return activity;
    }
}
