/*
 * Shows one HTML information text chosen by a key, downloading it once and then serving it from
 * the shared User.pullInfoText map. newInstance stores the key in the arguments, onCreate reads it
 * back, and onCreateView binds the views. onCreateView and onResume each check the map and, on a
 * miss, start a GetInfo task with a URL built from the key and User.token. GetInfo caches and
 * renders the reply's "text" field on the UI thread, or hands the activity to
 * MainActivity.disconnect when the download fails.
 */
package com.example.ikea.vamdodoma.fragment.info;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.object.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInfoItem extends Fragment {
    String key;
    TextView body;
    ProgressBar progressBar;

    /**
     * The key goes into the argument bundle rather than a field, so it is still there when the
     * platform recreates the fragment and onCreate runs again.
     */
    public static FragmentInfoItem newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);
        FragmentInfoItem fragment = new FragmentInfoItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run before onCreateView, which uses key for the cache lookup and the URL; a
        // fragment built without newInstance has no arguments and fails here.
        key = getArguments().getString("key");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        String cachedText = User.pullInfoText.get(key);
        if(cachedText != null) {
            body.setText(Html.fromHtml(cachedText));
        }else {
            String url = ApiConfig.GetInformation(key , User.token);
            new GetInfo().execute(url);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.fragment_info_item, container, false);
        body = (TextView) root.findViewById(R.id.fragmentInfobody);
        progressBar = root.findViewById(R.id.ProgressBar);

        String cachedText = User.pullInfoText.get(key);
        if(cachedText != null) {
            body.setText(Html.fromHtml(cachedText));
        }else {
            String url = ApiConfig.GetInformation(key , User.token);
            new GetInfo().execute(url);
        }
        return root;
    }

    public class GetInfo extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {
            HttpsURLConnection urlConnection = null;
            try {
                // Both managers are passed as null, so the platform defaults are used; setting the
                // default factory affects every later HttpsURLConnection in the process, not only
                // this one.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                urlConnection = (HttpsURLConnection) new URL( url[0] ).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                // Lines are joined without separators, which keeps the JSON valid because its line
                // breaks can only be whitespace between tokens.
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                JSONObject jsonObject = new JSONObject(sb.toString());

                // getString throws JSONException when "text" is missing, so a reply without it
                // also ends as null.
                return jsonObject.getString("text");
            } catch (JSONException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
                return null;  }
            finally { if (urlConnection != null) urlConnection.disconnect(); }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress bar is hidden only on success, and only a real result is put into the
            // cache.
            if(result == null) {
                MainActivity.disconnect(getActivity());
                return;
            }
            progressBar.setVisibility(View.GONE);
            // The text is cached before display, so the next onResume or a new view for the same
            // key skips the download.
            User.pullInfoText.put(key,result);
            body.setText(Html.fromHtml(result));
        }
    }
}
