/*
 * Runs a product search for a query and shows the results in a two-column grid. The query travels
 * through the static query_common: newInstance stores it, and onCreate passes it to setNewQuery,
 * which sets User.searchResult's search category and starts GetProduct with the name of its first
 * subcategory. GetProduct fetches and parses the results on a worker thread, then on the UI thread
 * sets the category again and appends the products to that first subcategory's list, which
 * currentProducts() returns to both the adapter and the tap handler. A tap hands the position and
 * the product's vendor to the host activity, which must implement
 * FragmentCatalogItem.IventClickProduct.
 */
package com.example.ikea.vamdodoma.fragment.search;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.RecyclerClickListener;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalogItem;
import com.example.ikea.vamdodoma.model.City;
import com.example.ikea.vamdodoma.object.Category;
import com.example.ikea.vamdodoma.object.ProductCatalog;
import com.example.ikea.vamdodoma.object.User;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchResult extends Fragment {

    private Context context;
    AdapterCatalogItems adapterCatalogItems;
    TextView textNOResult;
    ProgressBar progressBar;
    GridLayoutManager gridLayoutManager;
    FragmentCatalogItem.IventClickProduct myIventListener;
    static String bundleKeyQuery = "query";
    /**
     * Static, so the query given to newInstance is still there when the new fragment's onCreate
     * runs. It is shared by every instance, so a later newInstance call replaces it.
     */
    static String query_common = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement the click
        // interface.
        myIventListener = (FragmentCatalogItem.IventClickProduct) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search starts before any view exists; progressBar and the adapter are still null
        // here, so setNewQuery skips them.
        setNewQuery(query_common);
    }

    public static FragmentSearchResult newInstance(String query) {
        query_common = query;
        return new FragmentSearchResult();
    }

    /**
     * Can also be called on a fragment already on screen to start a new search, which shows the
     * progress bar again.
     */
    public void setNewQuery(String query) {
        this.query_common = query;
        if (this.progressBar != null) this.progressBar.setVisibility(View.VISIBLE);
        User.searchResult.setSearchCategory(query_common);
        // The grid is told that its list was emptied, so it reads no old position meanwhile.
        if (this.adapterCatalogItems != null) this.adapterCatalogItems.notifyDataSetChanged();
        // Each call starts its own GetProduct. The argument is the first subcategory's name as it
        // stands after setSearchCategory has run.
        new GetProduct().execute(currentProducts().name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog_item, container, false);
        // Kept for the toasts that GetProduct shows later.
        context = container.getContext();

        textNOResult = rootView.findViewById(R.id.textNOResult);
        progressBar = rootView.findViewById(R.id.saleProgressBar);

        adapterCatalogItems = new AdapterCatalogItems();
        RecyclerView recyclerView = rootView.findViewById(R.id.saleList);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapterCatalogItems);
        recyclerView.addOnItemTouchListener(
                new RecyclerClickListener(rootView.getContext(), new RecyclerClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The bounds check ignores taps on positions beyond the current list, for
                        // example while a new search has just replaced it.
                        if (position < currentProducts().products.size())
                            myIventListener.ClickProductSearchResult(position,
                                    currentProducts().products.get(position).vendor);
                    }
                })
        );
        // If the results arrived before this view was created, the progress bar is hidden at once.
        // Otherwise GetProduct hides it when it finishes.
        if (currentProducts().products.size() != 0) progressBar.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Always the first subcategory of User.searchResult, which holds the results of the latest
     * search.
     */
    Category.SubCategory currentProducts() {
        return User.searchResult.subCategories.get(0);
    }

    public class AdapterCatalogItems extends RecyclerView.Adapter<AdapterCatalogItems.MyHolder> {

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sale, parent, false);
            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            ProductCatalog item = currentProducts().products.get(position);
            holder.name.setText(item.name);

            holder.price.setText(item.price + " " + User.getCurrency());

            if (item.yellow) {
                // Turns 7 dp into pixels, rounded to the nearest value. At density 2.0 this gives
                // 7*2+0.5 = 14.5, which becomes 14 px; at 1.5 it gives 11.0, which becomes 11 px.
                int padding = (int) (7 * getResources().getDisplayMetrics().density + 0.5f);
                holder.priceLayout.setBackgroundResource(R.drawable.item_price_sale_background);
                holder.priceLayout.setPadding(padding, padding, padding, padding);
            } else {
                // Holders are recycled, so the highlight and its padding must be removed
                // explicitly, or a plain item would keep a previous item's background.
                holder.priceLayout.setBackground(null);
                holder.priceLayout.setPadding(0, 0, 0, 0);
            }

            holder.subname.setText(item.subName);

            // The label is set both ways for the same recycling reason.
            if (item.ikeaFamily)
                holder.family.setVisibility(View.VISIBLE);
            else
                holder.family.setVisibility(View.GONE);

            // Every branch, including the default, loads the image the same way, so the vendor
            // value does not change what is shown.
            switch (item.vendor) {
                case "IKEA":
                    Picasso.get().load(item.urlImage).into(holder.image);
                    break;
                case "OBI":
                    Picasso.get().load(item.urlImage).into(holder.image);
                    break;
                case "ZARAHOME":
                    Picasso.get().load(item.urlImage).into(holder.image);
                    break;
                default:
                    Picasso.get().load(item.urlImage).into(holder.image);
            }

            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is read from the shared list on each call, so it follows changes made by
            // GetProduct once notifyDataSetChanged has been called.
            return currentProducts().products.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {

            ImageView image;
            TextView name, subname, price, family;
            Button favoriteButton;
            RelativeLayout priceLayout;

            public MyHolder(View itemView) {
                super(itemView);
                favoriteButton = itemView.findViewById(R.id.favoriteButton);
                image = itemView.findViewById(R.id.card_view_image);
                name = itemView.findViewById(R.id.card_view_name);
                subname = itemView.findViewById(R.id.card_view_subname);
                family = itemView.findViewById(R.id.card_view_label_family);
                price = itemView.findViewById(R.id.card_view_price);
                priceLayout = itemView.findViewById(R.id.price_layout);
            }
        }
    }

    /**
     * Fetches search results. Its result is true for parsed items, false for a server errorno
     * (code and errortext kept), and null for an IOException or JSONException.
     */
    public class GetProduct extends AsyncTask<String, Void, Boolean> {
        int code = 0;
        String errortext = "";
        // Filled on the worker thread; the grid's list takes it only in onPostExecute, on the UI
        // thread, so a layout pass never sees the list change under it.
        List<ProductCatalog> loaded = new ArrayList<>();
        String query;

        @Override
        protected Boolean doInBackground(String... strings) {
            HttpsURLConnection myConnection = null;
            try {
                // ApiConfig.CatalogFind encodes the query itself.
                query = strings[0];

                // With no city chosen this session, the city is rebuilt from the activity's
                // private preferences, but only when a non-empty "cityName" is stored.
                if (User.city == null) {
                    SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                    String cityName = sharedPreferences.getString("cityName", "");
                    if (!cityName.equals("")) {
                        String cityKey = sharedPreferences.getString("cityKey", "");
                        // Both vendor flags default to false, and City takes the obi flag before
                        // the zara flag.
                        Boolean cityZara = sharedPreferences.getBoolean("zara", false);
                        Boolean cityObi = sharedPreferences.getBoolean("obi", false);
                        User.city = new City(cityKey, cityName, cityObi, cityZara);
                    }
                }

                myConnection =
                        (HttpsURLConnection) new URL(ApiConfig.CatalogFind(query, User.city.key)).openConnection();
                myConnection.setRequestMethod("GET");
                myConnection.connect();

                StringBuffer response = new StringBuffer();
                BufferedReader Buff = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                String text;
                while ((text = Buff.readLine()) != null) {
                    response.append(text);
                }

                JSONObject responseJSON = new JSONObject(response.toString());

                if (!responseJSON.isNull("errorno")) {
                    code = responseJSON.getInt("errorno");
                    errortext = responseJSON.isNull("errortext") ? "" : responseJSON.getString("errortext");
                    return false;
                }

                // Items come under the keys "0", "1" and so on, up to the first missing or null
                // key.
                for (int i = 0; !responseJSON.isNull(Integer.toString(i)); i++) {
                    JSONObject jsonItem;
                    jsonItem = responseJSON.getJSONObject(Integer.toString(i));

                    ProductCatalog item =
                            new ProductCatalog(
                                    jsonItem.getString("NAME"),
                                    jsonItem.getString("SUBNAME"),
                                    jsonItem.getString("PRICE"),
                                    jsonItem.getString("ART"),
                                    jsonItem.getString("PHOTO"),
                                    jsonItem.getString("YELLOW").equals("Y"),
                                    !jsonItem.isNull("OLD_PRICE"),
                                    jsonItem.getString("VENDOR"));

                    loaded.add(item);
                }

                return true;
            } catch (IOException | JSONException e) {
                return null;
            } finally { if (myConnection != null) myConnection.disconnect(); }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On a network or parse failure control goes to MainActivity.disconnect, and the
            // progress bar is left as it is.
            if (success == null) {
                MainActivity.disconnect(getActivity());
                return;
            }

            super.onPostExecute(success);

            // The progress bar is hidden for both a success and a server error.
            if (progressBar != null) progressBar.setVisibility(View.GONE);

            // The category is set with the query before the results go in. This is done also
            // without the screen (not created yet, or left), whose onCreateView then shows them.
            if (success) {
                User.searchResult.setSearchCategory(query);
                currentProducts().products.addAll(loaded);
            }
            // Only the data update above runs without an attached fragment; the views and toasts
            // below need one.
            if (!isAdded()) return;

            if (success) {
                // The adapter is refreshed in both cases, and the no-result text is shown only
                // when the list is empty.
                if (currentProducts().products.size() == 0) {
                    textNOResult.setVisibility(View.VISIBLE);
                    adapterCatalogItems.notifyDataSetChanged();
                } else {
                    textNOResult.setVisibility(View.GONE);
                    adapterCatalogItems.notifyDataSetChanged();
                }
            } else {
                // Code 204 shows a fixed message that the category currently has no products; any
                // other code shows the generic error, and only when context has been set.
                if (code == 204) {
                    Toast.makeText(context, "В данной категории на данный момент товары отсутствуют", Toast.LENGTH_LONG).show();
                } else {
                    if(context != null){
                        Toast.makeText(context, getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
