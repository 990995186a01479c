/*
 * Keeps the whole app session in static fields: login data, city, basket, catalog lists, filters
 * and a countdown. setTimer starts a java.util.Timer whose task counts timerMils down once a
 * second and signals FragmentMainInfo.handlerTimer so that screen can redraw. UserExit resets the
 * login and basket state.
 */
package com.example.ikea.vamdodoma.object;

import com.example.ikea.vamdodoma.fragment.main.FragmentMainInfo;
import com.example.ikea.vamdodoma.model.Bank;
import com.example.ikea.vamdodoma.model.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class User {

    public static Basket basket;
    public static City city;
    public static boolean auth;
    public static String token;
    public static String email;
    public static String phone;
    public static String name;
    public static String DATA;
    public static String PLACE;
    public static ProductsFilter productsFilter = new ProductsFilter();
    public static List<Order> Orders = new ArrayList<>();
    public static List<Category> Category = new ArrayList<>();
    public static List<MainCategory> mainCategory = new ArrayList<>();
    public static Category searchResult = new Category("Результаты поиска");
    public static Category saleCat = new Category("Акции и скидки");
    public static Category mainProductsCategory = new Category("Главная");
    public static boolean openBasket = false;
    public static boolean loadDetailInfo;
    public static List<Bank> banks;
    public static String currency;
    public static Map<String, String> pullInfoText = new HashMap<>();
    public static long timerMils;
    public static String HOME;
    public static String SELF;
    public static String urlImageProductEmpty = "https://shop.example/_images/style/empty_product.png";
    public static String version = "7.0.8";

    /**
     * A new Timer starts only while timerMils is 0. Otherwise the call just replaces the remaining
     * milliseconds and the running timer keeps ticking. The timer stops when it reaches 0.
     */
    public static void setTimer(long mSec) {
        if (timerMils == 0L) {
            timerMils = mSec;
            // A delay of 0 makes the first tick run at once, so the first second is taken off
            // immediately.
            new Timer().schedule(new UpdateTimeTask(), 0L, 1000);
        } else
            timerMils = mSec;
    }

    /**
     * Worked example: starting at 2500, the runs leave 1500, then 500, then -500, which is clamped
     * to 0 and cancels the task on the third run.
     */
    static class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so the UI is told through the handler. At zero the task
            // ends, and timerMils stays 0 so that the next setTimer starts a new timer.
            timerMils -= 1000L;
            if (timerMils <= 0L) {
                timerMils = 0L;
                cancel();
            }
            if (FragmentMainInfo.handlerTimer != null)
                FragmentMainInfo.handlerTimer.sendEmptyMessage(0);
        }
    }

    /**
     * False for null or an empty token, which is what UserExit leaves behind.
     */
    public static boolean isToken() {
        return (token != null && !token.equals(""));
    }

    /**
     * Clears the login flags, token and basket, but leaves email, phone, name, city and the
     * catalog lists untouched.
     */
    public static void UserExit() {
        loadDetailInfo = auth = false;
        token = "";
        openBasket = false;
        basket = new Basket();
    }

    /**
     * Each call adds another subcategory with id 0, so calling it twice leaves two.
     */
    public static void Init() {
        mainProductsCategory.NewSubCategory(0, "Главная");
    }

    /**
     * city must be set before this call, otherwise it throws NullPointerException.
     */
    public static String getCityKey() {
        return city.key;
    }

    /**
     * Null or "RUR" gives ₽; any other currency code gives ₸.
     */
    public static String getCurrency() {
        if (currency != null) {
            if (currency.equals("RUR"))
                return "₽";
            else
                return "₸";
        } else return "₽";
    }
}
