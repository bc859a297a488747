/*
 * Checks that a HANDSHAKE GeoVolleyRequest is a POST to API_URL's handshakeV3.py script. It also
 * checks that its token query parameter is the MD5 of its own timestamp parameter followed by a
 * fixed salt string.
 */
package com.talrolia.guests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talrolia.guests.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


public class GeoVolleyRequestTest extends GuestsTest {

    @Test
    public void requestGoesToTheEndpointsScriptWithATokenOfItsTimestamp() {
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.HANDSHAKE, null, "{}",
                response -> { }, error -> { }, RuntimeEnvironment.getApplication(), false, null);

        Uri url = Uri.parse(request.getUrl());
        assertTrue(request.getUrl().startsWith(GeoVolleyRequest.API_URL + "handshakeV3.py?"));
        // The expected token is recomputed from the URL's own timestamp, so the check holds
        // whenever the request was built.
        assertEquals(Utils.md5(url.getQueryParameter("timestamp") + "TOKEN_SALT_PLACEHOLDER"), url.getQueryParameter("token"));
        assertEquals(com.android.volley.Request.Method.POST, request.getMethod());
    }
}
