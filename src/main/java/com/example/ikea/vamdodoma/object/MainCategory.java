/*
 * Plain value for one entry of the main list; the constructor takes id fourth, after name, price
 * and image URL.
 */
package com.example.ikea.vamdodoma.object;

public class MainCategory {
    public String id;
    public String name;
    public String price;
    public String urlImage;
    public boolean hit;

    public MainCategory(String name, String price, String urlImage, String id, boolean hit) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.urlImage = urlImage;
        this.hit = hit;
    }
}
