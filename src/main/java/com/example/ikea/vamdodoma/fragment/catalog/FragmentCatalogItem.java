/*
 * Shows the products of one subcategory as a two-column grid, loads them from the catalog API on a
 * background task and passes taps to the host activity. onCreate finds the subcategory in one of
 * three ways: from a JSON string in the arguments, by index in the shared User.Category tree, or
 * by building a one-subcategory Category in User.mainProductsCategory from a bare id. It also
 * resets the shared User.productsFilter. onCreateView builds the grid and starts GetProduct, which
 * reads that filter for its request; onPostExecute then swaps the loaded list into
 * currentCategory.products, which the adapter reads by position.
 */
package com.example.ikea.vamdodoma.fragment.catalog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class FragmentCatalogItem extends Fragment {
    /**
     * Chooses between the two argument layouts. It is set false in onCreate when the arguments
     * lack the "catalog" flag, and the tap handler branches on it.
     */
    boolean catalog =true;
    /**
     * JSON text of a subcategory with ID, NAME and SUBSECTIONS keys; onCreate parses it only when
     * isNewSubCategories is true.
     */
    public String subCategoryString="";

    /**
     * Indices into User.Category and into that category's subCategories list, passed unchanged to
     * ClickProduct.
     */
    int idCat,idSubCat;

    /**
     * Subcategory whose products list backs the grid. It stays null when onCreate can't resolve
     * it; then no load runs and the adapter reports zero items.
     */
    Category.SubCategory currentCategory;
//-----------------------------------------информация для RecyclerView-------------------------------------
    private Context context;
    AdapterCatalogItems adapterCatalogItems;
    GridLayoutManager gridLayoutManager;

    ProgressBar progressBar;
    String nameCatalog;
    Boolean isNewSubCategories;
    //-----------------------------------------Создания Фрагмета-----------------------------------------------
   public static FragmentCatalogItem newInstance(int idCat,int idSubCat,String name,Boolean isNewSubCategories,String subCategoryString) {
        // Catalog-mode factory: the "catalog" flag tells onCreate to read every other key stored
        // here.
        Bundle args = new Bundle();
        args.putBoolean("catalog",true);
        args.putInt("idCat", idCat);
        args.putInt("idSubCat", idSubCat);
        args.putString("nameCatalog", name);
        args.putBoolean("isNewSubCategories", isNewSubCategories);
        args.putString("subCategoryString", subCategoryString);

        FragmentCatalogItem fragment = new FragmentCatalogItem();
        fragment.setArguments(args);
        return fragment;
    }
    public static FragmentCatalogItem newInstance(int idCategory, String name) {

        // Second mode: there is no "catalog" key, so onCreate takes its else branch and turns the
        // id under "positions" into a single built subcategory.
        Bundle args = new Bundle();
        args.putInt("positions", idCategory);
        args.putString("nameCatalog", name);

        FragmentCatalogItem fragment = new FragmentCatalogItem();
        fragment.setArguments(args);
        return fragment;
    }
    public static FragmentCatalogItem newInstance() {


        return new FragmentCatalogItem();
    }
//--------------------------------------- Колбаки -----------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity doesn't implement IventClickProduct.
        // Every tap, the filter action and the fallback in onCreate go through this listener.
        myIventListener = (IventClickProduct) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // getBoolean returns false when the key is absent, which sends bundles from the
            // two-argument factory to the else branch.
            if (getArguments().getBoolean("catalog")) {
                idCat = getArguments().getInt("idCat");
                idSubCat = getArguments().getInt("idSubCat");
                nameCatalog = getArguments().getString("nameCatalog");
                isNewSubCategories = getArguments().getBoolean("isNewSubCategories");
                subCategoryString = getArguments().getString("subCategoryString");
                // Otherwise the indices are looked up in the shared User.Category tree. If that
                // tree is empty, or the category has no subcategories, the host is asked to reopen
                // the main catalog and currentCategory stays null.
                if (isNewSubCategories){
                    try {
                        JSONObject map = new JSONObject(subCategoryString);
                        currentCategory = new Category.SubCategory(map.getInt("ID"), map.getString("NAME"), map.getJSONArray("SUBSECTIONS"));
                    } catch (JSONException e) {
                        // A parse failure is only logged. currentCategory stays null, so
                        // onCreateView shows the re-open toast instead of loading.
                        e.printStackTrace();
                    }
                }else
                if (User.Category.size()!=0&&User.Category.get(idCat).subCategories.size()!=0)
                {currentCategory =User.Category.get(idCat).subCategories.get(idSubCat);}
                else {myIventListener.ClickMainCatalog();}

            }
        else {
                nameCatalog = getArguments().getString("nameCatalog");
                catalog=false;
                // Each creation replaces the shared User.mainProductsCategory with a fresh
                // Category holding a single subcategory whose id is the "positions" value, so
                // index 0 is that subcategory.
                User.mainProductsCategory=new Category("Главная");
                User.mainProductsCategory.NewSubCategory(getArguments().getInt("positions"),"Главная");
                currentCategory=User.mainProductsCategory.subCategories.get(0);
            }
        // Reset on every creation, so a new grid starts unfiltered with the default sort label.
        // GetProduct maps that label to sort "none" and the color placeholder to an empty string.
        User.productsFilter.pricemin ="";
        User.productsFilter.pricemax ="";
        User.productsFilter.sorting ="по популярности";
        User.productsFilter.color ="не выбрана";

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The filter menu is inflated only when nameCatalog equals the literal checked here; for
        // other catalog names nothing is added.
        if (nameCatalog.equals("IKEA")) {
            menu.clear();
            inflater.inflate(R.menu.menu_filter_app_bar, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

    }
    IventClickProduct myIventListener;
//-----------------------------------------Фильтр-----------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_filter) {
            // The filter screen receives the id of the subcategory being shown; an unresolved one
            // (the screen asked to reopen the catalog) has nothing to filter.
            if (currentCategory != null) myIventListener.ClickFilter(currentCategory.id);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
//------------------------------------OnCreateView-----------------------------------------------------

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_catalog_item, container, false);
        // The toasts in onPostExecute use this context.
        context=container.getContext();

            setHasOptionsMenu(true);

        progressBar =(ProgressBar) rootView.findViewById(R.id.saleProgressBar);

            adapterCatalogItems = new AdapterCatalogItems();
        RecyclerView recyclerView =(RecyclerView) rootView.findViewById(R.id.saleList);
        // Two columns. Positions in the tap handler and the adapter are indices into
        // currentCategory.products.
        gridLayoutManager =new GridLayoutManager(getActivity(),2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapterCatalogItems);
            // The reported position indexes currentCategory.products as it stands at the moment of
            // the tap.
            recyclerView.addOnItemTouchListener(new RecyclerClickListener(rootView.getContext(), new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Catalog mode passes the indices plus a JSON string such as {"ART":"..."} as the
                // product string. The other mode passes the article directly.
                if (catalog){
                    JSONObject jsonObject=new JSONObject();
                    try {
                        jsonObject.put("ART",currentCat().products.get(position).article);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myIventListener.ClickProduct(idCat, idSubCat, position, nameCatalog, String.valueOf(jsonObject));}
                else
                {
                    // In this mode currentCategory is the single subcategory built in onCreate.
                    myIventListener.ClickProduct(currentCategory.products.get(position).article,nameCatalog);
                }
            }
        }));
        // The request runs only for a resolved subcategory, because GetProduct reads
        // currentCategory.id without checking it.
        if (currentCategory!=null){new GetProduct().execute();}
        else{

            Toast.makeText(getActivity(), "Перезайдите на экран Каталог", Toast.LENGTH_LONG).show();
        }
        return rootView;
    }

        /**
         * Accessor used by the tap handler and onBindViewHolder. It returns the field itself, so
         * it is null in the same cases.
         */
        Category.SubCategory currentCat(){
        return currentCategory;
        }

//-----------------------------------------REcyclerView-----------------------------------------------------
    public class AdapterCatalogItems extends RecyclerView.Adapter<AdapterCatalogItems.MyHolder>{

    /**
     * Keeps the card's views so that binding doesn't repeat findViewById.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        TextView name,subname,price,family,newProduct;
        ImageView image;
        Button favoriteButton;
        RelativeLayout priceLayout;

        public MyHolder(View itemView) {
            super(itemView);
            newProduct=(TextView)itemView.findViewById(R.id.newProductTextView);
            favoriteButton=(Button)itemView.findViewById(R.id.favoriteButton);
            image=(ImageView)itemView.findViewById(R.id.card_view_image);
            name=(TextView)itemView.findViewById(R.id.card_view_name);
            subname=(TextView)itemView.findViewById(R.id.card_view_subname);
            family=(TextView)itemView.findViewById(R.id.card_view_label_family);
            price=(TextView)itemView.findViewById(R.id.card_view_price);
            priceLayout=(RelativeLayout)itemView.findViewById(R.id.price_layout);
        }


    }

            @Override
        public AdapterCatalogItems.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sale, parent, false);

            return new MyHolder(v);
        }

            @Override
            public void onBindViewHolder(MyHolder holder, final int position) {
                // Reads the live list. onPostExecute changes that list only on the UI thread,
                // which keeps positions consistent with getItemCount.
                final ProductCatalog item = currentCat().products.get(position);
                holder.name.setText(item.name);
                holder.price.setText(item.price +" "+User.getCurrency());
                // Both branches set background and padding because holders are recycled; without
                // the else branch, a reused card would keep the sale background.
                if (item.yellow) {
                    float scale = getResources().getDisplayMetrics().density;
                    // Converts 7 dp to pixels with rounding. At density 2.0 the value is
                    // 7*2+0.5=14.5, cast to 14; at 1.5 it is 10.5+0.5=11.0, giving 11.
                    int dpAsPixels = (int) (7 * scale + 0.5f);
                    holder.priceLayout.setBackgroundResource(R.drawable.item_price_sale_background);
                    holder.priceLayout.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                }
                else {
                    holder.priceLayout.setBackground(null);
                    holder.priceLayout.setPadding(0, 0, 0, 0);
                }
                holder.subname.setText(item.subName);
                if (item.ikeaFamily) holder.family.setVisibility(View.VISIBLE);
                else holder.family.setVisibility(View.GONE);
                // Images load only for the three listed vendor strings. For any other vendor the
                // ImageView is left untouched, so a recycled holder keeps the image it already
                // had.
                switch (item.vendor){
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
                        break;}
                holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                if (item.isNew) holder.newProduct.setVisibility(View.VISIBLE);
                else holder.newProduct.setVisibility(View.GONE);





            }

            @Override
            public int getItemCount() {
            // Reports zero items while the subcategory is unresolved, so the adapter never binds
            // against a null currentCat().
            if (currentCategory!=null) return currentCat().products.size();
            else return 0;}
}
//--------------------------------------Загрузка товаров-------------------------------------
        public class GetProduct extends AsyncTask<String, Void, Boolean> {
            // Filled on the worker thread; the grid's list takes it only in onPostExecute, on the
            // UI thread, so a layout pass never sees the list change under it.
            List<ProductCatalog> loaded = new ArrayList<>();
            /**
             * Filled only from an error response's errorno and errortext; code stays 0 on success.
             */
            String errortext ="";
            int code=0;
            @Override
            protected Boolean doInBackground(String... strings) {

                HttpsURLConnection urlConnection = null;
                try {
                    // Maps the sort label from the shared filter to the API's sort value. An
                    // unknown label keeps "none".
                    String sort ="none";
                    switch (User.productsFilter.sorting){
                        case "по популярности":
                            sort="none";
                            break;
                        case "по названию":
                            sort="name";
                            break;
                        case "по цене":
                            sort="price";
                            break;
                        case "по новинкам":
                            sort="newest";
                            break;
                            default:
                    }
                    String color =User.productsFilter.color;
                    // The placeholder label means no color, sent as an empty string.
                    if (color.equals("не выбрана")) color="";
                    // The query carries the subcategory id, the user's city key, the catalog name,
                    // the price bounds (empty after onCreate's reset), the sort and the color.
                    URL url = new URL(ApiConfig.CatalogGetProducts( Integer.toString(currentCategory.id),
                            User.city.key, nameCatalog,User.productsFilter.pricemin,
                            User.productsFilter.pricemax,sort,color));
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    // Lines are joined without separators, which JSON parsing doesn't need.
                    StringBuffer sb = new StringBuffer();
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String rawString;
                    while ((rawString = in.readLine()) != null) {
                        sb.append(rawString);
                    }
                    JSONObject jsonObjectall = new JSONObject(sb.toString());

                    // A present errorno marks a failed request; otherwise the numbered entries are
                    // products.
                    if (jsonObjectall.isNull("errorno")){
                        // товары приходят под ключами "0", "1", ... до первого отсутствующего
                        for (int i = 0; jsonObjectall.isNull(Integer.toString(i)) == false; i++) {
                            JSONObject item = jsonObjectall.getJSONObject(Integer.toString(i));
                            // For the catalog named in this comparison, IS_NEW is also read and
                            // compared with "1"; other catalogs use the shorter constructor.
                            // YELLOW equal to "Y" and a non-null OLD_PRICE become boolean
                            // arguments.
                            if("IKEA".equals(nameCatalog)) {loaded.add(new ProductCatalog(item.getString("NAME"), item.getString("SUBNAME"), item.getString("PRICE"),
                                    item.getString("ART"),item.getString("PHOTO"),item.getString("YELLOW").equals("Y") ,!item.isNull("OLD_PRICE"),item.getString("VENDOR"),item.getString("IS_NEW").equals("1")));}
                            else {loaded.add(new ProductCatalog(item.getString("NAME"), item.getString("SUBNAME"), item.getString("PRICE"),
                                    item.getString("ART"),item.getString("PHOTO"),item.getString("YELLOW").equals("Y") ,!item.isNull("OLD_PRICE"),item.getString("VENDOR")));}
                        }
                        // The result has three states: true means products were parsed, false
                        // means a server error held in code and errortext, and null (below) means
                        // a network or JSON failure.
                        return true;
                    }
                    else {
                        code =jsonObjectall.getInt("errorno");
                        errortext =(jsonObjectall.isNull("errortext"))?"":jsonObjectall.getString("errortext");
                        return false;}
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // null marks a connection or parse failure, which onPostExecute treats as a
                    // lost connection.
                    return null;
                } finally { if (urlConnection != null) urlConnection.disconnect(); }
            }
            @Override
            protected void onPostExecute(Boolean response) {
                super.onPostExecute(response);
                // Drops the result once the fragment is detached, since getActivity and
                // getResources need it attached.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // MainActivity.disconnect handles the lost connection; the list and grid keep
                // their previous contents.
                if (response==null) {MainActivity.disconnect(getActivity());}
                else {
                    // The list is replaced in both cases, so an error response leaves the grid
                    // empty rather than showing the previous results.
                    currentCategory.products.clear();
                    currentCategory.products.addAll(loaded);
                    if (response) {adapterCatalogItems.notifyDataSetChanged();
                    }
                    else { adapterCatalogItems.notifyDataSetChanged();
                // Error code 204 gets the empty-category message; any other errorno value shows
                // the generic error string.
                if(code ==204 ) { Toast.makeText(context, "В данной категории на данный момент товары отсутствуют", Toast.LENGTH_LONG).show();}
                else { Toast.makeText(context, getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();}

            }
                }
            }
        }
    //---------------------------------------Интерфейс ----------------------------------------
    public interface IventClickProduct {
        /**
         * Host callbacks. Of these, only ClickMainCatalog, both ClickProduct overloads and
         * ClickFilter are called from this fragment.
         */
        void  ClickMainCategory(int idCategory);
        void  ClickMainCatalog();
        /**
         * productString is the JSON string built in onItemClick.
         */
        void  ClickProduct(int id,int idSub, int position,String nameCatalog,String productString);
        void  ClickProduct(String article,String nameCatalog);
        void  ClickProductSearchResult(int position,String nameCatalog);
        void  ClickProductSale(int position);
        void  ClickFilter(int id);
    }


}
