/*
 * Shows the user's shopping basket. It loads the basket from the server when the view is created,
 * lists its products in a RecyclerView and shows the formatted total. From there the user can
 * change an item's count or comment, delete an item, open a product or go on to the order form.
 * Every load or change goes through GetBasket, which requests a URL built by ApiConfig, swaps the
 * parsed reply into the shared User.basket and rebinds the list, so the list always shows the last
 * server reply. The adapter keeps no copy and reads User.basket directly. Positions passed to the
 * menu and dialogs index its productsList.
 */
package com.example.ikea.vamdodoma.fragment.basket;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalogItem;
import com.example.ikea.vamdodoma.fragment.dialog.DialogBasketComment;
import com.example.ikea.vamdodoma.fragment.dialog.DialogBasketCount;
import com.example.ikea.vamdodoma.myView.ImageButtonNoScroll;
import com.example.ikea.vamdodoma.object.Basket;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.DividerItemDecoration;
import com.example.ikea.vamdodoma.util.countBasket.Utils;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBasket extends Fragment{

    RecyclerView RV;
    AdapterBasket adapterBasket;
    RelativeLayout btnToForm2;
    /**
     * Callback into the host activity that moves on to the next order form step when the bottom
     * button is tapped.
     */
    public interface IventClickToForm2{public void clickToForm2();}
    IventClickToForm2 iventClickToForm2;
    /**
     * Host callback that opens a product by articul and vendor, used when a row's text or image is
     * tapped.
     */
    FragmentCatalogItem.IventClickProduct iventClickProduct;
    /**
     * Recreated on every showProgressDialog call, and onPostExecute dismisses whichever dialog
     * this field holds at that moment.
     */
    ProgressDialog progressDialog;
    TextView sumProduct;
    TextView textNOResult;
    NestedScrollView nestedScrollView;
    RelativeLayout layoutButton;
    /**
     * Kept in a field so that onDestroyView can remove the same instance it added to the shared
     * app bar.
     */
    AppBarLayout.OnOffsetChangedListener offsetChangedListener;

    @Override
    public void onAttach(Activity activity) {
        // Both casts throw ClassCastException unless the host activity implements
        // IventClickToForm2 and FragmentCatalogItem.IventClickProduct, so every host must
        // implement both.
        iventClickToForm2 = (IventClickToForm2) activity;
        iventClickProduct = (FragmentCatalogItem.IventClickProduct) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_basket, container, false);
        layoutButton = view.findViewById(R.id.BASKET_layoutButton);

        //создаем RecyclerView
        adapterBasket = new AdapterBasket();
        RV = view.findViewById(R.id.recyclerBasketProductList);
        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        RV.setLayoutManager(llm);
        RV.setAdapter(adapterBasket);
        // Nested scrolling is turned off so the RecyclerView does not pass its scroll to a
        // nested-scrolling parent.
        RV.setNestedScrollingEnabled(false);
        RV.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        //кнока для перехода на ормылении заказа
        btnToForm2 = view.findViewById(R.id.BASKET_f1_button);
        btnToForm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iventClickToForm2.clickToForm2();
            }
        });

        sumProduct = view.findViewById(R.id.BASKET_sumProduct);
        textNOResult = view.findViewById(R.id.BASKET_textNOResult);
        nestedScrollView = view.findViewById(R.id.BASKET_body);


        offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

                // The listener is attached to the shared app bar until onDestroyView removes it.
                // The visibility check keeps it from moving the button while this fragment is not
                // shown.
                if (FragmentBasket.super.isVisible()) {
                    // The bottom margin tracks the app bar's current bottom edge. For example, if
                    // the bar's bottom moves from 168 to 56 pixels as it collapses, the margin
                    // drops from 168 to 56 and the button moves down by the same 112 pixels.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutButton.getLayoutParams();
                    params.setMargins(0, 0, 0, MainActivity.appBarLayout.getBottom());
                    layoutButton.setLayoutParams(params);
                }
            }
        };
        // The app bar is a static field on MainActivity and is shared with other screens. The
        // matching removal in onDestroyView is therefore required, or the listener would keep
        // touching this fragment's old button.
        MainActivity.appBarLayout.addOnOffsetChangedListener(offsetChangedListener);


        //устанавливаем корзину
        new GetBasket().execute(ApiConfig.UserGetBasket(User.token));
        return view;
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before the view goes away, so later offset changes no longer
        // reach layoutButton.
        MainActivity.appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
        super.onDestroyView();
    }


    /**
     * Builds a fresh dialog each time. Touches outside it do not close it, so it stays up until
     * onPostExecute dismisses it.
     */
    void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Обновление");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * position is the adapter position captured at bind time and indexes User.basket.productsList,
     * so this menu is only valid while that basket is the one the list was bound to.
     */
    public void openOptionMenu(View v, final int position) {

        PopupMenu popup = new PopupMenu((v).getContext(), v);
        popup.getMenuInflater().inflate(R.menu.basket_context_menu, popup.getMenu());
        //изменяем текст комментария
        MenuItem item = popup.getMenu().getItem(1);
        // The second menu item gets one of two titles, chosen by whether the product's comment is
        // the empty string. This depends on the comment entry being at index 1 in the menu
        // resource.
        item.setTitle(User.basket.productsList.get(position).comment.equals("")?"Добавить комментарий":"Показать комментарий");
        //слушатель кнопок
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.comment:
                        showDialogComment(position);
                        return true;

                    case R.id.delete:
                        // Deletion is sent as a count update to "0" that keeps the current
                        // comment. The server's reply then becomes the new basket, and the row
                        // disappears when the list rebinds.
                        new GetBasket().execute(ApiConfig.UpdateToBasket(User.token,
                                User.basket.productsList.get(position).articul,
                                "0",
                                User.basket.productsList.get(position).comment
                        ));


                        return true;
                    default:
                        // Any other item is also reported as handled, so the click is consumed.
                        return true;
                }
            }
        });
        popup.show();
    }


    /**
     * Takes one URL. The load and update requests both return the full basket, so one task both
     * applies a change and refreshes the screen. It returns "" on success and null on a network or
     * parse failure.
     */
    private class GetBasket extends AsyncTask<String, Void, String> {
        // Filled on the worker thread; User.basket takes it only in onPostExecute, on the UI
        // thread, so the list never sees the basket change under it.
        Basket basket;

        @Override
        protected void onPreExecute() {
            // The shared basket is cleared and the list notified first, so getItemCount returns 0
            // and no row stays bound to the basket that is about to be replaced.
            showProgressDialog();
            //очищаем корзину
            User.basket = null;
            adapterBasket.notifyDataSetChanged();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Starts as null so the finally block only disconnects a connection that was actually
            // opened.
            HttpsURLConnection connection = null;
            try {

                URL url = null;
                url = new URL(urls[0]);

                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // The status code is read only to finish the request. For an HTTP error status,
                // getInputStream then throws IOException, which lands in the catch and yields
                // null.
                connection.getResponseCode();
                InputStream stream = connection.getInputStream();

                // Lines are joined without separators, which is harmless here because line breaks
                // are only whitespace in JSON.
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                //получаем json с данными корзины
                JSONObject jsonRoot = new JSONObject(buffer.toString());

                // An error number or a null PRODUCTS means an empty basket rather than a failure.
                // The method returns "" with the basket null, so onPostExecute shows the empty
                // view and does not call disconnect.
                if(!jsonRoot.isNull("errorno") || jsonRoot.isNull("PRODUCTS")) {
                    basket = null;
                    return "";
                }

                //заполняем корзину
                basket = new Basket();

                // getInt and getString throw JSONException when a key is missing, so if any of
                // these required fields is absent the whole load fails with null.
                basket.sum = jsonRoot.getInt("SUM");
                basket.sumFormated = jsonRoot.getString("SUM_FORMATED");
                basket.sumDelivery = jsonRoot.getInt("DELIVERY");
                basket.sumDeliveryFormated = jsonRoot.getString("DELIVERY_FORMATED");
                basket.sumTotal = jsonRoot.getInt("TOTAL");
                basket.sumTotalFormated = jsonRoot.getString("TOTAL_FORMATED");
                basket.sumDeliveryADD = jsonRoot.getInt("DELIVERY_ADD");
                basket.sumDeliveryADDFormated = jsonRoot.getString("DELIVERY_ADD_FORMATED");
                // These three percentages stay null when absent, while the optional text fields
                // below fall back to "".
                basket.utpParcent = jsonRoot.isNull("UTP_PERCENT") ? null : jsonRoot.getString("UTP_PERCENT");
                basket.maxParcent = jsonRoot.isNull("MAX_PERCENT") ? null : jsonRoot.getString("MAX_PERCENT");
                basket.currentParcent = jsonRoot.isNull("CURRENT_PERCENT") ? null : jsonRoot.getString("CURRENT_PERCENT");
                basket.setMinParcent(jsonRoot.getString("MIN_PERCENT"));
                basket.UTP_TEXT = jsonRoot.isNull("UTP_TEXT") ? "" : jsonRoot.getString("UTP_TEXT");
                // Only presence decides this flag. Any value other than JSON null, including
                // false, sets it to true, and a missing key sets it to false.
                basket.NEED_FLOOR = !jsonRoot.isNull("NEED_FLOOR");
                basket.elevatorCount = jsonRoot.isNull("ELEVATOR_COUNT") ? "" : jsonRoot.getString("ELEVATOR_COUNT");
                basket.sumDeliveryElevatorFormated = jsonRoot.isNull("FLOOR_COST_FORMATED") ? "" : jsonRoot.getString("FLOOR_COST_FORMATED");
                basket.statusText = jsonRoot.isNull("statusText") ? "" : jsonRoot.getString("statusText");
                basket.promoCode = jsonRoot.isNull("PROMO_CODE") ? "" : jsonRoot.getString("PROMO_CODE");
                basket.promoValue = jsonRoot.isNull("PROMO_VALUE") ? "" : jsonRoot.getString("PROMO_VALUE");
                basket.promoSumFormated = jsonRoot.isNull("PROMO_SUM_FORMATED") ? "" : jsonRoot.getString("PROMO_SUM_FORMATED");
                // When FLOOR_TEXT or HELP_TEXT is absent, those fields keep whatever value Basket
                // starts them with.
                if(!jsonRoot.isNull("FLOOR_TEXT"))
                    basket.floorText = jsonRoot.getString("FLOOR_TEXT");
                if(!jsonRoot.isNull("HELP_TEXT"))
                    basket.helpText = jsonRoot.getString("HELP_TEXT");

                //заполняем PRODUCTS
                JSONArray jsonArrProducts = jsonRoot.getJSONArray("PRODUCTS");
                // Products are added in reply order, and that order becomes the adapter positions
                // used by the menu and the dialogs.
                for (int i = 0; i < jsonArrProducts.length(); i++) {
                    JSONObject jsonObjProducts = jsonArrProducts.getJSONObject(i);
                    String  image = jsonObjProducts.getString("image"),
                            articul = jsonObjProducts.getString("articul"),
                            name = jsonObjProducts.getString("name"),
                            type = jsonObjProducts.getString("type");
                    Integer count = jsonObjProducts.getInt("count");
                    String  price = jsonObjProducts.getString("price_formated"),
                            sum = jsonObjProducts.getString("sum_formated"),
                            availability = jsonObjProducts.getString("availability"),
                            textAvailability = jsonObjProducts.getString("availability_text"),
                            comment = jsonObjProducts.getString("comment"),
                            vendor = jsonObjProducts.getString("vendor");

                    basket.newProduct(articul, name, type, count, price, sum, availability, textAvailability, comment, image, vendor);
                }

                //заполняем DELIVERYS
                JSONArray jsonArrDELIVERYS= jsonRoot.getJSONArray("DELIVERYS");
                // DELIVERYS is required. A missing array throws and turns the whole load into a
                // failure, unlike LIFTS below.
                for (int i = 0; i < jsonArrDELIVERYS.length(); i++) {
                    JSONObject jsonObjDELIVERYS = jsonArrDELIVERYS.getJSONObject(i);
                    String[] SHORT_NAME = JSONtoArrString(jsonObjDELIVERYS.getJSONArray("SHORT_NAME"));
                    Integer ID = jsonObjDELIVERYS.getInt("ID");
                    // As with NEED_FLOOR, a delivery counts as selected whenever SELECTED is
                    // present and not JSON null.
                    Boolean SELECTED = !jsonObjDELIVERYS.isNull("SELECTED");
                    String CODE = jsonObjDELIVERYS.getString("CODE");

                    basket.newDeliveryes(SHORT_NAME, ID, SELECTED, CODE);

                }
                // LIFTS is optional, and when it is absent or null the basket gets no lift
                // entries.
                if(!jsonRoot.isNull("LIFTS")) {
                    //заполняем LIFTS
                    JSONArray jsonArrLIFTS = jsonRoot.getJSONArray("LIFTS");
                    for (int i = 0; i < jsonArrLIFTS.length(); i++) {
                        JSONObject jsonObjLIFTS = jsonArrLIFTS.getJSONObject(i);
                        Boolean status = !jsonObjLIFTS.isNull("SELECTED");
                        basket.newLifts(jsonObjLIFTS.getString("TEXT"), jsonObjLIFTS.getString("TYPE"), status);
                    }
                }


            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // null is kept for network and parse failures. User.basket stays null from
                // onPreExecute, and onPostExecute returns before setinfo in that case.
                return null;
            } finally {
                // Runs on every exit from the try, including the early "" return for an empty
                // basket.
                if (connection != null) connection.disconnect();
            }

            // "" means success. basket may still be null here only on the early empty-basket
            // return above.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before any other check, so it closes even when the fragment
            // is no longer attached.
            if(progressDialog!=null)
                progressDialog.dismiss();

            if(s == null) {
                // A network or parse failure is handed to MainActivity.disconnect, and the screen
                // is left with the empty list from onPreExecute.
                MainActivity.disconnect(getActivity());
                return;
            }
            // Taken in even when the user has left this screen: the form opened after a login
            // reads it.
            User.basket = basket;
            // Everything below touches views and getActivity, which exist only while the fragment
            // is added.
            if (!isAdded()) return;

            // The badge shows the number of product rows rather than the total quantity. For
            // example, two products with counts 3 and 1 give a badge of 2, and an empty basket
            // gives 0.
            if(User.basket!=null && User.basket.productsList!=null) {
                // The server sends statusText "corrected" when it has changed the basket itself,
                // and a long toast then tells the user.
                if(User.basket.statusText.equals("corrected"))
                    Toast.makeText(getActivity(), "Корзина была обновлена в соответствии с доступностью товаров в каталоге IKEA. Недоступные для заказа позиции были удалены. Приносим извинения за неудобства.", Toast.LENGTH_LONG).show();
                Utils.setBadgeCount(User.basket.productsList.size());
            }else
                Utils.setBadgeCount(0);

            // setinfo switches between the basket body and the empty view before the list is
            // redrawn from the new basket.
            setinfo();
            adapterBasket.notifyDataSetChanged();
        }
    }

    /**
     * Shows the empty-state text whenever there is no basket or its formatted sum is exactly "0".
     * Otherwise it shows the body and the bottom button, and writes the total as the label, three
     * spaces, the formatted sum, a space and the currency.
     */
    void setinfo(){
        if(User.basket == null || User.basket.sumFormated.equals("0")) {
            nestedScrollView.setVisibility(View.GONE);
            layoutButton.setVisibility(View.GONE);
            textNOResult.setVisibility(View.VISIBLE);
            return;
        }
        nestedScrollView.setVisibility(View.VISIBLE);
        layoutButton.setVisibility(View.VISIBLE);
        textNOResult.setVisibility(View.GONE);
        sumProduct.setText("Итого   " + User.basket.sumFormated + " " + User.getCurrency());
    }

    /**
     * Request codes let onActivityResult tell which dialog produced a result.
     */
    static final int DIALOG_EDIT_COUNT = 1;
    void showDialogCount(int contextPosition){
        DialogBasketCount dialogBasketCount = DialogBasketCount.newInstance(contextPosition);
        // Registers this fragment as the dialog's target under the request code that
        // onActivityResult switches on. The dialog receives the row position through newInstance.
        dialogBasketCount.setTargetFragment(this, DIALOG_EDIT_COUNT);
        dialogBasketCount.show(getFragmentManager(), dialogBasketCount.getClass().getName());
    }

    /**
     * The request code that onActivityResult matches for the comment dialog.
     */
    static final int DIALOG_EDIT_COMMENT = 2;
    void showDialogComment(int contextPosition){
        DialogBasketComment dialogBasketComment = DialogBasketComment.newInstance(contextPosition);
        dialogBasketComment.setTargetFragment(this, DIALOG_EDIT_COMMENT);
        dialogBasketComment.show(getFragmentManager(), dialogBasketComment.getClass().getName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so nothing is sent when a dialog is cancelled.
        if(resultCode!=Activity.RESULT_OK)
            return;


        //получаем результат из диалогового окна
        switch (requestCode) {
            case DIALOG_EDIT_COUNT:
                // The extras default to a count of 0 and a position of -1, so the dialog must
                // always supply a real position.
                int count = data.getIntExtra("count", 0);
                int index = data.getIntExtra("position", -1);
                // No request is sent for a zero count or an unchanged count. For example, with a
                // current count of 3, a result of 3 does nothing, while 5 sends an update with "5"
                // and the existing comment.
                if(count == User.basket.productsList.get(index).count || count == 0)
                    break;
                new GetBasket().execute(ApiConfig.UpdateToBasket(User.token,
                            User.basket.productsList.get(index).articul,
                            Integer.toString(count),
                            User.basket.productsList.get(index).comment
                    ));

                break;

            case DIALOG_EDIT_COMMENT:
                String comment = data.getStringExtra("comment");
                int commentIndex;
                commentIndex = data.getIntExtra("position", -1);
                // An unchanged comment sends nothing. Otherwise the product's current count is
                // sent again with the new comment.
                if(comment.equals(User.basket.productsList.get(commentIndex).comment))
                    break;
                new GetBasket().execute(ApiConfig.UpdateToBasket(User.token,
                        User.basket.productsList.get(commentIndex).articul,
                        Integer.toString(User.basket.productsList.get(commentIndex).count),
                        comment
                ));
                break;
        }
    }

    /**
     * Copies each element of the array into a String array of the same length, and an empty array
     * gives an empty result.
     */
    private String[] JSONtoArrString(JSONArray jsonArray) throws JSONException {
        String[] arr = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            arr[i] = jsonArray.getString(i);
        }
        return arr;
    }

    /**
     * Holds no list of its own. Every bind and count reads the shared User.basket, so replacing
     * that object and calling notifyDataSetChanged is how the list refreshes.
     */
    public class AdapterBasket extends RecyclerView.Adapter<AdapterBasket.MyHolder> {

        public int colorLow;
        public int colorMedium;
        public int colorHigh;

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_basket_product, parent, false);

            // These three colours are resolved from resources again each time a holder is created.
            colorLow = ContextCompat.getColor(v.getContext(), R.color.colorAccent);
            colorMedium = ContextCompat.getColor(v.getContext(), R.color.orderStatAdopted);
            colorHigh = ContextCompat.getColor(v.getContext(), R.color.orderStatCompleted);

            return new MyHolder(v);
        }

        class MyHolder extends RecyclerView.ViewHolder {

            TextView name;
            TextView subname;
            TextView article;
            TextView price;
            ImageView image;
            TextView sum;
            TextView count;
            View circleAvailability;
            ImageButtonNoScroll contextMenu;
            RelativeLayout btnCount;
            LinearLayout btnLayout;

            public MyHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.BASKETPRODUCTName);
                subname = itemView.findViewById(R.id.BASKETPRODUCTSubName);
                article = itemView.findViewById(R.id.BASKETPRODUCTArticle);
                price = itemView.findViewById(R.id.BASKETPRODUCTPrice);
                image = itemView.findViewById(R.id.BASKETPRODUCTImage);
                sum = itemView.findViewById(R.id.BASKETPRODUCTSumText);
                count = itemView.findViewById(R.id.BASKETPRODUCTCountText);
                circleAvailability = itemView.findViewById(R.id.BASKETPRODUCTAvailabilityView);
                contextMenu = itemView.findViewById(R.id.BASKETPRODUCTMoreMenu);
                btnCount = itemView.findViewById(R.id.BASKETPRODUCTBtnLayoutCount);
                btnLayout = itemView.findViewById(R.id.layoutBodyText);

                //увеличиваем область контекстного меню
                final View parent = (View) contextMenu.getParent();
                // Posted so the hit rectangle is measured after layout, when the button has its
                // real bounds. The rectangle then grows by 50 pixels on each side, so a 48 by 48
                // button answers touches in a 148 by 148 area. A view holds only one touch
                // delegate, so this replaces any earlier one on the parent.
                parent.post( new Runnable() {
                    public void run() {
                        final Rect rect = new Rect();
                        contextMenu.getHitRect(rect);
                        rect.top -= 50;    // increase top hit area
                        rect.left -= 50;   // increase left hit area
                        rect.bottom += 50; // increase bottom hit area
                        rect.right += 50;  // increase right hit area
                        parent.setTouchDelegate( new TouchDelegate( rect , contextMenu));
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(MyHolder holder, final int position) {

            holder.name.setText(User.basket.productsList.get(position).name);
            holder.subname.setText(User.basket.productsList.get(position).subName);
            // Only the label prefix is wrapped in a grey font tag, and the articul after it keeps
            // the view's normal colour.
            holder.article.setText(
                    Html.fromHtml("<font color=#969696>Артикул: </font>" + User.basket.productsList.get(position).articul)
            );
            holder.price.setText(User.basket.productsList.get(position).priceFormated + " " + User.getCurrency());
            // Picasso loads the image asynchronously into the recycled ImageView, replacing the
            // request left over from the holder's previous row.
            Picasso.get().load(User.basket.productsList.get(position).urlImage).into(holder.image);

            holder.sum.setText(User.basket.productsList.get(position).sum_formated + " " + User.getCurrency());

            holder.count.setText(User.basket.productsList.get(position).count + " шт");

            // Each of the three availability levels maps to its own circle drawable.
            switch (User.basket.productsList.get(position).enumAvailability) {
                case Low:
                    holder.circleAvailability.setBackgroundResource(R.drawable.basket_avial_low);
                    break;
                case Medium:
                    holder.circleAvailability.setBackgroundResource(R.drawable.basket_avial_medium);
                    break;
                case High:
                    holder.circleAvailability.setBackgroundResource(R.drawable.basket_avial_high);
                    break;
            }

            holder.contextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOptionMenu(v,position);
                }
            });

            holder.btnCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogCount(position);
                }
            });

            holder.btnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A product opens only when its image URL differs from the shared placeholder
                    // URL in User.urlImageProductEmpty. The image tap below applies the same
                    // check.
                    if(!User.basket.productsList.get(position).urlImage.equals(User.urlImageProductEmpty))
                        iventClickProduct.ClickProduct(User.basket.productsList.get(position).articul,
                                User.basket.productsList.get(position).vendor);
                }
            });

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!User.basket.productsList.get(position).urlImage.equals(User.urlImageProductEmpty))
                        iventClickProduct.ClickProduct(User.basket.productsList.get(position).articul,
                                User.basket.productsList.get(position).vendor);
                }
            });
        }


        @Override
        public int getItemCount() {
            // Returns zero while User.basket is null, which covers both the gap during a request
            // and an empty or failed load.
            return User.basket!=null ? User.basket.productsList.size() : 0;
        }
    }

}
