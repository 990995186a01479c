/*
 * Gson model for one bank entry; each field is filled from the upper-case JSON key named in its
 * annotation.
 */
package com.example.ikea.vamdodoma.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bank {
    @SerializedName("KEY")
    @Expose
    public String key;

    @SerializedName("NAME")
    @Expose
    public String name;

    @SerializedName("CART")
    @Expose
    public String number;
}
