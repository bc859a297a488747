/*
 * Shows a QR code for a string passed in the intent, with the title taken from the optional "name"
 * extra. Content without "##" goes straight to showQR. Content containing it has the marker
 * removed and is sent by reloadData to the GETQRDINAMICO endpoint, and a successful response
 * provides the string to draw. showQR turns the encoded matrix into a bitmap pixel by pixel and
 * puts it in previewImage, so both paths end in the same drawing step.
 */
package com.talrolia.guests.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;

import org.json.JSONObject;

public class showQRs extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showqrs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // Default title, replaced by the "name" extra whenever extras exist.
        setTitle("Mostrar QRs");

        Bundle extras = getIntent().getExtras();
        // Defaults to "," with no extras; with extras a missing "qr" yields "", which the encoder
        // rejects and showQR leaves undrawn.
        String qrC = ",";
        if (extras != null) {
            setTitle(extras.getString("name", "Mostrar QRs"));
            qrC = extras.getString("qr", "");
        }

        // A "##" marker means the QR content has to be fetched from the server
        if (!qrC.contains("##")) {
            showQR(qrC);
        }else{
            // replace strips every "##", not just a leading one; for example "##AB##C" sends
            // "ABC".
            reloadData(qrC.replace("##", ""));
        }

    }

    public void showQR(String qrC){
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Empty content raises IllegalArgumentException and oversized content WriterException;
            // either leaves the image view unchanged.
            BitMatrix bitMatrix = writer.encode(qrC, BarcodeFormat.QR_CODE, 512, 512);
            // Reads the size back from the matrix instead of assuming 512, because the writer
            // returns at least the requested size and can return more.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 is enough because only pure black and pure white are written.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set modules become black and all others white; at 512x512 this makes 262,144
                    // setPixel calls on the main thread.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            ImageView imageView = findViewById(R.id.previewImage);
            imageView.setImageBitmap(bmp);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    public void reloadData(String qrC){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();              // DATA
        SettingsData.USER.getLinkedTree(getApplicationContext());
        // The body holds only this key, so "ABC" is sent as {"qr":"ABC"}.
        params.put("qr", qrC);

        String body = new Gson().toJson(params);
        // No extra headers are added here.
        HashMap<String, String> headers = new HashMap<>();  // HEADERS

        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.GETQRDINAMICO, headers, body,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {

                        // The cast requires the response for this endpoint to arrive as a
                        // JSONObject.
                        JSONObject jsonObject = (JSONObject) response;

                        // optBoolean gives false when "success" is missing, so nothing is drawn;
                        // when "qr" is missing, optString gives "", which the encoder rejects.
                        boolean success = jsonObject.optBoolean("success");
                        if(success){
                            showQR(jsonObject.optString("qr"));
                        }


                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, getApplicationContext(), true, this);

        // Requests go through the shared queue, and the result comes back later through the
        // listeners above.
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request); // ENVIO

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up acts the same as the system Back.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

}
