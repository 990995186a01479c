/*
 * Shows the amount due for one order and a list of bank cards from User.banks, and tells the host
 * activity when the user confirms the transfer. Tapping a bank row copies its card number to the
 * clipboard. onCreate resolves the order from the "positions" argument only when User.Orders is
 * non-empty, and onCreateView falls back to the main screen when no order was found. The host
 * activity must implement IventDirectTranslation, because onAttach casts it to that type. The
 * nested adapter reads User.banks directly and tags each row with its index, which the click
 * handlers read back to find the bank.
 */
package com.example.ikea.vamdodoma.fragment.pay;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.fragment.RecyclerClickListener;
import com.example.ikea.vamdodoma.fragment.main.FragmentMain;
import com.example.ikea.vamdodoma.model.Bank;
import com.example.ikea.vamdodoma.object.Order;
import com.example.ikea.vamdodoma.object.User;

public class FragmentDirectTranslation extends Fragment {

    /**
     * Stays null when User.Orders was empty at onCreate, and onCreateView checks for that before
     * using it.
     */
    public Order mOrder;
    AdapterDirectTranslation myAdapter;

    TextView lblSumma;

    Button buttonPay;

    IventDirectTranslation iventDirectTranslation;

    public static FragmentDirectTranslation newInstance(int position) {

        Bundle args = new Bundle();
        args.putInt("positions",position);
        FragmentDirectTranslation fragmentDirectTranslation = new FragmentDirectTranslation();
        fragmentDirectTranslation.setArguments(args);

        return fragmentDirectTranslation;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException on attach if the host activity does not implement
        // IventDirectTranslation.
        iventDirectTranslation = (IventDirectTranslation) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //активный объект типа Order с позицией заданной в аргументе позиции
        if(User.Orders.size() > 0)
            mOrder = User.Orders.get(getArguments().getInt("positions"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_direct_translation, container, false);

        //если на основе пришедшей позиции из агрумента позиции не сформирован объект типа Order
        if(mOrder == null){

            // The view is still inflated and returned with its label and list unbound, while
            // backToMenu swaps in the main screen.
            backToMenu();
        }
        else {

            //подключенные xml элементы
            lblSumma = (TextView) view.findViewById(R.id.lblSumma);
            buttonPay = (Button) view.findViewById(R.id.buttonPay);

            //обработка нажатия кнопки подтверждения прямого перевода
            buttonPay.setOnClickListener(new View.OnClickListener() {
                // Passes the index this fragment was created with, not the order, so the host
                // looks the order up itself.
                @Override
                public void onClick(View view) {
                    //сообщаем родительской Activity, что произведен перевод
                    iventDirectTranslation.clickPaymentConfirm(getArguments().getInt("positions"));
                }
            });


            //инициализация адаптера списка с банками и подключение его к списку таблицы
            //установкой менеджера даннных
            myAdapter = new AdapterDirectTranslation();

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.bankList);
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            // Tells RecyclerView that adapter changes do not change its own size, so they do not
            // force a relayout of its parent.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(myAdapter);

            //установка обработчика нажатий на объект списка банков
            recyclerView.addOnItemTouchListener(new RecyclerClickListener(view.getContext(), new RecyclerClickListener.OnItemClickListener() {
                // Looks the bank up by the Integer tag on the clicked view. It copies only the
                // card number, as plain text, and shows the bank name in the toast.
                @Override
                public void onItemClick(View view, int position) {
                    //по нажатии на элемент списка, его номер банковской карты вставляется в буфер
                    String name = User.banks.get((Integer) view.getTag()).name;

                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label",User.banks.get((Integer) view.getTag()).number);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getActivity(),"Номер карты "+name +" скопирован в буфер обмена",Toast.LENGTH_LONG).show();
                }
            }));

            setInfo();
        }

        return view;
    }

    void setInfo(){
        // Reached only from the branch where mOrder is non-null.
        lblSumma.setText(mOrder.total_cost+ " " + User.getCurrency());
    }

    //очищается backStack и открывается главный экран
    private void backToMenu(){
        FragmentManager fragmentManager = getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, which leaves the main screen
        // with nothing to go back to.
        fragmentManager.popBackStack(null ,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replaces whatever sits in R.id.flContent with a new FragmentMain, and this transaction
        // is not added to the back stack.
        transaction.replace(R.id.flContent, new FragmentMain());
        transaction.commit();
    }

    //интерфейс с методом передачи на основную активность
    public interface IventDirectTranslation{
        /**
         * Receives the creation index from the "positions" argument, which the host uses to find
         * the order in User.Orders.
         */
        public void clickPaymentConfirm(int key);
    }

    //адаптер списка пунктов банков
    public class AdapterDirectTranslation extends RecyclerView.Adapter<AdapterDirectTranslation.MyHolder> {

        //внутренний класс вспомогательного объекта по отображению данных об элементе
        class MyHolder extends RecyclerView.ViewHolder{
            /**
             * The row container, which carries the bank's index as its tag and the click listener.
             */
            LinearLayout layout;
            TextView nameBank, numberBank;

            public MyHolder(View itemView) {
                super(itemView);

                layout = (LinearLayout) itemView.findViewById(R.id.bank);

                nameBank = (TextView) itemView.findViewById(R.id.nameBank);
                numberBank = (TextView) itemView.findViewById(R.id.numberBank);

                // Set once per holder. Holders are reused, so the bank comes from the tag at click
                // time, not from a position captured here.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = User.banks.get((Integer) view.getTag()).name;

                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label",User.banks.get((Integer) view.getTag()).number);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(getActivity(),"Номер карты "+name +" скопирован в буфер обмена",Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bank, parent, false);

            return new MyHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            // position indexes User.banks directly, so rows appear in the list's own order.
            Bank bank = User.banks.get(position);

            // Binding a recycled holder overwrites the tag, so the click handler always points at
            // the bank now shown in the row.
            holder.layout.setTag(position);
            holder.nameBank.setText(bank.name);
            holder.numberBank.setText(bank.number);

        }

        @Override
        public int getItemCount() {
            // User.banks may be null, and the list then shows no rows instead of throwing.
            if(User.banks == null)
                return 0;
            return User.banks.size();
        }
    }
}
