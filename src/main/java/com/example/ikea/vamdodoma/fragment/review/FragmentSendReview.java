/*
 * Lets a signed-in user write a review for one of their completed and paid orders. onCreateView
 * wires the views, shows the progress bar and, only when User.auth is set, starts GetOrders, which
 * downloads the user's orders into User.Orders and keeps the CompletedPaid ones in two parallel
 * lists: order numbers for the spinner and the matching Order objects. The send button checks that
 * the comment is not empty, disables itself and starts SetReview, which maps the spinner position
 * back to arrayOrders by index and sends that order's id with the comment. In both tasks a null
 * result means a network or JSON failure and goes to MainActivity.disconnect, while a server
 * errorno becomes a toast.
 */
package com.example.ikea.vamdodoma.fragment.review;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.object.Order;
import com.example.ikea.vamdodoma.object.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSendReview extends Fragment {

    Spinner spinner;
    LinearLayout layoutProgressBar, layoutEmpty;
    NestedScrollView nestedScrollView;
    EditText comment;
    Button sendReview;
    TextInputLayout textInputLayoutComment;

    /**
     * These two lists are always appended together in the same order, so the spinner's entry at
     * index i is the Order at index i of arrayOrders; SetReview depends on that pairing.
     */
    ArrayList<Integer> arrayNumberOrders;
    ArrayList<Order> arrayOrders;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_review, container, false);

        layoutProgressBar = rootView.findViewById(R.id.layoutProgressBar);
        layoutEmpty = rootView.findViewById(R.id.layoutEmpty);
        nestedScrollView = rootView.findViewById(R.id.nestedScrollView);
        spinner = rootView.findViewById(R.id.spinner);

        TextWatcher commentTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the empty-comment error that the send button sets. The field is
                // assigned below, which is enough because the listener only runs on later text
                // changes.
                textInputLayoutComment.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        comment = rootView.findViewById(R.id.comment);
        comment.addTextChangedListener(commentTextWatcher);

        textInputLayoutComment = rootView.findViewById(R.id.textInputLayoutComment);
        sendReview = rootView.findViewById(R.id.sendReview);

        sendReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty comment only shows the error, so no request is sent and the button
                // stays enabled.
                if (TextUtils.isEmpty(comment.getText().toString())) {
                    textInputLayoutComment.setError(getString(R.string.error_comment));
                } else {
                    // Enabled again when the answer has come, so one tap sends one review.
                    sendReview.setEnabled(false);
                    new SetReview().execute();
                }
            }
        });

        // Starting state: the progress bar is shown and both the empty view and the form are
        // hidden until GetOrders reveals one of them. If User.auth is false no task runs, so the
        // progress bar stays visible.
        layoutProgressBar.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.GONE);

        arrayNumberOrders = new ArrayList<>();
        arrayOrders = new ArrayList<>();

        if (User.auth) {
            new GetOrders().execute();
        }
        return rootView;
    }

    /**
     * Loads the user's orders. Its result has three states: true for a parsed list, false for a
     * server errorno (code and errortext kept for onPostExecute), and null for an IOException or
     * JSONException.
     */
    public class GetOrders extends AsyncTask<String, Void, Boolean> {
        int code = 0;
        String errortext = "";

        @Override
        protected Boolean doInBackground(String... strings) {
            HttpsURLConnection myConnection = null;
            try {
                myConnection =
                        (HttpsURLConnection) new URL(ApiConfig.UserGetOrders(User.token)).openConnection();
                myConnection.setRequestMethod("GET");
                myConnection.connect();

                InputStream responseStream = myConnection.getInputStream();
                StringBuffer response = new StringBuffer();

                BufferedReader Buff = new BufferedReader(new InputStreamReader(responseStream));
                String text;
                while ((text = Buff.readLine()) != null) {
                    response.append(text);
                }

                JSONObject responseJSON = new JSONObject(response.toString());

                // An errorno field marks a failed request; errortext falls back to an empty string
                // when the server sends none.
                if (!responseJSON.isNull("errorno")) {
                    code = responseJSON.getInt("errorno");
                    errortext = responseJSON.isNull("errortext") ? "" : responseJSON.getString("errortext");
                    return false;
                }

                // User.Orders is cleared only after an error-free response has been parsed, so a
                // failed request leaves the previous list in place.
                User.Orders.clear();

                // The response is an object keyed "0", "1", "2" and so on, and the loop stops at
                // the first missing or null key. For example, keys "0", "1" and "3" yield two
                // orders.
                for (int i = 0; !responseJSON.isNull(Integer.toString(i)); i++) {
                    JSONObject jsonItem;
                    jsonItem = responseJSON.getJSONObject(Integer.toString(i));

                    Order order = new Order();
                    order.id = jsonItem.getInt("ID");
                    order.number = jsonItem.getInt("ORDER_NUM");
                    order.product_cost = jsonItem.getInt("PRODUCT_COST");
                    order.delivery_percent = jsonItem.getInt("DELIVERY_PERCENT");
                    order.delivery_cost = jsonItem.getInt("DELIVERY_COST");
                    order.order_cost = jsonItem.getInt("ORDER_COST");
                    order.prepay_cost = jsonItem.getInt("PREPAY_COST");
                    order.online_cost = jsonItem.getInt("ONLINE_COST");
                    order.total_cost = jsonItem.getInt("TOTAL_COST");
                    order.home_cost = jsonItem.getInt("HOME_COST");
                    order.flor_cost = jsonItem.getInt("FLOOR_COST");
                    order.is_cancel = jsonItem.getBoolean("IS_CANCEL");
                    order.promoCode = jsonItem.getString("PROMO_CODE");
                    order.promoPercent = jsonItem.getString("PROMO_PERCENT");
                    order.promoSum = jsonItem.getString("PROMO_SUM");
                    order.setStatus(jsonItem.getInt("STATUS_ID"));
                    order.setDate(jsonItem.getString("DATE"));

                    // Only CompletedPaid orders can be reviewed, so only they feed the spinner
                    // lists, while every order goes into User.Orders.
                    if(order.getStatus().equals(Order.ENUM_ORDER_STATUS.CompletedPaid)){
                        arrayNumberOrders.add(order.number);
                        arrayOrders.add(order);
                    }

                    User.Orders.add(order);
                }
                return true;
            } catch (IOException | JSONException e) {
                return null;
            } finally { if (myConnection != null) myConnection.disconnect(); }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment is no longer attached, its views and resources are not touched.
            if (!isAdded()) return;
            layoutProgressBar.setVisibility(View.GONE);
            if (result == null) {
                MainActivity.disconnect(getActivity());
                return;
            }

            if (result) {
                // The user has no reviewable order, so the empty view is shown instead of the
                // form.
                if(arrayNumberOrders.size() == 0) {
                    layoutEmpty.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.VISIBLE);

                    // The spinner shows the order numbers; its selected position is later used as
                    // an index into arrayOrders.
                    ArrayAdapter<Integer> adapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, arrayNumberOrders);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                }
            } else {
                // Codes 400 and 500 always show the generic message, even when errortext is set.
                // Any other code shows errortext only when it is non-empty, and otherwise nothing
                // is shown.
                if (code == 400 || code == 500) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
                } else if (!errortext.equals(""))
                    Toast.makeText(getActivity(), errortext, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the review. It returns an empty string whether or not the server reported an error,
     * and null for a network or parse failure.
     */
    class SetReview extends AsyncTask<String, Void, String> {
        int code = 0;
        String errortext = "";

        @Override
        protected String doInBackground(String... strings) {
            HttpsURLConnection myConnection = null;
            try {
                // The selected spinner position picks the Order through the parallel arrayOrders
                // list.
                Integer position = spinner.getSelectedItemPosition();
                Order order = arrayOrders.get(position);

                // The token, the order's id and the comment text are all passed to
                // ApiConfig.SetReview, which builds the request URL sent with GET.
                myConnection =
                        (HttpsURLConnection) new URL(ApiConfig.SetReview(
                                User.token,
                                Integer.toString(order.getId()),
                                comment.getText().toString())).openConnection();

                myConnection.setRequestMethod("GET");
                myConnection.connect();

                InputStream responseStream = myConnection.getInputStream();
                StringBuffer response = new StringBuffer();
                BufferedReader Buff = new BufferedReader(new InputStreamReader(responseStream));
                String text;
                while ((text = Buff.readLine()) != null) {
                    response.append(text);
                }
                JSONObject responseJSON = new JSONObject(response.toString());
                // A server error (errorno) is kept for onPostExecute.
                if (!responseJSON.isNull("errorno")) {
                    code = responseJSON.getInt("errorno");
                    errortext = responseJSON.isNull("errortext") ? "" : responseJSON.getString("errortext");
                }
                // onPostExecute treats null as a failed request.
                return "";
            } catch (IOException | JSONException e) {
                return null;
            } finally { if (myConnection != null) myConnection.disconnect(); }
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isAdded()) return;
            // The button is enabled again on every outcome that reaches this point, before any
            // branching, so the user can retry after an error.
            sendReview.setEnabled(true);
            if (result == null) {
                MainActivity.disconnect(getActivity());
                return;
            }

            super.onPostExecute(result);

            // A server error is shown, and the screen stays.
            if (code != 0) {
                Toast.makeText(getActivity(), errortext.equals("") ? getResources().getString(R.string.error_ups) : errortext, Toast.LENGTH_LONG).show();
                return;
            }

            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
                Toast.makeText(getActivity(), "Отзыв добавлен", Toast.LENGTH_LONG).show();
            }
        }
    }
}
