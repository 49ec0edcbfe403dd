/*
 * Shows the user id and client id from the shared server configuration. onCreateView captures the
 * views and resources, and refreshInfo fills them on every resume. Between onStart and onStop a
 * ServerCommObserver is registered with MelteMex, so the end of a configuration refresh posts
 * another refreshInfo to the handler created in onStart.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.userinfo;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ServerConfiguration;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;

import pe.com.claro.qoe.selfcare.R;

public class UserInfoFragment extends Fragment {

    public TextView userIdView;
    public TextView clientIdView;
    public Resources res;
    /**
     * Non-null only between onStart and onStop. A new observer is created on each start, so onStop
     * removes the same object that was added.
     */
    public ServerCommObserver serverCommListener;

    public void refreshInfo() {
        ServerConfiguration config = MelteMex.sharedInstance().getServerConfiguration();

        // res is set in onCreateView, so a call before the view exists does nothing; a null id is
        // shown as a string resource instead.
        if (res != null) {
            String userId = config.getUserId();
            if(userId == null) {
                userId = res.getString(R.string.empty_tag);
            }
            String clientId = config.getClientId();
            if(clientId == null) {
                clientId = res.getString(R.string.not_registered);
            }

            userIdView.setText(userId);
            clientIdView.setText(clientId);
        }
    }

    @Override
    public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.user_info_fragment, container, false);
        userIdView = (TextView) view.findViewById(R.id.UserId);
        clientIdView = (TextView) view.findViewById(R.id.ClientId);
        res = getResources();
        return  view;
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A Handler built here binds to the looper of the thread running onStart, so posted
        // refreshes update the views on that thread.
        this.serverCommListener = new ServerCommObserver(new Handler());
        MelteMex.sharedInstance().addServerCommListener(this.serverCommListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        MelteMex.sharedInstance().removeServerCommListener(this.serverCommListener);
        this.serverCommListener = null;
    }

    public class ServerCommObserver extends ServerCommListener {

        public Handler handler;

        public ServerCommObserver(Handler handler) {
            this.handler = handler;
        }

        /**
         * Only the end of a configuration refresh leads to a view update; the other events are
         * ignored.
         */
        @Override
        public void onRefreshingConfigurationStart() {
        }

        @Override
        public void onRefreshingConfigurationEnd() {
            // Posting through the handler runs refreshInfo on the handler's thread rather than on
            // the thread that reported the end.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshInfo();
                }
            });
        }

        @Override
        public void onPacketUploadStart() {
        }

        @Override
        public void onPacketUploadEnd() {
        }

        @Override
        public void onJobListChange() {
        }
    }
}
