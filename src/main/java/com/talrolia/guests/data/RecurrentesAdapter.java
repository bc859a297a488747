/*
 * Lists recurrent visitor authorizations, each a map with string keys, in the aut_row layout, with
 * a text filter and actions to preview a photo or delete an entry. The adapter keeps autorizas,
 * the displayed list and the caller's own object, and originalAutorizas, a full copy; textWatcher
 * refills the first from the second on every text change. Binding formats the validity period,
 * weekdays, status and references into one text block. A long press asks for confirmation and then
 * calls deleteRecurrente on the host activity, so the host must implement Father.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecurrentesAdapter extends RecyclerView.Adapter<RecurrentesAdapter.ViewHolder> {

    /**
     * Displayed rows. This is the caller's own list, cleared and refilled by the filter and by
     * updateAuts.
     */
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;
    /**
     * Full unfiltered copy that serves as the filter's source.
     */
    private ArrayList<LinkedTreeMap<String, Object>> originalAutorizas;

    /** The list screens it serves (Recurrentes, SchoolActivity): they delete a visitor by its qr. */
    public interface Father {
        void deleteRecurrente(String qr);
    }

    Context ctx;
    AppCompatActivity father;
    View recyclerView;

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int j) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int j) {
            // Case-insensitive substring match over qr, ref1, ref2, nombre, telefono and a status
            // word. Every string contains "", so an empty query keeps all rows.
            String query = s.toString().toLowerCase();

            autorizas.clear();
            for (LinkedTreeMap m : originalAutorizas) {
                // A status of "2" is shown and searched as "Dentro", and any other value as
                // "Fuera", so typing "dentro" finds visitors who are currently inside.
                String status = m.get("status").equals("2") ? "Dentro" : "Fuera";
                // Each of these keys must hold a non-null String, or the cast and toLowerCase
                // fail.
                if (((String) m.get("qr")).toLowerCase().contains(query) ||
                        ((String) m.get("ref2")).toLowerCase().contains(query) ||
                        ((String) m.get("ref1")).toLowerCase().contains(query) ||
                        status.toLowerCase().contains(query) ||
                        ((String) m.get("nombre")).toLowerCase().contains(query) ||
                        ((String) m.get("ref1")).toLowerCase().contains(query) ||
                        ((String) m.get("telefono")).toLowerCase().contains(query))
                    autorizas.add(m);
            }
            notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public RecurrentesAdapter(ArrayList<LinkedTreeMap<String, Object>> autorizas, Context ctx, AppCompatActivity father) {
        this.autorizas = autorizas;
        this.originalAutorizas = new ArrayList<>();
        originalAutorizas.addAll(autorizas);
        this.ctx = ctx;
        this.father = father;

        // Called from the constructor to push the copied data into the displayed list and redraw.
        updateAuts();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aut_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.aut = autorizas.get(position);
        String begin = "";
        String end = "";
        String beginH = "";
        String endH = "";
        String days = "";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat simpleHourFormat = new SimpleDateFormat("HH:mm");
        // begin and end are read as seconds and multiplied by 1000 to get milliseconds, so
        // 1700000000 becomes 1700000000000. Both formats use the device's default time zone.
        begin = simpleDateFormat.format(Utils.getLong(holder.aut.get("begin"))*1000);
        end = simpleDateFormat.format(Utils.getLong(holder.aut.get("end"))*1000);
        beginH = simpleHourFormat.format(Utils.getLong(holder.aut.get("begin"))*1000);
        endH = simpleHourFormat.format(Utils.getLong(holder.aut.get("end"))*1000);

        // weekdays is checked for the digits 0 to 6, each mapped to a fixed label from "L" to "D".
        // Labels always come out in that order, whatever order the string has, so "31" gives "Ma,
        // J, " before trimming. The value must be non-null.
        String dayz = (String) holder.aut.get("weekdays");
        if(dayz.contains("0")){
            days += "L, ";
        }
        if(dayz.contains("1")){
            days += "Ma, ";
        }
        if(dayz.contains("2")){
            days += "Mi, ";
        }
        if(dayz.contains("3")){
            days += "J, ";
        }
        if(dayz.contains("4")){
            days += "V, ";
        }
        if(dayz.contains("5")){
            days += "S, ";
        }
        if(dayz.contains("6")){
            days += "D, ";
        }

        // Drop the trailing ", "
        try{
            // If no weekday digit matched, days is empty and the first substring throws. The catch
            // prints the trace and days stays empty.
            days = days.substring(0,days.length()-1);
            days = days.substring(0,days.length()-1);
        }catch(Exception e){
            e.printStackTrace();
        }


        // The first line shows nombre followed by telefono in parentheses.
        holder.placas.setText(holder.aut.get("nombre") + " " + "(" + holder.aut.get("telefono") + ") ");

        String addRef = "";
        addRef = (String) holder.aut.get("ref1") + " "+ (String) holder.aut.get("ref2");
        addRef += "\n" + "ID: "+(String) holder.aut.get("qr");
        addRef += "\n" + "Comentarios: "+ (String) holder.aut.get("comments");
        addRef += "\n" + "Estado Actual: " + (holder.aut.get("status").equals("2") ? "Dentro" : "Fuera");
        // The last line joins the date range, the trimmed weekday labels and the hour range, all
        // taken from the same two timestamps.
        addRef += "\n" + "Autorizado del "+begin+" al " + end + "\n" + days + " de " + beginH + " a " + endH;

        holder.data.setText(addRef);

        // A valido of 0 shows the red check drawable; any other value shows the green one.
        if (Utils.getInt(holder.aut.get("valido")) == 0) {
            holder.autLogo.setImageResource(R.drawable.check_rojo);
        } else {
            holder.autLogo.setImageResource(R.drawable.check_verde);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The base URL can be overridden with the guests.aws.url system property. The
                // image name is foto_id plus .jpg, and Picasso shows the placeholder until the
                // image loads.
                String filename = System.getProperty("guests.aws.url", "https://s3.amazonaws.com") + "/example-bucket/"+holder.aut.get("foto_id")+".jpg";
                Picasso.get().load(filename).placeholder(R.drawable.ic_user_placeholder)
                        .into((ImageView)father.findViewById(R.id.previewImage));
                father.findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
                Toast.makeText(father.getApplicationContext(),"Mantenga presionado para borrar",Toast.LENGTH_SHORT).show();
            }
        });


        // Deleting goes through a confirmation dialog. On "Sí" the row's qr is passed to the host
        // through Father, so father must implement that interface or the cast throws
        // ClassCastException.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new MaterialDialog.Builder(father)
                        .content("Está seguro que desea eliminar al visitante Recurrente seleccionado. Esta operación no se puede revertir.")
                        .title("Eliminar Visita")
                        .positiveText("Sí")
                        .negativeText("Cancelar")
                        .cancelable(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                ((Father) father).deleteRecurrente((String) holder.aut.get("qr"));
                            }
                        })
                        .show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return autorizas.size();
    }

    /**
     * Order matters here: the copy is filled from the new list before updateAuts clears that list.
     * In the other order, both lists would end up empty.
     */
    public void updateData(ArrayList<LinkedTreeMap<String, Object>> autorizas) {
        originalAutorizas.clear();
        originalAutorizas.addAll(autorizas);
        this.autorizas = autorizas;
        updateAuts();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ImageView autLogo;

        public TextView placas;
        public TextView data;
        public LinkedTreeMap<String, Object> aut;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            placas = (TextView) view.findViewById(R.id.carPlaca);
            data = (TextView) view.findViewById(R.id.carData);
            autLogo = (ImageView) view.findViewById(R.id.autLogo);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + placas.getText() + "'";
        }
    }

    /**
     * Copies originalAutorizas back into autorizas, which drops any filter. It then replaces
     * originalAutorizas with a fresh copy, so the two fields never refer to the same list object.
     */
    public void updateAuts() {
        autorizas.clear();
        for (LinkedTreeMap aut : originalAutorizas) {
            autorizas.add(aut);
        }
        originalAutorizas = new ArrayList<>();
        originalAutorizas.addAll(autorizas);

        notifyDataSetChanged();
    }
}
