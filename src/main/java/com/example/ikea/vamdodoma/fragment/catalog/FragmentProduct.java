/*
 * Shows one catalog product. onCreate picks the product from the shared User lists, from an
 * article number, or from a JSON string passed in the arguments. onCreateView binds the views and
 * either fills them at once with setInfo or calls getDetailProduct, whose callbacks call setInfo
 * when the detail data arrives. A tap on the image pager opens FragmentDetailImages with the same
 * adapter, and onResume restores the pager position when the user comes back. The add-to-basket
 * button opens a quantity dialog whose save runs SetProductBasket, which updates the basket badge
 * and, while the fragment is active, turns the button into a link to the basket through the host
 * activity.
 */
package com.example.ikea.vamdodoma.fragment.catalog;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatEditText;
import android.transition.Slide;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.MyApplication;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.main.FragmentMain;
import com.example.ikea.vamdodoma.object.ProductCatalog;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.countBasket.Utils;
import com.example.ikea.vamdodoma.util.slider.CircleIndicator;
import com.example.ikea.vamdodoma.util.slider.LoopViewPager;
import com.example.ikea.vamdodoma.util.slider.LoopViewPagerAdapter;
import com.example.ikea.vamdodoma.util.slider.SliderImDetailsTransition;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Built through one of the newInstance overloads, so the arguments bundle always carries mode and
 * nameCatalog, and onCreate reads its keys from there.
 */
public class FragmentProduct extends Fragment {

    TextView detailProductName;
    TextView detailProductSubname;
    TextView detailProductPriceBody;
    TextView detailProductArt;
    TextView detailProductInfo;
    TextView detailProduct_label_family;
    TextView detailProductSumProduct;
    Button detailProductBtnSetBasket;
    TextView detailProductColor;
    TextView detailProductSize;

    TextView productLabelSizeProduct;
    TextView productSizeProduct;
    TextView productLabelSizeAndWeightProduct;
    TextView productSizeAndWeightProduct;
    TextView productLabelGoodInfoProduct;
    TextView productGoodInfoProduct;
    TextView productLabelDescProduct;
    TextView productDescProduct;
    TextView label_Color;

    CircleIndicator circleIndicator;
    LoopViewPager viewPager;
    ProgressBar progressBar;
    Button favoriteButton;
    Button shareButton;
    /**
     * Product being shown, shared by every method below. It stays null when onCreate matches no
     * case or cannot parse productString, and onCreateView then skips all product binding and the
     * detail request.
     */
    ProductCatalog currentProduct;
    LinearLayout detailProductLayoutButton;
    /**
     * Set when a tap opens the full-screen images. onResume then copies their page back into this
     * pager exactly once.
     */
    boolean openDetailImage = false;
    /**
     * Chooses which API call getDetailProduct makes; onCreate replaces a missing argument with
     * this default.
     */
    String nameCatalog="IKEA";
    /**
     * When non-empty, onCreate ignores mode and takes the article from this string's "ART" key.
     */
    public String productString = "";

    private Context context;
    /**
     * True between onCreateView/onResume and onPause; SetProductBasket reads it before touching
     * the UI.
     */
    boolean active;
    /**
     * The host activity must implement this; the basket button calls it after a successful add.
     */
    public interface IventClickGoToBasket{
        void goToBasket();
    }
    IventClickGoToBasket iventClickGoToBasket;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        iventClickGoToBasket=(IventClickGoToBasket)activity;
    }

    /**
     * Mode 0: idCat, idSubCat and idProduct are list indexes into User.Category, its subcategory
     * and that subcategory's products.
     */
    public static FragmentProduct newInstance(int idCategory,int idSubCategory,int idProduct,String nameCatalog,String productString){

        Bundle bundle=new Bundle();
        bundle.putInt("idCat",idCategory);
        bundle.putInt("idSubCat",idSubCategory);
        bundle.putInt("idProduct",idProduct);
        bundle.putInt("mode",0);
        bundle.putString("nameCatalog",nameCatalog);
        bundle.putString("productString",productString);
        FragmentProduct fragmentProduct=new FragmentProduct();
        fragmentProduct.setArguments(bundle);
        return fragmentProduct;
    }
    /**
     * The caller sets mode. Keys missing from this bundle read as 0 in onCreate, so mode 0 here
     * would use category 0 and subcategory 0. Modes 1 and 2 index idProduct into the first
     * subcategory of the search results or of the sale list.
     */
    public static FragmentProduct newInstance(int idProduct,int mode,String nameCatalog){
        Bundle bundle=new Bundle();
        bundle.putInt("idProduct",idProduct);
        bundle.putInt("mode",mode);
        bundle.putString("nameCatalog",nameCatalog);
        FragmentProduct fragmentProduct=new FragmentProduct();
        fragmentProduct.setArguments(bundle);
        return fragmentProduct;
    }
    /**
     * Mode 3: only the article is known, so onCreate builds a bare ProductCatalog and the details
     * come from getDetailProduct.
     */
    public static FragmentProduct newInstance(String article,String nameCatalog){
        Bundle bundle=new Bundle();
        bundle.putString("article",article);
        bundle.putInt("mode",3);
        bundle.putString("nameCatalog",nameCatalog);
        FragmentProduct fragmentProduct=new FragmentProduct();
        fragmentProduct.setArguments(bundle);
        return fragmentProduct;
    }

    @Override
    public void onPause() {
        super.onPause();
        active=false;  
    }

    /**
     * When returning from FragmentDetailImages, the page the user last viewed there is copied
     * back, and the indicator is rebound so its dots match the new position.
     */
    @Override
    public void onResume() {
        super.onResume();
        active=true;
        if(openDetailImage == true){
            viewPager.setCurrentItem(fragmentDetailImages.viewPager.getCurrentItem());
            circleIndicator.setViewPager(viewPager);
            openDetailImage = false;
        }
    }

    /**
     * Kept in a field so onResume can read the detail pager's position after the back stack
     * returns here.
     */
    FragmentDetailImages fragmentDetailImages;
    AppBarLayout.OnOffsetChangedListener offsetChangedListener;

    /**
     * Resolves currentProduct before any view exists. Each list mode first checks that the list is
     * non-empty, then indexes into it; when the list is empty it clears the back stack through
     * backToMenu instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nameCatalog =getArguments().getString("nameCatalog");
        productString = getArguments().getString("productString");
        if(nameCatalog==null) nameCatalog = "IKEA";
        if(productString==null) productString = "";
        // An empty productString means the product comes from the mode; any other value is parsed
        // as JSON below.
        if(productString.equals("")){
            switch (getArguments().getInt("mode"))
            {
                case 0:
                    // Only the products list size is checked; idCat, idSubCat and idProduct are
                    // used as given.
                    if(User.Category.size()>0){
                        if(User.Category.get(getArguments().getInt("idCat")).subCategories.get(getArguments().getInt("idSubCat")).products.size()>0)
                            currentProduct=User.Category.get(getArguments().getInt("idCat")).subCategories.get(getArguments().getInt("idSubCat")).products.get(getArguments().getInt("idProduct"));
                    }
                    // The same sizes are checked a second time to decide whether to leave the
                    // screen, so an empty list both leaves currentProduct null and returns to the
                    // main screen.
                    if(User.Category.size()<=0){
                        backToMenu();
                    }else
                    if(User.Category.get(getArguments().getInt("idCat")).subCategories.get(getArguments().getInt("idSubCat")).products.size()<=0){
                        backToMenu();
                    }

                    break;
                // Search results keep their products in subcategory 0 only, so idProduct indexes
                // that list.
                case 1:
                    if(User.searchResult.subCategories.size()>0){
                        if(User.searchResult.subCategories.get(0).products.size()>0)
                            currentProduct=User.searchResult.subCategories.get(0).products.get(getArguments().getInt("idProduct"));
                    }
                    if(User.searchResult.subCategories.size()<=0){
                        backToMenu();
                    }else
                    if(User.searchResult.subCategories.get(0).products.size()<=0){
                        backToMenu();
                    }
                    break;
                // The sale list uses the same single-subcategory layout as the search results.
                case 2:
                    if(User.saleCat.subCategories.size()>0){
                        if(User.saleCat.subCategories.get(0).products.size()>0)
                            currentProduct=User.saleCat.subCategories.get(0).products.get(getArguments().getInt("idProduct"));
                    }
                    if(User.saleCat.subCategories.size()<=0){
                        backToMenu();
                    }else
                    if(User.saleCat.subCategories.get(0).products.size()<=0){
                        backToMenu();
                    }
                    break;
                // Only the article is set here; getDetailProduct later fills the rest because
                // DetailInfo is not yet set.
                case 3:
                    currentProduct = new ProductCatalog(getArguments().getString("article"));
                    break;
            }
        }else {
            // On a JSONException the stack trace is printed and currentProduct keeps its previous
            // value.
            try {
                JSONObject object = new JSONObject(productString);
                currentProduct = new ProductCatalog(object.getString("ART"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built once from the product's image URLs and reused when the view is recreated, so images
     * already loaded stay in the pager.
     */
    LoopViewPagerAdapter loopViewPagerAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);
        // Kept for the toasts shown from network callbacks.
        context = container.getContext();
        active=true;
        viewPager = (LoopViewPager) view.findViewById(R.id.viewpager);
        circleIndicator = (CircleIndicator) view.findViewById(R.id.indicator);

        // Only a confirmed single tap opens the detail images, so swipes and double taps on the
        // pager do not.
        final GestureDetector detector=new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()  {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The detail screen gets this pager's adapter and current page, so it starts on
                // the same image.
                fragmentDetailImages=FragmentDetailImages.newInstance(loopViewPagerAdapter,viewPager.getCurrentItem());
                openDetailImage = true;
                // Shared-element and slide transitions exist only from Lollipop on; older versions
                // get a plain replace. Both paths add to the back stack so Back returns here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fragmentDetailImages.setSharedElementEnterTransition(new SliderImDetailsTransition());
                    fragmentDetailImages.setEnterTransition(new Slide());
                    setExitTransition(new Slide());
                    fragmentDetailImages.setSharedElementReturnTransition(new SliderImDetailsTransition());
                    getFragmentManager().beginTransaction().addSharedElement(viewPager, "viewpager").replace(R.id.flContent, fragmentDetailImages).addToBackStack(null).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.flContent, fragmentDetailImages).addToBackStack(null).commit();
                }
                return true;
            }
        });

        // When the detector returns false, the event also reaches the pager's own handling, so
        // swiping keeps working.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return  detector.onTouchEvent(motionEvent);
            }
        });
        detailProductLayoutButton=(LinearLayout)view.findViewById(R.id.detailProductLayoutButton);
        detailProductPriceBody=(TextView)view.findViewById(R.id.detailProductPriceBody);
        detailProductName=(TextView)view.findViewById(R.id.detailProductName);
        detailProductSubname=(TextView)view.findViewById(R.id.detailProductSubname);
        detailProductArt=(TextView)view.findViewById(R.id.detailProductArt);
        detailProductInfo=(TextView)view.findViewById(R.id.delailProductInfo);
        detailProductSumProduct=(TextView)view.findViewById(R.id.detailProductSumProduct);
        detailProductBtnSetBasket=(Button) view.findViewById(R.id.detailProductBtnSetBasket);
        // The first click opens the quantity dialog; after a successful add, SetProductBasket
        // replaces this listener with one that opens the basket.
        detailProductBtnSetBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogNumberPicker();
            }
        });
        detailProductColor=(TextView)view.findViewById(R.id.detailProductColor);
        label_Color=(TextView)view.findViewById(R.id.label_Color);
        detailProductSize=(TextView)view.findViewById(R.id.detailProductSize);

        productLabelSizeProduct=(TextView)view.findViewById(R.id.productLabelSizeProduct);
        productSizeProduct=(TextView)view.findViewById(R.id.productSizeProduct);

        productLabelSizeAndWeightProduct=(TextView)view.findViewById(R.id.productLabelSizeAndWeightProduct);
        productSizeAndWeightProduct=(TextView)view.findViewById(R.id.productSizeAndWeightProduct);

        productLabelGoodInfoProduct=(TextView)view.findViewById(R.id.productLabelGoodInfoProduct);
        productGoodInfoProduct=(TextView)view.findViewById(R.id.productGoodInfoProduct);

        productLabelDescProduct=(TextView)view.findViewById(R.id.productLabelDescProduct);
        productDescProduct=(TextView)view.findViewById(R.id.productDescProduct);

        detailProduct_label_family=(TextView)view.findViewById(R.id.detailProduct_label_family);
        progressBar=(ProgressBar)view.findViewById(R.id.detailProductDescProgressBar);
        favoriteButton=(Button)view.findViewById(R.id.favoriteButton);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        shareButton=(Button)view.findViewById(R.id.detailProductShare);
        // Sharing needs both a product and its relative url; the chooser gets the name as subject
        // and the full link as text.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentProduct!=null)
                if(currentProduct.url!=null) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentProduct.name);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://shop.example" + currentProduct.url);
                    startActivity(Intent.createChooser(sendIntent, "Отправить"));
                }
            }
        });
        final View parent = (View) shareButton.getParent();  // button: the view you want to enlarge hit area
        // Posted so the hit rect is read after layout, when the button has real bounds. For
        // example, bounds (100,200)-(148,248) grow to (50,150)-(198,298).
        parent.post(new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                shareButton.getHitRect(rect);
                rect.top -= 50;    // increase top hit area
                rect.left -= 50;   // increase left hit area
                rect.bottom += 50; // increase bottom hit area
                rect.right += 50;  // increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , shareButton));
            }
        });

        // Sets the button row's bottom margin to the app bar's current bottom, so the row moves as
        // the shared app bar collapses or expands. The isVisible check skips the change while this
        // fragment is not shown. onDestroyView removes it again.
        offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                if (FragmentProduct.super.isVisible()) {
                    RelativeLayout.LayoutParams navigationBarLayoutParams=(RelativeLayout.LayoutParams)detailProductLayoutButton.getLayoutParams();
                    navigationBarLayoutParams.setMargins(0,0,0, MainActivity.appBarLayout.getBottom());
                    detailProductLayoutButton.setLayoutParams(navigationBarLayoutParams);
                }
            }
        };
        MainActivity.appBarLayout.addOnOffsetChangedListener(offsetChangedListener);

        // Basic fields are shown first if the list data already has them; the detailed fields wait
        // for DetailInfo.
        if (currentProduct != null) {
            if (currentProduct.loadInfo) {
                detailProductName.setText(currentProduct.name);
                detailProductSubname.setText(currentProduct.subName);
                detailProductSumProduct.setText(currentProduct.price + " " + User.getCurrency());
                if (currentProduct.isNew)
                    detailProductPriceBody.setText("Новинка\n" + currentProduct.price + " " + User.getCurrency());
                else
                    detailProductPriceBody.setText(currentProduct.price + " " + User.getCurrency());
                detailProductArt.setText(currentProduct.article);
                detailProduct_label_family.setVisibility(currentProduct.ikeaFamily ? View.VISIBLE : View.GONE);
            }
            // With detail data already loaded, no request is made. Otherwise getDetailProduct
            // fetches it, and its success callback calls setInfo.
            if (currentProduct.DetailInfo) {
                setInfo();
            } else {
                getDetailProduct();
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
    }

    /**
     * Called from onCreate when the chosen list is empty, and replaces this fragment with a new
     * main screen.
     */
    private void backToMenu() {
        FragmentManager fm = getFragmentManager();
        // With a null name, POP_BACK_STACK_INCLUSIVE clears the whole back stack before the main
        // screen is shown, so Back does not return to this fragment.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.flContent, new FragmentMain());
        fragmentTransaction.commit();
    }

    /**
     * Fills every view from currentProduct and hides the progress bar. Each optional detail that
     * is null is hidden together with its label; color is also hidden when it is an empty string.
     * Requires onCreateView to have bound the views.
     */
    public void setInfo(){
        detailProductName.setText(currentProduct.name);
        detailProductSubname.setText(currentProduct.subName);
        detailProductSumProduct.setText(currentProduct.price+" "+ User.getCurrency());
        if(currentProduct.isNew){
            // New products get an extra first line before the price.
            detailProductPriceBody.setText("Новинка\n"+currentProduct.price+" "+User.getCurrency());
        }else{
            detailProductPriceBody.setText(currentProduct.price+" "+User.getCurrency());
        }
        detailProductArt.setText(currentProduct.article);
        detailProduct_label_family.setVisibility(currentProduct.ikeaFamily? View.VISIBLE:View.GONE);
        progressBar.setVisibility(View.GONE);

        if(currentProduct.info != null)
            detailProductInfo.setText(currentProduct.info);
        else
            detailProductInfo.setVisibility(View.GONE);

        if(currentProduct.color != null && !currentProduct.color.equals(""))
            detailProductColor.setText(currentProduct.color);
        else {
            detailProductColor.setVisibility(View.GONE);
            label_Color.setVisibility(View.GONE);
        }

        if(currentProduct.size != null)
            productSizeProduct.setText(currentProduct.size);
        else {
            productSizeProduct.setVisibility(View.GONE);
            productLabelSizeProduct.setVisibility(View.GONE);
        }

        if(currentProduct.packages != null)
            productSizeAndWeightProduct.setText(currentProduct.packages);
        else {
            productSizeAndWeightProduct.setVisibility(View.GONE);
            productLabelSizeAndWeightProduct.setVisibility(View.GONE);
        }

        if(currentProduct.goodInfo != null)
            productGoodInfoProduct.setText(currentProduct.goodInfo);
        else {
            productGoodInfoProduct.setVisibility(View.GONE);
            productLabelGoodInfoProduct.setVisibility(View.GONE);
        }

        if(currentProduct.materials != null)
            productDescProduct.setText(currentProduct.materials);
        else {
            productDescProduct.setVisibility(View.GONE);
            productLabelDescProduct.setVisibility(View.GONE);
        }
        // An existing adapter is reused; otherwise one is built from the detail image URLs. If
        // both are null the pager stays empty.
        if(loopViewPagerAdapter!=null){
            viewPager.setAdapter(loopViewPagerAdapter);
            circleIndicator.setViewPager(viewPager);
        }else if(currentProduct.urlDetailImage!=null){
            loopViewPagerAdapter = new LoopViewPagerAdapter(currentProduct.urlDetailImage, getActivity(),currentProduct.vendor);
            viewPager.setAdapter(loopViewPagerAdapter);
            circleIndicator.setViewPager(viewPager);
        }
    }

    /**
     * Asks for a quantity and an optional comment; the request starts only from Save, after the
     * dialog is dismissed.
     */
    void showDialogNumberPicker() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle("Добавление товара");
        dialog.setContentView(R.layout.dialog_add_basket);
        Button buttonSave = (Button) dialog.findViewById(R.id.dialogBasketbuttonSave);
        Button buttonCancel = (Button) dialog.findViewById(R.id.dialogBasketbuttonCancel);
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.dialogBasketNumberPicker);
        final AppCompatEditText comment=(AppCompatEditText)dialog.findViewById(R.id.dialogBasketEditComm);
        // Quantity range is 1 to 100; with wrapping, scrolling past 100 comes back to 1.
        np.setMinValue(1);
        np.setMaxValue(100);
        np.setWrapSelectorWheel(true);
        setDividerColor(np,Color.parseColor("#3593ff"));
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(currentProduct!=null) {
                    // ApiConfig.UserAddBasket encodes the comment itself.
                    new SetProductBasket().execute(ApiConfig.UserAddBasket(User.token, currentProduct.article, Integer.toString(np.getValue()), comment.getText().toString()));
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets the picker's divider by writing its private mSelectionDivider field through reflection.
     * If no field has that name the loop ends without a change, and setting errors are only
     * printed.
     */
    private void setDividerColor(NumberPicker picker, int color) {

        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the one matching field.
                break;
            }
        }
    }

    /**
     * Sends the add-to-basket GET request off the main thread. The result is the number of
     * products now in the basket, -1 when the server answers with "errortext", or null on a
     * network or JSON error.
     */
    private class SetProductBasket extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... args) {

            HttpsURLConnection urlConnection = null;
            StringBuffer buffer = new StringBuffer();
            InputStream inputStream;
            BufferedReader bufferedReader;
            // создаём запрос на сервер
            try {
                URL url = new URL(args[0]);
                // создаём соединение
                urlConnection = (HttpsURLConnection) url.openConnection();
                // задаём как именно мы собираемся работать с сервером
                urlConnection.setRequestMethod("GET");
                // подключаемся к серверу
                urlConnection.connect();
                // читаем входящий поток
                inputStream = urlConnection.getInputStream();
                // создаём буфер для чтения
                buffer = new StringBuffer();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                JSONObject object = new JSONObject(buffer.toString());
                // The length of the returned "PRODUCTS" array becomes the badge count.
                if(!object.has("errortext")) return object.getJSONArray("PRODUCTS").length();
                else return -1;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally { if (urlConnection != null) urlConnection.disconnect(); }
            return null;
        }

        @Override
        protected void onPostExecute(Integer s) {
            // A null result means the request or parsing failed, handled through the app's shared
            // disconnect handling.
            if(s==null) {
                MainActivity.disconnect(getActivity());
                return;
            }
            if(s==-1){
                Toast.makeText(context,"На данный момент товар не доступен для заказа, так как он отсутствует в каталоге IKEA.",Toast.LENGTH_LONG).show();
            }
            else {
                // Any non-negative count, including 0, is shown on the basket badge.
                Utils.setBadgeCount(s);
                // active is false while paused, so the toast and button change are skipped when
                // the result arrives in the background. The badge is still updated above.
                if(active) {
                    Toast.makeText(getActivity(), "Товар добавлен в корзину", Toast.LENGTH_LONG).show();
                    detailProductBtnSetBasket.setText("Перейти в корзину");
                    detailProductBtnSetBasket.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            iventClickGoToBasket.goToBasket();
                        }
                    });
                }
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Requests the full product by article and city key from the API matching nameCatalog. Success
     * stores the data with setDetailInfo and calls setInfo. A name not listed in the switch sends
     * no request, so the progress bar stays visible.
     */
    public void getDetailProduct(){
        switch(nameCatalog){
            case "IKEA":
                // Callbacks run on the main thread, so setInfo and the toasts can touch views
                // directly.
                MyApplication.getApi().getProductIkea(currentProduct.article,User.city.key).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject jsonObject=response.body();
                        // No body (a non-success HTTP status) is a failed request. An "errorno" key
                        // means the product was not found. The user is told and returned to the
                        // main catalog.
                        if(jsonObject==null) onFailure(call, null);
                        else if(!jsonObject.has("errorno")) {
                            currentProduct.setDetailInfo(jsonObject);
                            setInfo();
                        }
                        else {
                            Toast.makeText(context,"Товар не найден",Toast.LENGTH_SHORT).show();
                            MainActivity.myMainActivity.ClickMainCatalog();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Hides the spinner so the screen does not look as if it is still loading.
                        progressBar.setVisibility(View.GONE);
                        MainActivity.disconnect(getActivity());
                    }
                });
                break;
            case "OBI":
                // Same handling as the first branch; only the API method differs.
                MyApplication.getApi().getProductOBI(currentProduct.article,User.city.key).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject jsonObject=response.body();
                        if(jsonObject==null) onFailure(call, null);
                        else if(!jsonObject.has("errorno")) {
                            currentProduct.setDetailInfo(jsonObject);
                            setInfo();
                        }
                        else {
                            Toast.makeText(context,"Товар не найден",Toast.LENGTH_SHORT).show();
                            MainActivity.myMainActivity.ClickMainCatalog();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        progressBar.setVisibility(View.GONE);
                        MainActivity.disconnect(getActivity());
                    }
                });
                break;
            case "ZARAHOME":
                // Same handling as the first branch; only the API method differs.
                MyApplication.getApi().getProductZara(currentProduct.article,User.city.key).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject jsonObject=response.body();
                        if(jsonObject==null) onFailure(call, null);
                        else if(!jsonObject.has("errorno")) {
                            currentProduct.setDetailInfo(jsonObject);
                            setInfo();
                        }
                        else {
                            Toast.makeText(context,"Товар не найден",Toast.LENGTH_SHORT).show();
                            MainActivity.myMainActivity.ClickMainCatalog();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        progressBar.setVisibility(View.GONE);
                        MainActivity.disconnect(getActivity());
                    }
                });
                break;
        }
    }

}
