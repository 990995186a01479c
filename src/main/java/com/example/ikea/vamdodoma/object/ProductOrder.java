/*
 * Plain value for one line of a past order; price, quantity and sum are separate ints set by the
 * caller, and nothing checks that sum equals price times quantity.
 */
package com.example.ikea.vamdodoma.object;

public class ProductOrder {

    public String name;
    public String articul;
    public int price;
    public int quantity;
    public int sum;
    public String urlImage;
    public String vendor;

    public ProductOrder(String name, String articul, int price, int quantity, int sum, String urlImage, String vendor) {
        this.name = name;
        this.articul = articul;
        this.price = price;
        this.quantity = quantity;
        this.sum = sum;
        this.urlImage = urlImage;
        this.vendor = vendor;
    }

}
