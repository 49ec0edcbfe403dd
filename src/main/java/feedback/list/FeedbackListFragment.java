/*
 * Shows a feedback screen that lists selectable feedback events in two category groups, or shows a
 * warning text instead when the client's registration and licences don't allow feedback.
 * onCreateView builds nested child fragments: this fragment adds one FeedbackCategoryFragment per
 * category, and each of those adds one FeedbackRowFragment per event type. Row clicks go to the
 * hosting activity through FeedbackClickListener. refreshWarning decides whether the warning text
 * or the category container is visible. It runs once after the view exists, and again through
 * ServerListener each time the shared MelteMex instance finishes refreshing its configuration. The
 * listener is registered in onActivityCreated and removed in onDestroyView.
 */
package feedback.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.dorlevan.meltemex.app.ui.feedback.fragments.submit.FeedbackEventItem;
import ch.dorlevan.meltemex.lib.License;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ServerConfiguration;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types.UserFeedbackCategory;
import ch.dorlevan.meltemex.lib.Types.UserFeedbackType;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;

import java.util.ArrayList;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackListFragment extends Fragment
{

    public static final int ZERO = 0;
    /**
     * Set in onCreateView and read by refreshWarning and ServerListener, so both need the view to
     * exist already.
     */
    public View rootView;
    /**
     * Holds both category fragments; refreshWarning always gives it the opposite visibility of the
     * warning text.
     */
    public ViewGroup categoryContainer;
    /**
     * Kept so that onDestroyView can unregister the same instance it registered.
     */
    public ServerListener serverListener;

    /**
     * onActivityCreated runs after onCreateView, so rootView and categoryContainer are already set
     * when refreshWarning reads them here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        serverListener = new ServerListener();
        MelteMex.sharedInstance().addServerCommListener(serverListener);
        refreshWarning();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Not attached here (false) because the fragment manager attaches the returned view to
        // container itself.
        rootView = inflater.inflate(R.layout.feedback_list_fragment, container, false);

        categoryContainer = (ViewGroup)rootView.findViewById(R.id.FeedbackCategoryContainer);

        // Fill up the list of event categories
        if(savedInstanceState == null)
        {
            // On recreation the fragment manager restores the child fragments added earlier, so
            // they are only added on a first creation; adding them again would duplicate every
            // category.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction mainTransactionTableFragmentsList = fm.beginTransaction();

            // The order of these adds decides the order of rows in the data group.
            List<UserFeedbackType> dataEvents = new ArrayList<UserFeedbackType>();
            dataEvents.add(UserFeedbackType.SlowConnection);
            dataEvents.add(UserFeedbackType.ImpossibleToConnect);
            dataEvents.add(UserFeedbackType.DataConnectionDropped);
            dataEvents.add(UserFeedbackType.BadVideoQuality);
            // category and types are plain public fields that must be set before the transaction
            // commits; the child saves them in its own state for later recreation.
            FeedbackCategoryFragment dataFragment = new FeedbackCategoryFragment();
            dataFragment.category = UserFeedbackCategory.Data;
            dataFragment.types = dataEvents;
            // Both category fragments go into the same container, data first and voice second, and
            // are committed as one transaction.
            mainTransactionTableFragmentsList.add(R.id.FeedbackCategoryContainer, dataFragment, "DataFeedbacks");

            List<UserFeedbackType> telephonyEvents = new ArrayList<UserFeedbackType>();
            telephonyEvents.add(UserFeedbackType.DropCall);
            telephonyEvents.add(UserFeedbackType.EchoInCall);
            telephonyEvents.add(UserFeedbackType.ImpossibleToHear);
            telephonyEvents.add(UserFeedbackType.ImpossibleToCall);
            FeedbackCategoryFragment telephonyFragment = new FeedbackCategoryFragment();
            telephonyFragment.category = UserFeedbackCategory.Voice;
            telephonyFragment.types = telephonyEvents;
            mainTransactionTableFragmentsList.add(R.id.FeedbackCategoryContainer, telephonyFragment, "VoiceFeedbacks");

            mainTransactionTableFragmentsList.commit();

        }


        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // After this, later configuration refreshes no longer call refreshWarning for this
        // fragment.
        MelteMex.sharedInstance().removeServerCommListener(serverListener);
        serverListener = null;
    }

    /**
     * Chooses between the warning and the category list from four inputs: the background
     * monitoring setting, the registration flag and the two licence flags of the server
     * configuration. Without a configuration every flag stays false, which is handled as
     * unregistered: no_data_to_show is shown, the warning is visible and the list is hidden. A
     * registered client sees the list unless a licence is lacking. With background monitoring on,
     * either licence is enough; with it off, only the user feedback licence is. Example:
     * registered, monitoring off, only the passive licence gives showWarning true, so
     * no_qoe_licences is shown and the list is hidden.
     */
    public final void refreshWarning()
    {
        // Get the background monitoring settings
        Context context = getActivity().getApplicationContext();
        boolean backgroundMonitoring = Settings.getBackgroundMonitoring(context);

        boolean hasUserFeedbackLicense = false;
        boolean hasPassiveMonitoringLicense = false;
        boolean isClientRegistered = false;

        ServerConfiguration serverConfiguration = MelteMex.sharedInstance().getServerConfiguration();
        if (serverConfiguration != null)
        {
            isClientRegistered = serverConfiguration.isClientRegistered();
            License license = serverConfiguration.getLicense();
            hasPassiveMonitoringLicense = license.isPassiveMonitoringAllowed();
            hasUserFeedbackLicense = license.isUserFeedbackAllowed();
        }

        boolean showWarning = false;
        boolean isAppRegistered = false;

        // The warning view is looked up in this fragment's layout, so rootView must be non-null
        // here.
        TextView tvWarning = (TextView)rootView.findViewById(R.id.WarningMsg);
        if(!isClientRegistered)
        {
            showWarning = false;
        }
        else
        {
            if(backgroundMonitoring)
            {
                // Background monitoring is allowed
                if( hasPassiveMonitoringLicense ||  hasUserFeedbackLicense)
                {
                    showWarning = false;
                }
                else
                {
                    showWarning = true;
                }
            }
            else
            {
                // Background is not allowed
                if( hasUserFeedbackLicense)
                {
                    showWarning = false;
                }
                else
                {
                    showWarning = true;
                }
            }
            // The category list is only shown when a usable licence is present
            isAppRegistered = !showWarning;
        }

        // Only the text is chosen here. Visibility is set by the isAppRegistered block below; when
        // showWarning is true, isAppRegistered is false, so that block hides the list as well.
        if(showWarning)
        {
            // Display text
            tvWarning.setText(R.string.no_qoe_licences);

            tvWarning.setVisibility(View.VISIBLE);
            categoryContainer.setVisibility(View.GONE);
        }
        else
        {
            tvWarning.setText(R.string.no_data_to_show);
        }

        if(isAppRegistered)
        {
            tvWarning.setVisibility(View.GONE);
            categoryContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            // Display warning
            tvWarning.setVisibility(View.VISIBLE);
            categoryContainer.setVisibility(View.GONE);
        }

    }


    /**
     * Inner class, so it reaches this fragment's rootView and refreshWarning. Only the
     * configuration-end callback has an effect; the other callbacks are empty.
     */
    public class ServerListener extends ServerCommListener
    {

        @Override
        public void onRefreshingConfigurationStart()
        {
        }

        @Override
        public void onRefreshingConfigurationEnd()
        {
            // Refresh warning on UI thread
            rootView.post(new Runnable() {

                @Override
                public void run() {
                    refreshWarning();
                }
            });
        }

        @Override
        public void onJobListChange()
        {
        }
        @Override
        public void onPacketUploadStart()
        {

        }
        @Override
        public void onPacketUploadEnd()
        {

        }

    }




    /**
     * Shows a title for its category, with one row fragment per event type beneath it. The parent
     * sets category and types before adding it. After recreation both are rebuilt from the
     * ordinals saved in onSaveInstanceState, so saved state stays valid only while the enum orders
     * are unchanged.
     */
    public static class FeedbackCategoryFragment extends Fragment
    {

        public UserFeedbackCategory category;
        public List<UserFeedbackType> types;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreateView(inflater, container, savedInstanceState);
            if(savedInstanceState != null)
            {
                // The stored number is used as an index into the enum's values() array.
                category = UserFeedbackCategory.values()[savedInstanceState.getInt("category_key")];

                types = new ArrayList<UserFeedbackType>();
                ArrayList<Integer> eventsInt = savedInstanceState.getIntegerArrayList("event_list_key");
                // If the saved list is missing, types is left empty rather than null.
                if(eventsInt != null)
                {
                    for (int i : eventsInt)
                    {
                        types.add(UserFeedbackType.values()[i]);
                    }
                }
            }

            // Create the headers indicating the event list
            View rootView = inflater.inflate(R.layout.feedback_list_header_fragment, container, false);
            // Categories other than Data and Voice keep an empty title.
            String title = "";
            if(category == UserFeedbackCategory.Data)
            {
                title = getString(R.string.data);
            }
            else if(category == UserFeedbackCategory.Voice)
            {
                title = getString(R.string.telephony);
            }
            TextView tv = (TextView)rootView.findViewById(R.id.Title);
            tv.setText(title);

            // Rows are added only on first creation, because after recreation the child fragment
            // manager brings back the rows with their own saved state.
            if(savedInstanceState == null)
            {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction mainTransactionTableFragmentsList = fm.beginTransaction();

                // A null types list adds no rows.
                int eventCount = 0;
                if( types != null)
                {
                    eventCount = types.size();
                }

                for (int i = 0; i < eventCount; i++)
                {
                    UserFeedbackCategory categoryItem = category;
                    UserFeedbackType eventItem = types.get(i);
                    // Only the final row is flagged, so only it shows a bottom border; with four
                    // types, i is 3 for the last one.
                    boolean isLastItem = (i == eventCount - 1);
                    FeedbackRowFragment r = new FeedbackRowFragment();
                    r.category = categoryItem;
                    r.lastItem = isLastItem;
                    r.type = eventItem;
                    // Rows are added untagged, in list order, into FeedbackItemContainer.
                    mainTransactionTableFragmentsList.add(R.id.FeedbackItemContainer, r);
                }

                mainTransactionTableFragmentsList.commit();
            }

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle state)
        {
            super.onSaveInstanceState(state);

            // Both category and types are dereferenced here, so they must be set whenever state is
            // saved; onCreateView maps the ordinals back through values().
            state.putInt("category_key", category.ordinal());

            ArrayList<Integer> list = new ArrayList<Integer>();
            for (UserFeedbackType t : types)
            {
                list.add(t.ordinal());
            }
            state.putIntegerArrayList("event_list_key", list);
        }
    }

    /**
     * One selectable event row. type, category and lastItem are set by FeedbackCategoryFragment
     * before it is added, and are restored from saved state after recreation.
     */
    public static class FeedbackRowFragment extends Fragment
    {

        public UserFeedbackType type;
        public UserFeedbackCategory category;
        public boolean lastItem = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.feedback_list_row_fragment, container, false);

            if(savedInstanceState != null)
            {
                category = UserFeedbackCategory.values()[savedInstanceState.getInt("category_key")];
                type = UserFeedbackType.values()[savedInstanceState.getInt("type_key")];
                lastItem = savedInstanceState.getBoolean("last_item_key");
            }

            // Built once per view and captured by the click listener, so a click reports the same
            // type and category the row shows.
            final FeedbackEventItem item = new FeedbackEventItem(type, category);
            TextView tv = (TextView)rootView.findViewById(R.id.Title);
            String label = item.getLabel(getActivity());
            tv.setText(label);

            // Only the last row of a group shows its bottom border.
            if(lastItem)
            {
                rootView.findViewById(R.id.BottomBorder).setVisibility(View.VISIBLE);
            }

            rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    FragmentActivity context = FeedbackRowFragment.this.getActivity();

                    // A click is forwarded only when the hosting activity implements
                    // FeedbackClickListener; a detached fragment (null activity) or another
                    // activity type does nothing.
                    if(context != null && context instanceof FeedbackClickListener)
                    {
                        FeedbackClickListener clickListener = (FeedbackClickListener) context;
                        clickListener.onEventClick(item);
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle state)
        {
            super.onSaveInstanceState(state);
            // These keys match the ones the category fragment uses, but each fragment writes to
            // its own bundle.
            state.putInt("type_key", type.ordinal());
            state.putBoolean("last_item_key", lastItem);
            state.putInt("category_key", category.ordinal());
        }
    }

    // Used to allow the parent activity to specify what is to be done on click
    public interface FeedbackClickListener
    {
        /**
         * Receives the item built from the clicked row's type and category.
         */
        public void onEventClick(FeedbackEventItem item);
    }

}
