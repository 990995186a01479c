/*
 * Shows the cost of one order from User.Orders, chosen by the index in the "positions" argument,
 * with the currency and an info text supplied by the caller. The confirm button steps back through
 * the back stack. newInstance packs both arguments, onCreate reads them, and onCreateView fills
 * the labels through setInfo.
 */
package com.example.ikea.vamdodoma.fragment.pay;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.object.Order;
import com.example.ikea.vamdodoma.object.User;

public class FragmentCashPayment extends Fragment {
    public Order mOrder;

    TextView lblSumma;
    TextView lblInfo;

    Button buttonConfirmation;

    String info;

    public static FragmentCashPayment newInstance(int position,String info) {
        Bundle args = new Bundle();
        args.putInt("positions",position);
        args.putString("info",info);
        FragmentCashPayment fragment = new FragmentCashPayment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index must lie within User.Orders when this runs, or get throws
        // IndexOutOfBoundsException.
        mOrder = User.Orders.get(getArguments().getInt("positions"));

        info = getArguments().getString("info");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_cash_payment, container, false);

        lblSumma = (TextView) view.findViewById(R.id.lblSumma);
        lblInfo = (TextView) view.findViewById(R.id.lblInfo);

        buttonConfirmation = (Button) view.findViewById(R.id.buttonConfirmation);

        buttonConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each popBackStack call queues one pop, so three calls step back three entries,
                // and pops beyond the stack's depth do nothing.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                }
            }
        });

        setInfo();

        return view;
    }

    void setInfo(){
        // Runs from onCreateView after onCreate has set mOrder, so both labels are filled before
        // the view is returned.
        lblSumma.setText(mOrder.total_cost+" " + User.getCurrency());
        lblInfo.setText(info);
    }
}
