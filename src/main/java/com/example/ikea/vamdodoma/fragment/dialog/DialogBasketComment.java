/*
 * Wraps an EditText in an AlertDialog, prefilled with the current comment of the basket line at
 * "position". The index is read from the arguments when the dialog is built and kept in a field
 * for sendResult. The caller must give a target fragment and a request code through
 * setTargetFragment before showing the dialog, because the reply is delivered straight to that
 * fragment.
 */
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
import android.widget.EditText;

import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.object.User;

/**
 * Shows and edits the comment of one basket line, given by its index in
 * User.basket.productsList. "Сохранить" answers the target fragment's onActivityResult with
 * RESULT_OK and the extras "comment" (never null) and "position"; "Отмена" answers nothing.
 */
public class DialogBasketComment extends DialogFragment {

    int position;

    /**
     * Keeping the index in the arguments lets the framework rebuild the dialog with the same line
     * after a configuration change.
     */
    public static DialogBasketComment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        DialogBasketComment dialog = new DialogBasketComment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        position = getArguments().getInt("position");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_basket_comment, null);
        final EditText commentText = (EditText) view.findViewById(R.id.dialogCommentText);
        commentText.setText(User.basket.productsList.get(position).comment);
        // Places the cursor after the existing text, so typing appends to the comment instead of
        // inserting at the start.
        commentText.setSelection(commentText.getText().length());

        return new AlertDialog.Builder(getActivity())
                .setTitle("Комментарий")
                .setView(view)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendResult(commentText.getText().toString());
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
    }

    void sendResult(String comment) {
        Intent intent = new Intent();
        intent.putExtra("comment", comment);
        intent.putExtra("position", position);
        // This is a direct, synchronous call on the target fragment and does not go through the
        // activity; the request code is the one given with setTargetFragment.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
