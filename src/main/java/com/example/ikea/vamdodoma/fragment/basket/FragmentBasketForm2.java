/*
 * Shows the basket's second step, where the user picks a delivery option, enters an address, sets
 * floor and elevator options, applies a promo code and places the order. All data comes from the
 * static User.basket, and setInfo writes it into the views. Each user change (delivery or lift
 * spinner, floor or UTP checkbox, Enter in the elevator count) starts a GetBasket task: its
 * ApiConfig URL reports the change, the reply is parsed into a fresh Basket that replaces
 * User.basket, and setInfo then runs again. SetPromo follows the same path for promo codes, while
 * SetOrder submits the order and empties the basket. Because setInfo sets spinners and checkboxes
 * in code, it first silences their listeners so a redraw does not start another request.
 */
package com.example.ikea.vamdodoma.fragment.basket;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.object.Basket;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.countBasket.Utils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBasketForm2 extends Fragment{

    /**
     * Amount fields. setInfo fills each with a formatted string from User.basket followed by
     * User.getCurrency().
     */
    TextView sumDeliveryADD;
    TextView sumDeliveryElivator;
    TextView sumProduct;
    TextView sumDelivery;
    TextView sumTotal;
    TextView discount_promo;
    Button  buttonPromo;
    TextView labelTextParcent;
    AppCompatCheckBox chekBoxElivator;
    AppCompatCheckBox checkBoxUTP;
    RelativeLayout btnOrder;
    Spinner spinnerDelivery;
    Spinner spinnerLifts;
    /**
     * Containers whose visibility setInfo switches: conteinADD and its two delivery blocks for
     * address delivery, conteinLift for the elevator choice, conteinCheckBoxUTP for the UTP box,
     * and promoView for entering a code.
     */
    LinearLayout conteinADD,conteinLift,conteinCheckBoxUTP,promoView;
    /**
     * setInfo shows basketPromo, the applied discount, in exactly the cases where it hides
     * promoView.
     */
    RelativeLayout basketPromo;
    RelativeLayout conteinDeliveryADD,conteinDeliveryElivator;
    RelativeLayout layoutButton;
    TextInputEditText editDeliveryADD, editPromo;
    AppCompatEditText editElivatorCount;
    TextView percent_promo;
    /**
     * Each task's onPreExecute stores a newly created dialog here, and its onPostExecute dismisses
     * whatever this field then holds.
     */
    ProgressDialog progressDialog;
    /**
     * Kept in a field so setInfo can detach it and reattach it around setChecked.
     */
    CompoundButton.OnCheckedChangeListener checkBoxUTPChangeListener;
    /**
     * Kept so onDestroyView can remove this same instance from the static app bar.
     */
    AppBarLayout.OnOffsetChangedListener offsetChangedListener;

    /**
     * Created once per fragment, so the same listener objects and their sendSelection flags
     * survive every setInfo redraw.
     */
    chekBoxElivatorMyChangeListener chekBoxElivatorChangeListener = new chekBoxElivatorMyChangeListener();
    SpinerDeliverMySelectedListener spinerDeliverMySelectedListener =new SpinerDeliverMySelectedListener();
    SpinerListsMySelectedListener spinerLiftsMySelectedListener =new SpinerListsMySelectedListener();

    /**
     * Set from the host activity in onAttach. clickOrder is told after a successful order, and
     * iventNotAuth when an unauthenticated user tries to order.
     */
    IventClickOrder clickOrder;
    IventNotAuth iventNotAuth;

    public interface IventClickOrder{
        void orderSend();
    }

    public interface IventNotAuth{
        void notAuth();
    }

    @Override
    public void onAttach(Activity activity) {
        // These casts throw ClassCastException if the host activity does not implement both
        // interfaces.
        clickOrder = (IventClickOrder) activity;
        iventNotAuth = (IventNotAuth) activity;
            super.onAttach(activity);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View activityRootView = inflater.inflate( R.layout.fragment_basket_form2, container, false );

        // The delivery spinner is chosen by API level: Lollipop and newer use basket2_spiner,
        // older devices use basket3_spiner. The chosen one is then made visible whatever its
        // layout default.
        spinnerLifts = (Spinner) activityRootView.findViewById(R.id.basket2_spiner_elivator);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            spinnerDelivery = (Spinner) activityRootView.findViewById(R.id.basket2_spiner);
        } else {
            spinnerDelivery = (Spinner) activityRootView.findViewById(R.id.basket3_spiner);
        }
        spinnerDelivery.setVisibility(View.VISIBLE);
        // The listeners are attached before setInfo sets any selection. Their notCalled() flags
        // are what keep setInfo's own setSelection from sending a request.
        spinnerDelivery.setOnItemSelectedListener(spinerDeliverMySelectedListener);
        spinnerLifts.setOnItemSelectedListener(spinerLiftsMySelectedListener);
        chekBoxElivator =(AppCompatCheckBox) activityRootView.findViewById(R.id.basket2_checkBoxElivator);

        buttonPromo = (Button) activityRootView.findViewById(R.id.buttonApply);
        editPromo = (TextInputEditText) activityRootView.findViewById(R.id.promo_text_view);
        promoView = (LinearLayout) activityRootView.findViewById(R.id.promo_view);
        // The promo field takes plain text and asks for the keyboard. The address field further
        // down does the same later in this method.
        editPromo.setInputType(InputType.TYPE_CLASS_TEXT);
        editPromo.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editPromo,InputMethodManager.SHOW_FORCED);
        percent_promo = (TextView) activityRootView.findViewById(R.id.percent_promo);
        discount_promo = (TextView) activityRootView.findViewById(R.id.discount_promo);
        basketPromo = (RelativeLayout) activityRootView.findViewById(R.id.basket2_promo);
        // Hides the keyboard, then sends the entered code through SetPromo. On success SetPromo
        // replaces the basket and redraws the form.
        buttonPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                // ApiConfig encodes the code for the URL. Empty input shows the toast and makes
                // no request.
                String promoCode = editPromo.getText().toString();
                if(!promoCode.isEmpty())
                    new SetPromo().execute(ApiConfig.SetPromo(User.token, promoCode));
                else
                    Toast.makeText(getActivity(),"Введите промокод", Toast.LENGTH_LONG).show();
            }
        });

        editElivatorCount = (AppCompatEditText) activityRootView.findViewById(R.id.basket2_editElevator);
        editElivatorCount.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter sends, so one press makes one request. The type
                // comes from the lift spinner's current position and the count is the raw field
                // text. Returning true consumes the press.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    new GetBasket().execute(ApiConfig.UserChangeElevatorType(User.token, User.basket.lifts.get(spinnerLifts.getSelectedItemPosition()).type, editElivatorCount.getText().toString()));
                    return true;
                }
                return false;
            }
        });


        checkBoxUTP = (AppCompatCheckBox) activityRootView.findViewById(R.id.basket2_checkBoxUTP);
        checkBoxUTPChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reports the box's new state as "Y" or "N". The GetBasket reply then redraws the
                // form.
                new GetBasket().execute(ApiConfig.UserChangeUTP(User.token,checkBoxUTP.isChecked()?"Y":"N"));
            }
        };
        checkBoxUTP.setOnCheckedChangeListener(checkBoxUTPChangeListener);

        sumDeliveryADD = (TextView) activityRootView.findViewById(R.id.basket2_sumDeliveryADD);
        sumDeliveryElivator = (TextView) activityRootView.findViewById(R.id.basket2_sumDeliveryElivator);
        sumProduct = (TextView) activityRootView.findViewById(R.id.basket2_sumProduct);
        sumDelivery = (TextView) activityRootView.findViewById(R.id.basket2_sumDelivery);
        sumTotal = (TextView) activityRootView.findViewById(R.id.basket2_sumTotal);
        labelTextParcent = (TextView) activityRootView.findViewById(R.id.basket2_labelParcent);
        layoutButton = (RelativeLayout) activityRootView.findViewById(R.id.basket2_layoutButton);
        btnOrder = (RelativeLayout) activityRootView.findViewById(R.id.basket2_f1_button);

        editDeliveryADD= (TextInputEditText) activityRootView.findViewById(R.id.basket2_editDeliveryADD);
        editDeliveryADD.setInputType(InputType.TYPE_CLASS_TEXT);
        editDeliveryADD.requestFocus();
        InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm1.showSoftInput(editDeliveryADD,InputMethodManager.SHOW_FORCED);

        // With no delivery options this handler only re-creates this fragment's view. Otherwise it
        // checks the address, then either orders or sends the user to log in.
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(User.basket.deliveryses.size()<=0) {
                    // Detaching and re-attaching the same fragment runs onDestroyView and
                    // onCreateView again. The app bar listener is removed and re-added, and
                    // setInfo redraws from User.basket.
                    getFragmentManager().beginTransaction().detach(FragmentBasketForm2.this).attach(FragmentBasketForm2.this).commit();
                } else {
                    // проверка на ввод адреса доставки
                    if(User.basket.deliveryses.get(User.basket.getSelectedDeliver()).isVisibleADD() && editDeliveryADD.getText().length()<4){
                        // Reached when the selected delivery needs an address and fewer than 4
                        // characters were typed. For example "abc" (3) stops here, while "abcd"
                        // (4) goes on to the order.
                        Toast toast = Toast.makeText(getActivity(),"Введите адрес доставки",Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();

                        // A synthetic down/up touch pair at (0,0) is sent to the address field,
                        // acting like a tap on it.
                        editDeliveryADD.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        editDeliveryADD.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                    } else {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        // Authenticated users send the order with the typed address, and
                        // SetOrder's reply decides success.
                        if (User.auth) {
                            new SetOrder().execute(ApiConfig.UserCreateOrder(User.token,editDeliveryADD.getText().toString()));
                        } else {
                            // User.openBasket is set to true before the host's notAuth() runs.
                            User.openBasket = true;
                            iventNotAuth.notAuth();
                            Toast.makeText(getActivity(), "Для оформления заказа войдите в Ваш аккаунт",Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        });

        conteinADD = (LinearLayout) activityRootView.findViewById(R.id.basket2_conteinDeliver);
        conteinLift = (LinearLayout) activityRootView.findViewById(R.id.basket2_conteinLifts);
        conteinCheckBoxUTP = (LinearLayout) activityRootView.findViewById(R.id.basket2_conteinCheckBoxUTP);
        conteinDeliveryADD = (RelativeLayout) activityRootView.findViewById(R.id.basket2_conteinDeliveryADD);
        conteinDeliveryElivator = (RelativeLayout) activityRootView.findViewById(R.id.basket2_conteinDeliveryElivator);

        //Если AppBar скрылся , то поднимаем кнопку
        offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // The listener sits on the static MainActivity.appBarLayout until onDestroyView
                // removes it. The isVisible() check keeps it from touching layoutButton while the
                // fragment is not shown.
                if (isVisible()) {
                    // The button's bottom margin is set to the app bar's current bottom edge, so
                    // it follows the bar as it scrolls. For example, a bar ending at 168 px gives
                    // a 168 px margin, and the margin shrinks as that edge moves up.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutButton.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, MainActivity.appBarLayout.getBottom());
                    layoutButton.setLayoutParams(layoutParams);
                }
            }
        };
        // Paired with the removal in onDestroyView. Every onCreateView adds a new listener
        // instance.
        MainActivity.appBarLayout.addOnOffsetChangedListener(offsetChangedListener);

        // Runs once per view creation, before the layout listener is added. Later redraws come
        // from the tasks' onPostExecute.
        setInfo();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout(){
                // Прячем кнопку, пока открыта клавиатура
                if(isVisible()) {
                    // Status and navigation bar heights come from the system dimen resources.
                    // Where a name is not found, getIdentifier returns 0 and that bar counts as 0
                    // px.
                    int navigationBarHeight = 0;
                    int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }

                    int statusBarHeight = 0;
                    resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }

                    Rect r = new Rect();
                    activityRootView.getWindowVisibleDisplayFrame(r);

                    // The part of the root height not covered by the visible frame and the two
                    // bars is treated as keyboard height. For example, with root 1920, status 72
                    // and navigation 144, a visible frame of 1704 gives 0 and the button stays. If
                    // the keyboard shrinks the frame to 900, the difference is 804 and the button
                    // is hidden.
                    int heightDiff = activityRootView.getRootView().getHeight() - (statusBarHeight + navigationBarHeight + r.height());
                    if (heightDiff > 0) {
                        layoutButton.setVisibility(View.GONE);
                    } else {
                        layoutButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        return activityRootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in onCreateView. Otherwise the static app bar would keep a
        // reference to this fragment and its old layoutButton.
        MainActivity.appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
        super.onDestroyView();
    }

    /**
     * Redraws every section from User.basket. It is called from onCreateView and after each
     * GetBasket or successful SetPromo, and it only logs when the basket is null.
     */
    void setInfo(){
        if(User.basket!=null) {
            // A non-empty code shows the applied discount and hides the entry row. A null or empty
            // code does the reverse.
            if(User.basket.promoCode!=null) {
                if (!User.basket.promoCode.isEmpty()) {
                    promoView.setVisibility(View.GONE);
                    basketPromo.setVisibility(View.VISIBLE);
                    if (User.basket.promoValue != null) {
                        // For example, promoValue "10" and promoSumFormated "500" give a label
                        // ending "(10%)" and the text "-500" followed by the currency.
                        percent_promo.setText("Скидка по промокоду (" + User.basket.promoValue + "%)");
                        discount_promo.setText("-" + User.basket.promoSumFormated + " " + User.getCurrency());
                    }
                } else {
                    promoView.setVisibility(View.VISIBLE);
                    basketPromo.setVisibility(View.GONE);
                }
            } else {
                promoView.setVisibility(View.VISIBLE);
                basketPromo.setVisibility(View.GONE);
            }
            // getSelectedDeliver() is used both as the spinner selection and in the get() below. It
            // gives 0 for an empty list (the empty basket left by an order or a logout), which
            // shows no delivery blocks; the adapter's getCount then pops the form.
            int selectedDelivery = User.basket.getSelectedDeliver();
            // Arms the flag so the onItemSelected caused by the new adapter and setSelection is
            // swallowed. Otherwise it would send UserChangeDelivery for the choice the server
            // already made.
            spinerDeliverMySelectedListener.notCalled();
            CustomSpinnerAdapterDeliver adapter = new CustomSpinnerAdapterDeliver(getActivity());
            spinnerDelivery.setAdapter(adapter);
            spinnerDelivery.setSelection(selectedDelivery);
            // The address, floor and elevator blocks are shown only when the selected delivery
            // reports isVisibleADD(). Otherwise all four containers are hidden.
            if(!User.basket.deliveryses.isEmpty() && User.basket.deliveryses.get(selectedDelivery).isVisibleADD()){
                conteinADD.setVisibility(View.VISIBLE);
                conteinDeliveryADD.setVisibility(View.VISIBLE);
                sumDeliveryADD.setText(User.basket.sumDeliveryADDFormated + " " +User.getCurrency() );
                // The listener is off while the server's state is set, so the redraw does not send
                // UserChangeElevator.
                chekBoxElivator.setOnCheckedChangeListener(null);
                chekBoxElivator.setChecked(User.basket.NEED_FLOOR);
                chekBoxElivator.setText(User.basket.floorText);
                chekBoxElivator.setOnCheckedChangeListener(chekBoxElivatorChangeListener);
                // The elevator choice appears only when the basket reports isShowSelectElivator(),
                // and only inside the address branch.
                if(User.basket.isShowSelectElivator()){
                    conteinLift.setVisibility(View.VISIBLE);
                    conteinDeliveryElivator.setVisibility(View.VISIBLE);
                    sumDeliveryElivator.setText(User.basket.sumDeliveryElevatorFormated + " " + User.getCurrency());

                    // The same guard as for the delivery spinner, applied to the lift spinner's
                    // own selection event.
                    spinerLiftsMySelectedListener.notCalled();
                    CustomSpinnerAdapterLifts adapterLifts = new CustomSpinnerAdapterLifts(getActivity());
                    spinnerLifts.setAdapter(adapterLifts );
                    spinnerLifts.setSelection(User.basket.getSelectedLift());

                    // elevatorCount is "" when the server sent none, which leaves the field empty.
                    editElivatorCount.setText(User.basket.elevatorCount);
                } else {
                    conteinLift.setVisibility(View.GONE);
                    conteinDeliveryElivator.setVisibility(View.GONE);
                }
            }else {
                conteinADD.setVisibility(View.GONE);
                conteinDeliveryADD.setVisibility(View.GONE);
                conteinLift.setVisibility(View.GONE);
                conteinDeliveryElivator.setVisibility(View.GONE);
            }
            // A null utpParcent, meaning UTP_PERCENT was absent or null in the reply, hides the
            // whole UTP row.
            if(User.basket.utpParcent==null) {
                conteinCheckBoxUTP.setVisibility(View.GONE);
            } else {
                checkBoxUTP.setText(User.basket.UTP_TEXT);
                // Set without the listener, as the elevator box above, so a redraw sends no
                // UserChangeUTP request.
                checkBoxUTP.setOnCheckedChangeListener(null);
                // The box state comes from the basket's minParcent flag, which the parsers set
                // through setMinParcent from MIN_PERCENT.
                checkBoxUTP.setChecked(User.basket.minParcent);
                checkBoxUTP.setOnCheckedChangeListener(checkBoxUTPChangeListener);
                conteinCheckBoxUTP.setVisibility(View.VISIBLE);
            }
            // Shows the server's current delivery percent; for example, "5" gives a label ending
            // "(5%)".
            labelTextParcent.setText("Доставка (" + User.basket.currentParcent + "%)");
            sumProduct.setText(User.basket.sumFormated + " " + User.getCurrency());
            sumDelivery.setText(User.basket.sumDeliveryFormated + " " + User.getCurrency());
            sumTotal.setText(User.basket.sumTotalFormated + " " + User.getCurrency());
        } else {
            // For a null basket the only effect is this log line, and the views keep whatever they
            // showed before.
            FirebaseCrash.log("FragmentBasketForm2 корзины не существует");
        }

    }

    /**
     * Copies a JSON array into a String[] of the same length, in the same order. It is used for a
     * delivery's SHORT_NAME, and an empty array gives an empty String[].
     */
    private String[] JSONtoArrString(JSONArray jsonArray) throws JSONException {
        String[] args = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            args[i] = jsonArray.getString(i);
        }
        return args;
    }

    /**
     * Creates a new dialog on each call, which outside touches do not close. Tasks call this from
     * onPreExecute on the UI thread.
     */
    void showProgressDialog(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Обновление");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Reads User.basket.deliveryses live, so the next redraw sees a replaced basket. Position i is
     * the index into deliveryses, the same index SpinerDeliverMySelectedListener and setInfo's
     * setSelection use.
     */
    class CustomSpinnerAdapterDeliver extends BaseAdapter {
        LayoutInflater inflter;
        public CustomSpinnerAdapterDeliver(Context applicationContext ) {
            inflter = (LayoutInflater.from(applicationContext));
        }
        @Override
        public int getCount() {
            // An empty delivery list pops the back stack each time the spinner asks for its count,
            // and the spinner then gets 0 items.
            if(User.basket.deliveryses.size()<=0)
                getFragmentManager().popBackStack();
            return User.basket.deliveryses.size();
        }
        @Override
        public String getItem(int i) {
            // Placeholders. Rows and selections are resolved by position against User.basket
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup ) {
            // Each call inflates a fresh row with no parent and ignores the view passed in.
            // BaseAdapter's default drop-down view comes from this same method.
            view = inflter.inflate(R.layout.spinner_deliver, null);
            TextView name = (TextView) view.findViewById(R.id.spiner_Name);
            // text[0] is the option's title. A second element, when present, fills the subtitle;
            // otherwise the subtitle keeps its layout text.
            name.setText(User.basket.deliveryses.get(i).text[0]);
            if(User.basket.deliveryses.get(i).text.length>1) {
                name = (TextView) view.findViewById(R.id.spiner_subName);
                name.setText(User.basket.deliveryses.get(i).text[1]);
            }
            return view;
        }
    }

    /**
     * Indexed the same as User.basket.lifts, so a spinner position maps to the lift whose type is
     * sent to the server.
     */
    class CustomSpinnerAdapterLifts extends BaseAdapter {
        LayoutInflater inflter;
        public CustomSpinnerAdapterLifts(Context applicationContext ) {
            inflter = (LayoutInflater.from(applicationContext));
        }
        @Override
        public int getCount() {
            // This adapter is set on the spinner only when setInfo shows the elevator block.
            return User.basket.lifts.size();
        }
        @Override
        public String getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup ) {
            view = inflter.inflate(R.layout.spinner_lifts, null);
            TextView name = (TextView) view.findViewById(R.id.spiner_Name);
            name.setText(User.basket.lifts.get(i).text);
            return view;
        }
    }

    /**
     * Sends one basket-changing GET and rebuilds the whole basket from the reply. The ApiConfig
     * URL carries the change.
     */
    class GetBasket extends AsyncTask<String, Void, String > {
        // Filled on the worker thread; User.basket takes it only in onPostExecute, on the UI
        // thread, so the spinners never see the basket change under them.
        Basket basket;
        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        /**
         * Returns "" once a reply was read, whether basket was built or left null by an error
         * reply. Returns null on a network or JSON failure, which onPostExecute treats as a lost
         * connection.
         */
        @Override
        protected String doInBackground(String ... uri){
            HttpsURLConnection con = null;
            try {
                // create url and connect
                URL url = new URL(uri[0]);
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                //reading the message
                InputStream stream = con.getInputStream();
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // Lines are joined without separators before being parsed as one JSON object.
                BufferedReader reader = new BufferedReader( new InputStreamReader(stream));
                while ((line = reader.readLine()) != null)
                    buffer.append(line);

                //All data is in buffer
                // Then we creates JSONObject
                JSONObject jsonObject = new JSONObject(buffer.toString());

                // A non-null errorno, or a missing or null PRODUCTS, leaves basket null, and
                // onPostExecute still stores that null into User.basket.
                if(jsonObject.isNull("errorno")==false || jsonObject.isNull("PRODUCTS")) {
                    basket= null;
                    return "";
                }
                basket = new Basket();
                basket.sum=jsonObject.getInt("SUM");
                basket.sumFormated=jsonObject.getString("SUM_FORMATED");
                basket.sumDelivery=jsonObject.getInt("DELIVERY");
                basket.sumDeliveryFormated=jsonObject.getString("DELIVERY_FORMATED");
                basket.sumTotal=jsonObject.getInt("TOTAL");
                basket.sumTotalFormated=jsonObject.getString("TOTAL_FORMATED");
                basket.sumDeliveryADD=jsonObject.getInt("DELIVERY_ADD");
                basket.sumDeliveryADDFormated=jsonObject.getString("DELIVERY_ADD_FORMATED");
                // UTP_PERCENT stays null when absent, which setInfo uses to hide the UTP row. The
                // other optional strings below become "" instead.
                basket.utpParcent= jsonObject.isNull("UTP_PERCENT")?null:jsonObject.getString("UTP_PERCENT");
                basket.maxParcent=jsonObject.getString("MAX_PERCENT");
                basket.currentParcent=jsonObject.getString("CURRENT_PERCENT");
                basket.setMinParcent(jsonObject.getString("MIN_PERCENT"));
                basket.UTP_TEXT= jsonObject.isNull("UTP_TEXT")?"":jsonObject.getString("UTP_TEXT");
                // NEED_FLOOR is true whenever the key is present and not null, whatever its value.
                // SELECTED on deliveries and lifts is read the same way.
                basket.NEED_FLOOR = !jsonObject.isNull("NEED_FLOOR");
                basket.elevatorCount= jsonObject.isNull("ELEVATOR_COUNT")?"":jsonObject.getString("ELEVATOR_COUNT");
                basket.sumDeliveryElevatorFormated= jsonObject.isNull("FLOOR_COST_FORMATED")?"":jsonObject.getString("FLOOR_COST_FORMATED");
                basket.promoCode= jsonObject.isNull("PROMO_CODE")?"":jsonObject.getString("PROMO_CODE");
                basket.promoValue= jsonObject.isNull("PROMO_VALUE")?"":jsonObject.getString("PROMO_VALUE");
                basket.promoSumFormated= jsonObject.isNull("PROMO_SUM_FORMATED")?"":jsonObject.getString("PROMO_SUM_FORMATED");
                // FLOOR_TEXT and HELP_TEXT are assigned only when sent.
                if(!jsonObject.isNull("FLOOR_TEXT"))
                    basket.floorText=jsonObject.getString("FLOOR_TEXT");
                if(!jsonObject.isNull("HELP_TEXT"))
                    basket.helpText=jsonObject.getString("HELP_TEXT");


                // A missing DELIVERYS array, or a missing field in any product or delivery, throws
                // JSONException, and the task returns null.
                JSONArray jsonArray = jsonObject.getJSONArray("PRODUCTS");
                for (int i= 0; i< jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    String sImage = json.getString("image");
                    String sArticle = json.getString("articul");
                    String sName = json.getString("name");
                    String sType= json.getString("type");
                    Integer iCount= json.getInt("count");
                    String sPriceFit= json.getString("price_formated");
                    String sSumFit= json.getString("sum_formated");
                    String sAvailability = json.getString("availability");
                    String sAvailabilityText = json.getString("availability_text");
                    String sComment= json.getString("comment");
                    String sVendor= json.getString("vendor");
                    basket.newProduct(sArticle,sName,sType,iCount,sPriceFit,sSumFit,sAvailability,sAvailabilityText,sComment,sImage,sVendor);
                }

                // Deliveries are added in reply order, which is the order the spinner shows and
                // the index its listener uses.
                JSONArray jsonArrayDeliveryes = jsonObject.getJSONArray("DELIVERYS");
                for (int i = 0; i < jsonArrayDeliveryes.length(); i++) {
                    JSONObject json = jsonArrayDeliveryes.getJSONObject(i);
                    basket.newDeliveryes(JSONtoArrString(json.getJSONArray("SHORT_NAME")), json.getInt("ID"),!json.isNull("SELECTED"), json.getString("CODE"));
                }

                // Lifts
                if(!jsonObject.isNull("LIFTS")) {
                    // LIFTS is optional. Without it, newLifts is never called for this basket.
                    JSONArray jsonArrayLifts= jsonObject.getJSONArray("LIFTS");
                    for (int i = 0; i < jsonArrayLifts.length(); i++) {
                        JSONObject json = jsonArrayLifts.getJSONObject(i);
                        Boolean selected = !json.isNull("SELECTED");
                        basket.newLifts(json.getString("TEXT"), json.getString("TYPE"), selected);
                    }
                }
                return "";
            }catch(IOException ex){
                // Network failures end here, including HTTP error statuses that make
                // getInputStream throw.
                return null;
            } catch (JSONException e) {
                return null;
            } finally {
                // The finally block disconnects on every path, including the early returns.
                if (con != null) con.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before the isAdded check, so it closes even if the fragment
            // was detached in the meantime.
            progressDialog.dismiss();
            if (!isAdded()) return;
            if(s==null) {
                // Null means the request or parse failed, and MainActivity.disconnect is given the
                // activity to handle it.
                MainActivity.disconnect(getActivity());
                return;
            }
            // The badge then shows the product count; for example, 3 parsed products give 3.
            User.basket = basket;
            if(User.basket!=null && User.basket.productsList!=null)
                Utils.setBadgeCount(User.basket.productsList.size());
            setInfo();
        }
    }

    /**
     * Submits the order with a GET and leaves parsing of the raw reply to onPostExecute.
     */
    class SetOrder extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpsURLConnection con = null;
            try {
                URL url = new URL(uri[0]);
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();

                InputStream stream = con.getInputStream();
                StringBuffer buffer = new StringBuffer();
                String line = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                while ((line = reader.readLine()) != null)
                    buffer.append(line);
                // Returns the raw body, which may not be JSON; parsing happens on the UI thread.
                return buffer.toString();
            } catch (IOException ex) {
                return null;
            } finally {
                if (con != null) con.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            if(s==null) {
                MainActivity.disconnect(getActivity());
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(s);
                // A missing or null "errorno" means success. The local basket is replaced with an
                // empty one, and the badge cleared, before the host is told the order was sent.
                if(jsonObject.isNull("errorno")) {
                    User.basket= new Basket();
                    Utils.setBadgeCount(0);
                    clickOrder.orderSend();
                    if(getActivity()!=null)
                        Toast.makeText(getActivity(), "Заказ создан", Toast.LENGTH_LONG).show();
                } else if(getActivity()!=null)
                    Toast.makeText(getActivity(),"Ошибка", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                // A reply that is not JSON is handled the same way as a lost connection.
                e.printStackTrace();
                MainActivity.disconnect(getActivity());
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Applies a promo code. doInBackground returns true when the server accepted the code, false
     * with errortext when it reported an error, and null on a network or JSON failure.
     */
    class SetPromo extends AsyncTask<String, Void, Boolean> {
        /**
         * Taken from the reply's errortext, or "" when there is none. A toast is shown only if it
         * is non-empty.
         */
        String errortext="";
        // Filled on the worker thread and taken into User.basket in onPostExecute, as in GetBasket.
        Basket basket;
        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String ... uri){
            HttpsURLConnection con = null;
            try {
                // create url and connect
                URL url = new URL(uri[0]);
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                //reading the message
                InputStream stream = con.getInputStream();
                StringBuffer buffer = new StringBuffer();
                String line = "";
                BufferedReader reader = new BufferedReader( new InputStreamReader(stream));
                while ((line = reader.readLine()) != null)
                    buffer.append(line);

                //All data is in buffer
                // Then we creates JSONObject
                JSONObject jsonObject = new JSONObject(buffer.toString());

                // Any non-null errorno means rejection, and User.basket is left untouched.
                if(jsonObject.isNull("errorno") == false) {
                    errortext=jsonObject.isNull("errortext")?"":jsonObject.getString("errortext");
                    return false;
                }


                // Accepted replies carry the same basket fields GetBasket reads, parsed the same
                // way.
                if(jsonObject.isNull("errorno") && !jsonObject.isNull("PRODUCTS")) {
                    basket = new Basket();
                    basket.sum=jsonObject.getInt("SUM");
                    basket.sumFormated=jsonObject.getString("SUM_FORMATED");
                    basket.sumDelivery=jsonObject.getInt("DELIVERY");
                    basket.sumDeliveryFormated=jsonObject.getString("DELIVERY_FORMATED");
                    basket.sumTotal=jsonObject.getInt("TOTAL");
                    basket.sumTotalFormated=jsonObject.getString("TOTAL_FORMATED");
                    basket.sumDeliveryADD=jsonObject.getInt("DELIVERY_ADD");
                    basket.sumDeliveryADDFormated=jsonObject.getString("DELIVERY_ADD_FORMATED");
                    basket.utpParcent= jsonObject.isNull("UTP_PERCENT")?null:jsonObject.getString("UTP_PERCENT");
                    basket.maxParcent=jsonObject.getString("MAX_PERCENT");
                    basket.currentParcent=jsonObject.getString("CURRENT_PERCENT");
                    basket.setMinParcent(jsonObject.getString("MIN_PERCENT"));
                    basket.UTP_TEXT= jsonObject.isNull("UTP_TEXT")?"":jsonObject.getString("UTP_TEXT");
                    basket.NEED_FLOOR = !jsonObject.isNull("NEED_FLOOR");
                    basket.elevatorCount= jsonObject.isNull("ELEVATOR_COUNT")?"":jsonObject.getString("ELEVATOR_COUNT");
                    basket.sumDeliveryElevatorFormated= jsonObject.isNull("FLOOR_COST_FORMATED")?"":jsonObject.getString("FLOOR_COST_FORMATED");
                    basket.promoCode= jsonObject.isNull("PROMO_CODE")?"":jsonObject.getString("PROMO_CODE");
                    basket.promoValue= jsonObject.isNull("PROMO_VALUE")?"":jsonObject.getString("PROMO_VALUE");
                    basket.promoSumFormated= jsonObject.isNull("PROMO_SUM_FORMATED")?"":jsonObject.getString("PROMO_SUM_FORMATED");
                    if(!jsonObject.isNull("FLOOR_TEXT"))
                        basket.floorText=jsonObject.getString("FLOOR_TEXT");
                    if(!jsonObject.isNull("HELP_TEXT"))
                        basket.helpText=jsonObject.getString("HELP_TEXT");

                    JSONArray jsonArray = jsonObject.getJSONArray("PRODUCTS");
                    for (int i= 0; i< jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String sImage = json.getString("image");
                        String sArticle = json.getString("articul");
                        String sName = json.getString("name");
                        String sType= json.getString("type");
                        Integer iCount= json.getInt("count");
                        String sPriceFit= json.getString("price_formated");
                        String sSumFit= json.getString("sum_formated");
                        String sAvailability = json.getString("availability");
                        String sAvailabilityText = json.getString("availability_text");
                        String sComment= json.getString("comment");
                        String sVendor= json.getString("vendor");
                        basket.newProduct(sArticle,sName,sType,iCount,sPriceFit,sSumFit,sAvailability,sAvailabilityText,sComment,sImage,sVendor);
                    }

                    JSONArray jsonArrayDeliveryes = jsonObject.getJSONArray("DELIVERYS");
                    for (int i = 0; i < jsonArrayDeliveryes.length(); i++) {
                        JSONObject json = jsonArrayDeliveryes.getJSONObject(i);
                        basket.newDeliveryes(JSONtoArrString(json.getJSONArray("SHORT_NAME")), json.getInt("ID"),!json.isNull("SELECTED"), json.getString("CODE"));
                    }

                    if(!jsonObject.isNull("LIFTS")) {
                        JSONArray jsonArrayLifts= jsonObject.getJSONArray("LIFTS");
                        for (int i = 0; i < jsonArrayLifts.length(); i++) {
                            JSONObject json = jsonArrayLifts.getJSONObject(i);
                            Boolean selected = !json.isNull("SELECTED");
                            basket.newLifts(json.getString("TEXT"), json.getString("TYPE"), selected);
                        }
                    }
                } else {
                    // Accepted without PRODUCTS, the task still returns true and User.basket
                    // becomes null.
                    basket= null;
                }

                return true;
            }catch(IOException ex){
                return null;
            } catch (JSONException e) {
                return null;
            } finally {
                if (con != null) con.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean s) {
            progressDialog.dismiss();
            if (!isAdded()) return;
            if(s==null) {
                MainActivity.disconnect(getActivity());
                return;
            }
            // True stores the new basket, updates the badge, redraws and confirms with a toast.
            // False only shows the server's text.
            if (s){
                User.basket = basket;
                if(User.basket!=null && User.basket.productsList!=null)
                    Utils.setBadgeCount(User.basket.productsList.size());
                setInfo();
                Toast.makeText(getActivity(), "Промокод успешно применен" , Toast.LENGTH_LONG).show();
            } else {
                if(!errortext.equals(""))
                    Toast.makeText(getActivity(),errortext, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(s);
        }
    }

    /**
     * The sendSelection flag lets setInfo skip one selection event.
     */
    class SpinerDeliverMySelectedListener implements AdapterView.OnItemSelectedListener {
        boolean sendSelection =true;

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Each notCalled() skips exactly the next call, which resets the flag to true. The
            // call after that sends UserChangeDelivery with the id of the chosen delivery.
            if(sendSelection) // Против двойных вызовов
                new GetBasket().execute(ApiConfig.UserChangeDelivery(User.token,Integer.toString(User.basket.deliveryses.get(i).id)));
            else
                sendSelection =true;
        }
        /**
         * Called by setInfo right before it sets the adapter and the selection.
         */
        public void notCalled(){
            sendSelection=false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    class SpinerListsMySelectedListener implements AdapterView.OnItemSelectedListener {
        boolean sendSelection =true;

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Sends the chosen lift's type together with the count currently typed in the elevator
            // field.
            if(sendSelection) // Против двойных вызовов
            new GetBasket().execute(ApiConfig.UserChangeElevatorType(User.token,User.basket.lifts.get(i).type, editElivatorCount.getText().toString()));
            else
                sendSelection =true;
        }
        public void notCalled(){
            sendSelection=false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Sends UserChangeElevator with "Y" or "N" for the floor checkbox.
     */
    class chekBoxElivatorMyChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // conteinADD is visible only after setInfo took the address branch, so changes made
            // while that block is hidden send nothing.
            if (conteinADD.getVisibility() == View.VISIBLE)
                new GetBasket().execute(ApiConfig.UserChangeElevator(User.token,isChecked?"Y":"N"));
        }
     }
}
