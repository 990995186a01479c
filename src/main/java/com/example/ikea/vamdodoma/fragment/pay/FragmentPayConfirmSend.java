package com.example.ikea.vamdodoma.fragment.pay;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.fragment.order.FragmentOrder;
import com.example.ikea.vamdodoma.object.User;

/**
 * "Payment sent" screen, shown as the root once a bank transfer has been confirmed. Its button
 * leads to the order list.
 */
public class FragmentPayConfirmSend extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The paid order has a new status on the server, so the cached list is dropped and the
        // order list loads it again.
        User.Orders.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_confirm_send, container, false);

        Button buttonOrders = (Button) view.findViewById(R.id.payConfirmSendButton);
        buttonOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back stack is already empty here, so the order list becomes the new root.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.animator.slide_out_one, R.animator.slide_out_two, R.animator.slide_in_one, R.animator.slide_in_two);
                ft.replace(R.id.flContent, new FragmentOrder());
                ft.commit();
            }
        });

        return view;
    }
}
