/*
 * Product list filter settings held as strings, all starting with no characters rather than null.
 */
package com.example.ikea.vamdodoma.object;

public class ProductsFilter {

    public String pricemin = "";
    public String pricemax = "";
    public String sorting = "";
    public String color = "";

    public ProductsFilter() {
    }
}
