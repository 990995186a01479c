/*
 * Loads payment details from the server each time its view is built, and sends the chosen payment
 * either to the host activity or to the Yandex.Money payment activity. onCreate looks the order up
 * in User.Orders by the "positions" argument. onCreateView binds every view, attaches the
 * listeners and writes the cost labels, and only then calls getPayInformation. The response
 * replaces User.banks and fills cashPayText and cashPayAdd, after which setInfo adds one row per
 * bank to cardContainer. The three card listeners share the layout, radio and card fields, and
 * each one selects its method while resetting the other two.
 */
package com.example.ikea.vamdodoma.fragment.pay;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.MyApplication;
import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.model.Bank;
import com.example.ikea.vamdodoma.object.Order;
import com.example.ikea.vamdodoma.object.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.yandex.money.api.methods.payment.params.PaymentParams;
import com.yandex.money.api.methods.payment.params.ShopParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.yandex.money.android.PaymentActivity;

/**
 * Payment method screen for one order, with three selectable cards. The first leads to the direct
 * bank transfer. The second starts online payment through the Yandex.Money library. The third shows
 * the server's text and address plus the bank card list, and leads to the cash payment.
 */
public class FragmentPaymentOrder extends Fragment {

    /**
     * Request code passed to startActivityForResult, so a result handler can tell the payment
     * activity's result apart.
     */
    private static final int REQUEST_CODE = 1;

    Order currentOrder;

    Button pay1, pay2, pay3;

    TextView numberOrder;
    TextView prepayLabel;
    TextView prepayTextCost;

    TextView costOne;
    TextView costTwo;
    TextView costThree;

    AppCompatRadioButton radioBoxOne;
    AppCompatRadioButton radioBoxTwo;
    AppCompatRadioButton radioBoxThree;

    LinearLayout layoutOne;
    LinearLayout layoutTwo;
    LinearLayout layoutThree;

    CardView cardViewOne;
    CardView cardViewTwo;
    CardView cardViewThree;

    TextView threeText;
    TextView threeAdd;

    /**
     * Both stay null until the server response arrives, and pay3 passes cashPayText as it is at
     * click time.
     */
    String cashPayText;
    String cashPayAdd;

    /**
     * Background colours for the selected and unselected card, and the three listeners switch each
     * card between them.
     */
    int colorCardChecked = Color.parseColor("#f7f4e9");
    int colorCardNotChecked = Color.parseColor("#ffffff");

    LinearLayout cardContainer;

    /**
     * Created anew by showProgressDialog for each request and dismissed in both callbacks.
     */
    ProgressDialog progressDialog;

    IventPaymentOrder iventPaymentOrder;

    public static FragmentPaymentOrder newInstance(int position) {

        Bundle args = new Bundle();
        args.putInt("positions",position);
        FragmentPaymentOrder fragmentPay = new FragmentPaymentOrder();
        fragmentPay.setArguments(args);

        return fragmentPay;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IventPaymentOrder, or this cast throws
        // ClassCastException on attach.
        iventPaymentOrder = (IventPaymentOrder) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The order lookup that follows has no bounds check, so the argument index must be valid
        // for User.Orders.
        super.onCreate(savedInstanceState);
        //получение текущего заказа из списка заказов используя индекс переданный в аргумент позиции;
        currentOrder = User.Orders.get(getArguments().getInt("positions"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pay,container, false);

        numberOrder = (TextView) view.findViewById(R.id.numberOrder);
        prepayLabel = (TextView) view.findViewById(R.id.prepayLabel);

        prepayTextCost = (TextView) view.findViewById(R.id.prepayTextCost);

        costOne = (TextView) view.findViewById(R.id.costOne);
        costTwo = (TextView) view.findViewById(R.id.costTwo);
        costThree = (TextView) view.findViewById(R.id.costThree);

        layoutOne = (LinearLayout) view.findViewById(R.id.layoutOne);
        layoutTwo = (LinearLayout) view.findViewById(R.id.layoutTwo);
        layoutThree = (LinearLayout) view.findViewById(R.id.layoutThree);

        pay1 = (Button) view.findViewById(R.id.pay1);
        pay2 = (Button) view.findViewById(R.id.pay2);

        cardViewOne = (CardView) view.findViewById(R.id.cardViewOne);
        cardViewTwo = (CardView) view.findViewById(R.id.cardViewTwo);
        cardViewThree = (CardView) view.findViewById(R.id.cardViewThree);

        radioBoxOne = (AppCompatRadioButton) view.findViewById(R.id.radioBoxOne);
        radioBoxTwo = (AppCompatRadioButton) view.findViewById(R.id.radioBoxTwo);
        radioBoxThree = (AppCompatRadioButton) view.findViewById(R.id.radioBoxThree);

        // A card and its radio button share one listener, so a tap on either selects the same
        // method.
        cardViewOne.setOnClickListener(payOneClickListiner);
        radioBoxOne.setOnClickListener(payOneClickListiner);

        cardViewTwo.setOnClickListener(payTwoClickListiner);
        radioBoxTwo.setOnClickListener(payTwoClickListiner);

        cardViewThree.setOnClickListener(payThreeClickListiner);
        radioBoxThree.setOnClickListener(payThreeClickListiner);


        threeAdd = (TextView) view.findViewById(R.id.ThreeAdd);
        threeText = (TextView) view.findViewById(R.id.ThreeText);

        cardContainer = (LinearLayout) view.findViewById(R.id.cardContainer);

        pay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*обработчик нажатия на кнопку первого вида оплаты, результат передается в основную активность*/
                iventPaymentOrder.clickDirectTranslation(getArguments().getInt("positions"));
            }
        });

        // The cash payment button of the third card. The server's TEXT becomes the cash screen's
        // info.
        pay3 = (Button) view.findViewById(R.id.pay3);
        pay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iventPaymentOrder.clickCashPayment(getArguments().getInt("positions"), cashPayText);
            }
        });

        pay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The amount sent is online_cost, not total_cost. The user's phone serves both as
                // customer number and as cps_phone, and the order number identifies the payment.
                Map<String, String> customerParameters = new HashMap<>();
                customerParameters.put("shopId", "YOUR_SHOP_ID");
                customerParameters.put("scid", "YOUR_SCID");
                customerParameters.put("sum", ""+currentOrder.online_cost);
                customerParameters.put("customerNumber", ""+User.phone);
                customerParameters.put("cps_phone", ""+User.phone);
                customerParameters.put("orderNumber", ""+currentOrder.number);

                // ShopParams pairs the scid with these parameters, and
                // startPaymentActivityForResult builds the library's payment intent from them.
                startPaymentActivityForResult(new ShopParams( "YOUR_SCID", customerParameters));
            }
        });

        numberOrder.setText("Ваш заказ № "+currentOrder.number);
        // The prepay label is shown only when total_cost equals order_cost. For example, totals of
        // 1500 and 1500 show it, while 500 against 1500 hides it.
        prepayLabel.setVisibility(currentOrder.total_cost != currentOrder.order_cost ? TextView.GONE : TextView.VISIBLE);

        prepayTextCost.setText("Для подтверждения заказа Вам необходимо внести оплату в размере "+ currentOrder.total_cost+" " + User.getCurrency());

        // Cards one and three show total_cost, and card two shows online_cost, which matches the
        // sum sent to the payment library.
        costOne.setText("К оплате за заказ : " + currentOrder.total_cost);
        costTwo.setText("К оплате за заказ : " + currentOrder.online_cost);
        costThree.setText("К оплате за заказ : " + currentOrder.total_cost);

        // Called last, after every view is bound, because setInfo in the response callback writes
        // to threeText, threeAdd and cardContainer.
        getPayInformation();

        return view;
    }

    //отобразить информацию
    void setInfo(){
        // Builds the bank rows in code, not through an adapter. Each row is a LinearLayout,
        // horizontal by default, holding the bank name followed by the card number.
        int bankNameColor = Color.parseColor("#ff9366");

        threeText.setText(cashPayText);
        threeAdd.setText(cashPayAdd);

        LinearLayout linearLayout;
        TextView textView;
        TextView numberView;

        // One listener serves every name view and number view, and it tells them apart by the
        // index stored as their tag.
        BankClickListener bankClickListener = new BankClickListener();

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        linearParams.topMargin = 8;
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = 8;

        // User.banks has just been replaced from the response, so the rows follow the latest
        // server list, and an empty BANKS array adds no rows.
        for(int i = 0 ; i < User.banks.size( ) ; i++){
            linearLayout = new LinearLayout(getActivity());
            linearLayout.setLayoutParams(linearParams);

            textView = new TextView(getActivity());
            textView.setText(User.banks.get(i).name);
            textView.setTextSize(18);
            textView.setTextColor(bankNameColor);
            // The tag i is the bank's index in User.banks, which BankClickListener reads back.
            textView.setTag(i);
            textView.setOnClickListener(bankClickListener);

            numberView = new TextView(getActivity());
            numberView.setLayoutParams(textParams);
            numberView.setText(User.banks.get(i).number);
            numberView.setTextSize(16);
            numberView.setTextColor(Color.BLACK);
            numberView.setTag(i);
            numberView.setOnClickListener(bankClickListener);

            linearLayout.addView(textView);
            linearLayout.addView(numberView);

            cardContainer.addView(linearLayout);
        }
    }


    /**
     * Hides and unchecks methods two and three before showing the first, so exactly one form is
     * visible after this click.
     */
    View.OnClickListener payOneClickListiner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //скрываем  и сбрасываем все формы
            layoutTwo.setVisibility(View.GONE);
            radioBoxTwo.setChecked(false);
            cardViewTwo.setCardBackgroundColor(colorCardNotChecked);

            layoutThree.setVisibility(View.GONE);
            radioBoxThree.setChecked(false);
            cardViewThree.setCardBackgroundColor(colorCardNotChecked);

            //включаем 1 вид оплаты
            layoutOne.setVisibility(View.VISIBLE);
            radioBoxOne.setChecked(true);
            cardViewOne.setCardBackgroundColor(colorCardChecked);
        }
    };

    /**
     * Same pattern as payOneClickListiner, but selects the second method.
     */
    View.OnClickListener payTwoClickListiner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //скрываем  и сбрасываем все формы
            layoutOne.setVisibility(View.GONE);
            radioBoxOne.setChecked(false);
            cardViewOne.setCardBackgroundColor(colorCardNotChecked);

            layoutThree.setVisibility(View.GONE);
            radioBoxThree.setChecked(false);
            cardViewThree.setCardBackgroundColor(colorCardNotChecked);

            //включаем 2 вид оплаты
            layoutTwo.setVisibility(View.VISIBLE);
            radioBoxTwo.setChecked(true);
            cardViewTwo.setCardBackgroundColor(colorCardChecked);
        }
    };

    /**
     * Same pattern as payOneClickListiner, but selects the third method.
     */
    View.OnClickListener payThreeClickListiner=  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //скрываем  и сбрасываем все формы
            layoutOne.setVisibility(View.GONE);
            radioBoxOne.setChecked(false);
            cardViewOne.setCardBackgroundColor(colorCardNotChecked);

            layoutTwo.setVisibility(View.GONE);
            radioBoxTwo.setChecked(false);
            cardViewTwo.setCardBackgroundColor(colorCardNotChecked);

            //включаем 3 вид оплаты
            layoutThree.setVisibility(View.VISIBLE);
            radioBoxThree.setChecked(true);
            cardViewThree.setCardBackgroundColor(colorCardChecked);
        }
    };


    /**
     * Builds the PaymentActivity intent with the given parameters and the client id. It starts the
     * intent from this fragment, so the result comes back to this fragment with REQUEST_CODE.
     */
    private void startPaymentActivityForResult(PaymentParams paymentParams) {
        Intent intent = PaymentActivity.getBuilder(getActivity())
                .setPaymentParams(paymentParams)
                .setClientId("YOUR_CLIENT_ID")
                .build();
        startActivityForResult(intent, REQUEST_CODE);
    }

    //----------------------------------------------------------
    //вспомогательный класс обработки событий нажатия на Банки для сохранения в буфер карты
    //----------------------------------------------------------
    class BankClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // The tag is the Integer index set in setInfo. The card number goes to the clipboard
            // as plain text, and the bank name appears in the toast.
            String name = User.banks.get((Integer) view.getTag()).name;

            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label",User.banks.get((Integer) view.getTag()).number);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getActivity(),"Номер карты "+name +" скопирован в буфер обмена",Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------
    //работа с сервером - получение информации по оплате
    //----------------------------------------------------------
    private void getPayInformation(){
        // The dialog ignores taps outside it while the request runs.
        showProgressDialog();

        MyApplication.getApi().getPayInformation(User.token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Dismissed before the isAdded check, so the dialog closes even if the fragment
                // was detached while the request ran.
                progressDialog.dismiss();
                if (!isAdded()) return;
                // Expects a BANKS array and string fields ADDRESS and TEXT in the body. A
                // non-success status comes without a body and counts as no connection.
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    MainActivity.disconnect(getActivity());
                    return;
                }

                JsonArray jsonArray = jsonObject.getAsJsonArray("BANKS");
                // Replaces the shared User.banks list, which BankClickListener and
                // FragmentDirectTranslation's adapter also read.
                User.banks =   new Gson().fromJson(jsonArray , new TypeToken<ArrayList<Bank>>(){}.getType());

                cashPayAdd = jsonObject.get("ADDRESS").getAsString();
                cashPayText = jsonObject.get("TEXT").getAsString();

                //отображаем полученную информацию
                setInfo();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure the dialog closes, and the activity goes to
                // MainActivity.disconnect, as it does for a missing body.
                progressDialog.dismiss();
                MainActivity.disconnect(getActivity());
            }
        });
    }


    void showProgressDialog(){
        // Makes a new dialog on each call, so progressDialog refers to the latest one, which the
        // callbacks dismiss.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Обновление");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    //интерфейс обработки нажатий
    public interface IventPaymentOrder{
        /**
         * Both receive the index this fragment was created with, so the host can find the order in
         * User.Orders. The cash one also gets the text to show on the cash payment screen.
         */
        public void clickCashPayment(int key, String info);

        /**
         * Called from pay1 with the index this fragment was created with.
         */
        public void clickDirectTranslation(int key);
    }
}
