/*
 * Shows one order from the shared User.Orders list: its totals, a promo-code row, floor and home
 * fee rows, pay and cancel buttons, a status badge and a RecyclerView of the order's products. The
 * host activity must implement both the product-click and the pay callbacks, which onAttach casts.
 * onCreate picks the order by the index stored in the arguments. onCreateView binds the views and,
 * when the order has no products yet, starts GetProductsOrder, which fetches them over HTTPS and
 * gives them to the adapter on the UI thread. Cancelling runs RemoveOrder after a confirmation
 * dialog; on success it clears User.Orders and pops the back stack, and an IO or JSON error in
 * either task goes to MainActivity.disconnect.
 */
package com.example.ikea.vamdodoma.fragment.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.RecyclerClickListener;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalogItem;
import com.example.ikea.vamdodoma.object.Order;
import com.example.ikea.vamdodoma.object.ProductOrder;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.DividerItemDecoration;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOrderDetail extends Fragment {

    /**
     * Hidden as soon as products are on screen, either cached or just loaded.
     */
    ProgressBar progressBar;

    /**
     * The key is "id", but the value is the list position in User.Orders, not the order number.
     */
    private static final String BUNDLE_CONTENT = "id";
    /**
     * The order being shown. The adapter, the click listener and both tasks read this field and
     * keep no copy of their own. It is the same object that sits in User.Orders, so filling its
     * prodicts also fills the cached order.
     */
    public Order mOrder;
    /**
     * Set in onAttach; a click on a product row forwards that product's articul and vendor through
     * it.
     */
    FragmentCatalogItem.IventClickProduct iventClickProduct;

    AdapterOrderProduct mOrProdAdapter;

    TextView  discount_promo,percent_promo,name, date, payRemainder, status, productCost, deliveryCost, homeCost, orderCost, prepay, deliveryParcent, florCost;
    RelativeLayout basketPromo;

    RelativeLayout florLayout,homeLayout;
    Button buttonPay, buttonCancel;

    /**
     * Receives the list position, not the order, so the activity looks the order up in User.Orders
     * itself.
     */
    IventOrderPay iventOrderPay;
    /**
     * Taken from the container in onCreateView; RemoveOrder shows its toast with it.
     */
    private Context context;

    /**
     * Implemented by the host activity; clickOrderPay gets the same index that was passed to
     * newInstance.
     */
    public interface IventOrderPay{
        void clickOrderPay(int position);
    }

    /**
     * position is the order's index in User.Orders, and onCreate uses it as a list index.
     * The order number comes from mOrder.number.
     */
    public static FragmentOrderDetail newInstance(int position){
        FragmentOrderDetail fragment = new FragmentOrderDetail();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_CONTENT, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        iventClickProduct = (FragmentCatalogItem.IventClickProduct) activity;
        iventOrderPay = (IventOrderPay) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            if (getArguments().containsKey(BUNDLE_CONTENT)){
                // mOrder is set only when the arguments carry the key and the list is non-empty;
                // otherwise it stays null, and onCreateView returns before reading it when the
                // list is empty.
                if(User.Orders.size() > 0){
                    mOrder = User.Orders.get(getArguments().getInt(BUNDLE_CONTENT));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        context=container.getContext();
        mOrProdAdapter = new AdapterOrderProduct();
        RecyclerView listProduct = rootView.findViewById(R.id.recyclerOrderProductList);
        listProduct.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        listProduct.setHasFixedSize(true);
        listProduct.setAdapter(mOrProdAdapter);
        // With nested scrolling off, the list does not take part in nested scrolling, so an
        // enclosing scroll container handles the scrolling.
        listProduct.setNestedScrollingEnabled(false);

        listProduct.addItemDecoration(new DividerItemDecoration(FragmentOrderDetail.this.getActivity(), LinearLayoutManager.VERTICAL));


        listProduct.addOnItemTouchListener(
                new RecyclerClickListener(rootView.getContext(), new RecyclerClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Rows whose image URL equals User.urlImageProductEmpty do not open a
                        // product card; every other row passes its articul and vendor on.
                        if(!mOrder.prodicts.get(position).urlImage.equals(User.urlImageProductEmpty)){
                            iventClickProduct.ClickProduct(mOrder.prodicts.get(position).articul,mOrder.prodicts.get(position).vendor);
                        }
                    }
                })
        );


        percent_promo=rootView.findViewById(R.id.percent_promo);
        discount_promo=rootView.findViewById(R.id.discount_promo);


        basketPromo=rootView.findViewById(R.id.basket2_promo);

        name = (TextView)rootView.findViewById(R.id.DETAILSORDER_name);
        date = (TextView)rootView.findViewById(R.id.DETAILSORDER_date);
        payRemainder = (TextView)rootView.findViewById(R.id.DETAILSORDER_remainder_cost);
        status = (TextView)rootView.findViewById(R.id.DETAILSORDER_status);
        productCost = (TextView)rootView.findViewById(R.id.DETAILSORDER_product_cost);
        deliveryCost = (TextView)rootView.findViewById(R.id.DETAILSORDER_delivery_cost);
        orderCost = (TextView)rootView.findViewById(R.id.DETAILSORDER_order_cost);
        prepay = (TextView)rootView.findViewById(R.id.DETAILSORDER_prepay_cost);
        progressBar = (ProgressBar)rootView.findViewById(R.id.DETAILSORDER_progressBar);

        florLayout=rootView.findViewById(R.id.layoutFlorCost);
        homeLayout=rootView.findViewById(R.id.layoutHomeCost);

        homeCost=rootView.findViewById(R.id.DETAILSORDER_home_cost);
        florCost=rootView.findViewById(R.id.DETAILSORDER_flor_cost);

        buttonPay = rootView.findViewById(R.id.orderPay);
        buttonCancel = rootView.findViewById(R.id.orderCancel);

        // The steps below read mOrder, which onCreate sets only from a non-empty User.Orders.
        // After RemoveOrder clears that list, any fragment of this kind pops itself here without
        // binding anything.
        if(User.Orders.size() <= 0)
        {
            getFragmentManager().popBackStack();
            return rootView;
        }

        // The promo row is visible only when promoCode is non-null and non-empty and promoSum is
        // non-null. For example, a code "A" with a null promoSum hides the row.
        if (mOrder.promoCode!=null) {
            if (!mOrder.promoCode.isEmpty()) {
                basketPromo.setVisibility(View.VISIBLE);
                if (mOrder.promoSum!=null) {
                    percent_promo.setText("Скидка по промокоду (" + mOrder.promoPercent  + "%)");
                    discount_promo.setText("-"+mOrder.promoSum);
                }
                else {
                    basketPromo.setVisibility(View.GONE);
                }
            }
            else
                basketPromo.setVisibility(View.GONE);
        }
        else
            basketPromo.setVisibility(View.GONE);

        // Если стоит галка что можно отменить заказ и счет большем 0 рублей
        if(mOrder.total_cost != 0 && mOrder.is_cancel){
            // Both buttons share one condition, so they show or hide together. A total_cost of 0
            // hides both even when is_cancel is true.
            buttonPay.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.VISIBLE);
        }else{
            buttonPay.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
        }

        deliveryParcent = (TextView)rootView.findViewById(R.id.deliveryParcent);

        // Sets the title through the activity's static action bar reference, the same text as the
        // name field below.
        MainActivity.Ab.setTitle("Заказ № " + mOrder.number);

        // A null list becomes an empty one, so the size check, the adapter and the loading task
        // all have a list to work with.
        if(mOrder.prodicts == null){
            mOrder.prodicts = new ArrayList<>();
        }

        // The fetch runs only for an empty list. Because mOrder is the cached object, a second
        // visit to the same order shows the earlier products at once and hides the spinner.
        if(mOrder.prodicts.size() == 0){
            new GetProductsOrder().execute();
        }else{
            progressBar.setVisibility(View.GONE);
        }

        name.setText("Заказ № " + Integer.toString(mOrder.number));
        date.setText("от " + mOrder.date);
        // The money values are shown as plain integers without a currency, unlike the product
        // rows.
        payRemainder.setText(Integer.toString(mOrder.getRemainder()));
        status.setText(mOrder.getTextStatus());
        productCost.setText(Integer.toString(mOrder.product_cost));
        deliveryCost.setText(Integer.toString(mOrder.delivery_cost));
        orderCost.setText(Integer.toString(mOrder.order_cost));
        prepay.setText(Integer.toString(mOrder.prepay_cost));
        deliveryParcent.setText("Доставка (" + mOrder.delivery_percent + "%)");

        // A fee row is shown only when its cost is non-zero. The text below is set either way, so
        // flor_cost 0 leaves a hidden row reading "0".
        if (mOrder.flor_cost==0)
            florLayout.setVisibility(View.GONE);
        else florLayout.setVisibility(View.VISIBLE);

        if (mOrder.home_cost==0)
            homeLayout.setVisibility(View.GONE);
        else homeLayout.setVisibility(View.VISIBLE);

        homeCost.setText(""+mOrder.home_cost);
        florCost.setText(""+mOrder.flor_cost);


        buttonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument is read when the button is clicked, and the position is passed on,
                // not the order number.
                iventOrderPay.clickOrderPay(getArguments().getInt(BUNDLE_CONTENT));
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // is_cancel is checked again at click time; when it is false, a warning dialog
                // with only a close button is shown instead.
                if(mOrder.is_cancel) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                    builder.setTitle("Отменить заказ").setMessage("Вы уверены, что хотите отменить заказ").setCancelable(false).setNegativeButton("Закрыть",
                            new DialogInterface.OnClickListener() {

                                // An empty handler, because the dialog button already dismisses
                                // the dialog. With setCancelable(false), back or an outside tap
                                // will not close it.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).setPositiveButton("Отменить",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The cancel request is sent only after this explicit
                                    // confirmation.
                                    new RemoveOrder().execute();
                                }
                            });
                    builder.show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                    builder.setTitle("Предупреждение").setMessage("Отменить заказ невозможно").setCancelable(false).setPositiveButton("Закрыть",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                }
            }
        });

        // Several statuses share one drawable: both prepay states use the wait badge, Stock and
        // CompletedPaid use the complete badge, and both cancelled states use the close badge. Any
        // other status keeps the layout's background.
        switch (mOrder.status){
            case AdoptedAwaitPayment:
                status.setBackgroundResource(R.drawable.order_status_wait_pay);
                break;
            case AdoptedPrepay:
                status.setBackgroundResource(R.drawable.order_status_wait);
                break;
            case AdoptedPrepaymentIsNot:
                status.setBackgroundResource(R.drawable.order_status_wait);
                break;
            case PaidAwaitingConfirmation:
                status.setBackgroundResource(R.drawable.order_status_confirm);
                break;
            case Stock:
                status.setBackgroundResource(R.drawable.order_status_complite);
                break;
            case CompletedPaid:
                status.setBackgroundResource(R.drawable.order_status_complite);
                break;
            case CanceledSystem:
                status.setBackgroundResource(R.drawable.order_status_close);
                break;
            case Canceled:
                status.setBackgroundResource(R.drawable.order_status_close);
                break;
            default:
                break;
        }
        return rootView;
    }

    /**
     * The task returns null on failure and an empty string on success; onPostExecute branches on
     * that difference.
     */
    class GetProductsOrder extends AsyncTask<String, Void, String> {
        // Filled on the worker thread; mOrder.prodicts takes it only in onPostExecute, on the UI
        // thread, so the list never changes under its adapter.
        List<ProductOrder> loaded = new ArrayList<>();

        @Override
        protected String doInBackground(String... strings) {
            JSONObject jsonProducts;
            HttpsURLConnection urlConnection = null;
            try {
                // The request URL is built by ApiConfig from the order number and the session
                // token.
                URL url = new URL(ApiConfig.OrderGetProductsByOrder(Integer.toString(mOrder.number), User.token));

                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream is = urlConnection.getInputStream();

                // Lines are joined without separators, which is enough for parsing JSON.
                StringBuffer buffer = new StringBuffer();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null)
                    buffer.append(line);

                jsonProducts = new JSONObject(buffer.toString());
                // The freshly parsed products replace the old ones in onPostExecute. If the
                // order or its list is gone, the task returns success without filling anything.
                if(mOrder == null || mOrder.prodicts == null){
                    return "";
                }

                // products are keyed "0", "1", ... until the first missing index
                for (int i = 0; !jsonProducts.isNull(Integer.toString(i)); i++) {
                    // For example, keys "0", "1" and "2" with no "3" give three products, while a
                    // gap at "1" stops after one. isNull is also true for an explicit JSON null.
                    // LINK is URL-decoded as UTF-8 before it is passed on.
                    JSONObject jsonObj = jsonProducts.getJSONObject(Integer.toString(i));
                    ProductOrder product = new ProductOrder(jsonObj.getString("NAME"),
                            jsonObj.getString("ARTICUL"), jsonObj.getInt("PRICE"),
                            jsonObj.getInt("QUANTITY"), jsonObj.getInt("SUM"),
                            URLDecoder.decode(jsonObj.getString("LINK"), "UTF-8"),
                            jsonObj.getString("VENDOR"));
                    loaded.add(product);
                }
            }catch(IOException | JSONException e){
                // A missing or mistyped field in any single product drops the whole response,
                // because onPostExecute returns early on null and never copies the partly filled
                // list.
                return null;
            } finally {
                // Runs on success, on the early return and on failure alike.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result){
            // On failure the spinner stays visible and the product list is left as it was.
            if(result == null){
                MainActivity.disconnect(getActivity());
                return;
            }
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // The list is cleared and refilled rather than replaced, so the list object held by
            // the cached order in User.Orders stays the same one the adapter reads.
            if(mOrder != null && mOrder.prodicts != null){
                mOrder.prodicts.clear();
                mOrder.prodicts.addAll(loaded);
            }
            mOrProdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Success here only means the server answered with valid JSON; the content of the response is
     * not inspected.
     */
    class RemoveOrder extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpsURLConnection urlConnection = null;
            try {
                // ApiConfig.RemoveOrder takes the token first and the order number second, the
                // reverse of the product request.
                URL url = new URL(ApiConfig.RemoveOrder(User.token,Integer.toString(mOrder.number)));

                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream is = urlConnection.getInputStream();

                StringBuffer buffer = new StringBuffer();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null)
                    buffer.append(line);

                // only checks that the response is valid JSON
                new JSONObject(buffer.toString());
            }catch(IOException | JSONException e){
                return null;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result){
            if(result == null){
                MainActivity.disconnect(getActivity());
                return;
            }
            super.onPostExecute(result);
            // If the fragment was detached while the request ran, no toast is shown and nothing is
            // popped.
            if (!isAdded()) return;

            Toast.makeText(context, "Заказ отменен", Toast.LENGTH_LONG).show();
            // User.Orders is cleared only when there is a back-stack entry to pop. Leaving it
            // empty makes the list-size check in onCreateView pop any later detail fragment before
            // it reads an order.
            if(getActivity().getFragmentManager().getBackStackEntryCount() > 0){
                User.Orders.clear();
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * The adapter holds no list of its own and reads mOrder.prodicts directly, so changes to that
     * list appear only after notifyDataSetChanged.
     */
    public class AdapterOrderProduct extends RecyclerView.Adapter<AdapterOrderProduct.MyHolder> {

        class MyHolder extends RecyclerView.ViewHolder {
            TextView OrderProductName;
            TextView orderProductArticul;
            TextView orderProductQuantity;
            TextView OrderProductPrice;
            TextView OrderProductSum;

            ImageView image;
            public MyHolder(View itemView) {
                super(itemView);
                OrderProductName = (TextView) itemView.findViewById(R.id.BASKETPRODUCTName);
                orderProductArticul = (TextView) itemView.findViewById(R.id.BASKETPRODUCTArticle);
                orderProductQuantity = (TextView) itemView.findViewById(R.id.BASKETPRODUCTCountText);
                OrderProductPrice = (TextView) itemView.findViewById(R.id.BASKETPRODUCTPrice);
                OrderProductSum = (TextView) itemView.findViewById(R.id.BASKETPRODUCTSumText);
                image = (ImageView) itemView.findViewById(R.id.BASKETPRODUCTImage);
            }
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_product, parent, false);
            return new MyHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            // position indexes prodicts directly, so it must stay below the size that getItemCount
            // reported.
            ProductOrder current = mOrder.prodicts.get(position);
            holder.OrderProductName.setText(current.name);
            // Html.fromHtml greys the "Артикул:" label while the articul itself keeps the view's
            // text colour.
            holder.orderProductArticul.setText(Html.fromHtml("<font color=#969696>Артикул: </font>" + current.articul));
            holder.orderProductQuantity.setText(Integer.toString(current.quantity) + " шт");
            holder.OrderProductPrice.setText(Integer.toString(current.price) + " " + User.getCurrency());
            holder.OrderProductSum.setText(Integer.toString(current.sum) + " " + User.getCurrency());

            // Picasso loads each image asynchronously; every bind starts a new load into the
            // holder's ImageView.
            Picasso.get().load(current.urlImage).into(holder.image);
        }

        @Override
        public int getItemCount() {
            // Returns 0 while the order or its list is null, so an adapter attached before the
            // list exists shows no rows.
            if(mOrder != null && mOrder.prodicts != null){
                return mOrder.prodicts.size();
            }else{
                return 0;
            }
        }


    }
}
