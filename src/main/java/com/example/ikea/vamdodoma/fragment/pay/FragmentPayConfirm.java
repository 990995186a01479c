/*
 * Reads the order once in onCreate, fills a bank spinner from User.banks and prefills the sum with
 * the order total. On send, it checks the name field, then runs an AsyncTask that performs an
 * HTTPS GET on the URL built by ApiConfig.SavePayOrder. The reply is sorted into three outcomes: a
 * network or parse failure calls MainActivity.disconnect, an "errorno" in the reply shows a toast,
 * and success calls the host's payConfirmSend.
 */
package com.example.ikea.vamdodoma.fragment.pay;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.model.Bank;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a bank transfer for one order (the order at index "positions" in User.Orders): the bank
 * it went to (one of User.banks, loaded by the payment method screen), the sum and the payer's
 * name go to user.savePayOrder, and then the host shows the "payment sent" screen.
 */
public class FragmentPayConfirm extends Fragment {

    /**
     * Kept as a reference for the fragment's life, so it outlives a later clear of User.Orders.
     */
    Order mOrder;

    TextView numberOrder;
    Spinner spinnerBank;
    EditText editSum;
    EditText editFio;
    TextInputLayout layoutFio;
    Button buttonSend;

    /**
     * Created by showProgressDialog in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;

    IventPayConfirm iventPayConfirm;

    public static FragmentPayConfirm newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("positions", position);
        FragmentPayConfirm fragment = new FragmentPayConfirm();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IventPayConfirm, or this cast throws
        // ClassCastException on attach.
        iventPayConfirm = (IventPayConfirm) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index must be valid in User.Orders when the fragment is created, or get throws.
        mOrder = User.Orders.get(getArguments().getInt("positions"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_confirm, container, false);

        numberOrder = (TextView) view.findViewById(R.id.payConfirmOrder);
        spinnerBank = (Spinner) view.findViewById(R.id.payConfirmBank);
        editSum = (EditText) view.findViewById(R.id.payConfirmSum);
        editFio = (EditText) view.findViewById(R.id.payConfirmFio);
        layoutFio = (TextInputLayout) view.findViewById(R.id.payConfirmLayoutFio);
        buttonSend = (Button) view.findViewById(R.id.payConfirmButton);

        numberOrder.setText("Заказ № " + mOrder.number);

        // The spinner shows the bank names; its position indexes User.banks.
        ArrayList<String> bankNames = new ArrayList<>();
        // With no bank list, the spinner is empty and nothing can be selected.
        if (User.banks != null)
            for (Bank bank : User.banks)
                bankNames.add(bank.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, bankNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBank.setAdapter(adapter);

        // The transfer is expected to cover the order total, the sum shown on the transfer screen.
        editSum.setText(Integer.toString(mOrder.total_cost));

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fio = editFio.getText().toString().trim();
                // A name that is empty after trimming sets the field error and sends nothing.
                if (fio.length() == 0) {
                    layoutFio.setError("Введите ФИО");
                    return;
                }
                layoutFio.setErrorEnabled(false);

                int bankPosition = spinnerBank.getSelectedItemPosition();
                // The spinner returns -1 when it has no items, and then an empty bank key is sent.
                // Otherwise its position indexes User.banks in the same order the names were
                // added.
                String bank = bankPosition >= 0 ? User.banks.get(bankPosition).key : "";

                // The single URL becomes strings[0] in doInBackground.
                new SavePayOrder().execute(ApiConfig.SavePayOrder(User.token,
                        Integer.toString(mOrder.number),
                        bank,
                        editSum.getText().toString(),
                        fio));
            }
        });

        return view;
    }

    void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Отправка");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Returns null on a network or JSON failure, false when the reply carries errorno, and true
     * otherwise.
     */
    private class SavePayOrder extends AsyncTask<String, Void, Boolean> {
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes that write
         * visible on the main thread.
         */
        String errortext = "";

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            HttpsURLConnection urlConnection = null;
            try {
                SSLContext sslcontext = SSLContext.getInstance("SSL");
                // Null key and trust managers take the platform defaults.
                sslcontext.init(null, null, new SecureRandom());
                // This replaces the default socket factory for every later HttpsURLConnection in
                // the process, not only this one.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());

                URL url = new URL(strings[0]);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine drops the line breaks, which does not matter to the JSON parser.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                JSONObject jRoot = new JSONObject(buffer.toString());

                // isNull is true for a missing key and for a JSON null, so only a non-null
                // "errorno" counts as an error.
                if (!jRoot.isNull("errorno")) {
                    errortext = jRoot.isNull("errortext") ? "" : jRoot.getString("errortext");
                    return false;
                }
                return true;
            } catch (NoSuchAlgorithmException | KeyManagementException | IOException | JSONException e) {
                // Any failure, including a non-2xx reply that makes getInputStream throw
                // IOException, yields null and is treated as a lost connection.
                return null;
            } finally { if (urlConnection != null) urlConnection.disconnect(); }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any of the three outcomes is handled.
            progressDialog.dismiss();
            if (result == null) {
                MainActivity.disconnect(getActivity());
            } else if (result) {
                iventPayConfirm.payConfirmSend();
            } else {
                // An empty "errortext" falls back to the generic error_ups string.
                Toast.makeText(getActivity(), errortext.equals("") ? getResources().getString(R.string.error_ups) : errortext, Toast.LENGTH_LONG).show();
            }
        }
    }

    //интерфейс с методом передачи на основную активность
    public interface IventPayConfirm {
        /**
         * Called once the server has taken the payment details.
         */
        public void payConfirmSend();
    }
}
