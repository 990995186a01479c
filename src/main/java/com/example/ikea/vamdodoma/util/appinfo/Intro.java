package com.example.ikea.vamdodoma.util.appinfo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.MyApplication;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.model.City;
import com.example.ikea.vamdodoma.object.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First-run screen, started by MainActivity for a result. It lists the cities, and the tapped one
 * becomes User.city. MainActivity saves it in onActivityResult and goes on with startup, so the
 * screen finishes only once User.city is set. No token exists yet at this point, so the server is
 * told the city later, with the token request.
 */
public class Intro extends Activity {

    RecyclerView cityList;
    ProgressBar progressBar;
    AdapterCity adapterCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        progressBar = (ProgressBar) findViewById(R.id.introProgressBar);
        cityList = (RecyclerView) findViewById(R.id.introCityList);
        cityList.setLayoutManager(new LinearLayoutManager(this));
        adapterCity = new AdapterCity(new AdapterCity.OnCity() {
            @Override
            public void onCity(City city) {
                selectCity(city);
            }
        });
        cityList.setAdapter(adapterCity);

        adapterCity.load(this, progressBar);
    }

    void selectCity(City city) {
        // app.getCities always sends OBI and ZARAHOME, which MainActivity.saveCity unboxes.
        User.city = city;
        setResult(RESULT_OK);
        finish();
    }

    /** Back leaves the app without finishing: the city list is still here when the app comes back. */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * The city rows of this screen and of FragmentChangeCity: a tap hands the city to onCity.
     */
    public static class AdapterCity extends RecyclerView.Adapter<AdapterCity.MyHolder> {

        public interface OnCity {
            void onCity(City city);
        }

        public City[] cities;
        final OnCity onCity;

        public AdapterCity(OnCity onCity) {
            this.onCity = onCity;
        }

        /** Loads the cities from the server into the list, with the progress bar shown meanwhile. */
        public void load(final Activity activity, final ProgressBar progressBar) {
            progressBar.setVisibility(View.VISIBLE);
            MyApplication.getApi().getListCity().enqueue(new Callback<City[]>() {
                @Override
                public void onResponse(Call<City[]> call, Response<City[]> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.body() == null) {
                        MainActivity.disconnect(activity);
                        return;
                    }
                    cities = response.body();
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(Call<City[]> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    MainActivity.disconnect(activity);
                }
            });
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            holder.name.setText(cities[position].name);
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return cities == null ? 0 : cities.length;
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView name;

            public MyHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.cityName);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCity.onCity(cities[(Integer) v.getTag()]);
                    }
                });
            }
        }
    }
}
