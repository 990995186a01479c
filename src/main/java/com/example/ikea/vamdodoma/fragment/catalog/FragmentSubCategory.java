package com.example.ikea.vamdodoma.fragment.catalog;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.fragment.RecyclerClickListener;
import com.example.ikea.vamdodoma.object.Category;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One level of a vendor's catalog tree. The first level is User.Category.get(idCat)'s
 * subcategories (isNewSubCategories false); deeper levels come as a node's
 * {"ID","NAME","SUBSECTIONS"} JSON text (isNewSubCategories true) and list its SUBSECTIONS.
 * A tap on a node with SUBSECTIONS opens the next level; a tap on a leaf opens its products in
 * FragmentCatalogItem.
 */
public class FragmentSubCategory extends Fragment {

    int idCat;
    String nameCatalog;
    Boolean isNewSubCategories;
    String subCategoryString;

    String title = "";
    List<Category.SubCategory> subCategories = new ArrayList<>();

    IventSubCategory iventSubCategory;
    IventCategoryIvent iventCategoryIvent;

    //-----------------------------------------Создания Фрагмета-----------------------------------------------
    /**
     * idCat is the index in User.Category, vendor is "IKEA", "OBI" or "ZARAHOME". subCategoryString
     * is read only when isNewSubCategories is true.
     */
    public static FragmentSubCategory newInstance(int idCat, String vendor, Boolean isNewSubCategories, String subCategoryString) {
        Bundle args = new Bundle();
        args.putInt("idCat", idCat);
        args.putString("nameCatalog", vendor);
        args.putBoolean("isNewSubCategories", isNewSubCategories);
        args.putString("subCategoryString", subCategoryString);

        FragmentSubCategory fragment = new FragmentSubCategory();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException.
        iventSubCategory = (IventSubCategory) activity;
        iventCategoryIvent = (IventCategoryIvent) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        idCat = getArguments().getInt("idCat");
        nameCatalog = getArguments().getString("nameCatalog");
        isNewSubCategories = getArguments().getBoolean("isNewSubCategories");
        subCategoryString = getArguments().getString("subCategoryString");

        if (isNewSubCategories) {
            try {
                JSONObject node = new JSONObject(subCategoryString);
                title = node.getString("NAME");
                JSONArray children = node.getJSONArray("SUBSECTIONS");
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.getJSONObject(i);
                    JSONArray deeper = child.optJSONArray("SUBSECTIONS");
                    subCategories.add(new Category.SubCategory(child.getInt("ID"), child.getString("NAME"), deeper != null ? deeper : new JSONArray()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (idCat < User.Category.size()) {
            title = User.Category.get(idCat).name;
            subCategories = User.Category.get(idCat).subCategories;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sub_category, container, false);

        ((TextView) rootView.findViewById(R.id.subCategoryTitle)).setText(title);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.subCategoryList);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new AdapterSubCategory());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.addOnItemTouchListener(new RecyclerClickListener(rootView.getContext(), new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position < 0 || position >= subCategories.size()) return;
                Category.SubCategory item = subCategories.get(position);
                String node = nodeString(item);
                if (node == null) return;
                if (hasChildren(item)) {
                    iventCategoryIvent.ClickCat(idCat, nameCatalog, true, node);
                } else if (isNewSubCategories) {
                    iventSubCategory.ClickSubCat(idCat, position, nameCatalog, true, node);
                } else {
                    // FragmentCatalogItem finds this one as User.Category.get(idCat).subCategories.get(position).
                    iventSubCategory.ClickSubCat(idCat, position, nameCatalog, false, "");
                }
            }
        }));

        // The tree lives in User.Category, which is empty again when the app was restarted on this
        // screen.
        if (!isNewSubCategories && idCat >= User.Category.size())
            Toast.makeText(getActivity(), "Перезайдите на экран Каталог", Toast.LENGTH_LONG).show();
        return rootView;
    }

    static boolean hasChildren(Category.SubCategory item) {
        return item.subCategoriesJson != null && item.subCategoriesJson.length() > 0;
    }

    /**
     * The node as the {"ID","NAME","SUBSECTIONS"} text that the next level and FragmentCatalogItem
     * read.
     */
    static String nodeString(Category.SubCategory item) {
        try {
            JSONObject node = new JSONObject();
            node.put("ID", item.id);
            node.put("NAME", item.name);
            node.put("SUBSECTIONS", item.subCategoriesJson != null ? item.subCategoriesJson : new JSONArray());
            return node.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    //-----------------------------------------REcyclerView-----------------------------------------------------
    public class AdapterSubCategory extends RecyclerView.Adapter<AdapterSubCategory.MyHolder> {

        class MyHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView arrow;

            public MyHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.subCategoryItemName);
                arrow = (TextView) itemView.findViewById(R.id.subCategoryItemArrow);
            }
        }

        @Override
        public AdapterSubCategory.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_category, parent, false);
            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            Category.SubCategory item = subCategories.get(position);
            holder.name.setText(item.name);
            // The arrow marks a node that opens a further level rather than products.
            holder.arrow.setVisibility(hasChildren(item) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return subCategories.size();
        }
    }

    //---------------------------------------Интерфейс ----------------------------------------
    public interface IventSubCategory {
        /**
         * Opens the products of a leaf: FragmentCatalogItem.newInstance(idCat, idSubCat, vendor,
         * isNewSubCategories, subCategoryString). With isNewSubCategories false the leaf is
         * User.Category.get(idCat).subCategories.get(idSubCat); with true it is the
         * {"ID","NAME","SUBSECTIONS"} text.
         */
        void ClickSubCat(int idCat, int idSubCat, String vendor, Boolean isNewSubCategories, String subCategoryString);
    }

    public interface IventCategoryIvent {
        /**
         * Opens the next level below the node given as {"ID","NAME","SUBSECTIONS"} text. Same
         * member as FragmentCatalog.MyCategoryIvent.
         */
        void ClickCat(int idCat, String vendor, Boolean isNewSubCategories, String subCategoryString);
    }
}
