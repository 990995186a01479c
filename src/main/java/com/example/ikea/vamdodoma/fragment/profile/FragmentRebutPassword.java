/*
 * Runs a two-step password reset. In the first step, a GET request built from the entered phone
 * number asks the server for an SMS code. When the reply has no error, the phone panel hides and
 * the code panel shows. In the second step, a GET request carrying the SMS code and the new
 * password saves the password. Its JSON reply overwrites the static User fields, and the new token
 * goes to the host activity through IventRegUser. Both tasks share the progressDialog field, and
 * any exception during a request ends in MainActivity.disconnect.
 */
package com.example.ikea.vamdodoma.fragment.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRebutPassword extends Fragment {

    Button registrationsBtnF1;
    Button registrationsBtnF2;
    ProgressDialog progressDialog;
    LinearLayout rebutPass_f1;
    LinearLayout rebutPass_f2;
    TextInputEditText registrationsPhone;
    TextInputEditText registrationsSMSCode;
    TextInputEditText registrationsNewPassword;
    TextInputLayout registrationsLayoutPhone;
    TextInputLayout registrationsLayoutSMSCode;
    TextInputLayout registrationsLayoutNewPassword;

    /**
     * Set in onAttach and used by resetOk, so onAttach must run before a reset reply arrives.
     */
    IventRegUser iventAuthUser;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host activity does not implement IventRegUser, this cast throws
        // ClassCastException, so every host of this fragment must implement it.
        iventAuthUser = (IventRegUser) activity;
    }

    public FragmentRebutPassword() {
    }

    /**
     * Implemented by the host activity to receive the token the server returns once the new
     * password is saved.
     */
    public interface IventRegUser {
        void authUser(String token);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rebut_password, container, false);

        registrationsBtnF1 = (Button) view.findViewById(R.id.registrationsBtnF1);
        registrationsBtnF2 = (Button) view.findViewById(R.id.registrationsBtnF2);
        registrationsLayoutPhone = (TextInputLayout) view.findViewById(R.id.registrationsLayoutPhone);
        registrationsLayoutSMSCode = (TextInputLayout) view.findViewById(R.id.registrationsLayoutSMSCode);
        registrationsLayoutNewPassword = (TextInputLayout) view.findViewById(R.id.registrationsLayoutNewPassword);
        rebutPass_f1 = (LinearLayout) view.findViewById(R.id.rebutPass_f1);
        rebutPass_f2 = (LinearLayout) view.findViewById(R.id.rebutPass_f2);

        registrationsPhone = (TextInputEditText) view.findViewById(R.id.registrationsPhone);
        registrationsPhone.addTextChangedListener(new myPhoneNumberFormattingTextWatcher(registrationsPhone));
        // Prefills the prefix only when the field is empty on focus, and puts the cursor after its
        // four characters so typing continues after it.
        registrationsPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (registrationsPhone.getText().length() == 0) {
                        registrationsPhone.setText("+7 (");
                        registrationsPhone.setSelection(4);
                    }
                }
            }
        });

        registrationsSMSCode = (TextInputEditText) view.findViewById(R.id.registrationsSMSCode);
        registrationsNewPassword = (TextInputEditText) view.findViewById(R.id.registrationsNewPassword);

        registrationsBtnF1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only an exact length of 18 is accepted, counting the prefix and whatever the
                // formatting watcher inserts. Any other length shows the error and sends no
                // request.
                if (registrationsPhone.getText().length() != 18) {
                    registrationsLayoutPhone.setError("Введите телефон");
                } else {
                    // Sends the formatted text as shown in the field, not just the digits.
                    new RespondSMS().execute(ApiConfig.UserResetPassword(User.token, registrationsPhone.getText().toString()));
                    ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        });

        registrationsBtnF2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collects both checks instead of returning early, so one click can mark both
                // fields with errors at once.
                boolean allOK = true;

                // The code must be exactly 6 characters. The password needs at least 6, which
                // matches the message's "more than 5".
                if (registrationsSMSCode.getText().length() != 6) {
                    registrationsLayoutSMSCode.setError("Введите СМС-код");
                    allOK = false;
                } else registrationsLayoutSMSCode.setErrorEnabled(false);
                if (registrationsNewPassword.getText().length() < 6) {
                    registrationsLayoutNewPassword.setError("Пароль должен содержать больше 5 символов");
                    allOK = false;
                } else registrationsLayoutNewPassword.setErrorEnabled(false);

                if (allOK) {

                    // ApiConfig encodes every value once, so the password and code go in as typed.
                    new ResedPasswordSMS().execute(ApiConfig.UserSavePassword(User.token, MainActivity.getFireToken(), registrationsNewPassword.getText().toString(), registrationsSMSCode.getText().toString(), User.getCityKey()));
                    ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        });

        return view;
    }

    /**
     * Called only when RespondSMS succeeds. It swaps the phone panel for the code and password
     * panel.
     */
    void respondOk() {
        rebutPass_f1.setVisibility(View.GONE);
        rebutPass_f2.setVisibility(View.VISIBLE);
    }

    /**
     * If LOGIN, EMAIL, NAME or TOKEN is missing, getString throws, and the fields already assigned
     * stay overwritten. The exception reaches ResedPasswordSMS.onPostExecute, which only prints
     * it, so auth is not set and the callback is not called.
     */
    void resetOk(JSONObject jsonObject) throws JSONException {
        User.phone = jsonObject.getString("LOGIN");
        User.email = jsonObject.getString("EMAIL");
        User.name = jsonObject.getString("NAME");
        User.token = jsonObject.getString("TOKEN");
        User.auth = true;
        User.loadDetailInfo = true;
        iventAuthUser.authUser(User.token);
    }

    /**
     * Returns three outcomes: true when the reply has no errorno, false when the server reports
     * one, and null when anything throws, such as a bad URL, a connection failure or a non-JSON
     * body.
     */
    @SuppressLint("StaticFieldLeak")
    public class RespondSMS extends AsyncTask<String, Void, Boolean> {

        String errortext = "";
        int code = 0;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread, so it only records code and errortext; onPostExecute turns them
         * into UI changes.
         */
        protected Boolean doInBackground(String... urls) {
            HttpsURLConnection urlConnection = null;
            try {


                StringBuffer buffer;

                URL url = new URL(urls[0]);
                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                JSONObject jsonObject = new JSONObject(buffer.toString());

                // isNull is true both when errorno is absent and when it is JSON null, and either
                // case counts as success.
                if (jsonObject.isNull("errorno")) {
                    return true;
                } else {
                    code = jsonObject.getInt("errorno");
                    errortext = jsonObject.isNull("errortext") ? "" : jsonObject.getString("errortext");
                }
            } catch (Exception ignored) {
                // The finally block still disconnects when this returns from inside the try.
                return null;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Reached only through the else branch above, after the server's error has been
            // recorded.
            return false;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Dismisses the dialog before branching, so every outcome clears it.
            if (result == null) {
                MainActivity.disconnect(getActivity());
            } else {
                if (result) {
                    respondOk();
                } else {
                    // 400 and 500 show a generic toast. Any other errorno is treated as the phone
                    // not being registered.
                    if (code == 400 || code == 500) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
                    } else {
                        registrationsLayoutPhone.setError("Телефон не зарегистрирован");
                    }
                }
            }
        }
    }

    /**
     * Unlike RespondSMS, this returns the raw body and parses it in onPostExecute on the UI
     * thread, where resetOk can update the views and call the activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class ResedPasswordSMS extends AsyncTask<String, Void, String> {

        String errortext = "";
        int code = 0;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        protected String doInBackground(String... urls) {
            HttpsURLConnection urlConnection = null;
            try {


                StringBuffer buffer;

                URL url = new URL(urls[0]);
                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                return buffer.toString();
            } catch (Exception ignored) {
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (result == null) MainActivity.disconnect(getActivity());
            else
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing or null errorno means the password was saved, so the reply is
                    // expected to carry the user fields.
                    if (jsonObject.isNull("errorno")) {
                        resetOk(jsonObject);
                    } else {
                        code = jsonObject.getInt("errorno");
                        errortext = jsonObject.isNull("errortext") ? "" : jsonObject.getString("errortext");

                        // Same mapping as the SMS request: 400 and 500 show the toast, and any
                        // other code marks the SMS code as wrong.
                        if (code == 400 || code == 500) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
                        } else {
                            registrationsLayoutSMSCode.setError("Неправильный СМС-код");
                        }
                    }

                } catch (JSONException e) {
                    // Catches a JSONException from a malformed body or from resetOk. The dialog is
                    // already dismissed, so the code panel stays up with no message.
                    e.printStackTrace();
                }
        }
    }


    /**
     * Creates a new dialog on each call and stores it in progressDialog for the running task's
     * onPostExecute to dismiss. Touches outside do not cancel it, so the user waits for the reply.
     */
    void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Обновление");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
