/*
 * Shows the sale products in a two-column grid and loads them one page at a time from the catalog
 * sales endpoint. The product list lives in the static User.saleCat, in subcategory 0. The list
 * therefore outlives this fragment, and the first request starts only when that list is empty.
 * Scrolling to the end increments pageIndex and starts another GetProduct. isLoading is set before
 * each task starts and cleared in onPostExecute, so only one task runs at a time. Taps on a
 * product pass its index in that shared list to the host activity.
 */
package com.example.ikea.vamdodoma.fragment.main;

import android.app.Activity;
import android.app.Fragment;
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

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.RecyclerClickListener;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalogItem;
import com.example.ikea.vamdodoma.object.Category;
import com.example.ikea.vamdodoma.object.ProductCatalog;
import com.example.ikea.vamdodoma.object.User;
import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMainSale extends Fragment {

    RecyclerView recyclerView;
    GridLayoutManager gridLayoutManager;
    AdapterSaleItem adapterSaleItem;
    /**
     * Set in onAttach by casting the host activity, so a host that does not implement
     * IventClickProduct fails there with a ClassCastException.
     */
    FragmentCatalogItem.IventClickProduct myIventListener;
    ProgressBar progressBar;

    /**
     * Page size: sent as the per-request count in the sales URL, and given to
     * InfiniteScrollListener as its items-per-request value.
     */
    Integer maxGetProducts = 100;
    /**
     * 1-based number of the most recently requested page. It is incremented before a next-page
     * request and decremented again in onPostExecute if that request fails.
     */
    Integer pageIndex = 1;
    /**
     * True while a GetProduct task runs. It is only read and written on the UI thread: in
     * onCreateView, in the scroll callback and in onPostExecute.
     */
    Boolean isLoading = false;

    public FragmentMainSale() {
        // Runs on every instantiation and writes to the shared User.saleCat, not to per-fragment
        // state.
        User.saleCat.setSearchCategory("Акции и скидки");
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        myIventListener = (FragmentCatalogItem.IventClickProduct)activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_sale, container,false);

        progressBar = v.findViewById(R.id.saleProgressBar);
        // The progress bar is shown only for next-page loads; the first load sets isLoading but
        // leaves the bar hidden.
        progressBar.setVisibility(View.GONE);

        adapterSaleItem = new AdapterSaleItem();
        recyclerView = v.findViewById(R.id.saleList);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapterSaleItem);

        recyclerView.addOnItemTouchListener(new RecyclerClickListener(v.getContext(), new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is an index into currentCat().products. Positions at or past the
                // list size are not passed to the host.
                if (position < currentCat().products.size())
                    myIventListener.ClickProductSale(position);
            }
        }));

        recyclerView.addOnScrollListener(createInfiniteScrollListener());

        // Loads page 1 only when the shared list is empty, so a rebuilt view shows the products
        // loaded earlier without a new request.
        if (User.saleCat.subCategories.get(0).products.size() == 0)
        {
            isLoading = true;
            new GetProduct().execute();
        }

        return v;
    }

    private InfiniteScrollListener createInfiniteScrollListener() {
        return new InfiniteScrollListener(maxGetProducts, gridLayoutManager) {
            @Override
            public void onScrolledToEnd(final int firstVisibleItemPosition) {
                // onScrolledToEnd can fire several times while the user is still at the bottom.
                // The flag drops those calls until the running task has finished.
                if (!isLoading) {
                    isLoading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    // For example, once page 1 is shown, the first scroll to the end requests
                    // pageIndex 2.
                    pageIndex++;
                    new GetProduct().execute();
                }
            }
        };
    }

    /**
     * Adapter binding, item count, the click guard and onPostExecute all go through this method,
     * so they all work on the same list.
     */
    Category.SubCategory currentCat() {
        return User.saleCat.subCategories.get(0);
    }


    public class AdapterSaleItem extends RecyclerView.Adapter<AdapterSaleItem.MyHolder> {

        public AdapterSaleItem() {
        }

        @Override
        public AdapterSaleItem.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View v = layoutInflater.inflate(R.layout.item_sale, parent, false); // Надуть вид с макета
            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(AdapterSaleItem.MyHolder holder, final int position) {

            // Indexes the shared list directly, which is why new products are added only on the UI
            // thread, in onPostExecute.
            ProductCatalog p = currentCat().products.get(position);

            holder.name.setText(p.name);
            holder.price.setText(p.price + " " + User.getCurrency());

            if (p.yellow) {
                // Converts 7dp to pixels, rounding to nearest: at density 2.0, 7*2+0.5 = 14.5
                // gives 14 px; at density 1.5, 10.5+0.5 = 11.0 gives 11 px.
                int padding = (int) (7 * getResources().getDisplayMetrics().density + 0.5f);
                holder.priceLayout.setBackgroundResource(R.drawable.item_price_sale_background);
                holder.priceLayout.setPadding(padding, padding, padding, padding);
            } else {
                holder.priceLayout.setBackground(null);
                holder.priceLayout.setPadding(0, 0, 0, 0);
            }

            holder.subname.setText(p.subName);

            // Both branches set the visibility, for the same reason of holder reuse.
            if (p.ikeaFamily)
                holder.family.setVisibility(View.VISIBLE);
            else
                holder.family.setVisibility(View.GONE);

            switch (p.vendor) {
                case "IKEA":
                    Picasso.get().load(p.urlImage).into(holder.image);
                    break;
                case "OBI":
                    Picasso.get().load(p.urlImage).into(holder.image);
                    break;
                case "ZARAHOME":
                    Picasso.get().load(p.urlImage).into(holder.image);
                    break;
                default:
                    Picasso.get().load(p.urlImage).into(holder.image);
                    break;
            }

            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // The grid's size follows the shared list, which grows only through addAll in
            // onPostExecute.
            return currentCat().products.size();
        }
        class MyHolder extends RecyclerView.ViewHolder {
            TextView name, subname, price, family;
            ImageView image;
            RelativeLayout priceLayout;

            Button favoriteButton;

            public MyHolder(View view) {
                super(view);
                favoriteButton = view.findViewById(R.id.favoriteButton);
                image = (ImageView) view.findViewById(R.id.card_view_image);
                name = (TextView) view.findViewById(R.id.card_view_name);
                subname = (TextView) view.findViewById(R.id.card_view_subname);
                family = (TextView) view.findViewById(R.id.card_view_label_family);
                price = (TextView) view.findViewById(R.id.card_view_price);
                priceLayout = (RelativeLayout) view.findViewById(R.id.price_layout);
            }
        }
    }


    /**
     * Fetches one page of sale products on a worker thread. It returns "" on success and null on
     * any exception; onPostExecute then either appends the page or reports the failure.
     */
    public class GetProduct extends AsyncTask<String, Void, String> {
        // Filled on the worker thread; the grid's list takes it only in onPostExecute, on the UI
        // thread, so a layout pass never sees the list change under it.
        List<ProductCatalog> loaded = new ArrayList<>();

        public GetProduct() {

        }

        @Override
        protected String doInBackground(String... params) {
            String jsonResult = "";
            HttpsURLConnection myConnection = null;

            try {
                SSLContext ctx = SSLContext.getInstance("SSL");
                // Default trust managers: server certificates are verified by the platform
                ctx.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
                // pageIndex is read here on the worker thread, after the UI thread has already
                // incremented it.
                URL url = new URL(ApiConfig.CatalogGetSales(User.city.key, String.valueOf(maxGetProducts), String.valueOf(pageIndex)));
                myConnection = (HttpsURLConnection)url.openConnection();
                myConnection.setRequestMethod("GET");
                myConnection.connect();
                StringBuffer responseString = new StringBuffer();
                String line;
                // Lines are joined without separators, which does not change the JSON being
                // parsed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                while ((line = reader.readLine()) != null)
                    responseString.append(line);

                JSONObject jsonObject = new JSONObject(responseString.toString());

                // A response with no "errorno" holds the products under keys "0", "1", … up to the
                // first missing key. With "errorno" present nothing is added, yet the result is
                // still "", so onPostExecute appends an empty page and shows no error.
                if (jsonObject.isNull("errorno"))
                {
                    for (int i = 0; ; i++) {
                        if (jsonObject.isNull(Integer.toString(i)))
                            break;

                        JSONObject product = jsonObject.getJSONObject(Integer.toString(i));

                        // YELLOW equal to "Y" becomes the yellow flag used for the price
                        // background. The seventh argument is true when OLD_PRICE is present and
                        // not null.
                        ProductCatalog p = new ProductCatalog(
                                product.getString("NAME"),
                                product.getString("SUBNAME"),
                                product.getString("PRICE"),
                                product.getString("ART"),
                                product.getString("PHOTO"),
                                product.getString("YELLOW").equals("Y"),
                                !product.isNull("OLD_PRICE"),
                                product.getString("VENDOR"));

                        // If parsing fails partway, the page is dropped whole.
                        loaded.add(p);
                    }

                }

                // An empty string rather than null marks success; onPostExecute tests only for
                // null.
                jsonResult = "";
            } catch (JSONException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
                // Null tells onPostExecute to roll back pageIndex and report the failure.
                jsonResult = null;
            } finally { if (myConnection != null) myConnection.disconnect(); }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The task can finish after the fragment is detached. Returning early avoids touching
            // views and the activity that belong to a fragment no longer shown.
            if (!isAdded()) return;

            // Cleared before branching, so the next scroll to the end can start a request after
            // either a success or a failure.
            isLoading = false;

            progressBar.setVisibility(View.GONE);
            if (result == null) {
                // Failures are reported through MainActivity.disconnect. A failed next page is
                // asked for again on the next scroll to the end.
                if (pageIndex > 1) pageIndex--;
                MainActivity.disconnect(getActivity());
            }
            else {
                // The new page is appended after the products already shown; notifyDataSetChanged
                // rebinds the whole grid.
                currentCat().products.addAll(loaded);
                adapterSaleItem.notifyDataSetChanged();
            }
        }
    }
}
