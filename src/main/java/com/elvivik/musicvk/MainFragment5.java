/*
 * Shows VK playlists in a list: when the view is created it loads one fixed owner's playlists, and
 * each submitted search query replaces them with search results. Both requests go through OkHttp
 * asynchronously and hand their rows to the shared arrayList on the UI thread. CustomAdapter
 * displays that list once it is set on the ListView. The `call` field always holds the latest
 * request, and a new search and onDestroyView cancel it; every UI callback checks isCanceled
 * first. The access token comes from SharedPreferences, and a ViewPager with six numbered
 * placeholder pages sits beside the list.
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

/**
 * Fragment that lists playlists: a fixed owner's playlists when the view is created, then search
 * results for each submitted query. The list is static, so every instance of this fragment shares
 * it.
 */
public class MainFragment5 extends Fragment {

    /**
     * Shown while a request runs; both the success and the failure paths hide it.
     */
    ProgressBar prog;
    /**
     * Cleared in onCreateView and before each search, and changed only on the UI thread, so the
     * adapter never sees it change off the main thread.
     */
    static final ArrayList<SubjectData> arrayList = new ArrayList<>();
    ListView listView;
    CustomAdapter customAdapter;
    /** The request in flight, cancelled by a new search and when the view is destroyed. */
    Call call;
    private FragmentActivity activity;

    SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_NAME = "Token";
    /**
     * Holds the "count" field of the default-list response as text, e.g. "42".
     */
    String countmusic;

    private final String TAG = "Recommendations";

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MainFragment5() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is never called and no search view is
        // installed.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_main5, container, false);

        // The list is static, so rows from an earlier view would otherwise stay and the default
        // playlists would be appended after them.
        arrayList.clear();

        prog = rootView.findViewById(R.id.progressBar4);
        listView = rootView.findViewById(R.id.listvieww);

        // The adapter wraps the same list object, so rows added later show once the adapter is set
        // on the ListView.
        customAdapter = new CustomAdapter(getLifecycleActivity().getApplicationContext(), arrayList);

        // Must be assigned before onDefaultMusicList, whose URL reads the token from these
        // preferences.
        mSettings = getLifecycleActivity().getApplicationContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Load the default playlists
        onDefaultMusicList("B");

        ViewPager viewPager = rootView.findViewById(R.id.pager);

        // Pages come from the inner PagerAdapter: six coloured pages numbered 0 to 5.
        PagerAdapter adapter = new MainFragment5.PagerAdapter();
        viewPager.setAdapter(adapter);


        return rootView;
    }

    /**
     * Requests audio.getPlaylists for owner -29314852, at most 100 entries, API version 5.89, with
     * the stored token or "" when none is saved. It stores the request in `call` so that a later
     * search or onDestroyView can cancel it.
     */
    public void onDefaultMusicList(String searchFor) {
        OkHttpClient client = new OkHttpClient();

        String postUrl = BuildConfig.VK_API
                + "audio.getPlaylists"
                + "?access_token=" + mSettings.getString(APP_PREFERENCES_NAME, "")
                + "&owner_id=-29314852&count=100&v=5.89";

        Request request = new Request.Builder()
                .url(postUrl)
                .addHeader("user-agent", "VKAndroidApp/5.40-3904")
                .build();

        // enqueue returns at once. The callback runs later on an OkHttp background thread, so all
        // view and list changes go through runOnUiThread, and none once the call is cancelled.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // Error
                getLifecycleActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (call.isCanceled()) {
                            return;
                        }
                        // Failure shows whatever the list already holds, which is empty right
                        // after onCreateView.
                        prog.setVisibility(View.GONE);
                        listView.setAdapter(customAdapter);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Get response string
                String json = response.body().string();

                // Expected shape: {"response":{"count":N,"items":[...]}}. A missing key throws
                // JSONException, which is logged and then handled as a failure.
                try {
                    // Fetching the "response" object only
                    String aJsonString = new JSONObject(json).getString("response");
                    JSONObject aJsonObject = new JSONObject(aJsonString);
                    // getString turns the numeric count into text, e.g. 42 becomes "42".
                    countmusic = aJsonObject.getString("count");
                    String bJsonString = aJsonObject.getString("items");
                    JSONArray jsonArray = new JSONArray(bJsonString);
                    // Rows are collected in a local list on the background thread and handed over
                    // in one step on the UI thread.
                    final ArrayList<SubjectData> items = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.optJSONObject(i);
                        String title = item.optString("title");
                        String audioUrl = item.optString("url");
                        String nameArtist = item.optString("artist");
                        String nameAlbumThumb = "";

                        // optString gives "" when "album" is absent, so the thumbnail lookup runs
                        // only for items with an album. Otherwise, or without photo_300,
                        // nameAlbumThumb stays "".
                        if (!item.optString("album").equals("")) {
                            // getString returns the nested album object as JSON text, so it is
                            // parsed again into an object.
                            String nameAlbum = item.getString("album");
                            JSONObject aa = new JSONObject(nameAlbum);
                            if (aa.has("thumb")) {
                                String thumb = aa.getString("thumb");
                                JSONObject thumbb = new JSONObject(thumb);
                                nameAlbumThumb = thumbb.optString("photo_300");
                            }

                        }
                        if (!audioUrl.equals("")) {
                            // An item titled "Song" by "Band" is listed as "Song Band"; items with
                            // an empty url are skipped.
                            items.add(new SubjectData(title + " " + nameArtist, audioUrl, nameAlbumThumb));
                        }
                    }
                    // The items go into arrayList on the UI thread, and setting the adapter there
                    // displays them.
                    getLifecycleActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (call.isCanceled()) {
                                return;
                            }
                            arrayList.addAll(items);
                            // Stuff that updates the UI
                            prog.setVisibility(View.GONE);
                            listView.setAdapter(customAdapter);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Calling onFailure directly reuses its UI-thread path: the progress bar is
                    // hidden and the list keeps no new rows, because `items` is never added.
                    onFailure(call, new IOException(e));
                }

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item comes from R.menu.menu, looked up by the id searchView.
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuItem = menu.findItem(R.id.searchView);
        SearchView searchView = (SearchView) menuItem.getActionView();
        // Expands the search field at once instead of showing it collapsed as an icon.
        menuItem.expandActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("Main", query);
                prog.setVisibility(View.VISIBLE);
                // Cleared before the request, and the earlier request cancelled, so results of an
                // earlier query never mix with new ones. The list shows no rows until they arrive.
                call.cancel();
                arrayList.clear();
                // Removing the adapter blanks the ListView while the new search runs.
                listView.setAdapter(null);

                OkHttpClient client = new OkHttpClient();

                // audio.searchPlaylists with the encoded query, e.g. "rock band" is sent as
                // q=rock%20band, and at most 100 results.
                String postUrl = BuildConfig.VK_API
                        + "audio.searchPlaylists"
                        + "?access_token=" + mSettings.getString(APP_PREFERENCES_NAME, "")
                        + "&q=" + Uri.encode(query)
                        + "&count=100&v=5.89";

                Request request = new Request.Builder()
                        .url(postUrl)
                        .addHeader("user-agent", "VKAndroidApp/5.40-3904")
                        .build();

                // Replaces the stored call, so the next submit or onDestroyView cancels this
                // search and not the earlier one.
                call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        e.printStackTrace();
                        getLifecycleActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A cancelled search leaves the screen alone; a newer search or a
                                // destroyed view owns it now.
                                if (!call.isCanceled()) {
                                    prog.setVisibility(View.GONE);
                                    listView.setAdapter(customAdapter);
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A non-2xx response is closed and shown as a failure: no progress bar and
                        // an empty list.
                        if (response.isSuccessful()) {
                            // Only the body is read here; unlike the default list, parsing and
                            // arrayList updates run inside the UI runnable below.
                            final String myResponse = response.body().string();
                            Log.e("---------", "!!!!!!!!!: " + myResponse);
                            getLifecycleActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (call.isCanceled()) {
                                        return;
                                    }
                                    String audioUrl;
                                    try {
                                        // Fetching the "response" object only
                                        String aJsonString = new JSONObject(myResponse).getString("response");
                                        Log.e("aJsonString", "aJsonString: " + aJsonString);
                                        String bJsonString = new JSONObject(aJsonString).getString("items");
                                        JSONArray jsonArray = new JSONArray(bJsonString);

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject item = jsonArray.optJSONObject(i);
                                            String title = item.optString("title");
                                            audioUrl = item.optString("url");
                                            String nameArtist = item.optString("artist");
                                            String nameAlbumThumb = "";
                                            if (!item.optString("album").equals("")) {
                                                String nameAlbum = item.getString("album");
                                                JSONObject aa = new JSONObject(nameAlbum);
                                                if (aa.has("thumb")) {
                                                    String thumb = aa.getString("thumb");
                                                    JSONObject thumbb = new JSONObject(thumb);
                                                    nameAlbumThumb = thumbb.optString("photo_300");
                                                }

                                            }

                                            // Prefer an already downloaded copy of the track
                                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + title + " " + nameArtist + ".mp3");
                                            // The local path is <Music>/<title> <artist>.mp3, e.g.
                                            // ".../Song Band.mp3". When that file exists it
                                            // replaces the remote url, so an item with no url is
                                            // still listed if a local copy exists.
                                            if (file.exists()) {
                                                audioUrl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + title + " " + nameArtist + ".mp3";
                                            }


                                            // Skips items that have neither a remote url nor a
                                            // local file.
                                            if (!audioUrl.equals("")) {
                                                arrayList.add(new SubjectData(title + " " + nameArtist, audioUrl, nameAlbumThumb));
                                            }
                                        }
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
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }
                });
                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes are marked handled and do nothing; only a submit starts a search.
                return true;
            }
        });
    }

    /**
     * Builds each page in code: a coloured RelativeLayout holding a centred, bold, white number
     * equal to the page position.
     */
    private class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        // Количество листов с разметкой
        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the match
            // test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The same centring params are used for both the label and its container.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            TextView tView = getTextView(container.getContext());
            // The label is the page position, 0 to 5.
            tView.setText(String.valueOf(position));
            tView.setLayoutParams(lp);

            RelativeLayout rLayout = new RelativeLayout(container.getContext());

            rLayout.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.colorPrimary));
            rLayout.setLayoutParams(lp);
            rLayout.addView(tView);

            container.addView(rLayout);
            return rLayout;

        }

        private TextView getTextView(Context context) {
            TextView textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            // setTextSize(float) uses scaled pixels, so this is 30sp.
            textView.setTextSize(30);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return textView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this position.
            container.removeView((RelativeLayout) object);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After cancel, pending callbacks see isCanceled and skip touching the destroyed views.
        call.cancel();
        // Releases the adapter's binding to the player service along with the view.
        customAdapter.unbindPlayerService();
    }

    /** The activity, kept after the fragment is detached so that late answers can still post. */
    private FragmentActivity getLifecycleActivity() {
        // Refreshes the cached activity while attached; once detached, the last one seen is
        // returned.
        if (getActivity() != null) {
            activity = getActivity();
        }
        return activity;
    }
}
