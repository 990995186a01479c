/*
 * Holds one catalog product in two stages: the list constructors fill the summary fields, and
 * setDetailInfo later adds gallery, text blocks and other detail from a Gson JsonObject and sets
 * DetailInfo. A product built from an article alone starts with loadInfo false, which makes
 * setDetailInfo fill name, subName and price first.
 */
package com.example.ikea.vamdodoma.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ProductCatalog {

    public String name;
    public String subName;
    public String price;
    public String article;
    public String urlImage;
    public boolean yellow;
    public String vendor;
    public boolean ikeaFamily;
    /**
     * Set true only by setDetailInfo, marking that the detail fields have been read.
     */
    public boolean DetailInfo = false;
    /**
     * False only when built from an article alone, meaning name, subName and price are still
     * missing.
     */
    public boolean loadInfo = true;
    public boolean isNew;
    public String[] urlDetailImage;
    public String goodInfo;
    public String info;
    public String size;
    public String materials;
    public String color;
    public String packages;
    public String url;

    public ProductCatalog(String name, String subName, String price, String article, String urlImage, boolean yellow, boolean ikeaFamily, String vendor) {
        this.name = name;
        this.price = price;
        this.article = article;
        this.urlImage = urlImage;
        this.subName = subName;
        this.yellow = yellow;
        this.ikeaFamily = ikeaFamily;
        this.vendor = vendor;
    }

    public ProductCatalog(String name, String subName, String price, String article, String urlImage, boolean yellow, boolean ikeaFamily, String vendor, boolean isNew) {
        this.name = name;
        this.price = price;
        this.article = article;
        this.urlImage = urlImage;
        this.subName = subName;
        this.yellow = yellow;
        this.ikeaFamily = ikeaFamily;
        this.vendor = vendor;
        this.isNew = isNew;
    }

    public ProductCatalog(String article) {
        this.loadInfo = false;
        this.article = article;
    }

    public void setDetailInfo(JsonObject object) {
        // Only for article-only products; NAME, SUBNAME and PRICE must be present and non-null
        // here, because a missing key makes get return null and the chained call throws
        // NullPointerException.
        if (!loadInfo) {
            this.name = object.get("NAME").getAsString();
            this.subName = object.get("SUBNAME").getAsString();
            this.price = object.get("PRICE").getAsString();

            loadInfo = true;
        }

        // Each optional key below is copied only when present and not JSON null; absent keys keep
        // the value the field already had, so repeated calls overwrite rather than reset.
        if (object.has("GALLERY")) {
            if (!object.get("GALLERY").isJsonNull())
                urlDetailImage = jsonArrToStringArr(object.get("GALLERY").getAsJsonArray());
        }

        if (object.has("GOODINFO")) {
            if (!object.get("GOODINFO").isJsonNull())
                goodInfo = jsonArrToString(object.get("GOODINFO").getAsJsonArray());
        }

        if (object.has("INFO")) {
            if (!object.get("INFO").isJsonNull())
                info = jsonArrToString(object.get("INFO").getAsJsonArray());
        }
        if (object.has("SIZE")) {
            if (!object.get("SIZE").isJsonNull())
                size = jsonArrToString(object.get("SIZE").getAsJsonArray());
        }
        if (object.has("MATERIALS")) {
            if (!object.get("MATERIALS").isJsonNull())
                materials = jsonArrToString(object.get("MATERIALS").getAsJsonArray());
        }
        if (object.has("COLOR")) {
            if (!object.get("COLOR").isJsonNull())
                color = object.get("COLOR").getAsString();
        }
        if (object.has("PACKAGES")) {
            if (!object.get("PACKAGES").isJsonNull())
                packages = object.get("PACKAGES").getAsString();
        }
        if (object.has("URL")) {
            if (!object.get("URL").isJsonNull())
                url = object.get("URL").getAsString();
        }

        if (object.has("VENDOR")) {
            if (!object.get("VENDOR").isJsonNull())
                vendor = object.get("VENDOR").getAsString();
        }

        // Only the string "1" marks the product new; any other value sets isNew to false.
        if (object.has("IS_NEW")) {
            if (!object.get("IS_NEW").isJsonNull())
                isNew = object.get("IS_NEW").getAsString().equals("1");
        }
        DetailInfo = true;
    }

    /**
     * Appends each element followed by a newline, so ["a","b"] gives "a\nb\n" and an empty array
     * gives a string with no characters.
     */
    String jsonArrToString(JsonArray arr) {
        String string = "";
        for (JsonElement e : arr) {
            string += e.getAsString() + "\n";
        }

        return string;
    }

    /**
     * Copies each element's string value in order into an array of the same length as the JSON
     * array.
     */
    String[] jsonArrToStringArr(JsonArray arr) {
        String[] strings = new String[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            strings[i] = arr.get(i).getAsString();
        }

        return strings;
    }

}
