/*
 * Gson model of a city: a key, a name and two Boolean flags, filled from the annotated JSON keys
 * or set directly through the constructor, whose title argument goes into name.
 */
package com.example.ikea.vamdodoma.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class City {

    @SerializedName("KEY")
    @Expose
    public String key;

    @SerializedName("NAME")
    @Expose
    public String name;

    /**
     * Boxed Boolean, so the flag stays null when the JSON lacks this key.
     */
    @SerializedName("OBI")
    @Expose
    public Boolean isObi;

    @SerializedName("ZARAHOME")
    @Expose
    public Boolean isZara;

    public City(String key, String title, Boolean isObi, Boolean isZara) {
        this.key = key;
        this.name = title;
        this.isObi = isObi;
        this.isZara = isZara;
    }
}
