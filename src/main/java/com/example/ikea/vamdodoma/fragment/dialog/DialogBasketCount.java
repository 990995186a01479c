package com.example.ikea.vamdodoma.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.object.User;

/**
 * Edits the count of one basket line, given by its index in User.basket.productsList. The picker
 * goes from 0 to 100; a 0 reaches FragmentBasket as 0, which keeps the line. "Сохранить" answers the target fragment's onActivityResult with RESULT_OK and the extras "count"
 * and "position"; "Отмена" answers nothing.
 */
public class DialogBasketCount extends DialogFragment {

    int position;

    public static DialogBasketCount newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        DialogBasketCount dialog = new DialogBasketCount();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        position = getArguments().getInt("position");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_basket_count, null);
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.dialogCountPicker);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(100);
        int count = User.basket.productsList.get(position).count;
        numberPicker.setValue(Math.max(1, Math.min(100, count)));
        numberPicker.setWrapSelectorWheel(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Количество")
                .setView(view)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Takes a number typed into the picker's field before reading the value.
                        numberPicker.clearFocus();
                        sendResult(numberPicker.getValue());
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
    }

    void sendResult(int count) {
        Intent intent = new Intent();
        intent.putExtra("count", count);
        intent.putExtra("position", position);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
