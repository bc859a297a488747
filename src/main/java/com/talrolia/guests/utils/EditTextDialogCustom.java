/*
 * A dialog with one text field, built as an AlertDialog. newInstance sets the header text, the
 * starting text of the field and its floating hint. setAsNumber can switch the field to numeric
 * entry. When Aceptar is pressed, the caller's listener reads what the user typed from the public
 * message field.
 */
package com.talrolia.guests.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.talrolia.guests.R;
import com.google.android.material.textfield.TextInputLayout;

public class EditTextDialogCustom extends DialogFragment {

    public EditText message;
    LinearLayout dialogLayout;
    View dialogView;
    SwitchCompat anonimato;
    String dialogText;
    String etText;
    String texthint;
    boolean isnumber = false;

    /**
     * Keeps every argument in a field, and onCreateDialog reads them when it builds the view.
     * Because nothing goes into fragment arguments, all values must come through this factory.
     */
    public static EditTextDialogCustom newInstance(DialogInterface.OnClickListener listener,String dialogtext,String ettext, String hinttext){
        EditTextDialogCustom dialog = new EditTextDialogCustom();
        dialog.listener = listener;
        dialog.dialogText = dialogtext;
        dialog.texthint = hinttext;
        dialog.etText = ettext;
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.message_dialog_custom, container);

        return rootView;

    }

    @Override
    public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    }

    /**
     * Call this before the dialog is shown: the flag is read only when onCreateDialog builds the
     * field.
     */
    public void setAsNumber(boolean isn){
        isnumber = isn;
    }

    public DialogInterface.OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /*Creating the dialog interface*/
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.message_dialog_custom, null);
        dialogLayout = dialogView.findViewById(R.id.dialog_ll);

        //assign view
        message = dialogView.findViewById(R.id.messageET);
        TextView tv = dialogView.findViewById(R.id.headerText);
        tv.setText(dialogText);
        message.setText(etText);
        // With the signed flag the keyboard accepts digits plus a leading minus sign, so "-15" can
        // be typed. The default input type is left in place when the flag is false.
        if(isnumber)
            message.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        //set the label.
        TextInputLayout messageInputLayout = (TextInputLayout) dialogView.findViewById(R.id.messageETIL);
        // The hint is set on the TextInputLayout rather than on the EditText, so it is shown as
        // the floating label.
        messageInputLayout.setHint(texthint);
        alertDialog.setView(dialogView);

        alertDialog.setPositiveButton("Aceptar", listener);
        alertDialog.setNegativeButton("Cancelar", null);

        Dialog alert = alertDialog.create();


        return alert;
    }


    @Override
    public void onResume() {
        super.onResume();

    }
}
