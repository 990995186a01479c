/*
 * Holds the cart state in one mutable object, with money values kept both as formatted strings and
 * as ints. Products, delivery options and lift options are built through the newX methods, because
 * their inner-class constructors are package-private and need a Basket instance. The getSelected
 * methods turn the selected flags back into list indexes.
 */
package com.example.ikea.vamdodoma.object;

import java.util.ArrayList;
import java.util.List;

public class Basket {

    public String sumFormated = "0";
    public String sumDeliveryFormated;
    public String sumDeliveryADDFormated;
    public String sumDeliveryElevatorFormated;
    public String sumTotalFormated;
    public String floorText = "";
    public String elevatorCount = "0";
    public List<Products> productsList = new ArrayList<>();
    /**
     * The capacity of 2 is only an initial size; more options can still be added.
     */
    public List<Deliverys> deliveryses = new ArrayList<>(2);
    public List<Lifts> lifts = new ArrayList<>(2);
    public String currentParcent;
    public String maxParcent;
    public String utpParcent;
    public String UTP_TEXT;
    public boolean minParcent;
    public String promoValue;
    public String promoSumFormated;
    public String promoCode;
    public String helpText;
    public String statusText;
    public int sum;
    public int sumDelivery;
    public int sumDeliveryADD;
    public int sumTotal;
    public boolean NEED_FLOOR;

    /**
     * Only the exact text "Y" sets the flag; any other value clears it, and null throws
     * NullPointerException.
     */
    public void setMinParcent(String text) {
        minParcent = text.equals("Y");
    }

    public void newProduct(String articul, String name, String sub_name, int count, String price_formated, String sum_formated, String availability, String availabilityText, String comment, String urlImage, String vendor) {
        productsList.add(new Products(articul, name, sub_name, count, price_formated, sum_formated, availability, availabilityText, comment, urlImage, vendor));
    }

    public void newDeliveryes(String[] text, int id, boolean selected, String code) {
        deliveryses.add(new Deliverys(text, id, selected, code));
    }

    public void newLifts(String text, String type, boolean sel) {
        lifts.add(new Lifts(text, type, sel));
    }

    /**
     * Returns the index of the first option marked selected; with none selected, or an empty list,
     * it returns 0, so callers get index 0 even when no element exists.
     */
    public int getSelectedDeliver() {
        for (int i = 0; i < deliveryses.size(); i++) {
            if (deliveryses.get(i).selected)
                return i;
        }
        return 0;
    }

    /**
     * Same rule as getSelectedDeliver, applied to the lift options.
     */
    public int getSelectedLift() {
        for (int i = 0; i < lifts.size(); i++) {
            if (lifts.get(i).selected)
                return i;
        }
        return 0;
    }

    public boolean isShowSelectElivator() {
        return NEED_FLOOR;
    }

    public Basket() {
    }

    public class Products {
        public String articul;
        public String name;
        public String subName;
        public int count;
        public String priceFormated;
        public String sum_formated;
        public String availabilityText;
        public String comment;
        public String urlImage;
        public String vendor;
        public Availability enumAvailability;

        Products(String articul, String name, String sub_name, int count, String price_formated, String sum_formated, String availability, String availabilityText, String comment, String urlImage, String vendor) {
            this.articul = articul;
            this.name = name;
            this.subName = sub_name;
            this.count = count;
            this.priceFormated = price_formated;
            this.sum_formated = sum_formated;
            this.availabilityText = availabilityText;
            this.comment = comment;
            this.urlImage = urlImage;
            this.vendor = vendor;
            // "MEDIUM" gives Medium, "HIGH" gives High, and "LOW" or any other text gives Low; a
            // null availability throws NullPointerException, since a switch on a String needs a
            // non-null value.
            switch (availability) {
                case ("MEDIUM"):
                    enumAvailability = Availability.Medium;
                    break;
                case ("HIGH"):
                    enumAvailability = Availability.High;
                    break;
                case ("LOW"):
                default:
                    enumAvailability = Availability.Low;
            }
        }

    }

    public class Deliverys {
        public String[] text;
        public int id;
        public boolean selected;
        public String code;

        Deliverys(String[] text, int id, boolean selected, String code) {
            this.text = text;
            this.id = id;
            this.selected = selected;
            this.code = code;
        }

        /**
         * True only when code is exactly "home"; a null code throws NullPointerException.
         */
        public boolean isVisibleADD() {
            return code.equals("home");
        }
    }

    public class Lifts {
        public String text;
        public String type;
        public boolean selected;

        /**
         * The Boolean argument is unboxed into the primitive field, so passing null throws
         * NullPointerException.
         */
        Lifts(String text, String type, Boolean selected) {
            this.text = text;
            this.type = type;
            this.selected = selected;
        }
    }

    public enum Availability {
        Low,
        High,
        Medium
    }
}
