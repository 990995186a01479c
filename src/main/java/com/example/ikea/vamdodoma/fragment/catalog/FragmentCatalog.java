package com.example.ikea.vamdodoma.fragment.catalog;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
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
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.RecyclerClickListener;
import com.example.ikea.vamdodoma.object.Category;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.DividerItemDecoration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Top categories of one vendor's catalog. The tree is loaded once per fragment and kept in
 * User.Category: one Category(NAME) per top category, with one SubCategory(ID, NAME, SUBSECTIONS)
 * per child. A tap on a category with children opens its subcategory list; a category without
 * children opens its products directly.
 */
public class FragmentCatalog extends Fragment {

    String nameCatalog;
    /**
     * The top categories as the reply gave them, in the order of User.Category. Read for the ID of
     * a top category that has no children.
     */
    JSONArray topCategories;
    boolean loaded = false;

    AdapterCategory adapterCategory;
    ProgressBar progressBar;
    MyCategoryIvent myCategoryIvent;
    FragmentSubCategory.IventSubCategory iventSubCategory;

    //-----------------------------------------Создания Фрагмета-----------------------------------------------
    /**
     * vendor is "IKEA", "OBI" or "ZARAHOME".
     */
    public static FragmentCatalog newInstance(String vendor) {
        Bundle args = new Bundle();
        args.putString("nameCatalog", vendor);

        FragmentCatalog fragment = new FragmentCatalog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MyCategoryIvent and FragmentSubCategory.IventSubCategory,
        // or these casts throw ClassCastException.
        myCategoryIvent = (MyCategoryIvent) activity;
        iventSubCategory = (FragmentSubCategory.IventSubCategory) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nameCatalog = getArguments().getString("nameCatalog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.catalogTitle);
        title.setText(getString(R.string.catalog_title, "ZARAHOME".equals(nameCatalog) ? "ZARA HOME" : nameCatalog));
        progressBar = (ProgressBar) rootView.findViewById(R.id.catalogProgressBar);

        adapterCategory = new AdapterCategory();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.catalogList);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapterCategory);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.addOnItemTouchListener(new RecyclerClickListener(rootView.getContext(), new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (!loaded || position < 0 || position >= User.Category.size()) return;
                if (User.Category.get(position).subCategories.size() > 0) {
                    myCategoryIvent.ClickCat(position, nameCatalog, false, "");
                } else {
                    // A top category without children is itself the product list.
                    try {
                        JSONObject top = topCategories.getJSONObject(position);
                        JSONObject node = new JSONObject();
                        node.put("ID", top.getInt("ID"));
                        node.put("NAME", top.getString("NAME"));
                        node.put("SUBSECTIONS", new JSONArray());
                        iventSubCategory.ClickSubCat(position, 0, nameCatalog, true, node.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));

        // Coming back from a subcategory keeps the tree already loaded by this fragment.
        if (loaded) progressBar.setVisibility(View.GONE);
        else new GetCategories().execute(ApiConfig.CatalogTopCategories(nameCatalog));
        return rootView;
    }

    //-----------------------------------------REcyclerView-----------------------------------------------------
    public class AdapterCategory extends RecyclerView.Adapter<AdapterCategory.MyHolder> {

        class MyHolder extends RecyclerView.ViewHolder {
            TextView name;

            public MyHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.catalogItemCategoryName);
            }
        }

        @Override
        public AdapterCategory.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog, parent, false);
            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            holder.name.setText(User.Category.get(position).name);
        }

        @Override
        public int getItemCount() {
            // Until this fragment's load ends, User.Category may hold another vendor's tree.
            return loaded ? User.Category.size() : 0;
        }
    }

    //--------------------------------------Загрузка категорий-------------------------------------
    /** GETs the link and returns its JSON reply: an array, or an object (an error with errorno). */
    static Object getReply(String link) throws IOException, JSONException {
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(link).openConnection();
        try {
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            StringBuffer sb = new StringBuffer();
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String rawString;
            while ((rawString = in.readLine()) != null) {
                sb.append(rawString);
            }
            return new JSONTokener(sb.toString()).nextValue();
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Returns true on a list of categories, false on a reply with errorno, and null on a network or
     * JSON failure. The tree is parsed into a new list on the worker thread and put into
     * User.Category only in onPostExecute, on the UI thread.
     */
    public class GetCategories extends AsyncTask<String, Void, Boolean> {
        List<Category> categories = new ArrayList<>();
        JSONArray array;
        int code = 0;

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // The categories come as an array; an error comes as an object with errorno.
                Object reply = getReply(strings[0]);
                if (reply instanceof JSONObject) {
                    code = ((JSONObject) reply).getInt("errorno");
                    return false;
                }
                array = (JSONArray) reply;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject top = array.getJSONObject(i);
                    Category category = new Category(top.getString("NAME"));
                    JSONArray children = top.optJSONArray("SUBSECTIONS");
                    if (children != null) {
                        for (int j = 0; j < children.length(); j++) {
                            JSONObject child = children.getJSONObject(j);
                            JSONArray deeper = child.optJSONArray("SUBSECTIONS");
                            category.NewSubCategory(child.getInt("ID"), child.getString("NAME"), deeper != null ? deeper : new JSONArray());
                        }
                    }
                    categories.add(category);
                }
                return true;
            } catch (JSONException | IOException | ClassCastException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            // The fragment may have been left before the reply came.
            if (getActivity() == null) return;
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                MainActivity.disconnect(getActivity());
            } else if (response) {
                User.Category.clear();
                User.Category.addAll(categories);
                topCategories = array;
                loaded = true;
                adapterCategory.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
            }
        }
    }

    //---------------------------------------Интерфейс ----------------------------------------
    public interface MyCategoryIvent {
        /**
         * Opens the subcategory list of User.Category.get(idCat) (isNewSubCategories false,
         * subCategoryString ""), or of the node given as {"ID","NAME","SUBSECTIONS"} JSON text
         * (isNewSubCategories true). vendor is "IKEA", "OBI" or "ZARAHOME".
         */
        void ClickCat(int idCat, String vendor, Boolean isNewSubCategories, String subCategoryString);
    }
}
