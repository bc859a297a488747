/*
 * Lists records for a VetadosList screen, showing each record's "iden" and "motivo" and an
 * optional photo. It keeps a full list and a shown list. The text watcher rebuilds the shown list
 * from the full one on every change of the search text, and updateData and updateAuts reset it to
 * the full set. Tapping a row that has a photo opens that photo in the screen's large preview.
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

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.VetadosList;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VetadosAdapter extends RecyclerView.Adapter<VetadosAdapter.ViewHolder> {

  /**
   * Rows currently shown. After construction this is the caller's own list object, so filtering
   * clears and refills it.
   */
  private ArrayList<LinkedTreeMap<String,Object>> autorizas;
    /**
     * Full, unfiltered set of records used as the source for every filter pass.
     */
    private ArrayList<LinkedTreeMap<String,Object>> originalAutorizas ;

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Case-insensitive substring match on "motivo" or "iden". An empty query keeps every
            // record. Both values must be non-null Strings, or the cast or toLowerCase throws.
            String text = s.toString().toLowerCase();
            autorizas.clear();
            for(LinkedTreeMap<String, Object> auts : originalAutorizas) {
                if (((String) auts.get("motivo")).toLowerCase().contains(text) || ((String) auts.get("iden")).toLowerCase().contains(text)) {
                    autorizas.add(auts);
                }
            }
            notifyDataSetChanged();
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

  VetadosList father;
  public VetadosAdapter(ArrayList<LinkedTreeMap<String,Object>> autorizas, Context ctx, VetadosList father) {
      this.autorizas = autorizas;
      originalAutorizas = new ArrayList<>();
      // The copy must exist before updateAuts clears autorizas and refills it from
      // originalAutorizas.
      originalAutorizas.addAll(autorizas);
      this.ctx = ctx;
      this.father = father;
      updateAuts();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.vetado_row, parent, false);
      return new ViewHolder(view);
  }

    Context ctx;
  @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
      // Stored so the holder always knows which record it currently shows.
      holder.aut = autorizas.get(position);

      holder.placas.setText((String)holder.aut.get("iden"));
      holder.data.setText((String)holder.aut.get("motivo"));

      // "foto" must be a non-null String. It holds the full image address and is loaded as given,
      // with no prefix or extension added.
      if(!((String)holder.aut.get("foto")).isEmpty()) {
          String imageurl = (String)holder.aut.get("foto");
          holder.autLogo.setVisibility(View.VISIBLE);
          Picasso.get()
                  .load(imageurl)
                  .placeholder(R.drawable.ic_user_placeholder)
                  .into(holder.autLogo);

          // Tapping loads the same image into the screen's preview view, shows its container, and
          // shows a short hint toast.
          holder.mView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  Picasso.get().load(imageurl)
                          .placeholder(R.drawable.ic_user_placeholder)
                          .into( (ImageView)father.findViewById(R.id.previewImage));
                  father.findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
                  Toast.makeText(father.getApplicationContext(),"Mantenga presionado para borrar", Toast.LENGTH_SHORT).show();
              }
          });


      }else{
          holder.autLogo.setVisibility(View.GONE);
          // The listener is removed so that a recycled row which earlier had a photo does not keep
          // opening that photo's preview.
          holder.mView.setOnClickListener(null);
      }
  }

  @Override
  public int getItemCount() {
      return autorizas.size();
  }

    /**
     * Copies the new list into originalAutorizas before updateAuts clears t_autorizas through
     * autorizas and refills it from that copy; reversing the order would lose the data.
     */
    public void updateData( ArrayList<LinkedTreeMap<String,Object>> t_autorizas ) {
        originalAutorizas.clear();
        originalAutorizas.addAll(t_autorizas);
        this.autorizas = t_autorizas;
        updateAuts();
    }

  /**
   * Resets the shown list to all records, then gives originalAutorizas a fresh copy so filtering
   * never clears the full set.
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
    /**
     * Views for the "iden" and "motivo" values.
     */
    public TextView placas, data;
    public ImageView autLogo;
    public LinkedTreeMap<String,Object> aut;

    public ViewHolder(final View view) {
      super(view);
      mView = view;
          placas = (TextView) view.findViewById(R.id.carPlaca);
          data = (TextView) view.findViewById(R.id.carData);
          autLogo = (ImageView)view.findViewById(R.id.autLogo);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + placas.getText()+"'";
    }
  }

}
