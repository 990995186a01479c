package com.example.ikea.vamdodoma.fragment.city;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.MyApplication;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.model.City;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.appinfo.Intro.AdapterCity;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the cities. A tap binds the city to the session on the server (user.setCityToken), makes it
 * User.city (dropping the previous city's currency and main categories) and tells the host, which
 * saves it, retitles the drawer item and reloads the delivery info for the new city.
 */
public class FragmentChangeCity extends Fragment {

    ChangeCity iventChangeCity;

    TextView currentCity;
    ProgressBar progressBar;
    RecyclerView cityList;
    AdapterCity adapterCity;

    public interface ChangeCity {
        void changeCity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ChangeCity, or this cast throws ClassCastException.
        iventChangeCity = (ChangeCity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_city, container, false);

        currentCity = (TextView) view.findViewById(R.id.changeCityCurrent);
        progressBar = (ProgressBar) view.findViewById(R.id.changeCityProgressBar);
        cityList = (RecyclerView) view.findViewById(R.id.changeCityList);
        cityList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapterCity = new AdapterCity(new AdapterCity.OnCity() {
            @Override
            public void onCity(City city) {
                selectCity(city);
            }
        });
        cityList.setAdapter(adapterCity);

        showCurrentCity();
        adapterCity.load(getActivity(), progressBar);

        return view;
    }

    void showCurrentCity() {
        currentCity.setText("Ваш город: " + User.city.name);
    }

    /**
     * User.city changes only after the server has taken the city, because the host then asks the
     * server for the delivery info of the session's city.
     */
    void selectCity(final City city) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getApi().changeCity(User.token, city.key).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressBar.setVisibility(View.GONE);
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    MainActivity.disconnect(getActivity());
                    return;
                }
                if (jsonObject.has("errorno")) {
                    String errortext = jsonObject.has("errortext") ? jsonObject.get("errortext").getAsString() : "";
                    Toast.makeText(getActivity(), errortext.isEmpty() ? getResources().getString(R.string.error_ups) : errortext, Toast.LENGTH_LONG).show();
                    return;
                }
                User.city = city;
                // The main screen loads the currency and its categories only while they are unset.
                User.currency = null;
                User.mainCategory.clear();
                showCurrentCity();
                iventChangeCity.changeCity();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                MainActivity.disconnect(getActivity());
            }
        });
    }
}
