/*
 * Shows recommended tracks at startup and replaces them with search results when a query is
 * submitted in the options menu's search field. Both requests go to BuildConfig.VK_API with the
 * token saved in the mysettings preferences and ask for 100 items. Each item becomes a SubjectData
 * of "title artist", URL and thumbnail in the static arrayList behind customAdapter. The current
 * request is stored in call: a new search cancels it, onDestroyView cancels it too, and callbacks
 * skip view updates once their call is cancelled. A ViewPager shows six numbered placeholder
 * pages.
 */
package com.elvivik.musicvk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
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

public class MainFragment2 extends Fragment {

    public final static String APP_PREFERENCES = "mysettings";
    public final static String APP_PREFERENCES_NAME = "Token";

    SharedPreferences mSettings;

    /**
     * Filled from the recommendations response's count field.
     */
    String countmusic;

    ProgressBar prog;

    /**
     * Static, so all instances of this fragment share one list. It is cleared when the view is
     * created and again before each search.
     */
    final static ArrayList<SubjectData> arrayList = new ArrayList<SubjectData>();

    ListView listView;

    CustomAdapter customAdapter;

    /** The request in flight, cancelled by a new search and when the view is destroyed. */
    Call call;

    private FragmentActivity activity;

    @Nullable
    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_main3, container, false);

        // Drops rows left from an earlier view, since the list outlives it.
        arrayList.clear();

        prog = view.findViewById(R.id.progressBar4);

        listView = view.findViewById(R.id.listvieww);
        customAdapter = new CustomAdapter(getLifecycleActivity().getApplicationContext(), arrayList);

        mSettings = getLifecycleActivity().getApplicationContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Starts the recommendations request. mSettings must be set before this line, because the
        // URL reads the token from it.
        onDefaultMusicList("B");
        ViewPager mViewPager = view.findViewById(R.id.pager);

        PagerAdapter  adapter = new PagerAdapter();
        mViewPager.setAdapter(adapter);

        return view;
    }

    /**
     * Requests up to 100 recommended tracks and appends the ones that have a URL to arrayList on
     * the main thread. Any failure only hides the spinner and attaches the adapter.
     */
    public void onDefaultMusicList(String query) {
        OkHttpClient client = new OkHttpClient();

        // The token comes from the Token key, or an empty string when none is saved.
        String url = BuildConfig.VK_API + "audio.getRecommendations?access_token=" + mSettings.getString(APP_PREFERENCES_NAME, "") +
                "&count=100" +
                "&v=5.89";

        Request request = new Request.Builder()


                .url(url)
                .addHeader("user-agent", "VKAndroidApp/5.40-3904")

                .build();

        // The callbacks arrive on an OkHttp background thread, so views and the list are touched
        // only through runOnUiThread, and not once the call is cancelled.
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
                        prog.setVisibility(View.GONE);
                        listView.setAdapter(customAdapter);

                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read and parsed on the OkHttp background thread. Only the finished
                // list is passed to the main thread.
                String myResponse = response.body().string();

                try {
                    // Expects {"response":{"count":...,"items":[...]}}. A missing key throws
                    // JSONException, which goes to the catch below.
                    JSONObject jObject = new JSONObject(myResponse);
                    String aJsonString = jObject.getString("response");
                    JSONObject responseObject = new JSONObject(aJsonString);
                    countmusic = responseObject.getString("count");
                    String bJsonString = responseObject.getString("items");

                    JSONArray itemsArray = new JSONArray(bJsonString);
                    final ArrayList<SubjectData> items = new ArrayList<SubjectData>();

                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject jsonObj = itemsArray.optJSONObject(i);
                        String title = jsonObj.optString("title");
                        String urlmusic = jsonObj.optString("url");
                        String artist = jsonObj.optString("artist");

                        String thumb = "";
                        // optString gives "" for a missing album, so thumb stays "", and the same
                        // for a thumb without photo_300.
                        if (!(jsonObj.optString("album").equals(""))) {
                            String albumString = jsonObj.getString("album");
                            JSONObject album = new JSONObject(albumString);
                            if (album.has("thumb")) {
                                String thumbString = album.getString("thumb");
                                JSONObject c = new JSONObject(thumbString);
                                thumb = c.optString("photo_300");
                            }
                        }

                        // Items without a url are dropped. The row label is title and artist
                        // joined by a space.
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
                            // Appended to whatever the list holds, which is empty after
                            // onCreateView's clear.
                            arrayList.addAll(items);
                            prog.setVisibility(View.GONE);
                            listView.setAdapter(customAdapter);

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is shown the same way as a network failure.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Same six-page placeholder adapter as in MainFragment, but with a colorPrimary background.
     */
    private class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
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
            layout.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.colorPrimary));
            layout.setLayoutParams(params);
            layout.addView(tv);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the layout that instantiateItem added to the container.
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

    /**
     * Adds the search action to the options menu and sends an audio.search request for each
     * submitted query.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.searchView);
        SearchView actionView = (SearchView) item.getActionView();
        // Opens the search field at once instead of showing only the icon.
        item.expandActionView();
        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                Log.e("Main", query);

                // The spinner stays visible until the search callback hides it.
                prog.setVisibility(View.VISIBLE);
                // Cleared before the request so the results replace the recommendations rather
                // than append to them. The earlier request is cancelled, and the list shows no
                // rows until the results arrive.
                call.cancel();
                arrayList.clear();
                listView.setAdapter(null);
                OkHttpClient client = new OkHttpClient();

                // The query is percent-encoded for the URL. For example, "a b&c" becomes
                // "a%20b%26c", so spaces and & do not break the parameters.
                String url = BuildConfig.VK_API + "audio.search?access_token=" + mSettings.getString(APP_PREFERENCES_NAME, "") +
                        "&count=100" +
                        "&q=" + Uri.encode(query) +
                        "&v=5.89";

                Request request = new Request.Builder()

                        .url(url)
                        .addHeader("user-agent", "VKAndroidApp/5.40-3904")

                        .build();

                // Stored so that the next submit or onDestroyView can cancel this search.
                call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        // Network errors are printed and then end the search the same way as an
                        // HTTP error.
                        e.printStackTrace();
                        getLifecycleActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A search replaced by a newer one leaves the spinner and list
                                // alone.
                                if (!call.isCanceled()) {
                                    prog.setVisibility(View.GONE);
                                    listView.setAdapter(customAdapter);
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only 2xx responses are parsed, and any other status closes the answer
                        // and is shown as a failure.
                        if (response.isSuccessful()) {
                            // The body is read on the background thread, but it is parsed later
                            // inside the main-thread runnable.
                            final String myResponse = response.body().string();

                            // Parsing runs inside runOnUiThread here, so arrayList is changed on
                            // the main thread, and the adapter is attached again after it.
                            getLifecycleActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (call.isCanceled()) {
                                        return;
                                    }
                                    try {
                                        JSONObject jObject = new JSONObject(myResponse);
                                        String aJsonString = jObject.getString("response");
                                        Log.e("aJsonString", "aJsonString: " + aJsonString);

                                        JSONObject responseObject = new JSONObject(aJsonString);
                                        String bJsonString = responseObject.getString("items");

                                        JSONArray itemsArray = new JSONArray(bJsonString);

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

                                            // Play the downloaded file instead of streaming when it exists
                                            if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + title + " " + artist + ".mp3").exists()) {
                                                urlmusic =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + title + " " + artist + ".mp3";
                                            }

                                            if (!(urlmusic.equals(""))) {
                                                arrayList.add(new SubjectData((title + " " + artist), urlmusic, thumb));
                                            }
                                        }

                                        // Reached only after every item is added. The adapter is
                                        // then attached once for the whole result.
                                        prog.setVisibility(View.GONE);
                                        listView.setAdapter(customAdapter);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Rows added before the parse error stay in the list and
                                        // are shown.
                                        prog.setVisibility(View.GONE);
                                        listView.setAdapter(customAdapter);
                                    }
                                }
                            });
                        } else {
                            // The body is never read on this branch, so it is closed here before
                            // the failure path runs.
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }
                });
                // Returning false lets SearchView also perform its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing sends no request. Only a submitted query starts a search.
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending callbacks see the cancellation and skip their view updates.
        call.cancel();
        // Releases the adapter's player service binding together with the view.
        customAdapter.unbindPlayerService();
    }

    /** The activity, kept after the fragment is detached so that late answers can still post. */
    private FragmentActivity getLifecycleActivity() {
        // Falls back to the last activity seen while getActivity returns null after detach. It
        // returns null only if no activity was ever attached.
        if (getActivity() != null) {
            activity = getActivity();
        }
        return activity;
    }
}
