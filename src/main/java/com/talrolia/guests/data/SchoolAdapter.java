/*
 * Shows a filterable list of records in a RecyclerView owned by a SchoolList screen, where each
 * record is a Gson-parsed map from string keys to values. Two lists are kept: originalAutorizas
 * holds every record, and autorizas holds the rows shown. The text watcher refills autorizas from
 * the full list on every change of the search text, and updateData and updateAuts reset it to the
 * full list. Binding reads the screen's type to decide whether a row offers an entry or exit
 * action. Confirming that action in a dialog hands the record back to the screen through
 * setSchoolStatus.
 */
package com.talrolia.guests.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.SchoolList;
import com.talrolia.guests.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SchoolAdapter extends RecyclerView.Adapter<SchoolAdapter.ViewHolder> {

  /**
   * Prefix joined with a record's "fotoT" and ".jpg" to form that record's photo address.
   */
  private static final String AMAZONAWSURL = "https://s3.amazonaws.com/example-bucket/";

  /**
   * Rows currently shown. After construction this is the list object the caller passed in, so each
   * filter pass clears and refills the caller's list as well.
   */
  private ArrayList<LinkedTreeMap<String,Object>> autorizas;

  Context ctx;
    /**
     * Full, unfiltered set of records that every filter pass starts from.
     */
    private ArrayList<LinkedTreeMap<String,Object>> originalAutorizas ;

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Matching is a case-insensitive substring test on "nombre", "nombretutor" and "ref",
            // so the query "ab" keeps a record whose "ref" is "3AB". An empty query keeps every
            // record because every string contains "". Each of the three values must be a non-null
            // String, or the cast or toLowerCase throws.
            String text = s.toString().toLowerCase();
            autorizas.clear();
            for(LinkedTreeMap<String, Object> auts : originalAutorizas) {
                if (((String) auts.get("nombre")).toLowerCase().contains(text) || ((String) auts.get("nombretutor")).toLowerCase().contains(text) || ((String) auts.get("ref")).toLowerCase().contains(text)) {
                    autorizas.add(auts);
                }
            }
            // Rows can appear or vanish at any position, so the whole list is refreshed.
            notifyDataSetChanged();
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

  SchoolList father;
  public SchoolAdapter(ArrayList<LinkedTreeMap<String,Object>> autorizas, Context ctx, SchoolList father) {
      this.autorizas = autorizas;
      // The copy is taken before updateAuts runs, because updateAuts clears autorizas and refills
      // it from this copy; without it the list would end up empty.
      originalAutorizas = new ArrayList<>();
      originalAutorizas.addAll(autorizas);
      this.ctx = ctx;
      this.father = father;
      updateAuts();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.school_row, parent, false);
      return new ViewHolder(view);
  }

  @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
      // The record is kept on the holder so the click listeners read whichever record the holder
      // is bound to at the moment of the tap.
      holder.aut = autorizas.get(position);

      boolean canClick = false;
      // Type 1 shows "Dar Entrada" and type 4 shows "Dar Salida", and both make the row clickable.
      // Types 3 and 6 hide the button. Any other type leaves the button's visibility as it was and
      // sets no row listener.
      switch(father.type){
          case 1:
              //llegada
              holder.buttonAction.setVisibility(View.VISIBLE);
              holder.textAction.setText("Dar Entrada");
              canClick = true;
              break;
          case 3:
              holder.buttonAction.setVisibility(View.GONE);
              break;
          case 6:
              holder.buttonAction.setVisibility(View.GONE);
              break;
          case 4:
              //salida
              holder.buttonAction.setVisibility(View.VISIBLE);
              holder.textAction.setText("Dar Salida");
              canClick = true;
              break;
      }

      // "fecha" is in seconds and is multiplied by 1000 to get milliseconds for the formatter, so
      // 90 becomes 90000.
      @SuppressLint("SimpleDateFormat") String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Utils.getLong(holder.aut.get("fecha")) * 1000);

      // "nombretutor" must be present, since equals is called on it. When it is "SOLO", "dato2" is
      // overwritten in the shared map, so the tutor line reads "SOLO (No acompañado) ".
      if(holder.aut.get("nombretutor").equals("SOLO")){
          holder.aut.put("dato2","No acompañado");
      }

      holder.tutor.setText(holder.aut.get("nombretutor") + " ("+holder.aut.get("dato2")+") ");
      holder.alumno.setText(holder.aut.get("nombre") + "");
      holder.fecha.setText(date);
      holder.grado.setText(holder.aut.get("ref") + "");

      // A photo is loaded only when "fotoT" is non-null and not empty. Tapping it loads the same
      // image into the screen's large preview view and makes the preview container visible.
      if(holder.aut.get("fotoT") != null && !holder.aut.get("fotoT").equals("")){
          String imageurl = AMAZONAWSURL + holder.aut.get("fotoT") + ".jpg";
          Picasso.get().load(imageurl).placeholder(R.drawable.ic_user_placeholder).into(holder.autLogo);
          holder.autLogo.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  String imageurl = AMAZONAWSURL + holder.aut.get("fotoT") + ".jpg";
                  Picasso.get().load(imageurl).placeholder(R.drawable.ic_user_placeholder).into((ImageView) father.findViewById(R.id.previewImage));
                  father.findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
              }
          });
      }else{
          // Without a photo the row shows the thumbnail, which also replaces any image a recycled
          // row was showing.
          holder.autLogo.setImageResource(R.drawable.ic_thumbnail);
      }

      if(canClick) {
          holder.mView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  // The dialog says "Recepción" for type 1 and "Entrega" otherwise, and type 4 is
                  // the only other type that makes a row clickable.
                  String accion = "Entrega";
                  if (father.type == 1) {
                      accion = "Recepción";
                  }

                  new MaterialDialog.Builder(father)
                          .content("Confirmar la " + accion + " de " + holder.aut.get("nombre"))
                          .title("Confirmar")
                          .positiveText("Sí")
                          .negativeText("Cancelar")
                          .cancelable(true)
                          .onPositive(new MaterialDialog.SingleButtonCallback() {
                              @Override
                              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                  // Only the positive button acts; cancelling or dismissing the
                                  // dialog leaves the record unchanged.
                                  father.setSchoolStatus(holder.aut);
                              }
                          })
                          .show();
              }
          });
      }
  }

  @Override
  public int getItemCount() {
      return autorizas.size();
  }

    /**
     * Replaces all data and drops any filter. The new list is copied into originalAutorizas before
     * updateAuts runs, because updateAuts clears autorizas, which is now t_autorizas, and then
     * refills it from that copy.
     */
    public void updateData( ArrayList<LinkedTreeMap<String,Object>> t_autorizas ) {
        originalAutorizas.clear();
        originalAutorizas.addAll(t_autorizas);
        this.autorizas = t_autorizas;
        updateAuts();
    }

  /**
   * Makes the shown list equal the full list. It then replaces originalAutorizas with a fresh
   * copy, so later filter passes clear only autorizas and never the full set.
   */
  public void updateAuts(){
      autorizas.clear();
      for(LinkedTreeMap<String, Object> aut : originalAutorizas){
          autorizas.add(aut);
      }
      originalAutorizas = new ArrayList<>();
      originalAutorizas.addAll(autorizas);
      notifyDataSetChanged();
  }


    View recyclerView;


  public static class ViewHolder extends RecyclerView.ViewHolder {

    public final View mView;
    public TextView tutor, alumno, grado, fecha;
    public ImageView autLogo;
    /**
     * Record most recently bound to this holder, read by the row's click listeners.
     */
    public LinkedTreeMap<String,Object> aut;
    public RelativeLayout buttonAction;
    public TextView textAction;
    public ViewHolder(final View view) {
      super(view);
      mView = view;
          tutor = (TextView) view.findViewById(R.id.tutor);
          alumno = (TextView) view.findViewById(R.id.alumno);
          grado = (TextView) view.findViewById(R.id.grado);
          fecha = (TextView) view.findViewById(R.id.fecha);
          autLogo = (ImageView)view.findViewById(R.id.image1);
          buttonAction = (RelativeLayout)view.findViewById(R.id.button_accion);
          textAction = (TextView)view.findViewById(R.id.text_accion);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + tutor.getText()+"'" + alumno.getText();
    }
  }


}
