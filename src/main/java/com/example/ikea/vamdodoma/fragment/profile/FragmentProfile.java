/*
 * Drives the profile screen: a phone-and-password login form and a panel showing the signed-in
 * user's email, name and phone, both read from and written to the static User fields. onCreateView
 * picks which panel to show from User.loadDetailInfo and User.auth, and either fills the panel
 * from those cached fields or starts GetProfInfo to fetch them by token. The login button runs
 * Authoriz, which first asks the server for a salt for the phone, then sends the MD5 of salt plus
 * password and stores the returned profile and token. Results go back to the host activity through
 * IventUserAuth and FragmentRebutPassword.IventRegUser, so the activity must implement both.
 */
package com.example.ikea.vamdodoma.fragment.profile;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.myPhoneNumberFormattingTextWatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends Fragment {

    TextView text_profile_email,text_profile_name,text_profile_phone;

    EditText editText_login, editText_password;
    TextInputLayout editText_Layoutlogin, editText_Layoutpassword;
    ProgressDialog progressDialog;
    IventUserAuth iventUserAuth;
    FragmentRebutPassword.IventRegUser iventAuthUser;
    LinearLayout layout_profile, layout_auth;
    /**
     * Kept so onDestroyView can remove this same listener instance from the static app bar.
     */
    AppBarLayout.OnOffsetChangedListener offsetChangedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both fields point at the host activity; a host that lacks either interface makes one of
        // these casts throw ClassCastException here.
        iventUserAuth=(FragmentProfile.IventUserAuth) activity;
        iventAuthUser=(FragmentRebutPassword.IventRegUser) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile,
                container, false);

        Button authButton = (Button) view.findViewById(R.id.profile_button);
        Button exitButton = (Button) view.findViewById(R.id.profile_exit_button);
        Button regButton = (Button) view.findViewById(R.id.profile_reg_button);
        Button rebutPasswordButton = (Button) view.findViewById(R.id.profile_rebutPass_button);

        editText_login = (EditText) view.findViewById(R.id.editText_profile_login);
        editText_login.addTextChangedListener(new myPhoneNumberFormattingTextWatcher(editText_login));
        editText_login.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Prefills the country prefix only into an empty field when it gains focus;
                // selection 4 puts the cursor right after the four characters of "+7 (".
                if (hasFocus && editText_login.getText().length() == 0) {
                    editText_login.setText("+7 (");
                    editText_login.setSelection(4);
                }
            }
        });

        editText_Layoutlogin = (TextInputLayout) view.findViewById(R.id.editText_profile_Layoutlogin);
        editText_Layoutpassword = (TextInputLayout) view.findViewById(R.id.editText_profile_Layoutpassword);
        editText_password = (EditText) view.findViewById(R.id.editText_profile_password);

        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editText_login.getText().toString();
                String password = editText_password.getText().toString();

                boolean errors = false;
                // Only an exact length of 18 passes; for example "+7 (999) 123-45-67" counts 18
                // characters, while any shorter partial entry is rejected.
                if (phone.length() != 18) {
                    editText_Layoutlogin.setError("Введите телефон");
                    errors = true;
                } else {
                    // setError shows the message under the field, and disabling the error clears a
                    // message left by an earlier attempt.
                    editText_Layoutlogin.setErrorEnabled(false);
                }

                if (password.length() == 0) {
                    editText_Layoutpassword.setError("Введите пароль");
                    errors = true;
                } else {
                    editText_Layoutpassword.setErrorEnabled(false);
                }

                // The request starts only when both checks pass, but the keyboard is hidden in
                // every case.
                if(!errors) new Authoriz().execute(phone, password);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the panels are swapped here; whatever clearing of the session happens is
                // left to the activity's userExit.
                layout_auth.setVisibility(View.VISIBLE);
                layout_profile.setVisibility(View.GONE);
                iventUserAuth.userExit();
            }
        });

        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iventUserAuth.clickRegistrations();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

        rebutPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iventUserAuth.clickRebutPass();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

        text_profile_email=(TextView) view.findViewById(R.id.text_profile_email);
        text_profile_name=(TextView) view.findViewById(R.id.text_profile_name);
        text_profile_phone=(TextView) view.findViewById(R.id.text_profile_phone);

        layout_profile=(LinearLayout) view.findViewById(R.id.LayoutProfile);
        layout_auth=(LinearLayout) view.findViewById(R.id.LayoutAuth);

        MainActivity.Ab.setTitle("Мой профиль");

        // Three cases: cached details fill the panel at once; a token without details hides the
        // login form and fetches them, with AuthorizationOK showing the panel later; otherwise
        // both layouts keep their inflated visibility.
        if(User.loadDetailInfo) {
            text_profile_email.setText(User.email);
            text_profile_phone.setText(User.phone);
            text_profile_name.setText(User.name);
            layout_auth.setVisibility(View.GONE);
            layout_profile.setVisibility(View.VISIBLE);
        }else if(User.auth){
            layout_auth.setVisibility(View.GONE);
            new GetProfInfo().execute(ApiConfig.UserGetInfo(User.token));
        }

        // Holds the app bar expanded while this fragment is visible, reacting each time the user
        // scrolls it away.
        offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Only when not expanded: setExpanded lays the bar out again, which calls this again.
                if(isVisible() && verticalOffset != 0) {
                    MainActivity.appBarLayout.setExpanded(true);
                }
            }
        };
        MainActivity.appBarLayout.addOnOffsetChangedListener(offsetChangedListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The app bar is a static field on MainActivity, so the listener must be removed here or
        // it would outlive this view and keep calling into this fragment.
        MainActivity.appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
    }

    /**
     * Each task's onPreExecute creates a fresh dialog in this shared field, which the same task's
     * onPostExecute dismisses; touching outside does not close it.
     */
    void showProgressDialog(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Загрузка");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    /**
     * Called on the UI thread from GetProfInfo with a reply that had no errorno; a missing LOGIN,
     * EMAIL or NAME key throws JSONException, which GetProfInfo catches, leaving the panel hidden.
     * The token already in User is handed on unchanged to the activity.
     */
    public void AuthorizationOK(JSONObject jsonObject) throws JSONException {
        User.phone = jsonObject.getString("LOGIN");
        User.email = jsonObject.getString("EMAIL");
        User.name = jsonObject.getString("NAME");
        User.loadDetailInfo = true;

        text_profile_email.setText(User.email);
        text_profile_phone.setText(User.phone);
        text_profile_name.setText(User.name);

        layout_profile.setVisibility(View.VISIBLE);

        iventUserAuth.userAuth(User.token);
    }
    /**
     * Drops the stored session so later visits start at the login form, and shows that form again
     * because onCreateView had hidden it.
     */
    public void AuthorizationFail(){
        User.token = "";
        User.auth = false;
        layout_auth.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the signed-in user's details by token. doInBackground returns the raw body, or null on
     * any exception, and onPostExecute separates network failure (null), server error (errorno
     * present) and success.
     */
    public class GetProfInfo extends AsyncTask<String, Void, String> {
        String errortext="";
        int code = 0;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpsURLConnection urlConnection = null;
            try {
                // The URL is rebuilt from User.token; the argument passed to execute is not read.
                URL url = new URL(ApiConfig.UserGetInfo(User.token));
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                return buffer.toString();

            } catch (Exception e) {
                return null;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String json) {
            // Null means the request itself failed, so the dialog is closed and
            // MainActivity.disconnect handles it without any JSON parsing.
            if(json==null){
                progressDialog.dismiss();
                MainActivity.disconnect(getActivity());
                return;
            }
            super.onPostExecute(json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                if(jsonObject.isNull("errorno")){
                    AuthorizationOK(jsonObject);
                }else {
                    AuthorizationFail();
                    code = jsonObject.getInt("errorno");
                    errortext =jsonObject.isNull("errortext")?"":jsonObject.getString("errortext");
                    // A 401 shows the server's own errortext, which may be empty; any other code
                    // shows the generic error_ups string.
                    if (code==401) {
                        Toast.makeText(getActivity(), errortext, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                // A malformed body is only logged; the dialog is still dismissed below.
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Logs in with phone and password through two requests on one background thread. The result is
     * true on success, false on a server-reported failure with code and errortext set, and null on
     * any exception.
     */
    public class Authoriz extends AsyncTask<String, Void, Boolean> {
        int code = 0;
        String errortext="";

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpsURLConnection urlConnection = null;
            try {
                // The salt request uses digits only, so "+7 (999) 123-45-67" becomes
                // "79991234567"; the second request below passes params[0] as typed.
                String phone = params[0].replaceAll("[^\\d]", "");
                URL url = new URL(ApiConfig.UserGetSalt(phone));
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                JSONObject jsonObject = new JSONObject(buffer.toString());
                if(jsonObject.isNull("errorno")){
                    // A reply with neither errorno nor salt returns false with code still 0, so
                    // onPostExecute treats it as wrong credentials.
                    if(jsonObject.isNull("salt"))return false;
                    String salt=jsonObject.getString("salt");

                    // The first connection is closed before the variable is reused, since finally
                    // only disconnects the last one opened.
                    urlConnection.disconnect();
                    // The password is not sent as typed: the server receives md5(salt + password),
                    // together with the current User.token, the value of MainActivity.getFireToken
                    // and the city key.
                    url = new URL(ApiConfig.UserCheckAuth(params[0], md5(salt + params[1]), User.token, MainActivity.getFireToken(), User.getCityKey()));
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    InputStream inputStream2 = urlConnection.getInputStream();
                    StringBuffer buffer2 = new StringBuffer();
                    reader = new BufferedReader(new InputStreamReader(inputStream2));
                    while ((line = reader.readLine()) != null) {
                        buffer2.append(line);
                    }
                    jsonObject = new JSONObject(buffer2.toString());
                    if (jsonObject.isNull("errorno")) {
                        // All profile fields and the new token are written to User before
                        // returning, so the UI thread finds them in onPostExecute.
                        User.phone = jsonObject.getString("LOGIN");
                        User.email = jsonObject.getString("EMAIL");
                        User.name = jsonObject.getString("NAME");
                        User.token = jsonObject.getString("TOKEN");
                        User.auth = true;
                        User.loadDetailInfo = true;
                        return true;
                    } else {
                        code = jsonObject.getInt("errorno");
                        errortext=jsonObject.isNull("errortext")?"":jsonObject.getString("errortext");
                        return false;
                    }
                } else {
                    code = jsonObject.getInt("errorno");
                    errortext=jsonObject.isNull("errortext")?"":jsonObject.getString("errortext");
                    return false;
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean isOK) {
            super.onPostExecute(isOK);
            // Null from doInBackground means an exception was thrown, handled like a lost
            // connection.
            if(isOK==null){
                progressDialog.dismiss();
                MainActivity.disconnect(getActivity());
                return;
            }
            if (isOK) {
                // Success is reported through the FragmentRebutPassword.IventRegUser callback with
                // the token just stored; this fragment's panels are not updated here.
                iventAuthUser.authUser(User.token);
            } else {
                // 400 and 500 get the generic message; every other code, including 0 from a
                // missing salt, marks both fields as wrong and shows errortext only if the server
                // sent one.
                if (code==400||code==500) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_ups), Toast.LENGTH_LONG).show();
                } else {
                    editText_Layoutlogin.setError("Неправильный телефон");
                    editText_Layoutpassword.setError("или пароль");
                    if(!errortext.equals("")){
                        Toast.makeText(getActivity(), errortext, Toast.LENGTH_LONG).show();
                    }
                }
            }
            progressDialog.dismiss();
        }

        // MD5 as a lowercase hex string, left-padded with zeros to 32 characters
        String md5(String s) throws NoSuchAlgorithmException {
            MessageDigest digest;
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            // Signum 1 makes the digest read as a positive number; toString(16) drops leading
            // zeros, so a digest whose first byte is 0x0a yields 31 digits and the loop adds one
            // "0". getBytes uses the platform default charset.
            String hash = new BigInteger(1, digest.digest()).toString(16);
            while (hash.length() < 32) hash = "0" + hash;
            return hash;
        }
    }

    /**
     * Callbacks the host activity must provide; userAuth is called from AuthorizationOK, the other
     * three from the register, password-reset and exit buttons.
     */
    public interface IventUserAuth {
        void userAuth(String token);
        void clickRegistrations();
        void clickRebutPass();
        void userExit();
    }
}
