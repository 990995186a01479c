/*
 * Builds the main screen from static state in User: a delivery-city label, a countdown timer, a
 * main image, a list of main categories and navigation-header texts. onCreateView binds the views
 * and starts background requests: the currency when User.currency is unset, the city record, the
 * app version, and the categories when User.mainCategory is empty. Each request that fails calls
 * MainActivity.disconnect. The main image URL and its loaded flag are static, so once one fetch
 * succeeds, later views reuse the URL. Clicks go to the host activity through IventClickProduct,
 * and a static Handler redraws the timer from User.timerMils on each message.
 */
package com.example.ikea.vamdodoma.fragment.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.MyApplication;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.RecyclerClickListener;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalogItem;
import com.example.ikea.vamdodoma.object.MainCategory;
import com.example.ikea.vamdodoma.object.User;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentMainInfo extends Fragment {

    GetMainCategory getMainCategory;
    AdapterCategory adapterCategory;
    TextView labelDeliveryCity;
    Context context;
    /**
     * Set in onAttach; the host activity is the only receiver of category and catalog clicks.
     */
    FragmentCatalogItem.IventClickProduct myIventListener;

    /**
     * Static so the image URL outlives this fragment instance; it becomes true only after a
     * response carried a non-null IMAGE.
     */
    public static boolean isLoadMainImage  = false;
    public static String urlMainImage;

    TextView timerLabel;
    TextView day;
    TextView min;
    TextView sec;
    TextView hour;
    LinearLayout timerLayout;
    /**
     * Public and static, and reassigned by each onCreateView, so a message sent to it always
     * updates the timer views of the newest view; the header TextViews are exposed the same way.
     */
    public static Handler handlerTimer;
    public static TextView navHeader_mag , navHeader_date,navHeader_ToHome ,navHeader_ToPlace;
    ImageView mainImageView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // FragmentCatalogItem.IventClickProduct.
        myIventListener = (FragmentCatalogItem.IventClickProduct) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(false) lets a request that is already running finish, but onPostExecute is
        // skipped, so its categories are dropped and the next view loads them again.
        if (getMainCategory != null)
            getMainCategory.cancel(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_info, container, false);
        // container must be non-null here; its context is kept for Glide and for the version
        // dialog.
        context = container.getContext();
        // execute() runs AsyncTasks one at a time in submission order on current platform
        // versions. GetCurrency therefore queries with the city key from before GetCity refreshes
        // it, while GetMainCategory, queued last, sees the refreshed key.
        if (User.currency == null )
            new GetCurrency().execute();
        new GetCity().execute();
        new GetVersion().execute();
        navHeader_mag = root.findViewById(R.id.navHeader_mag);
        navHeader_date = root.findViewById(R.id.navHeader_date);
        navHeader_ToHome = root.findViewById(R.id.navHeader_ToHome);
        navHeader_ToPlace = root.findViewById(R.id.navHeader_ToPlace);
        mainImageView = root.findViewById(R.id.mainImage);
        day = root.findViewById(R.id.timerDay);
        min = root.findViewById(R.id.timerMin);
        sec = root.findViewById(R.id.timerSec);
        hour = root.findViewById(R.id.timerHour);
        timerLayout = root.findViewById(R.id.timerLayout);
        timerLabel = root.findViewById(R.id.timerLabel);
        labelDeliveryCity = root.findViewById(R.id.labelDeliveryCity);
        // Uses the city name held when the view is built; GetCity overwrites User.city later
        // without touching this label.
        labelDeliveryCity.setText("Доставка в " + User.city.name);

        adapterCategory = new AdapterCategory();
        RecyclerView listCategory = root.findViewById(R.id.ListCategory);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(root.getContext());
        listCategory.setHasFixedSize(true);
        listCategory.setLayoutManager(linearLayoutManager);
        listCategory.setAdapter(adapterCategory);
        listCategory.setNestedScrollingEnabled(false);
        listCategory.addOnItemTouchListener(new RecyclerClickListener(root.getContext(), new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A negative position would make get throw, so such touches are ignored.
                if(position <0) { return; }
                // The category id is stored as a string and must parse as an int, or parseInt
                // throws NumberFormatException.
                myIventListener.ClickMainCategory(Integer.parseInt(User.mainCategory.get(position).id));
            }
        }));

        Button btnClickCatalog = root.findViewById(R.id.btnClickCatalog);
        btnClickCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myIventListener.ClickMainCatalog();
            }
        });
        // The image is requested on first show, or again if every earlier fetch failed; otherwise
        // the cached URL goes straight into the view.
        if(!isLoadMainImage) {
            loadMainImage();
        }else {
            Picasso.get().load(urlMainImage).into(mainImageView);
        }
        // An empty shared list means no earlier view finished loading, so the categories are
        // fetched; otherwise the adapter shows the existing list at once.
        if (User.mainCategory.size() == 0) {
            getMainCategory = new GetMainCategory();
            getMainCategory.execute();
        }
        // Only User.SELF is checked; PLACE, DATA and HOME are shown without a null check of their
        // own.
        if(User.SELF != null) {
            navHeader_mag.setText(User.PLACE);
            navHeader_date.setText(User.DATA);
            navHeader_ToHome.setText(User.HOME);
            navHeader_ToPlace.setText(User.SELF);
        }

        handlerTimer = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Splits the remaining time into days, hours, minutes and seconds
                long second = User.timerMils / 1000;
                // With User.timerMils = 90061000, second is 90061: d = 1 leaving 3661, h = 1
                // leaving 61, m = 1 leaving 1, so the timer shows 1 day, 1 hour, 1 minute and 1
                // second.
                Integer d = (int) (second / 86400);
                second = (second % 86400);

                Integer h = (int) (second / 3600);
                second = (second % 3600);

                Integer m = (int) (second / 60);
                second = (second % 60);

                day.setText(Integer.toString(d));
                hour.setText(Integer.toString(h));
                min.setText(Integer.toString(m));
                sec.setText(Integer.toString((int) second));
            }
        };
        return root;
    }

    /**
     * Runs asynchronously through Retrofit. A missing body, a JSON-null IMAGE or a network failure
     * leaves isLoadMainImage false, so the next view tries again.
     */
    public void loadMainImage() {
        MyApplication.getApi().getUrlMainImage(User.token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.body() == null)
                    return;
                if(response.body().get("IMAGE").isJsonNull())
                    return;
                // IMAGE holds a path relative to the shop host; the prefixed URL is kept in the
                // static field for later views.
                urlMainImage = "https://shop.example" + response.body().get("IMAGE").getAsString();
                Picasso.get().load(urlMainImage).into(mainImageView);
                // Set after the load call is queued, so the flag marks a known URL rather than a
                // finished download.
                isLoadMainImage = true;
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Reads User.mainCategory directly instead of keeping its own copy, so that list may change
     * only on the UI thread and must be followed by a notify call.
     */
    class AdapterCategory extends RecyclerView.Adapter<AdapterCategory.MyHolder> {

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_main_category, parent, false);

            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            MainCategory item = User.mainCategory.get(position);
            holder.name.setText(item.name);
            holder.subname.setText(item.price + " " + User.getCurrency());
            // Both branches are needed because holders are recycled, and a row without the flag
            // would otherwise keep a badge from an earlier row.
            if(item.hit)
                holder.hit.setVisibility(View.VISIBLE);
            else
                holder.hit.setVisibility(View.GONE);
            // Null or "0" means no image; clearing the bitmap stops a recycled holder from showing
            // the previous row's picture.
            if(item.urlImage == null || item.urlImage.equals("0")) {
                holder.image.setImageBitmap(null);
                return;
            }
            // Glide uses the fragment's saved context, and the relative path gets the same host
            // prefix as the main image.
            Glide.with(context)
                    .load("https://shop.example" + item.urlImage)
                     .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return User.mainCategory.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView   name;
            TextView   subname;
            TextView   hit;
            public MyHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.catalogItemImage);
                name =  itemView.findViewById(R.id.catalogItemName);
                subname =  itemView.findViewById(R.id.catalogItemSubName);
                hit =  itemView.findViewById(R.id.hit);
            }
        }
    }

    /**
     * Puts the parsed categories into User.mainCategory. Returns "" on success and null on any
     * failure.
     */
    private  class GetMainCategory extends AsyncTask<String, Void, String> {
        // Filled on the worker thread; User.mainCategory takes it only in onPostExecute, on the
        // UI thread, so the list never changes under the adapter.
        List<MainCategory> loaded = new ArrayList<>();
        @Override
        protected String doInBackground(String[] str) {
            HttpsURLConnection httpsURLConnection = null;
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                httpsURLConnection = (HttpsURLConnection) new URL(
                        ApiConfig.CatalogGetCats(User.city.key)).openConnection();
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.connect();

                StringBuffer stringBuffer = new StringBuffer();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                    stringBuffer.append(line);

                // A failure partway drops the rows parsed so far.
                JSONArray jsonCategories = new JSONArray(stringBuffer.toString());
                for (int i = 0; i < jsonCategories.length(); i++) {
                    JSONObject jsonCategory = jsonCategories.getJSONObject(i);
                    // HIT counts as set whenever the key is present and not JSON null, whatever
                    // its value, so false or 0 still mark a hit.
                    MainCategory category = new MainCategory(
                        jsonCategory.getString("NAME"),
                        jsonCategory.getString("TEXT"),
                        jsonCategory.getString("IMG"),
                        jsonCategory.getString("ID"),
                        jsonCategory.isNull("HIT") != true
                    );
                    loaded.add(category);
                }
                // An empty string signals success; the categories travel in loaded, not in the
                // result.
                return "";
            } catch (JSONException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace(); }
            finally { if (httpsURLConnection != null) httpsURLConnection.disconnect(); }
            // Reached only after an exception; success has already returned from inside the try.
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                MainActivity.disconnect(getActivity());
                return;
            }
            // clear before addAll replaces the list rather than appending, so a second finished
            // load does not duplicate rows.
            User.mainCategory.clear();
            User.mainCategory.addAll(loaded);
            adapterCategory.notifyDataSetChanged();
        }
    }

    private  class GetVersion extends AsyncTask<String, Void, String> {
        /**
         * Written on the worker thread and read in onPostExecute only when result is non-null, so
         * a failed parse is never compared.
         */
        String version = "";
        @Override
        protected String doInBackground(String[] str) {
            HttpsURLConnection httpsURLConnection = null;
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                httpsURLConnection = (HttpsURLConnection) new URL(ApiConfig.GetVersion()).openConnection();
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.connect();

                StringBuffer stringBuffer = new StringBuffer();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                    stringBuffer.append(line);
                JSONObject jsonObject = new JSONObject(stringBuffer.toString());
                version = jsonObject.getString("version");
                return "";
            } catch (JSONException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace(); }
            finally { if (httpsURLConnection != null) httpsURLConnection.disconnect(); }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog needs a live context and startActivity needs an attached fragment, so a
            // result that arrives after detach is dropped.
            if (!isAdded()) return;
            if (result == null) {
                MainActivity.disconnect(getActivity());
                return;
            }
            // Any difference shows the prompt, including an older server version. User.version is
            // updated first, so the same version is not offered again while it is held.
            if(!version.equals(User.version)) {
                User.version = version;
                new AlertDialog.Builder(context)
                        .setTitle("Новая версия")
                        .setMessage("Версия " + version + " доступна в Google Play")
                        .setCancelable(false)
                        .setNegativeButton("Обновить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tries the Play Store app first and falls back to the store web
                                // page when no app handles market: links.
                                try {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.example.app")));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&pcampaignid=MKT-Other-global-all-co-prtnr-py-PartBadge-Mar2515-1")));
                                }
                            }
                        })
                        .setPositiveButton("Не сейчас", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }

    private  class GetCity extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String[] str) {
            HttpsURLConnection httpsURLConnection = null;
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                httpsURLConnection = (HttpsURLConnection) new URL(ApiConfig.GetCity(User.city.key)).openConnection();
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.connect();

                StringBuffer stringBuffer = new StringBuffer();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                    stringBuffer.append(line);
                JSONObject jsonObject = new JSONObject(stringBuffer.toString());
                // User.city is written from the worker thread; requests built after this point,
                // such as GetMainCategory queued behind this task, use the new key.
                User.city.key = jsonObject.getString("KEY");
                User.city.name = jsonObject.getString("NAME");
                // getBoolean throws JSONException if OBI or ZARAHOME is missing, which leaves KEY
                // and NAME already updated while the task still reports failure.
                User.city.isObi = jsonObject.getBoolean("OBI");
                User.city.isZara = jsonObject.getBoolean("ZARAHOME");
                return "";
            } catch (JSONException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace(); }
            finally { if (httpsURLConnection != null) httpsURLConnection.disconnect(); }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On success nothing remains to do, because the values were stored during
            // doInBackground; only failure needs handling here.
            super.onPostExecute(result);
            if (result == null) {
                MainActivity.disconnect(getActivity());
                return;
            }
        }
    }


    private  class GetCurrency extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String[] str) {
            HttpsURLConnection httpsURLConnection = null;
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                httpsURLConnection = (HttpsURLConnection) new URL(ApiConfig.GetCurrency(User.city.key)).openConnection();
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.connect();

                StringBuffer stringBuffer = new StringBuffer();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                    stringBuffer.append(line);
                JSONObject jsonObject = new JSONObject(stringBuffer.toString());
                // Once this is stored, later views skip the request, because onCreateView checks
                // User.currency first.
                User.currency = jsonObject.getString("currency");
                return "";
            } catch (JSONException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace(); }
            finally { if (httpsURLConnection != null) httpsURLConnection.disconnect(); }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                MainActivity.disconnect(getActivity());
                return;
            }
        }
    }
}
