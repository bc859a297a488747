/*
 * A dialog with seven on/off switches, one for each day of the week. It is built as an AlertDialog
 * with Aceptar and Cancelar buttons. The caller passes a click listener to newInstance, and when
 * Aceptar is pressed that listener reads the public switch fields to see which days are on. The
 * switch fields stay null until onCreateDialog has run.
 */
package com.talrolia.guests.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.talrolia.guests.R;

public class DayWeekPicker extends DialogFragment {

    public Switch switch1;
    public Switch switch2;
    public Switch switch0;
    public Switch switch3;
    public Switch switch4;
    public Switch switch5;
    public Switch switch6;

    LinearLayout dialogLayout;
    View dialogView;

    SwitchCompat anonimato;

    /**
     * The listener is stored directly in a field, not in fragment arguments, so it must be
     * supplied through this factory before the dialog is shown.
     */
    public static DayWeekPicker newInstance(DialogInterface.OnClickListener listener){
        DayWeekPicker dialog = new DayWeekPicker();
        dialog.listener = listener;
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.week_picker, container);

        return rootView;
    }

    @Override
    public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    public DialogInterface.OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /*Creating the dialog interface*/
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.week_picker, null);
        dialogLayout = dialogView.findViewById(R.id.dialog_ll);

        alertDialog.setView(dialogView);


        // The field indexes run one lower than the layout ids: switch0 holds the view with id
        // switch1, and switch6 holds the view with id switch7.
        switch0 = dialogLayout.findViewById(R.id.switch1);
        switch1 = dialogLayout.findViewById(R.id.switch2);
        switch2 = dialogLayout.findViewById(R.id.switch3);
        switch3 = dialogLayout.findViewById(R.id.switch4);
        switch4 = dialogLayout.findViewById(R.id.switch5);
        switch5 = dialogLayout.findViewById(R.id.switch6);
        switch6 = dialogLayout.findViewById(R.id.switch7);

        // The listener runs after this method has filled the switch fields, so it can read their
        // checked state.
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
