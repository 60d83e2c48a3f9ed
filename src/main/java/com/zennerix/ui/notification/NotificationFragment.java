/*
 * Shows the user's notifications in a list, fetching them each time its view is created or
 * loadNotifications is called. A tap marks an unread item read on the server and locally, and
 * lowers the stored unread count. The tap then opens the screen that fits the notification type. A
 * REQUEST tap is handed to onRequestClickListener, which the drawer sets to switch to its requests
 * tab. The adapter field is package-visible so the drawer can mark every item read.
 */
package com.zennerix.ui.notification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.AgmoEnum;
import com.norrolor.ErrorUtil;
import com.norrolor.PrefUtil;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.NotificationController;
import com.zennerix.model.Notification;
import com.zennerix.services.ReadNotificationService;
import com.zennerix.ui.group.GroupHapenningActivity;
import com.zennerix.ui.profile.ProfileActivity;
import com.zennerix.ui.wall.HappeningDetailActivity;

import java.util.List;

public class NotificationFragment extends Fragment {

    private ListView listView;
    private TextView emptyView;

    /**
     * Replaced by a new adapter on each successful load, and null until the first load finishes.
     */
    NotificationAdapter adapter;
    /**
     * Set by the hosting pager adapter, and may be null when nothing hosts this fragment that way.
     */
    OnRequestClickListener onRequestClickListener;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view, container, false);
        view.setBackgroundColor(0xffe6e6e6);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setBackgroundColor(0xffffffff);

        emptyView = (TextView) view.findViewById(R.id.empty);

        ((ContentLoadingProgressBar) view.findViewById(R.id.progressbar)).hide();

        listView.setOnItemClickListener(itemClickListener);

        listView.setEmptyView(emptyView);
        emptyView.setText("No Notification");
        // With no adapter set, the list shows the empty view until the first response arrives.
        listView.setAdapter(null);

        loadNotifications();

        return view;
    }

    public final void loadNotifications() {
        NotificationController.getNotifications(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                // An error is reported through ErrorUtil and leaves the current list in place;
                // success swaps in a new adapter over the returned list.
                List<Notification> notifications = (List<Notification>) result;
                if (e != null)
                    ErrorUtil.showError(getActivity(), e);
                else {
                    adapter = new NotificationAdapter(getActivity(), notifications);
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows exist only after a load has set the adapter, so adapter is non-null here.
            Notification notification = adapter.getItem(position);

            if (!notification.isIsRead()) {
                ReadNotificationService.markNotificationRead(getActivity(), notification.getNotificationId());
                notification.setIsRead(true);
                adapter.notifyDataSetChanged();
                // Decrements the stored unread count. When it reaches 0 or less, for example 1
                // becoming 0, the options menu is rebuilt before the new count is saved.
                int notiCount = PrefUtil.getNotiCount(getActivity()) - 1;
                if (notiCount <= 0)
                    getActivity().supportInvalidateOptionsMenu();
                PrefUtil.setNotiCount(getActivity(), notiCount);
            }

            AgmoEnum.NotificationType notifType = AgmoEnum.NotificationType.fromCode(notification.getNotificationType());
            switch (notifType) {
                case FOLLOWER:
                    ProfileActivity.start(getActivity(), notification.getFromUser());
                    break;

                case LIKE:
                case SUGGESTION:
                case COMMENT:
                case TAG:
                case EXPIRED_POST:
                    // Every post-related type opens the same detail screen, using the related and
                    // sub ids of the notification.
                    HappeningDetailActivity.startWithChoice(getActivity(), notification.getRelatedId(), notification.getSubId(), false);
                    break;

                case GROUP_INVITE:
                    GroupHapenningActivity.startWithId(getActivity(), notification.getRelatedId());
                    break;

                case REQUEST:
                    if (onRequestClickListener != null)
                        onRequestClickListener.onRequestClick();
                    break;

                case INFO:
                    // INFO notifications may have no sender, so the profile opens only when one is
                    // present.
                    if (notification.getFromUser() != null)
                        ProfileActivity.start(getActivity(), notification.getFromUser());

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Package-private callback that lets the hosting drawer react to a tap on a REQUEST
     * notification.
     */
    interface OnRequestClickListener {
        void onRequestClick();
    }
}
