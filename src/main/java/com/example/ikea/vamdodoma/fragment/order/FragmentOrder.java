/*
 * Lists the signed-in user's orders, each with a status badge, from the static User.Orders.
 * onAttach clears that list, so the following onCreateView finds it empty and starts GetOrders
 * when User.auth is true. GetOrders parses the response on a worker thread. Its onPostExecute then
 * replaces User.Orders and either refreshes the adapter or shows the no-result text. The task's
 * Boolean has three outcomes: true means the orders loaded, false means the server sent an error
 * number, and null means the request or parsing threw. Row taps pass the order's index to the host
 * through IventOrderClick.
 */
package com.example.ikea.vamdodoma.fragment.order;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.RecyclerClickListener;
import com.example.ikea.vamdodoma.object.Order;
import com.example.ikea.vamdodoma.object.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOrder extends Fragment {

    /**
     * Set in onAttach by casting the host activity; a host that does not implement IventOrderClick
     * fails there with a ClassCastException.
     */
    IventOrderClick orderClickIvent;
    AdapterOrder myAdapter;
    ProgressBar progressBar;
    /**
     * Made visible only after a successful load that returns zero orders.
     */
    TextView Order_textNOResult;


    public FragmentOrder() {

    }

    /**
     * Implemented by the host activity; the position it receives indexes User.Orders.
     */
    public interface IventOrderClick {
        void ClickOrder(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        orderClickIvent = (IventOrderClick)activity;

        // Because the list is cleared here, each attach leads to a fresh fetch in onCreateView. A
        // view rebuilt while the fragment stays attached reuses the orders already held.
        User.Orders.clear();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_list, container,false);

        myAdapter = new AdapterOrder();
        progressBar = (ProgressBar)v.findViewById(R.id.orderListProgressBar);
        Order_textNOResult = (TextView)v.findViewById(R.id.Order_textNOResult);

        MainActivity.Ab.setTitle("Мои заказы");

        // With no signed-in user, no request is made and the list stays empty apart from the
        // toast.
        if (User.auth) {
            if (User.Orders.size() == 0)
            {
                progressBar.setVisibility(View.VISIBLE);
                new GetOrders().execute();
            }

        }
        else
            Toast.makeText(getActivity(), "Не авторизован", Toast.LENGTH_LONG).show();

        RecyclerView orderList = (RecyclerView) v.findViewById(R.id.OrderList);
        orderList.setLayoutManager(new LinearLayoutManager(v.getContext()));
        orderList.setHasFixedSize(true);
        orderList.setAdapter(myAdapter);

        orderList.addOnItemTouchListener(new RecyclerClickListener(v.getContext(), new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Negative positions bring up the re-enter toast; positions at or past the list
                // size are ignored.
                if (position >= 0) {
                    if (position < User.Orders.size())
                        orderClickIvent.ClickOrder(position);
                }
                else
                    Toast.makeText(getActivity(), "Перезайдите на экран Мои заказы", Toast.LENGTH_LONG).show();
            }
        }));

        return v;
    }

    public class AdapterOrder extends RecyclerView.Adapter<AdapterOrder.MyHolder> {
        @Override
        public AdapterOrder.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View v = layoutInflater.inflate(R.layout.item_order, parent, false); // Надуть вид с макета
            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(AdapterOrder.MyHolder holder, final int position) {

            // Binds straight from the shared list, which onPostExecute changes only on the UI
            // thread.
            Order order = User.Orders.get(position);

            holder.orderTile.setText("Заказ № " + order.number);
            holder.textDate.setText("от " + order.date);


            // AdoptedPrepay and AdoptedPrepaymentIsNot share the same "accepted" wait look.
            // Canceled falls through to CanceledSystem's look. Stock reuses the completed
            // drawables with its own label.
            switch (order.status)
            {
                case AdoptedPrepay:
                    holder.circle.setBackgroundResource(R.drawable.ic_order_wait);
                    holder.orderRemainderText.setText("Принят");
                    holder.orderRemainderText.setBackgroundResource(R.drawable.order_status_wait);
                    break;

                case AdoptedAwaitPayment:
                    holder.circle.setBackgroundResource(R.drawable.ic_order_wait_pay);
                    holder.orderRemainderText.setText("Ожидает оплаты");
                    holder.orderRemainderText.setBackgroundResource(R.drawable.order_status_wait_pay);
                    break;

                case CompletedPaid:
                    holder.circle.setBackgroundResource(R.drawable.ic_order_complite);
                    holder.orderRemainderText.setText("Выполнен");
                    holder.orderRemainderText.setBackgroundResource(R.drawable.order_status_complite);
                    break;

                case AdoptedPrepaymentIsNot:
                    holder.circle.setBackgroundResource(R.drawable.ic_order_wait);
                    holder.orderRemainderText.setText("Принят");
                    holder.orderRemainderText.setBackgroundResource(R.drawable.order_status_wait);
                    break;

                case Canceled:
                case CanceledSystem:
                    holder.circle.setBackgroundResource(R.drawable.ic_order_close);
                    holder.orderRemainderText.setText("Отменен");
                    holder.orderRemainderText.setBackgroundResource(R.drawable.order_status_close);
                    break;

                case Stock:
                    holder.circle.setBackgroundResource(R.drawable.ic_order_complite);
                    holder.orderRemainderText.setText("Прибыл");
                    holder.orderRemainderText.setBackgroundResource(R.drawable.order_status_complite);
                    break;

                case PaidAwaitingConfirmation:
                    holder.circle.setBackgroundResource(R.drawable.ic_order_pay_confirm);
                    holder.orderRemainderText.setText("Проверка оплаты");
                    holder.orderRemainderText.setBackgroundResource(R.drawable.order_status_confirm);
                    break;


            }
        }

        @Override
        public int getItemCount() {
            return User.Orders.size();
        }
        class MyHolder extends RecyclerView.ViewHolder {
            TextView orderTile, orderRemainderText, textDate;
            View circle;

            public MyHolder(View view) {
                super(view);

                orderTile = (TextView)view.findViewById(R.id.orderTile);
                orderRemainderText = (TextView)view.findViewById(R.id.orderRemainderText);
                textDate = (TextView)view.findViewById(R.id.orderDate);

                circle = view.findViewById(R.id.oderCircle);

            }
        }
    }

    /**
     * Loads the user's orders with the token-based URL. code and errortext carry the server's
     * error details from doInBackground to onPostExecute.
     */
    public class GetOrders extends AsyncTask<String, Void, Boolean> {

        /**
         * The server's errorno value. It stays 0 unless the response had an "errorno" key.
         */
        int code = 0;
        /**
         * Optional server message. It stays "" when the response has no non-null "errortext".
         */
        String errortext = "";
        // Filled on the worker thread; User.Orders takes it only in onPostExecute, on the UI
        // thread, so the list never sees the orders change under it.
        List<Order> loaded = new ArrayList<>();

        public GetOrders() {

        }

        @Override
        protected Boolean doInBackground(String... params) {

            InputStream inputStream = null;
            HttpsURLConnection myConnection = null;

            try {
                SSLContext ctx = SSLContext.getInstance("SSL");
                // Default trust managers: server certificates are verified by the platform
                ctx.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
                // The request is identified only by User.token taken from the shared user state.
                URL url = new URL(ApiConfig.UserGetOrders(User.token));
                myConnection = (HttpsURLConnection)url.openConnection();
                myConnection.setRequestMethod("GET");
                myConnection.connect();
                inputStream = myConnection.getInputStream();
                StringBuffer responseString = new StringBuffer();
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = reader.readLine()) != null)
                    responseString.append(line);


                JSONObject jsonObject = new JSONObject(responseString.toString());

                // A response with no "errorno" holds the orders under keys "0", "1", … up to the
                // first missing key; one with "errorno" is treated as a server error.
                if (jsonObject.isNull("errorno"))
                {
                    // If a field is missing midway, the task returns null and User.Orders is left
                    // as it was.

                    for (int i = 0; ; i++) {
                        if (jsonObject.isNull(Integer.toString(i)))
                            break;

                        JSONObject item = jsonObject.getJSONObject(Integer.toString(i));

                        Order order = new Order();

                        order.number = item.getInt("ORDER_NUM");
                        order.product_cost = item.getInt("PRODUCT_COST");
                        order.delivery_percent = item.getInt("DELIVERY_PERCENT");
                        order.delivery_cost = item.getInt("DELIVERY_COST");
                        order.order_cost = item.getInt("ORDER_COST");
                        order.prepay_cost = item.getInt("PREPAY_COST");
                        order.online_cost = item.getInt("ONLINE_COST");
                        order.total_cost = item.getInt("TOTAL_COST");
                        order.home_cost = item.getInt("HOME_COST");
                        order.flor_cost = item.getInt("FLOOR_COST");

                        order.is_cancel = item.getBoolean("IS_CANCEL");

                        order.promoCode = item.getString("PROMO_CODE");
                        order.promoPercent = item.getString("PROMO_PERCENT");
                        order.promoSum = item.getString("PROMO_SUM");

                        // The status is set through setStatus from a numeric id, and the adapter's
                        // switch later reads it.
                        order.setStatus(item.getInt("STATUS_ID"));
                        order.setDate(item.getString("DATE"));

                        loaded.add(order);
                    }

                }
                else
                {
                    // An "errorno" that is present but not an integer throws JSONException, which
                    // makes the task's result null instead of false.
                    code = jsonObject.getInt("errorno");

                    errortext = "";
                    if (!jsonObject.isNull("errortext")) {
                        errortext = jsonObject.getString("errortext");
                    }

                    // On false, loaded stays unused and User.Orders is left as it was.
                    return false;
                }


                return true;
            } catch (JSONException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
                // Any exception gives null. The finally block disconnects on all three outcomes:
                // true, false and null.
                return null;
            } finally {
                if (myConnection != null) myConnection.disconnect();
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Skips all UI work if the fragment was detached while the request was running.
            if (!isAdded()) return;

            if (result == null) {
                MainActivity.disconnect(getActivity());
            }
            else {
                if (result)
                {

                    progressBar.setVisibility(View.GONE);
                    // Replaces the list, so a refetch does not append to it.
                    User.Orders.clear();
                    User.Orders.addAll(loaded);

                    // An empty result shows the no-result text instead of refreshing the adapter.
                    if (User.Orders.size() != 0) {
                        myAdapter.notifyDataSetChanged();
                        Order_textNOResult.setVisibility(View.GONE);
                    }
                    else
                        Order_textNOResult.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Codes 400 and 500 show the generic error string. Other codes show the
                    // server's errortext only when it is not empty: for example, errorno 403 with
                    // no errortext shows nothing.
                    if (code == 400 || code == 500)
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
                    else
                    if (!errortext.equals(""))
                        Toast.makeText(getActivity(), errortext, Toast.LENGTH_LONG).show();
                }
            }
            super.onPostExecute(result);
        }
    }
}
