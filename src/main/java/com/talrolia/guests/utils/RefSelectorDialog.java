/*
 * Lets the user pick a reference from the stored REFERENCIAS lines in two steps. The first spinner
 * lists each distinct street, the second field of a line. Choosing a street fills the second
 * spinner with the numbers, the third field, of the lines under that street. Choosing a number
 * rebuilds refSelected from the matching line. The positive button then calls the listener given
 * to newInstance, which reads refSelected.
 */
package com.talrolia.guests.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talrolia.guests.R;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * Picks one more reference (street, then number) from the stored references; the caller reads
 * refSelected inside the listener when Aceptar is pressed.
 */
public class RefSelectorDialog extends DialogFragment {

    /**
     * Null until a number is selected; set back to null when the second spinner loses its
     * selection.
     */
    public LinkedTreeMap<String, String> refSelected;
    public DialogInterface.OnClickListener listener;
    ArrayList<String> allRefs;
    Spinner ref1Spinner;
    Spinner ref2Spinner;

    public static RefSelectorDialog newInstance(DialogInterface.OnClickListener listener) {
        RefSelectorDialog dialog = new RefSelectorDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each line must hold at least six @-separated fields, since selectRef reads up to index
        // 5.
        allRefs = SettingsData.REFERENCIAS.getArrayListString(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.ref_selector_dialog, null);
        ref1Spinner = dialogView.findViewById(R.id.ref1Spinner);
        ref2Spinner = dialogView.findViewById(R.id.ref2Spinner);
        ArrayList<String> refs1 = new ArrayList<>();
        for (String line : allRefs) {
            // The limit -1 keeps empty fields, so 5@Elm@@A@N@ still splits into six parts. refs1
            // keeps first-seen order and skips repeats.
            String ref1 = line.split("@", -1)[1];
            if (!refs1.contains(ref1)) {
                refs1.add(ref1);
            }
        }
        ref1Spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, refs1));
        ref1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilt on each street choice. A number that appears in two lines with the same
                // street is listed twice.
                ArrayList<String> refs2 = new ArrayList<>();
                for (String line : allRefs) {
                    String[] data = line.split("@", -1);
                    if (data[1].equals(parent.getItemAtPosition(position))) {
                        refs2.add(data[2]);
                    }
                }
                ref2Spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, refs2));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ref2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The street comes from the first spinner's current selection, so the pair matches
                // what both spinners show.
                selectRef((String) ref1Spinner.getSelectedItem(), (String) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                refSelected = null;
            }
        });
        // Aceptar passes the dialog and button to the listener; Cancelar only dismisses.
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Agregar referencia")
                .setView(dialogView)
                .setPositiveButton("Aceptar", listener)
                .setNegativeButton("Cancelar", null)
                .create();
    }

    /** The stored reference line idref@ref1@ref2@visitas_block@sector@comments of that pair, as a map. */
    void selectRef(String ref1, String ref2) {
        // Reset first, so a pair with no matching line leaves null. When several lines match, the
        // last one wins, because the loop does not stop.
        refSelected = null;
        for (String line : allRefs) {
            String[] data = line.split("@", -1);
            if (data[1].equals(ref1) && data[2].equals(ref2)) {
                refSelected = new LinkedTreeMap<>();
                refSelected.put("idref", data[0]);
                refSelected.put("ref1", data[1]);
                refSelected.put("ref2", data[2]);
                refSelected.put("visitas_block", data[3]);
                refSelected.put("sector", data[4]);
                refSelected.put("comments", data[5]);
            }
        }
    }
}
