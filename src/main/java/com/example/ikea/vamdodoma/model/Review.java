/*
 * Gson model of one review as five strings, each filled from the JSON key named in its annotation;
 * the date is kept as text and never parsed here.
 */
package com.example.ikea.vamdodoma.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Review {

    @SerializedName("ANSWER")
    @Expose
    public String answer;

    @SerializedName("AUTHOR")
    @Expose
    public String author;

    @SerializedName("CITY")
    @Expose
    public String city;

    @SerializedName("DATE")
    @Expose
    public String date;

    @SerializedName("TEXT")
    @Expose
    public String text;

}
