/*
 * Shows notifications in a RecyclerView with the guest_row layout and filters them from a
 * SearchView. The adapter holds two lists: notifications, which is displayed and is the caller's
 * own list object, and originalNotifications, a private full copy. searchListener rebuilds the
 * displayed list from the copy on every query change, and updateData replaces both lists before
 * redrawing. The filter clears and refills the displayed list in place, so the list passed to the
 * constructor or to updateData changes as the user types.
 */
package com.talrolia.guests.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.NotificationsList;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Displayed rows. This is the same object the caller passed in, and the filter empties and
     * refills it.
     */
    private ArrayList<Notification> notifications;
    /**
     * Unfiltered copy that the filter reads from. It must be a separate list, because the filter
     * clears notifications first and would otherwise empty its own source.
     */
    private ArrayList<Notification> originalNotifications;

    Context ctx;
    NotificationsList father;

    public SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the submit event to the SearchView's default handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Matching is a case-insensitive substring search over the getNombre, getUser,
            // getAlias and getDate values, and each must be non-null. A notification is kept if
            // any one of them contains the query, so "ana" keeps a row whose alias is "Mariana".
            String query = s.toLowerCase();
            notifications.clear();
            // An empty query restores every notification in its original order.
            if(query.isEmpty()){
                notifications.addAll(originalNotifications);
            }else{
                for(Notification notification:originalNotifications){
                    if(!notification.getNombre().toLowerCase().contains(query) &&
                            !notification.getUser().toLowerCase().contains(query) &&
                            !notification.getAlias().toLowerCase().contains(query) &&
                            !notification.getDate().toLowerCase().contains(query)){
                        continue;
                    }
                    notifications.add(notification);
                }
            }
            notifyDataSetChanged();
            return false;
        }
    };

    public NotificationsAdapter(ArrayList<Notification> notifications, Context ctx, NotificationsList father) {
        this.notifications = notifications;
        // The copy is taken before any filtering, so it holds the full set.
        this.originalNotifications = new ArrayList<>();
        this.originalNotifications.addAll(notifications);
        this.ctx = ctx;
        this.father = father;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guest_row, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Puts getNombre in guestName, the alias in guestNumber and the date in temporaryText. On
     * every bind it shows the date view and hides the selection icon, so a recycled row cannot
     * keep a different state.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        (holder).notification = notifications.get(position);
        (holder).guestName.setText((holder).notification.getNombre());
        (holder).guestNumber.setText((holder).notification.getAlias());
        (holder).temporary.setText((holder).notification.getDate());
        (holder).temporary.setVisibility(View.VISIBLE);
        (holder).guestSelected.setVisibility(View.GONE);


    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Replaces the unfiltered copy and shows the new list unfiltered. Any active query is not
     * reapplied until the search text changes again.
     */
    public void updateData(ArrayList<Notification> notifications){
        originalNotifications.clear();
        originalNotifications.addAll(notifications);
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Notification notification;
        public ImageView guestSelected;
        public TextView guestName;
        public TextView guestNumber;
        public TextView temporary;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            guestSelected = (ImageView) view.findViewById(R.id.guestSelected);
            guestName = (TextView) view.findViewById(R.id.guestName);
            guestNumber = (TextView)view.findViewById(R.id.guestNumber);
            temporary = (TextView)view.findViewById(R.id.temporaryText);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + guestName.getText() + "'";
        }
    }
}
