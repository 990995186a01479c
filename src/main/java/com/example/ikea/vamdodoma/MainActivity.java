/*
 * Runs the app's single screen: a drawer, a toolbar with a search view, and one content frame
 * whose fragments it swaps when those fragments call back through the interfaces it implements. On
 * start it either opens an intro activity (when no city is stored in preferences) or restores the
 * city and user from preferences. If no token is held, it fetches one from the server before
 * VersionCurrent shows the main screen, or a product when the launch intent carries a link. State
 * is shared through static fields of User and of this class (myMainActivity, appBarLayout, Ab,
 * tabs). Screens that end a whole flow clear the back stack first, while drill-down callbacks push
 * onto it through fragmentTransacrion; the stack depth drives both the toolbar button action and
 * the hamburger-to-arrow animation.
 */
package com.example.ikea.vamdodoma;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.basket.FragmentBasket;
import com.example.ikea.vamdodoma.fragment.basket.FragmentBasketForm2;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalog;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalogItem;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentFilter;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentProduct;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentSelectionCatalog;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentSubCategory;
import com.example.ikea.vamdodoma.fragment.city.FragmentChangeCity;
import com.example.ikea.vamdodoma.fragment.info.FragmentInfo;
import com.example.ikea.vamdodoma.fragment.main.FragmentMain;
import com.example.ikea.vamdodoma.fragment.main.FragmentMainInfo;
import com.example.ikea.vamdodoma.fragment.order.FragmentOrder;
import com.example.ikea.vamdodoma.fragment.order.FragmentOrderDetail;
import com.example.ikea.vamdodoma.fragment.pay.FragmentCashPayment;
import com.example.ikea.vamdodoma.fragment.pay.FragmentDirectTranslation;
import com.example.ikea.vamdodoma.fragment.pay.FragmentPayConfirm;
import com.example.ikea.vamdodoma.fragment.pay.FragmentPayConfirmSend;
import com.example.ikea.vamdodoma.fragment.pay.FragmentPaymentOrder;
import com.example.ikea.vamdodoma.fragment.profile.FragmentProfile;
import com.example.ikea.vamdodoma.fragment.profile.FragmentRebutPassword;
import com.example.ikea.vamdodoma.fragment.profile.FragmentRegistration;
import com.example.ikea.vamdodoma.fragment.review.FragmentReview;
import com.example.ikea.vamdodoma.fragment.review.FragmentSendReview;
import com.example.ikea.vamdodoma.fragment.search.FragmentSearchResult;
import com.example.ikea.vamdodoma.model.City;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.appinfo.Intro;
import com.example.ikea.vamdodoma.util.countBasket.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ikea.searchview.SearchView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every navigation request from the listed fragment interfaces lands in one of the callbacks
 * below, and every transaction this class makes replaces the content of R.id.flContent.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        FragmentCatalog.MyCategoryIvent,
        FragmentCatalogItem.IventClickProduct,
        FragmentSubCategory.IventSubCategory,
        FragmentSubCategory.IventCategoryIvent,
        FragmentOrder.IventOrderClick,
        FragmentProfile.IventUserAuth,
        FragmentBasket.IventClickToForm2,
        FragmentBasketForm2.IventClickOrder,
        FragmentRebutPassword.IventRegUser,
        FragmentBasketForm2.IventNotAuth,
        FragmentOrderDetail.IventOrderPay, FragmentPayConfirm.IventPayConfirm, FragmentProduct.IventClickGoToBasket, FragmentChangeCity.ChangeCity, FragmentPaymentOrder.IventPaymentOrder, FragmentDirectTranslation.IventDirectTranslation, FragmentReview.IventReview, FragmentSelectionCatalog.IventSelectionCatalog {

    /**
     * Besides following real drawer slides, this toggle's onDrawerSlide is driven directly by
     * animateToUp and animateToHome to morph the toolbar icon while the drawer stays closed.
     */
    ActionBarDrawerToggle toggle;
    /**
     * These static view references are overwritten on each onCreate, so they point at the views of
     * the most recently created instance.
     */
    public static AppBarLayout appBarLayout;
    public static ActionBar Ab;
    public static TabLayout tabs;

    DrawerLayout drawer;
    NavigationView navigationView;

    /**
     * Assigned in the constructor, so it is set before onCreate has inflated any views.
     */
    public static MainActivity myMainActivity;

    public MainActivity() {
        myMainActivity = MainActivity.this;
    }

    /**
     * Visible only while a GetIncToken request is running.
     */
    ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs = (TabLayout) findViewById(R.id.tabs);
        progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);

        // Must run after setContentView, because it looks up R.id.searchView in the inflated
        // layout.
        setSearchView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar button acts as Up (back) while the fragment back stack has entries and opens
        // the drawer at depth zero, so the same button serves both roles.
        onClickListenerActionBar =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager().getBackStackEntryCount() > 0 )
                    onBackPressed();
                else drawer.openDrawer(GravityCompat.START);
            }
        };

        setSupportActionBar(toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Each slide event refreshes the drawer header texts and the visibility of the orders and
        // reviews items before the icon is animated.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The header values come from User fields filled by GetMainInfo; until that
                // request succeeds PLACE is null and the header texts are left as they are.
                // User.city must already be set here, by vizited or before onActivityResult.
                if (User.PLACE != null){
                    ((TextView) drawerView.findViewById(R.id.navHeader_mag)).setText(User.PLACE);
                    ((TextView) drawerView.findViewById(R.id.navHeader_date)).setText(User.DATA);
                    ((TextView) drawerView.findViewById(R.id.navHeader_ToHome)).setText(User.HOME);
                    ((TextView) drawerView.findViewById(R.id.navHeader_ToPlace)).setText(User.SELF);
                    ((TextView) drawerView.findViewById(R.id.labelDeliveryCity)).setText("Доставка в " + User.city.name);
                }

                // Rechecked on every slide, so a login or logout since the drawer was last opened
                // shows up as soon as it starts to move.
                if (User.auth) {
                    itemMenuOrders.setVisible(true);
                    itemMenuReviews.setVisible(true);
                }
                else {
                    itemMenuOrders.setVisible(false);
                    itemMenuReviews.setVisible(false);
                }

                if (drawerView != navigationView) // the toggle icon is not animated while the navigation menu itself slides
                    super.onDrawerSlide(drawerView, slideOffset);
            }

            // Overridden without calling super, so the toggle's own open and close handling does
            // not run and the icon only follows onDrawerSlide calls.
            @Override
            public void onDrawerClosed(View v) {
            }

            @Override
            public void onDrawerOpened(View v) {
            }
        };
        // syncState aligns the toggle icon with the drawer's current open or closed state right
        // after registration.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // onDrawerSlide dereferences these two items, so they must be assigned before the user can
        // first move the drawer.
        itemMenuOrders = navigationView.getMenu().findItem(R.id.nav_orders);
        itemMenuReviews = navigationView.getMenu().findItem(R.id.nav_reviews);

        // The default title is hidden and replaced by the inflated custom title view.
        Ab = getSupportActionBar();
        Ab.setDisplayShowCustomEnabled(true);
        Ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context. LAYOUT_INFLATER_SERVICE);
        Ab.setCustomView(inflator.inflate(R.layout.action_bar_title, null));


        // Set after the toggle was built with the toolbar, because that constructor installs its
        // own navigation listener on the toolbar; assigning this one afterwards makes it the one
        // that takes effect.
        toolbar.setNavigationOnClickListener(onClickListenerActionBar);

        // On first run the intro is started with request code 1 and startup continues in
        // onActivityResult; otherwise vizited has already rebuilt User.city and startup continues
        // here at once.
        if (!vizited()){
            Intent intent = new Intent(MainActivity.this, Intro.class);
            MainActivity.this.startActivityForResult(intent, 1);
        } else loadUser();
    }

    /**
     * User.Init runs before load, so the token, auth flag and phone that load reads from
     * preferences are written on top of whatever Init sets. The city menu title needs User.city.
     * If User.isToken() reports no token, GetIncToken(true) fetches one and then calls
     * VersionCurrent; otherwise VersionCurrent runs now.
     */
    void loadUser(){
        User.Init();
        load();
        navigationView.getMenu().findItem(R.id.nav_change_city).setTitle(User.city.name);
        if (!User.isToken()) tokenInc(true);
        else VersionCurrent();
    }

    /**
     * Reached after the intro returns; User.city is persisted first, then loadUser continues the
     * startup that onCreate deferred.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        saveCity();
        loadUser();
    }

    /**
     * Shows a long toast when an activity is given; with a network connected it shows the generic
     * failure text, so the problem lies past the device, and without one it shows the
     * no-connection text. A null activity shows nothing.
     */
    public static void disconnect(Activity context){
        if (context != null) {
            if (hasConnection(context))
                Toast.makeText(context, "Упс! Что-то пошло не так! Но мы уже работаем над этим. Пожалуйста, воспользуйтесь полной версией сайта.", Toast.LENGTH_LONG).show();
            else Toast.makeText(context, "Нет подключения к интернету", Toast.LENGTH_LONG).show();
        }
    }

    public static void disconnect(Activity context, int i){
        if (context != null) {
            if (hasConnection(context))
                Toast.makeText(context, "Упс! Что-то пошло не так! Но мы уже работаем над этим. Пожалуйста, воспользуйтесь полной версией сайта.", Toast.LENGTH_LONG).show();
            else Toast.makeText(context, "Нет подключения к интернету", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A non-empty stored city name counts as a completed city choice. In that case User.city is
     * rebuilt from the four stored keys, with "" and false as defaults for any missing key. When
     * the name is empty or absent, false is returned and User.city is not touched.
     */
    boolean vizited(){
        SharedPreferences sPref = getPreferences(MODE_PRIVATE);
        String cName = sPref.getString("cityName", "");
        if (cName.equals("")) return false;
        else{
            String cKey = sPref.getString("cityKey", "");
            Boolean obi = sPref.getBoolean("obi",  false);
            Boolean zara = sPref.getBoolean("zara",  false);
            User.city = new City(cKey, cName, obi, zara);
            return true;
        }
    }

    /**
     * Writes the same four keys that vizited reads. apply updates the in-memory preferences at
     * once, so a later vizited call in this process sees the values before they reach disk.
     * User.city must be non-null.
     */
    void saveCity(){
        SharedPreferences sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("cityName", User.city.name);
        ed.putString("cityKey", User.city.key);
        ed.putBoolean("obi", User.city.isObi);
        ed.putBoolean("zara", User.city.isZara);
        ed.apply();
    }

    @Override
    public void userAuth(String token) {
        save(token);
    }

    /**
     * Stores the token under user_tokenV2 together with the current User.auth flag. The phone is
     * written only when non-null, so a null User.phone leaves any earlier stored phone in place.
     * userExit passes "" to clear the stored token.
     */
    public void save(String token) {
        SharedPreferences sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("user_tokenV2", token);
        ed.putBoolean("user_auth", User.auth);
        if (User.phone != null) ed.putString("user_phone", User.phone);
        ed.apply();
    }

    /**
     * Mirror of save. An empty stored token forces auth to false and phone to "", whatever
     * user_auth and user_phone hold, so a stored auth flag never counts without a token.
     */
    void load(){
        SharedPreferences sPref = getPreferences(MODE_PRIVATE);

        String token = sPref.getString("user_tokenV2", "");
        User.token = token;
        if (!token.equals("")){
            User.auth = sPref.getBoolean("user_auth",  false);
            User.phone =  sPref.getString("user_phone",  "");
        } else {
            User.auth = false;
            User.phone =  "";
        }
    }


    /**
     * Registers a back-stack listener that animates the toolbar icon to the arrow whenever entries
     * exist and back to the hamburger at zero. It then fetches delivery info when none has been
     * loaded and shows either a linked product or the main screen.
     */
    void VersionCurrent(){
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() > 0)
                    animateToUp();
                else
                    animateToHome();
            }
        });
        // The icon animation length is the platform's short animation time. It is read right after
        // the listener is registered, and the listener only fires later on the main thread, so it
        // sees this value.
        duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // GetMainInfo starts only while User.timerMils is 0; on success it passes the server's
        // TOTAL_MSSEC to User.setTimer.
        if (User.timerMils == 0) {
            new GetMainInfo().execute();
        }

        // For a link, the product id comes from a path segment whose position depends on the host.
        // For the first host it is the third segment minus its last five characters, e.g.
        // "12345abcde" gives "12345"; for the second host it is the fifth segment, and for any
        // other host the sixth. A path with fewer segments makes get throw
        // IndexOutOfBoundsException.
        Uri data = getIntent().getData();
        if (data != null) {
            List<String> params = data.getPathSegments();
            String id = null;
            if (data.getHost().equals("vamdodoma.ru")) {
                id = params.get(2).substring(0, params.get(2).length() - 5);
            } else
            if (data.getHost().equals("www.ikea.com")){
                id = params.get(4);
            } else {
                id = params.get(5);
            }
            // The product replaces the content without a back-stack entry and the method returns
            // early, so the main fragment is not shown and the drawer's main item is not checked.
            // commitAllowingStateLoss does not throw when the state has already been saved, which
            // matters because this method can run from GetIncToken's onPostExecute.
            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.flContent, FragmentProduct.newInstance(id, "IKEA"));
            ft.commitAllowingStateLoss();
            return;
        }


        // VersionCurrent can be reached from an async completion after this activity was
        // destroyed; the guard skips committing to that activity's fragment manager.
        if (! isDestroyed()) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.flContent, new FragmentMain());
            ft.commitAllowingStateLoss();
            navigationView.getMenu().findItem(R.id.nav_main).setChecked(true);
        }
    }

    /**
     * The request URL carries the Firebase token and the city key; vers is passed through and
     * decides whether VersionCurrent runs once the token is stored.
     */
    void tokenInc(boolean vers){
        new GetIncToken(vers).execute(ApiConfig.GetTokenAndVersionApi(getFireToken(), User.getCityKey()));
    }

    public static View.OnClickListener onClickListenerActionBar;
    /**
     * Drives toggle.onDrawerSlide from 0 to 1 over duration, morphing the hamburger into the
     * arrow. The currentState check makes repeated back-stack changes at depth above zero no-ops,
     * so the icon animates only on the change from root to non-root.
     */
    public void animateToUp() {
        if (currentState == State.UP) {
            return;
        }

        final ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 1);

        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                // Passing the DrawerLayout rather than navigationView lets the overridden
                // onDrawerSlide call super and animate the icon; its header lookups then search
                // the whole drawer layout and still find the header views.
                toggle.onDrawerSlide(drawer, slideOffset);
            }
        });
        mAnimator.setInterpolator(new DecelerateInterpolator());
        // You can change this duration to more closely match that of the default animation.
        mAnimator.setDuration(duration);
        mAnimator.start();
        currentState = State.UP;
    }


    private enum State {
        UP, HOME
    }
    /**
     * Starts as null, so the first call to either animateToUp or animateToHome always runs.
     */
    private State currentState;
    public void animateToHome() {
        if (currentState == State.HOME) return;

        // Mirror of animateToUp: runs the offset from 1 down to 0 to turn the arrow back into the
        // hamburger, and does nothing if already at HOME.
        final ValueAnimator mAnimator = ValueAnimator.ofFloat(1, 0);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                toggle.onDrawerSlide(drawer, slideOffset);
            }
        });
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(duration);
        mAnimator.start();
        currentState = State.HOME;
    }

    int duration;


    SearchView searchView;
    /**
     * One search result fragment is created on the first search and reused for every later one.
     */
    FragmentSearchResult fragmentSearchResult;

    void setSearchView(){
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than 3 characters are rejected with false; longer ones are cut
                // to 40 characters, e.g. a 45-character query keeps its first 40.
                if (query.length() < 3) return false;
                if (query.length() > 40) query = query.substring(0, 40);

                // The first search pushes the new fragment under the back-stack name
                // "SearchResult", which later searches use to find it again.
                if (fragmentSearchResult == null){
                    fragmentSearchResult = FragmentSearchResult.newInstance(query);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(R.animator.slide_in_one, R.animator.slide_in_two, R.animator.slide_out_one, R.animator.slide_out_two);
                    ft.replace(R.id.flContent, fragmentSearchResult).addToBackStack("SearchResult");
                    ft.commit();
                } else {
                    // Later searches update the existing fragment's query. If it is not on screen,
                    // the stack is popped back to the "SearchResult" entry, keeping that entry
                    // because the flag is 0. Only when no such entry exists, for example after a
                    // drawer switch cleared the stack, is the instance pushed again.
                    fragmentSearchResult.setNewQuery(query);
                    if (!fragmentSearchResult.isVisible()){
                        FragmentManager fragmentManager = getFragmentManager();
                        if (! fragmentManager.popBackStackImmediate("SearchResult", 0)){
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.setCustomAnimations(R.animator.slide_in_one, R.animator.slide_in_two, R.animator.slide_out_one, R.animator.slide_out_two);
                            ft.replace(R.id.flContent, fragmentSearchResult).addToBackStack("SearchResult");
                            ft.commit();
                        }
                    }
                }
                // The search view is closed after each accepted submit, whether the fragment was
                // new, reused or pushed again.
                searchView.close(true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setVersion(1001);
        searchView.setVersionMargins(2002);
        searchView.setTheme(3000, true);
        searchView.setVoice(false);


    }

    /**
     * The Firebase token can be null, for instance before one has been generated; it is mapped to
     * "" so the URL builder always gets a string.
     */
    public static String getFireToken(){
        String dtoken = FirebaseInstanceId.getInstance().getToken();
        return dtoken == null ? "" : dtoken;
    }




    /**
     * Clears the stored token, resets User, and asks for a new token with vers false, so
     * VersionCurrent is not run again and the current screen stays. GetIncToken keeps the server's
     * token only if User.token is empty at that point.
     */
    @Override
    public void userExit() {
        save("");
        User.UserExit();
        tokenInc(false);
    }

    MenuItem itemMenuOrders;
    MenuItem itemMenuReviews;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_bar, menu);
        // The basket icon must be a LayerDrawable for this cast; Utils keeps it so that
        // GetMainInfo can later update the badge through Utils.setBadgeCount.
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.menu_basket).getIcon();
        Utils.init(this, icon);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The basket item opens the basket as a new root and checks the matching drawer entry; the
        // search item opens the search view anchored to that menu item.
        switch (item.getItemId()){
            case R.id.menu_basket:
                goToBasket();
                navigationView.getMenu().findItem(R.id.nav_basket).setChecked(true);
                break;
            case R.id.menu_search:
                searchView.open(true, item);
                break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Static, so the last-press time survives recreation of the activity within the same process;
     * its initial 0 means the first root press always shows the toast.
     */
    private static long back_pressed;

    /**
     * An open drawer is closed first. Otherwise, at the root, a second press within 2000 ms exits:
     * a press at 10000 ms shows the toast and stores 10000, and a press at 11500 sees 12000 >
     * 11500 and exits, while one at 12500 toasts again. The timestamp is updated on every root
     * press. With back-stack entries the normal back step pops one.
     */
    @Override
    public void onBackPressed() {
        appBarLayout.setExpanded(true);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))drawer.closeDrawer(GravityCompat.START);
        else{
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed();
                else Toast.makeText(getBaseContext(), "Для выхода нажмите ещё раз", Toast.LENGTH_SHORT).show();
                back_pressed = System.currentTimeMillis();
            } else super.onBackPressed();
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        appBarLayout.setExpanded(true);
        FragmentManager fragmentManager = getFragmentManager();
        // Each drawer destination becomes the new root: the whole back stack is cleared first, and
        // the queued pop runs before the queued commit below, so the back-stack listener returns
        // the icon to the hamburger.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager.beginTransaction();

        int id = item.getItemId();
        // The animators are paired in the opposite order to fragmentTransacrion, so root switches
        // slide in the other direction from drill-downs.
        ft.setCustomAnimations(R.animator.slide_out_one, R.animator.slide_out_two, R.animator.slide_in_one, R.animator.slide_in_two);
        if (id == R.id.nav_main) {
            ft.replace(R.id.flContent, new FragmentMain());
        } else if (id == R.id.nav_catalog) {
            ft.replace(R.id.flContent, new FragmentSelectionCatalog());
        } else if (id == R.id.nav_profile) {
            ft.replace(R.id.flContent, new FragmentProfile());
        } else if (id == R.id.nav_orders) {
            ft.replace(R.id.flContent, new FragmentOrder());
        } else if (id == R.id.nav_basket) {
            ft.replace(R.id.flContent, new FragmentBasket());
        } else if (id == R.id.nav_reviews) {
            ft.replace(R.id.flContent, new FragmentReview());
        } else if (id == R.id.nav_info) {
            ft.replace(R.id.flContent, new FragmentInfo());
        } else if (id == R.id.nav_change_city) {
            // An item id missing from this chain still clears the stack and closes the drawer, but
            // commits an empty transaction.
            ft.replace(R.id.flContent, new FragmentChangeCity());
        }

        ft.commit();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Same root switch as the drawer's basket entry, but it neither closes the drawer nor expands
     * the app bar; onOptionsItemSelected checks the drawer item itself.
     */
    @Override
    public void goToBasket() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_out_one, R.animator.slide_out_two, R.animator.slide_in_one, R.animator.slide_in_two);
        ft.replace(R.id.flContent, new FragmentBasket());
        ft.commit();
    }


    @Override
    public void clickRegistrations() {
        fragmentTransacrion(new FragmentRegistration());
    }
    @Override
    public void clickRebutPass() {
        fragmentTransacrion(new FragmentRebutPassword());
    }


    @Override
    public void ClickCatalog(String vendor) {
        fragmentTransacrion(FragmentCatalog.newInstance(vendor));
    }

    @Override
    public void ClickCat(int idCat, String vendor, Boolean isNewSubCategories, String subCategoryString) {
        fragmentTransacrion(FragmentSubCategory.newInstance(idCat, vendor, isNewSubCategories, subCategoryString));
    }
    @Override
    public void ClickSubCat(int idCat, int idSubCat, String vendor, Boolean isNewSubCategories, String subCategoryString) {
        fragmentTransacrion(FragmentCatalogItem.newInstance(idCat, idSubCat, vendor, isNewSubCategories, subCategoryString));
    }
    @Override
    public void ClickProduct(int idCat, int idSubCat, int position, String vendor, String productString) {
        // A negative position opens nothing.
        if (position <0 ) return;
        fragmentTransacrion(FragmentProduct.newInstance(idCat, idSubCat, position, vendor, productString));
    }

    @Override
    public void ClickProductSearchResult(int position, String vendor) {
        fragmentTransacrion(FragmentProduct.newInstance(position, 1, vendor));
    }
    @Override
    public void ClickOrder(int position) {
        fragmentTransacrion(FragmentOrderDetail.newInstance(position));
    }

    @Override
    public void clickToForm2() {
        fragmentTransacrion(new FragmentBasketForm2());
    }

    @Override
    public void ClickProduct(String article, String vendor) {
        fragmentTransacrion(FragmentProduct.newInstance(article, vendor));
    }

    @Override
    public void clickOrderPay(int position) {
        fragmentTransacrion(FragmentPaymentOrder.newInstance(position));
    }

    @Override
    public void clickCashPayment(int position, String info) {
        fragmentTransacrion(FragmentCashPayment.newInstance(position, info));
    }

    @Override
    public void clickDirectTranslation(int position) {
        fragmentTransacrion(FragmentDirectTranslation.newInstance(position));
    }

    @Override
    public void clickPaymentConfirm(int position) {
        fragmentTransacrion(FragmentPayConfirm.newInstance(position));
    }

    @Override
    public void clickSendReview() {
        fragmentTransacrion(new FragmentSendReview());
    }

    @Override
    public void ClickFilter(int catId) {
        fragmentTransacrion(FragmentFilter.newInstance(catId));
    }

    /**
     * Pushes the category list onto the back stack without custom animations, unlike
     * fragmentTransacrion.
     */
    @Override
    public void ClickMainCategory(int categoryId) {
        appBarLayout.setExpanded(true);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.flContent, FragmentCatalogItem.newInstance(categoryId, "IKEA")).addToBackStack(null);
        ft.commit();
    }


    @Override
    public void ClickProductSale(int position) {
        appBarLayout.setExpanded(true);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.flContent, FragmentProduct.newInstance(position, 2, "IKEA")).addToBackStack(null);
        ft.commit();
    }

    /**
     * Makes the catalog selection the new root, with no animation and without expanding the app
     * bar.
     */
    @Override
    public void ClickMainCatalog() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.flContent, new FragmentSelectionCatalog());
        ft.commit();
    }

    /**
     * Stores the new token, then opens a new root: the second basket form when a basket exists and
     * User.openBasket is set, otherwise the profile. For example, a login started from checkout
     * with a non-null basket and openBasket true goes straight back to the order form.
     */
    @Override
    public void authUser(String token) {
        save(token);
        appBarLayout.setExpanded(true);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_out_one, R.animator.slide_out_two, R.animator.slide_in_one, R.animator.slide_in_two);
        boolean open = User.basket != null && User.openBasket;
        ft.replace(R.id.flContent, open ? new FragmentBasketForm2() : new FragmentProfile());
        ft.commit();
    }

    @Override
    public void orderSend() {
        appBarLayout.setExpanded(true);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_out_one, R.animator.slide_out_two, R.animator.slide_in_one, R.animator.slide_in_two);
        ft.replace(R.id.flContent, new FragmentOrder());
        ft.commit();
    }
    /**
     * Uses popBackStackImmediate, so the stack is already empty before the transaction begins,
     * unlike the queued pops in the other root switches.
     */
    @Override
    public void notAuth() {
        appBarLayout.setExpanded(true);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_out_one, R.animator.slide_out_two, R.animator.slide_in_one, R.animator.slide_in_two);
        ft.replace(R.id.flContent, new FragmentProfile());
        ft.commit();
    }


    /**
     * Shared drill-down step: each call expands the app bar and pushes exactly one unnamed
     * back-stack entry. Back therefore returns to the previous screen, and the first push from
     * root triggers animateToUp through the back-stack listener.
     */
    void fragmentTransacrion(Fragment fr){
        appBarLayout.setExpanded(true);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_one, R.animator.slide_in_two, R.animator.slide_out_one, R.animator.slide_out_two); // слеад для возвращения
        ft.replace(R.id.flContent, fr).addToBackStack(null);
        ft.commit();
    }


    /**
     * Ends the payment-confirmation flow by making the confirmation-sent screen the new root, so
     * back from it cannot return into the flow.
     */
    @Override
    public void payConfirmSend() {
        appBarLayout.setExpanded(true);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_out_one, R.animator.slide_out_two, R.animator.slide_in_one, R.animator.slide_in_two);
        ft.replace(R.id.flContent, new FragmentPayConfirmSend());
        ft.commit();
    }

    /**
     * Persists the newly chosen city, retitles the drawer item, and refetches delivery info even
     * when User.timerMils is already set. It also marks the main image as not loaded and clears
     * the cached info texts so they are reloaded for the new city.
     */
    @Override
    public void changeCity() {
        saveCity();
        navigationView.getMenu().findItem(R.id.nav_change_city).setTitle(User.city.name);
        new GetMainInfo().execute();
        FragmentMainInfo.isLoadMainImage = false;
        User.pullInfoText.clear();
    }

    /**
     * Fetches a token, and possibly version data, in the background. The result is a token string,
     * "" when none is kept, or null on failure; onPostExecute stores any non-null result and
     * optionally continues startup.
     */
    private class GetIncToken extends AsyncTask<String, Void, String> {
        boolean loadVersion;
        GetIncToken(boolean loadVersion){
            this.loadVersion = loadVersion;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpsURLConnection urlConnection = null;
            try {
                // With null key and trust managers the context uses the platform defaults; its
                // socket factory is installed as the default for every HttpsURLConnection opened
                // afterwards in the process.
                SSLContext sslcontext = SSLContext.getInstance("SSL");
                sslcontext.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());

                // Only the first argument is used as the request URL.
                URL url = new URL(strings[0]);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine drops line terminators, so the body is joined without newlines before
                // JSON parsing.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                JSONObject jRoot = new JSONObject(buffer.toString());

                // The server's token is returned only when the response has no errorno and no
                // token is held yet. Any other parsed response gives "", which onPostExecute still
                // stores and, with loadVersion set, still continues into VersionCurrent.
                if (jRoot.isNull("errorno") && User.token.equals("")){
                    // A response without "token" makes getString throw JSONException, which leads
                    // to the null result.
                    return jRoot.getString("token");
                }
                return "";


            } catch (NoSuchAlgorithmException | KeyManagementException | IOException | JSONException e) {
                return null;
            } finally { if (urlConnection != null) urlConnection.disconnect(); }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            // On null, only the connection toast is shown: nothing is saved and VersionCurrent is
            // not called.
            if (s == null) disconnect(MainActivity.this);
            else {
                User.token = s;
                save(s);
                if (loadVersion) VersionCurrent();
            }
        }
    }

    /**
     * Loads delivery info and the basket count for the current token. Its result is true on
     * success, false when the server reports errorno, and null on network or parse failure.
     */
    private class GetMainInfo extends AsyncTask<Void, Void, Boolean> {
        /**
         * These fields are written in doInBackground and read in onPostExecute; AsyncTask makes
         * the background writes visible on the main thread.
         */
        String errortext = "";
        int code = 0;
        int count_basket = 0;
        @Override
        protected Boolean doInBackground(Void... params) {
            HttpsURLConnection urlConnection = null;
            try {
                SSLContext sslcontext = SSLContext.getInstance("SSL");
                sslcontext.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());

                // Uses User.token as it is when the task runs, so starting this task right after a
                // token change picks up the new value.
                URL url = new URL(ApiConfig.GetClosestDelivery(User.token));
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                JSONObject jRoot = new JSONObject(buffer.toString());

                // A present errorno marks a server-side failure; code and the optional errortext
                // are recorded and false is returned, which onPostExecute shows as a toast.
                if (!jRoot.isNull("errorno")){
                    code = jRoot.getInt("errorno");
                    errortext = jRoot.isNull("errortext") ? "" : jRoot.getString("errortext");
                    return false;
                }
                // These User fields are written on the background thread and later read on the
                // main thread by the drawer's onDrawerSlide.
                User.DATA = jRoot.getString("DATA");
                User.PLACE = jRoot.getString("PLACE");
                User.HOME = jRoot.getString("HOME");
                User.SELF = jRoot.getString("SELF");
                // The nested TIMER object's TOTAL_MSSEC value sets the timer; a missing TIMER or
                // key throws JSONException and gives the null result.
                User.setTimer(jRoot.getJSONObject("TIMER").getLong("TOTAL_MSSEC"));
                count_basket = jRoot.getInt("COUNT_BASKET");
                return true;
            } catch (NoSuchAlgorithmException | KeyManagementException | IOException | JSONException e) {
                e.printStackTrace();
            } finally { if (urlConnection != null) urlConnection.disconnect(); }
            // Reached only after a caught exception, so null means network, SSL or parse failure.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // null shows the connection toast. true updates the basket badge and, when
            // FragmentMainInfo's static header views exist, copies the four delivery texts into
            // them. false shows the error_ups string.
            if (result == null) { disconnect(MainActivity.this);}
            else {
                if (result) {
                    Utils.setBadgeCount(count_basket);
                    if (FragmentMainInfo.navHeader_mag != null){
                        FragmentMainInfo.navHeader_mag.setText(User.PLACE);
                        FragmentMainInfo.navHeader_date.setText(User.DATA);
                        FragmentMainInfo.navHeader_ToHome.setText(User.HOME);
                        FragmentMainInfo.navHeader_ToPlace.setText(User.SELF);
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Checks Wi-Fi, then mobile, then the active network, and returns true as soon as one reports
     * connected. A missing network type yields null and is skipped; it returns false only when
     * none is connected.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }
}
