/*
 * Runs a two-step phone registration screen. The first form checks name, email and phone on the
 * device, then a background GET asks the server to send an SMS code; only a reply without
 * "errorno" hides the first form and shows the second. The second form sends the six-digit code
 * with the stored User token, the messaging token and the city key. A reply without "errorno"
 * copies login, email, name and token into the static User fields and hands the token to the host
 * activity. One ProgressDialog field is opened before each request, and each result path of both
 * AsyncTasks dismisses it.
 */
package com.example.ikea.vamdodoma.fragment.profile;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.myPhoneNumberFormattingTextWatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegistration extends Fragment {
    /**
     * Host activity callback, set in onAttach; checkSMSOK reports the new session token through
     * it.
     */
    FragmentRebutPassword.IventRegUser iventAuthUser;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement IventRegUser,
        // so any activity showing this fragment must implement it.
        iventAuthUser = (FragmentRebutPassword.IventRegUser) activity;
    }

    TextInputEditText  name,phone,smsCode,email;
    TextInputLayout  layoutName,layoutPhone,layoutSmsCode,layoutEmail;

    /**
     * form1 holds the name, phone and email fields, form2 the SMS code field; infoSetOK swaps from
     * the first to the second.
     */
    LinearLayout form1,form2;

    /**
     * Replaced by each showProgressDialog call; the result handlers dismiss whichever dialog was
     * opened last.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        MainActivity.Ab.setTitle("Регистрация");

        form1 =  view.findViewById(R.id.registrationsForm1);
        form2 =  view.findViewById(R.id.registrationsForm2);

        name = view.findViewById(R.id.registrationsName);
        layoutName =  view.findViewById(R.id.registrationsLayoutName);
        phone =  view.findViewById(R.id.registrationsPhone);
        layoutPhone =  view.findViewById(R.id.registrationsLayoutPhone);
        email =  view.findViewById(R.id.registrationsMail);
        layoutEmail =  view.findViewById(R.id.registrationsLayoutMail);

        smsCode =  view.findViewById(R.id.registrationsSmsCode);
        layoutSmsCode =  view.findViewById(R.id.registrationsLayoutSmsCode);

        Button buttonF1 = view.findViewById(R.id.registrationsBtnF1);
        Button buttonF2 = view.findViewById(R.id.registrationsBtnF2);


        phone.addTextChangedListener(new myPhoneNumberFormattingTextWatcher(phone));

        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Pre-fills the country prefix only on an empty field, so focusing a partly typed
                // number keeps it; the cursor goes after the 4 characters of "+7 (".
                if (hasFocus&&phone.getText().length()==0) {
                    phone.setText("+7 (");
                    phone.setSelection(4);
                }
            }
        });


        buttonF1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three checks run even after one fails, so every invalid field shows its
                // error on the same click; allOK alone decides whether the request is sent.
                boolean allOK = true;

                String email_f = email.getText().toString();

                // The whole input must be one address ending in a dot plus 2 to 4 letters.
                String EMAIL_ADDRESS_PATTERN = "\\b[\\w.%+-]+@[-.\\w]+\\.[A-Za-z]{2,4}\\b";
                Matcher matcher = Pattern.compile(EMAIL_ADDRESS_PATTERN).matcher(email_f);

                if (!matcher.matches()) {
                    allOK = false;
                    layoutEmail.setError("Некорректный email");
                } else {
                    // Clears an error left over from an earlier failed click once the field is
                    // valid.
                    layoutEmail.setErrorEnabled(false);
                }
                if (name.getText().length()==0) {
                    allOK = false;
                    layoutName.setError("Введите ФИО");
                } else {
                    layoutName.setErrorEnabled(false);
                }
                // a fully entered formatted number "+7 (XXX) XXX-XX-XX" is 18 characters
                if (phone.getText().length()!=18) {
                    allOK = false;
                    layoutPhone.setError("Введите телефон");
                } else {
                    layoutPhone.setErrorEnabled(false);
                }

                if (allOK) {
                    // The dialog opens before the task starts. onPostExecute runs later on the UI
                    // thread, after this handler returns, so progressDialog is already set when it
                    // is dismissed.
                    showProgressDialog();
                    // ApiConfig encodes every value once, so the texts go in as entered.
                    String url = ApiConfig.UserRespondSMS(name.getText().toString(),
                            email.getText().toString(),
                            phone.getText().toString(),
                            User.token);
                    new RespondSMS().execute(url);
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        });

        buttonF2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked here: "12345" shows the error without any request,
                // while any six characters are sent for the server to judge.
                if (smsCode.getText().length()==6) {
                    new CheckSMSCode().execute(ApiConfig.UserCheckSMS(
                            smsCode.getText().toString(),
                            User.token,
                            MainActivity.getFireToken(),
                            User.getCityKey()
                    ));
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    // Opened after execute, yet still in place in time, since onPostExecute cannot
                    // run before this click handler ends.
                    showProgressDialog();
                } else {
                    layoutSmsCode.setError("Введите код из смс");
                }
            }
        });

        return view;
    }

    /**
     * Builds a new dialog on each call and stores it in the shared field; touching outside it does
     * not close it.
     */
    void showProgressDialog() {
        progressDialog =  new ProgressDialog(getActivity());
        progressDialog.setMessage("Загрузка");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The result has three states: true when the reply has no errorno, false when it has one, and
     * null when connecting, reading or JSON parsing throws.
     */
    public class RespondSMS extends AsyncTask<String, Void,Boolean> {
        /**
         * errortext and code are filled only when the reply carries errorno; after an exception
         * code stays 0.
         */
        String errortext="";
        int code=0;
        @Override
        protected Boolean doInBackground(String... params) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(params[0]).openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                InputStream stream = connection.getInputStream();

                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                JSONObject parentObj = new JSONObject(buffer.toString());

                // isNull is true both for a missing key and for an explicit JSON null, so either
                // one counts as success.
                if (!parentObj.isNull("errorno")) {
                    code=parentObj.getInt("errorno");
                    errortext=parentObj.isNull("errortext")?"":parentObj.getString("errortext");
                }

                return parentObj.isNull("errorno");

            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // null means no usable reply, so the user is handed to MainActivity.disconnect instead
            // of seeing an error on a field.
            if (result==null) {
                progressDialog.dismiss();
                MainActivity.disconnect(getActivity());
            } else {
                // A 401 shows the server's text and then still falls through to infoSetFail,
                // because result is false whenever errorno is present.
                if (code==401) {
                    Toast.makeText(getActivity(), errortext, Toast.LENGTH_LONG).show();
                }
                if (result) {
                    infoSetOK();
                } else {
                    // Any errorno, whatever its value, is shown as an already registered phone.
                    infoSetFail();
                }
            }
        }
    }

    /**
     * Moves from the details form to the code-entry form once the server has accepted the details.
     */
    public void infoSetOK() {
        form1.setVisibility(View.GONE);
        form2.setVisibility(View.VISIBLE);
        progressDialog.dismiss();
    }

    public void infoSetFail() {
        progressDialog.dismiss();
        layoutPhone.setError("Телефон уже зарегистрирован");
    }

    /**
     * Unlike RespondSMS, this task returns the raw body and leaves parsing to onPostExecute on the
     * UI thread; null means the request or the read threw.
     */
    public class CheckSMSCode extends AsyncTask<String, Void,String> {
        @Override
        protected String doInBackground(String... params) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(params[0]).openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                InputStream stream = connection.getInputStream();

                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Reached only after an exception, since the try block returns on success.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s == null) {
                checkSMSFail();
            } else {
                try {
                    JSONObject parentObj = new JSONObject(s);
                    // Same success rule as RespondSMS: a missing or null errorno means the code
                    // was accepted.
                    if (parentObj.isNull("errorno")) {
                        checkSMSOK(parentObj);
                    } else {
                        checkSMSFail();
                    }

                } catch (JSONException e) {
                    // This catch also receives a JSONException thrown by checkSMSOK when a key is
                    // missing, so that case also ends in checkSMSFail.
                    e.printStackTrace();
                    checkSMSFail();
                }
            }
        }
    }

    /**
     * The dialog is dismissed first, so a missing key does not leave it open. getString throws for
     * a missing key: a reply lacking TOKEN leaves phone, email and name already overwritten, while
     * auth stays unchanged.
     */
    public void checkSMSOK(JSONObject parentObj) throws JSONException {
        progressDialog.dismiss();
        User.phone=parentObj.getString("LOGIN");
        User.email=parentObj.getString("EMAIL");
        User.name=parentObj.getString("NAME");
        // User.token is replaced by the token from the reply before it is passed to the host
        // activity.
        User.token=parentObj.getString("TOKEN");
        User.auth=true;
        User.loadDetailInfo=true;

        // form1 was already hidden by infoSetOK, so after this neither form is visible.
        form2.setVisibility(View.GONE);

        iventAuthUser.authUser(User.token);
    }

    /**
     * Shared by network failure, server error and unreadable JSON, so all three show the same
     * wrong-code message.
     */
    public void checkSMSFail() {
        progressDialog.dismiss();
        layoutSmsCode.setError("Неправильный код");
    }


}
