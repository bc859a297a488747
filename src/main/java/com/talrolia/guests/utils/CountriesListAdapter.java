/*
 * Backs a country spinner from strings of comma-separated fields, where the first field is a dial
 * code and the second is a region code. The closed spinner shows the dial code with its flag. The
 * open drop-down list shows the localized country name with the same flag, which Picasso loads
 * asynchronously into each row.
 */
package com.talrolia.guests.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrolia.guests.R;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class CountriesListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;

    public CountriesListAdapter(Context context, String[] values) {
        super(context, R.layout.country_list_item, R.id.txtViewCountryName,  values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.country_list_item, parent, false);
        TextView txtViewCountryName = (TextView) rowView.findViewById(R.id.txtViewCountryName);
        ImageView imgViewFlag = (ImageView) rowView.findViewById(R.id.imgViewFlag);
        // each value is "dialCode,isoCountryCode,..."
        String[] arg = values[position].split(",");
        txtViewCountryName.setText("+"+arg[0]);
        String url = "http://www.translatorscafe.com/cafe/images/flags/" + arg[1] + ".gif";
        // Picasso fetches the image in the background and sets it on the view once it arrives, so
        // a flag may appear after the row is drawn.
        Picasso.get().load(url).into(imgViewFlag);

        return rowView;
    }

    /**
     * Returns the country's display name in the device locale for a region code; an unknown code
     * yields the code itself or an empty string.
     */
    private String getCountryName(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry().trim();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.country_list_item, parent, false);
        TextView txtViewCountryName = (TextView) rowView.findViewById(R.id.txtViewCountryName);
        ImageView imgViewFlag = (ImageView) rowView.findViewById(R.id.imgViewFlag);
        // each value is "dialCode,isoCountryCode,..."
        String[] arg = values[position].split(",");
        txtViewCountryName.setText(getCountryName(arg[1]).trim());
        String url = "http://www.translatorscafe.com/cafe/images/flags/" + arg[1] + ".gif";
        Picasso.get().load(url).into(imgViewFlag);

        return rowView;
    }
}
