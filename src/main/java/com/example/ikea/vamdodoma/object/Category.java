/*
 * Groups products under a named category with a list of subcategories, each holding its own
 * product list and, when given, the raw JSON array it was built from. setSearchCategory reuses a
 * category for search by replacing all its subcategories with one.
 */
package com.example.ikea.vamdodoma.object;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Category {
    public String name;
    public List<SubCategory> subCategories;

    public Category(String name) {
        subCategories = new ArrayList<>();
        this.name = name;
    }

    public void NewSubCategory(int id, String name) {
        subCategories.add(new SubCategory(id, name));
    }

    public void NewSubCategory(int id, String name, JSONArray array) {
        subCategories.add(new SubCategory(id, name, array));
    }

    /**
     * Afterwards the list holds exactly one subcategory, with id -1, named after the query and
     * with an empty product list.
     */
    public void setSearchCategory(String query) {
        subCategories.clear();
        subCategories.add(new SubCategory(-1, query));
    }

    public static class SubCategory {
        public int id;
        public String name;
        public JSONArray subCategoriesJson;
        public List<ProductCatalog> products;

        public SubCategory(int id, String name) {
            products = new ArrayList<>();
            this.name = name;
            this.id = id;
        }

        public SubCategory(int id, String name, JSONArray array) {
            products = new ArrayList<>();
            this.name = name;
            this.id = id;

            subCategoriesJson = array;
        }
    }
}
