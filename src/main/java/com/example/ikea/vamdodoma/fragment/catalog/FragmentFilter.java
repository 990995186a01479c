package com.example.ikea.vamdodoma.fragment.catalog;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.object.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter of an IKEA product list: price from/to, sorting and colour. The form starts from
 * User.productsFilter; "Применить" writes it back and pops the back stack, so the same
 * FragmentCatalogItem comes back and reloads with the filter.
 */
public class FragmentFilter extends Fragment {

    /**
     * The labels FragmentCatalogItem maps to the API sort keys (none, name, price, newest).
     */
    static final String[] SORTINGS = {"по популярности", "по названию", "по цене", "по новинкам"};
    /**
     * FragmentCatalogItem sends this colour as "no colour".
     */
    static final String NO_COLOR = "не выбрана";

    int catId;
    List<String> colors = new ArrayList<>();
    boolean colorsLoaded = false;
    ArrayAdapter<String> colorAdapter;

    EditText priceMin, priceMax;
    Spinner sorting, color;

    //-----------------------------------------Создания Фрагмета-----------------------------------------------
    /**
     * catId is the id of the subcategory whose products are filtered.
     */
    public static FragmentFilter newInstance(int catId) {
        Bundle args = new Bundle();
        args.putInt("catId", catId);

        FragmentFilter fragment = new FragmentFilter();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catId = getArguments().getInt("catId");
        colors.add(NO_COLOR);
        addChosenColor();
    }

    /**
     * The colour chosen before stays selectable, also before the list arrives.
     */
    void addChosenColor() {
        String chosen = User.productsFilter.color;
        if (!chosen.equals("") && !colors.contains(chosen)) colors.add(chosen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter, container, false);

        priceMin = (EditText) rootView.findViewById(R.id.filterPriceMin);
        priceMax = (EditText) rootView.findViewById(R.id.filterPriceMax);
        sorting = (Spinner) rootView.findViewById(R.id.filterSorting);
        color = (Spinner) rootView.findViewById(R.id.filterColor);
        Button apply = (Button) rootView.findViewById(R.id.filterApply);

        priceMin.setText(User.productsFilter.pricemin);
        priceMax.setText(User.productsFilter.pricemax);

        ArrayAdapter<String> sortingAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, SORTINGS);
        sortingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sorting.setAdapter(sortingAdapter);
        int sortingIndex = Arrays.asList(SORTINGS).indexOf(User.productsFilter.sorting);
        sorting.setSelection(sortingIndex >= 0 ? sortingIndex : 0);

        colorAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, colors);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        color.setAdapter(colorAdapter);
        selectCurrentColor();

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User.productsFilter.pricemin = priceMin.getText().toString().trim();
                User.productsFilter.pricemax = priceMax.getText().toString().trim();
                User.productsFilter.sorting = (String) sorting.getSelectedItem();
                User.productsFilter.color = (String) color.getSelectedItem();
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getView().getWindowToken(), 0);
                getFragmentManager().popBackStack();
            }
        });

        // The colours are loaded once; a rebuilt view reuses them.
        if (!colorsLoaded) new GetColors().execute(ApiConfig.GetColors(Integer.toString(catId)));
        return rootView;
    }

    void selectCurrentColor() {
        int index = colors.indexOf(User.productsFilter.color);
        color.setSelection(index >= 0 ? index : 0);
    }

    //--------------------------------------Загрузка цветов-------------------------------------
    /**
     * Returns the colour names of the category, or null on a network or JSON failure or an
     * errorno reply.
     */
    public class GetColors extends AsyncTask<String, Void, List<String>> {
        @Override
        protected List<String> doInBackground(String... strings) {
            try {
                // The colours come as an array of names; an error comes as an object with errorno.
                Object reply = FragmentCatalog.getReply(strings[0]);
                if (reply instanceof JSONObject) return null;
                JSONArray array = (JSONArray) reply;
                List<String> result = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.getString(i));
                }
                return result;
            } catch (JSONException | IOException | ClassCastException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            // The fragment may have been left before the reply came.
            if (getActivity() == null) return;
            if (result == null) {
                // Without the list only "не выбрана" (and a colour chosen before) can be picked.
                MainActivity.disconnect(getActivity());
                return;
            }
            colors.clear();
            colors.add(NO_COLOR);
            colors.addAll(result);
            addChosenColor();
            colorsLoaded = true;
            colorAdapter.notifyDataSetChanged();
            selectCurrentColor();
        }
    }
}
