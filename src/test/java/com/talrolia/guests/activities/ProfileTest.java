/*
 * Checks the guard's own screens after signIn: the profile fields, the places list with its
 * blocked entry, and the notifications list with search and its empty state. Each screen is built
 * directly with Robolectric instead of being reached from home, so it reads whatever sign-in left
 * behind.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends GuestsTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheSignedInGuard() {
        signIn("guardia1", "1234");
        Perfil perfil = Robolectric.buildActivity(Perfil.class).setup().get();

        assertEquals("Guardia 1", text(perfil, R.id.login_edittext_username));
        assertEquals("555000001", text(perfil, R.id.login_edittext_tel));
        assertEquals("guardia1@guests.example", text(perfil, R.id.login_edittext_email));
    }

    @Test
    public void aPlaceOpensItsGuestsAndABlockedOneOnlyANotice() {
        signIn("guardia1", "1234");
        Places places = Robolectric.buildActivity(Places.class).setup().get();
        RecyclerView list = places.findViewById(R.id.my_recycler_view);
        list.measure(0, 0);
        // Laid out by hand so both rows have view holders to click.
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 1 is the blocked place, which only shows a dialog and opens nothing.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(dialogText().contains("bloqueado"));
        clickDialog("Ok");

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Guests guests = next(Guests.class);
        // Guests fills its list asynchronously, and its action bar title names the place from row
        // 0.
        await(() -> ((ListView) guests.findViewById(R.id.guestsList)).getCount() == 2);
        assertEquals("Torre A", guests.getSupportActionBar().getTitle());
        assertTrue(((ListView) guests.findViewById(R.id.guestsList)).getItemAtPosition(0).toString().startsWith("Laura Gómez"));
    }

    @Test
    public void notificationsListTheGuardsNotificationsAndFilterBySearch() {
        signIn("guardia1", "1234");
        NotificationsList notifications = Robolectric.buildActivity(NotificationsList.class).setup().get();
        RecyclerView list = notifications.findViewById(R.id.my_recycler_view);
        // The adapter is set only once the notifications arrive, so it is awaited before counting.
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());

        ((SearchView) notifications.findViewById(R.id.searchView)).setQuery("paquete", false);
        // The query is acted on through the main looper, which must be idled before the filtered
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aGuardWithoutNotificationsSeesTheEmptyMessage() {
        signIn("guardia2", "5678");
        NotificationsList notifications = Robolectric.buildActivity(NotificationsList.class).setup().get();
        // guardia2 has no notifications, so the error layout shows in place of the list.
        await(() -> visible(notifications, R.id.layout_error));
        assertEquals("No tienes notificaciones", text(notifications, R.id.errorText));
    }
}
