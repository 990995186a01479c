/*
 * Declares a Retrofit service in which each method maps to one GET endpoint under /api, with its
 * arguments sent as @Query parameters. Retrofit encodes those values itself, unlike the hand-built
 * URLs in ApiConfig. Each method returns a Call that the caller must execute or enqueue. City and
 * review lists come back as parsed arrays, and the other responses as raw JsonObject.
 */
package com.example.ikea.vamdodoma.api;

import com.example.ikea.vamdodoma.model.City;
import com.example.ikea.vamdodoma.model.Review;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface newApi {

    /**
     * Each path starts with "/", so it resolves against the host of the Retrofit base URL and
     * replaces any path that base URL has.
     */
    @GET("/api/app.getImage")
    Call<JsonObject> getUrlMainImage(@Query("token") String token);

    @GET("/api/app.getCities")
    Call<City[]> getListCity();

    @GET("/api/review.getReviews")
    Call<Review[]> getListReview();

    @GET("/api/order.getPayInformation")
    Call<JsonObject> getPayInformation(@Query("token") String token);

    @GET("/api/catalog.getProduct")
    Call<JsonObject> getProduct(@Query("art") String art, @Query("city") String city);

    @GET("/api/catalog.getProductIkea")
    Call<JsonObject> getProductIkea(@Query("art") String art, @Query("city") String city);

    @GET("/api/catalog.getProductOBI")
    Call<JsonObject> getProductOBI(@Query("art") String art, @Query("city") String city);

    @GET("/api/catalog.getProductZara")
    Call<JsonObject> getProductZara(@Query("art") String art, @Query("city") String city);

    @GET("/api/user.setCityToken")
    Call<JsonObject> changeCity(@Query("token") String token, @Query("city") String city);

}
