/*
 * Builds complete GET request URLs for the shop's backend as plain strings: each static method
 * appends an endpoint name and its query pairs to URLAPI. Values supplied by the caller pass
 * through enc, so reserved characters inside a value cannot split the query. Nothing is sent from
 * here; callers hand the returned string to their own HTTP client. Device and OS details are read
 * from Build once, when the class loads. The methods that depend on the vendor pick an endpoint
 * from the vendor code and return an empty string for an unrecognized one.
 */
package com.example.ikea.vamdodoma.api;

import android.net.Uri;
import android.os.Build;

public class ApiConfig {
    /**
     * Ends in a slash, so each builder can append the endpoint name directly, e.g. URLAPI +
     * "user.getInfo?token=" + enc(token).
     */
    static final String URLAPI = "https://shop.example/api/";
    /**
     * Evaluated once at class load from Build; it contains a space between manufacturer and model,
     * which is why UserGetBasket passes it through enc.
     */
    static final String DEVICE = Build.MANUFACTURER + " " + Build.MODEL;
    /**
     * Sent without encoding by UserGetBasket and GetClosestDelivery, since it is a fixed value
     * made only of plain letters.
     */
    static final String OS = "android";
    static final String OSVERSION = Build.VERSION.RELEASE;
    /**
     * These image base prefixes are public and end in a slash, so a relative image path can be
     * appended straight to them.
     */
    public static final String URLDETAILIMAGE = "http://www.ikea.com/ru/ru/images/products/";
    public static final String URLIMAGE = "http://www.ikea.com/PIAimages/";
    public static final String URLIMAGE_OBI = "https://images.obi.ru/product/RU/400x400/";

    /**
     * Percent-encodes one query value with Uri.encode, leaving letters, digits and a few
     * unreserved marks unchanged; for example "a b&c" becomes "a%20b%26c", so an ampersand inside
     * a value cannot start a new parameter.
     */
    private static String enc(String value) {
        return Uri.encode(value);
    }

    /**
     * The device parameter here is the literal "android", not the DEVICE manufacturer and model
     * string, and the same holds in UserCheckSMS, UserSavePassword and GetTokenAndVersionApi.
     */
    public static String UserCheckAuth(String login, String pass, String token, String firetoken, String city){
        return URLAPI + "user.checkAuth?login=" + enc(login) + "&pass=" + enc(pass) + "&token=" + enc(token) + "&firetoken=" + enc(firetoken) + "&device=" + "android" + "&city=" + enc(city);
    }

    public static String UserGetInfo(String token){
        return URLAPI + "user.getInfo?token=" + enc(token);
    }

    public static String UserRespondSMS(String name, String email, String phone, String token){
        return URLAPI + "user.respondSMS?name=" + enc(name) + "&email=" + enc(email) + "&phone=" + enc(phone) + "&token=" + enc(token);
    }

    public static String UserCheckSMS(String code, String token, String firetoken, String city){
        return URLAPI + "user.checkSMS?code=" + enc(code) + "&token=" + enc(token) + "&firetoken="+ enc(firetoken)+"&device="+"android"+"&city="+enc(city);
    }

    public static String UserGetOrders(String token){
        return URLAPI + "user.getUserOrders?token=" + enc(token);
    }

    public static String UserGetSalt(String phone){
        return URLAPI + "user.getSalt?phone="+ enc(phone);
    }

    public static String OrderGetProductsByOrder(String order, String token){
        return URLAPI + "order.getProductsByOrder?order=" + enc(order) + "&token=" + enc(token);
    }

    public static String CatalogGetSales(String city, String size, String page){
        return URLAPI + "catalog.getSales?city=" + enc(city) + "&size=" + enc(size) + "&page=" + enc(page);
    }

    /**
     * Maps the vendor code to its own top-category endpoint. The vendor is appended without enc,
     * and that line is reached only on an exact match with one of the three literals. A null
     * vendor makes the string switch throw NullPointerException, and any other code falls through
     * to the empty-string return, so callers must check for "" before requesting.
     */
    public static String CatalogTopCategories(String vendor) {
        switch (vendor){
            case ("IKEA"):
                return URLAPI + "catalog.getTopCategoriesNew?vendor=" + vendor;
            case ("OBI"):
                return URLAPI + "catalog.getTopCategoriesOBI?vendor=" + vendor;
            case ("ZARAHOME"):
                return URLAPI + "catalog.getTopCategoriesZara?vendor=" + vendor;
        }
        return "";
    }

    public static String CatalogGetCats(String city){
        return URLAPI + "app.getCatsIkea?city=" + enc(city);
    }

    /**
     * Only the IKEA endpoint receives the price range, sorting and color filters; for OBI and
     * ZARAHOME those arguments are accepted but left out of the URL. Matching is case-sensitive,
     * so "ikea" yields "" like any unknown vendor.
     */
    public static String CatalogGetProducts(String parent, String city, String vendor, String pricemin, String pricemax, String sorting, String color){
        switch (vendor){
            case ("IKEA"):
                return URLAPI + "catalog.getProductsikea?parent=" + enc(parent) + "&city=" + enc(city)  + "&pricemin=" + enc(pricemin) + "&pricemax="+ enc(pricemax) + "&sorting=" + enc(sorting) + "&color=" + enc(color);
            case ("OBI"):
                return URLAPI + "catalog.getProductsOBI?parent=" + enc(parent) + "&city=" + enc(city);
            case ("ZARAHOME"):
                return URLAPI + "catalog.getProductsZara?parent=" + enc(parent) + "&city=" + enc(city);
        }
        return "";
    }

    /**
     * Alongside the token, this request carries the encoded device string, the OS literal and the
     * encoded OS release taken from Build.
     */
    public static String UserGetBasket(String token){
        return URLAPI + "user.getBasket?token=" + enc(token) + "&device=" + enc(DEVICE) + "&os=" + OS + "&osversion=" + enc(OSVERSION);
    }

    /**
     * Same query shape as UserAddBasket; only the endpoint differs (updateToBasket versus
     * addToBasket).
     */
    public static String UpdateToBasket (String token, String art, String count, String comment){
        return URLAPI + "user.updateToBasket?token=" + enc(token) + "&art=" + enc(art) + "&count=" + enc(count) + "&comment=" + enc(comment);
    }

    public static String UserChangeDelivery(String token, String id){
        return URLAPI + "user.changeDelivery?token=" + enc(token) + "&id=" + enc(id);
    }

    public static String UserChangeUTP(String token, String type){
        return URLAPI + "user.changeUTP?token=" + enc(token) + "&type=" + enc(type);
    }

    public static String UserChangeElevator(String token, String flag){
        return URLAPI + "user.changeElevator?token=" + enc(token) + "&flag=" + enc(flag);
    }

    public static String UserChangeElevatorType(String token, String type, String count){
        return URLAPI + "user.changeElevatorType?token=" + enc(token) + "&type=" + enc(type) + "&count=" + enc(count);
    }

    public static String UserAddBasket(String token, String art, String count, String comment) {
        return URLAPI + "user.addToBasket?token=" + enc(token) + "&art=" + enc(art) + "&count=" + enc(count) + "&comment=" + enc(comment);
    }

    public static String UserCreateOrder(String token, String addr){
        return URLAPI + "user.createOrder?token=" + enc(token) + "&addr=" + enc(addr);
    }

    public static String CatalogFind(String query, String city){
        return URLAPI + "catalog.find?query=" + enc(query) + "&city=" + enc(city);
    }

    public static String FirebaseChangePushToken(String token, String push_token){
        return URLAPI + "firebase.changePushToken?token=" + enc(token) + "&push_token=" + enc(push_token);
    }

    /**
     * Sends fixed gettoken=Y and version=1 flags and takes no user token, only the push token and
     * the city.
     */
    public static String GetTokenAndVersionApi(String firetoken, String city){
        return URLAPI + "app.getVersionApi?gettoken=" + "Y" + "&version=" + "1" + "&firetoken=" + enc(firetoken) + "&device=" + "android" + "&city=" + enc(city);
    }

    public static String GetClosestDelivery(String token){
        return URLAPI + "app.getClosestDelivery?token=" + enc(token) + "&os=" + OS;
    }

    /**
     * The parameter order (token, phone) differs from the query order, where phone comes first;
     * callers must still pass the token first.
     */
    public static String UserResetPassword (String token, String phone){
        return URLAPI + "user.resetPassword?phone=" + enc(phone) + "&token=" + enc(token);
    }

    public static String UserSavePassword(String token, String firetoken, String password, String code, String city){
        return URLAPI + "user.savePassword?code=" + enc(code) + "&token=" + enc(token) + "&password=" + enc(password) + "&firetoken=" + enc(firetoken) + "&device=" + "android" + "&city=" + enc(city);
    }

    public static String GetInformation(String code, String token){
        return URLAPI + "app.getInformation?code=" + enc(code) + "&token=" + enc(token);
    }

    public static String SavePayOrder(String token, String order_num, String bank, String sum, String fio){
        return URLAPI + "user.savePayOrder?token=" + enc(token) + "&order_num=" + enc(order_num) + "&bank=" + enc(bank) + "&sum=" + enc(sum) + "&fio=" + enc(fio);
    }

    public static String RemoveOrder(String token, String order){
        return URLAPI + "user.removeOrder?token=" + enc(token) + "&order=" + enc(order);
    }

    public static String SetReview(String token, String order, String text){
        return URLAPI + "review.setReview?token=" + enc(token) + "&order=" + enc(order) + "&text=" + enc(text);
    }

    public static String GetCurrency(String city){
        return URLAPI + "app.getCurrency?city=" + enc(city);
    }

    public static String SetPromo(String token, String code){
        return URLAPI + "user.setPromo?token=" + enc(token) + "&code=" + enc(code);
    }

    public static String GetCity(String city){
        return URLAPI + "app.getCity?city=" + enc(city);
    }

    public static String GetColors(String parent){
        return URLAPI + "catalog.getIkeaCategoryColors?parent=" + enc(parent);
    }

    /**
     * Takes no arguments and the platform is a fixed literal, so every call returns the same URL.
     */
    public static String GetVersion(){
        return URLAPI + "app.getVersion?platform=" + "android";
    }
}
