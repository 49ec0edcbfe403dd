/*
 * Displays one connectivity test as a numbered row and turns a test result into a status colour,
 * an icon, a subtitle and fix controls. Callers put issues into the six issue lists, then call
 * updateState with a TestStatus and the result Bundle. updateState stores the bundle, applies the
 * status and counts the issues. With one issue, the row's own fix area acts on it directly. With
 * several, it builds numbered FixRowFragment children, and the fix area toggles them in and out of
 * the child fragment manager. Successful fixes report back through onFixApplied, which reposts an
 * Ok update on the row's Handler.
 */
package app.connectivity.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.AutoFixableError;
import ch.dorlevan.meltemex.lib.connectivity.AutoFixableWarning;
import ch.dorlevan.meltemex.lib.connectivity.FixListener;
import ch.dorlevan.meltemex.lib.connectivity.NonFixableError;
import ch.dorlevan.meltemex.lib.connectivity.NonFixableWarning;
import ch.dorlevan.meltemex.lib.connectivity.UserFixableError;
import ch.dorlevan.meltemex.lib.connectivity.UserFixableWarning;
import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;

import java.util.ArrayList;
import java.util.List;

import app.connectivity.ui.ConnectivityTestFragment.TestStatus;

import pe.com.claro.qoe.selfcare.R;

public class ConnectivityTestRowFragment extends Fragment implements FixListener {

    public Context context;
    /**
     * Created in onCreateView on the thread that builds the view; onFixApplied posts through it,
     * and user-fixable issues receive it when obtaining their fix.
     */
    public Handler handler;

    /**
     * One list per issue kind; their combined size decides whether updateState shows no fix area,
     * a single fix button, or a toggle over child rows.
     */
    public List<UserFixableWarning> userFixableWarnings = new ArrayList<UserFixableWarning>();
    public List<UserFixableError> userFixableErrors = new ArrayList<UserFixableError>();
    public List<AutoFixableWarning> autoFixableWarnings = new ArrayList<AutoFixableWarning>();
    public List<AutoFixableError> autoFixableErrors = new ArrayList<AutoFixableError>();
    public List<NonFixableWarning> nonFixableWarnings = new ArrayList<NonFixableWarning>();
    public List<NonFixableError> nonFixableErrors = new ArrayList<NonFixableError>();
    /**
     * Child rows built by updateState when more than one issue is found. showFixRows adds or
     * removes exactly these fragments, so they must be removed before this list is cleared, as
     * clearIssues does.
     */
    public List<FixRowFragment> fixRows = new ArrayList<FixRowFragment>();

    public String title;
    public String subtitle;
    /**
     * Shown as the row number in front of the title and passed on to each child row.
     */
    public int index = 0;

    public Resources resources;

    // widgets
    public TextView titleView;
    public TextView subtitleView;
    public ImageView resultImage;
    public ProgressBar progressBar;
    public ViewGroup fixContainer;
    public ImageView fixIcon;

    /**
     * True means the child fix rows are not shown: setExpanded adds them when this turns false and
     * removes them when it turns true. Starts true, which matches a row with no children attached.
     */
    public boolean expanded = true;

    /**
     * Read by updateSubtitle and by the poor-coverage warning text; null until a result arrives.
     */
    public Bundle resultBundle; // local copy of last result bundle whenever update state is called

    /**
     * Sets title and index before the view exists; onCreateView reads them, so index 3 with title
     * "T" shows as "3. T".
     */
    public static ConnectivityTestRowFragment newInstance(String title, String subtitle, int index){

        ConnectivityTestRowFragment f = new ConnectivityTestRowFragment();
        f.title = title;
        f.subtitle = null;
        f.index = index;
        return f;

    }

    /**
     * Joins the row's own subtitle and the stored bundle values with ", " in a fixed order: IP,
     * APN, RAT, operator, SSID, then signal strength. It does nothing while no bundle is stored.
     * Each value must be a String or absent, because any other type fails the cast.
     */
    public void updateSubtitle() {

        if (resultBundle == null)
            return;

        String ssid = (String) (resultBundle.get("SSID"));
        String operatorName = (String) (resultBundle.get("OPERATOR_NAME"));
        String simOperatorName = (String) (resultBundle.get("SIM_OPERATOR_NAME"));
        String ip = (String) (resultBundle.get("IP_KEY"));
        String apn = (String) (resultBundle.get("APN_KEY"));
        String rat = (String) (resultBundle.get("RAT_KEY"));
        String strength = (String)(resultBundle.get("SIGNAL_STRENGTH_KEY"));

        StringBuilder subtitle = new StringBuilder();

        if (this.subtitle != null)
            subtitle.append(this.subtitle);

        // The separator is added only after earlier text, so a bundle holding just IP "I" and RAT
        // "R" gives "I, R" with no leading comma.
        if (ip != null) {
            if (subtitle.length() > 0) subtitle.append(", ");
            subtitle.append(ip);
        }

        if (apn != null) {
            if (subtitle.length() > 0) subtitle.append(", ");
            subtitle.append(resources.getString(R.string.apn)).append(": ").append(apn);
        }

        if (rat != null) {
            if (subtitle.length() > 0) subtitle.append(", ");
            subtitle.append(rat);
        }

        if (operatorName != null) {
            if (subtitle.length() > 0) subtitle.append(", ");
            // With network operator "A" and SIM operator "B" this appends "B (A)"; a missing,
            // empty or equal SIM name appends just "A".
            if (simOperatorName == null || simOperatorName.equals("") || simOperatorName.equals(operatorName))
                subtitle.append(operatorName);
            else
                subtitle.append(simOperatorName).append(" (").append(operatorName).append(")");
        }

        if (ssid != null) {
            if (subtitle.length() > 0) subtitle.append(", ");
            subtitle.append(resources.getString(R.string.ssid)).append(": ").append(ssid);
        }

        if (strength != null) {
            if (subtitle.length() > 0) subtitle.append(", ");
            subtitle.append(resources.getString(R.string.good_coverage)).append(" (").append(strength).append(")");
        }

        // Needs onCreateView to have run, since subtitleView and resources are used without null
        // checks.
        this.subtitleView.setText(subtitle.toString());

    }

    /**
     * Only this kind and non-fixable warnings have add methods in this class. A new issue shows up
     * only when updateState next counts the lists.
     */
    public synchronized void addUserFixableWarning(UserFixableWarning warning){

        userFixableWarnings.add(warning);

    }

    public synchronized void addNonFixableWarning(NonFixableWarning warning){

        nonFixableWarnings.add(warning);

    }

    /**
     * Removes the child rows from the fragment manager before dropping them from fixRows, because
     * showFixRows(false) can only remove what the list still holds.
     */
    public synchronized void clearIssues(){

        userFixableErrors.clear();
        userFixableWarnings.clear();
        nonFixableErrors.clear();
        nonFixableWarnings.clear();
        autoFixableErrors.clear();
        autoFixableWarnings.clear();

        showFixRows(false);
        fixRows.clear();

    }

    /**
     * Acts only when the value changes and the view exists; otherwise the flag keeps its old
     * value. Passing false shows the child rows and passing true hides them.
     */
    public final synchronized void setExpanded(boolean expanded){

        if (this.expanded != expanded && getView() != null){

            showFixRows(!expanded);

            this.expanded = expanded;

        }

    }

    /**
     * Adds rows in list order into FixRowContainer, or removes them in reverse, within one
     * transaction. commitAllowingStateLoss lets this run after the activity has saved its state,
     * but then the change is not part of that saved state. An empty list does nothing.
     */
    public final synchronized void showFixRows( boolean show ){

        if (fixRows.size() > 0){

            if (show){

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();

                for (int i = 0; i < fixRows.size(); i++)
                    fragmentTransaction.add(R.id.FixRowContainer, fixRows.get(i));

                fragmentTransaction.commitAllowingStateLoss();

            } else {

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();

                for (int i = fixRows.size() - 1; i >= 0; i--)
                    fragmentTransaction.remove(fixRows.get(i));

                fragmentTransaction.commitAllowingStateLoss();

            }

        }

    }

    // Resolve strings
    public final Integer getErrorInfoRes(Types.ConnectivityTestError error){

        // Maps an error's enum ordinal to the string for its info dialog. Only ordinals 0, 2, 4–6,
        // 9–11 and 13–17 have one; the others give null. Reordering the enum's constants changes
        // which text is chosen.
        switch (error.ordinal()){

            case 0:
                return R.string.error_info_no_sim;

            case 2:
                return R.string.error_info_sim_pin_required;

            case 4:
                return R.string.error_info_sim_puk_required;

            case 5:
                return R.string.error_info_sim_status_unknown;

            case 6:
                return R.string.error_info_sim_pin_locked;

            case 9:
                return R.string.error_info_no_service;

            case 10:
                return R.string.error_info_emergency_only;

            case 11:
                return R.string.error_info_no_ip;

            case 13:
                return R.string.error_info_no_connectivity;

            case 14:
                return R.string.error_info_pdp_drop;

            case 15:
                return R.string.error_info_pdp_fail;

            case 16:
                return R.string.error_info_data_transfer;

            case 17:
                return R.string.error_info_no_data_technology_detected;

            default:
                return null;
        }

    }

    public final Integer getWarningInfoRes(Types.ConnectivityTestWarning warning){

        // Only warning ordinals 0, 2 and 3 have info text; every other ordinal returns null.
        switch (warning.ordinal()){

            case 0:
                return R.string.warning_info_poor_coverage;

            case 2:
                return R.string.warning_info_2g_detected;

            case 3:
                return R.string.warning_info_rat_changed;

            default:
                return null;

        }

    }

    public final String getErrorText(Types.ConnectivityTestError error){

        // Ordinals 0 through 17 each have a display text and any higher ordinal returns null; like
        // the info lookups, it depends on declaration order.
        switch (error.ordinal()){

            case 0:
                return resources.getString(R.string.error_no_sim);

            case 1:
                return resources.getString(R.string.error_no_wifi_established);

            case 2:
                return resources.getString(R.string.error_sim_pin_required);

            case 3:
                return resources.getString(R.string.error_no_wifi_ssid_detected);

            case 4:
                return resources.getString(R.string.error_sim_puk_required);

            case 5:
                return resources.getString(R.string.error_sim_status_unknown);

            case 6:
                return resources.getString(R.string.error_sim_locked);

            case 7:
                return resources.getString(R.string.error_airplane_mode);

            case 8:
                return resources.getString(R.string.error_no_operator_name);

            case 9:
                return resources.getString(R.string.error_no_service);

            case 10:
                return resources.getString(R.string.error_emergency_only);

            case 11:
                return resources.getString(R.string.error_no_ip);

            case 12:
                return resources.getString(R.string.error_data_disabled);

            case 13:
                return resources.getString(R.string.error_no_connectivity);

            case 14:
                return resources.getString(R.string.error_pdp_drop);

            case 15:
                return resources.getString(R.string.error_pdp_fail);

            case 16:
                return resources.getString(R.string.error_data_transfer_failed);

            case 17:
                return resources.getString(R.string.error_no_data_technology_detected);

            default:
                return null;
        }

    }

    public final String getWarningText(Types.ConnectivityTestWarning warning){

        switch (warning.ordinal()){

            // The poor-coverage text gains " (S)" when the stored bundle holds strength S, and
            // nothing when the bundle or the key is missing.
            case 0:
                String strength = null;
                if (resultBundle != null) {
                    strength = (String) (resultBundle.get("SIGNAL_STRENGTH_KEY"));
                    if (strength != null)
                        strength = " (" + strength + ")";
                    else
                        strength = "";
                } else
                    strength = "";

                return resources.getString(R.string.warning_poor_coverage) + strength;

            case 1:
                return resources.getString(R.string.warning_network_selection_manual_detected);

            case 2:
                return resources.getString(R.string.warning_2g_detected);

            case 3:
                return resources.getString(R.string.warning_rat_changed);

            case 4:
                return resources.getString(R.string.warning_no_apn_detected);

            case 5:
                return resources.getString(R.string.warning_data_roaming_detected);

            case 6:
                return resources.getString(R.string.warning_data_roaming_disabled);

            case 7:
                return resources.getString(R.string.warning_vpn_detected);

            case 8:
                return resources.getString(R.string.warning_wifi_hotspot);

            case 9:
                return resources.getString(R.string.warning_tethering_enabled);

            default:
                return null;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.connectivity_test_row, container, false);
        handler = new Handler();

        // resolve resources
        resources = getResources();
        // Keeps the application context rather than the activity for colour lookups.
        context = getActivity().getApplicationContext();

        titleView = (TextView)(rootView.findViewById(R.id.Title));
        subtitleView = (TextView)(rootView.findViewById(R.id.Subtitle));
        fixContainer = (ViewGroup)(rootView.findViewById(R.id.Fix));
        resultImage = (ImageView)(rootView.findViewById(R.id.ResultImage));
        progressBar = (ProgressBar)(rootView.findViewById(R.id.TestProgress));
        fixIcon = (ImageView)(rootView.findViewById(R.id.FixIcon));

        titleView.setText(index + ". " + title);
        subtitleView.setText(subtitle);

        // Starts in the Undefined state through the same path a result takes, which also stores a
        // null bundle.
        updateState(TestStatus.Undefined, null);

        return rootView;
    }


    @Override
    public void onFixApplied(boolean result) {

        // A failed fix leaves the row unchanged. A successful one reposts an Ok update with the
        // last bundle on the handler, so the view changes run on the handler's thread rather than
        // the caller's.
        if (result){

            handler.post(new Runnable(){
                @Override
                public void run() {
                    updateState(TestStatus.Ok, resultBundle);
                }
            });

        }

    }

    /**
     * Holds the fragment monitor for the whole update; setExpanded, clearIssues and showFixRows
     * re-enter the same monitor. Needs the views from onCreateView, which it uses without null
     * checks.
     */
    public void updateState( TestStatus status, Bundle result ){

        synchronized(this){

            resultBundle = result;

            // Switches on the ordinal, so each case is tied to the enum's declaration order.
            // Ordinals 0 and 2 reset the row, and 2 also shows the progress bar. Ordinals 3 and 4
            // give the warning and error look, 1 gives the ok look, and any other ordinal resets
            // without touching progress.
            switch(status.ordinal()){

                case 0:
                case 2:

                    // the test is running: show the progress
                    if (status.ordinal() == 2)
                        progressBar.setVisibility(View.VISIBLE);

                    // Clears the previous result's subtitle and icon while a test starts again.
                    subtitleView.setText(null);
                    resultImage.setImageDrawable(null);

                    // Collapsing first removes any child rows on screen; clearIssues then empties
                    // the lists, so the count below is zero and the fix area is hidden.
                    setExpanded(true);

                    clearIssues();

                    break;

                // Warning and error keep the issue lists, so issues added before this call decide
                // the fix area below.
                case 3:

                    if (context != null)
                        subtitleView.setTextColor(ContextCompat.getColor(context, R.color.test_warning));
                    resultImage.setImageResource(R.drawable.status_warning);
                    progressBar.setVisibility(View.GONE);

                    break;

                case 4:

                    if (context != null)
                        subtitleView.setTextColor(ContextCompat.getColor(context, R.color.test_error));
                    resultImage.setImageResource(R.drawable.status_error);
                    progressBar.setVisibility(View.GONE);

                    break;
                case 1:

                    if (context != null)
                        subtitleView.setTextColor(ContextCompat.getColor(context, R.color.test_ok));
                    resultImage.setImageResource(R.drawable.status_ok);
                    progressBar.setVisibility(View.GONE);

                    // Ok drops every pending issue, so the count below is zero and the fix area is
                    // hidden for this status.
                    clearIssues();

                    // updateSubtitle builds on the row's own subtitle, so text left from an
                    // earlier state is not kept in front of the details.
                    updateSubtitle();

                    break;

                default:

                    resultImage.setImageDrawable(null);

                    setExpanded(true);

                    clearIssues();

                    break;

            } // switch

            // Totals all six lists; for example, one user-fixable error plus two non-fixable
            // warnings gives 3 and takes the several-issues branch.
            int issues = 0;

            if (userFixableErrors != null)
                issues = userFixableErrors.size();

            if (autoFixableErrors != null)
                issues += autoFixableErrors.size();

            if (nonFixableErrors != null)
                issues += nonFixableErrors.size();

            if (userFixableWarnings != null)
                issues += userFixableWarnings.size();

            if (autoFixableWarnings != null)
                issues += autoFixableWarnings.size();

            if (nonFixableWarnings != null)
                issues += nonFixableWarnings.size();

            if (issues <= 0){

                fixContainer.setVisibility(View.GONE);

            } else {

                fixContainer.setVisibility(View.VISIBLE);

                if (MelteMex.sharedInstance().getDiagnosticLogs() == 0){

                    fixContainer.setContentDescription("FixButton");

                }


                // With exactly one issue, the first non-empty list in this order wins:
                // auto-fixable error, auto-fixable warning, user-fixable error, user-fixable
                // warning, non-fixable error, non-fixable warning. Fixable issues get a button
                // whose click runs the fix; non-fixable ones get an info button that opens a
                // dialog.
                if (issues == 1){

                    Fix fix = null;

                    if (autoFixableErrors.size() > 0){

                        fixIcon.setImageDrawable(resources.getDrawable(R.drawable.button_fix));
                        fix = autoFixableErrors.get(0).obtainFix(this);
                        fixContainer.setOnClickListener(new FixClickListener(this, fix));

                        subtitleView.setText(getErrorText(autoFixableErrors.get(0).getType()));

                    } else

                    if (autoFixableWarnings.size() > 0){

                        fixIcon.setImageDrawable(resources.getDrawable(R.drawable.button_fix));
                        fix = autoFixableWarnings.get(0).obtainFix(this);
                        fixContainer.setOnClickListener(new FixClickListener(this, fix));

                        subtitleView.setText(getWarningText(autoFixableWarnings.get(0).getType()));

                    } else

                    if (userFixableErrors.size() > 0){

                        fixIcon.setImageDrawable(resources.getDrawable(R.drawable.button_config));
                        // User-fixable issues also receive the handler when obtaining their fix,
                        // unlike auto-fixable ones.
                        fix = userFixableErrors.get(0).obtainFix(this, handler);
                        fixContainer.setOnClickListener(new FixClickListener(this, fix));

                        subtitleView.setText(getErrorText(userFixableErrors.get(0).getType()));

                    } else

                    if (userFixableWarnings.size() > 0){

                        fixIcon.setImageDrawable(resources.getDrawable(R.drawable.button_config));
                        fix = userFixableWarnings.get(0).obtainFix(this, handler);
                        fixContainer.setOnClickListener(new FixClickListener(this, fix));

                        subtitleView.setText(getWarningText(userFixableWarnings.get(0).getType()));

                    } else

                    if (nonFixableErrors.size() > 0){

                        fixIcon.setImageDrawable(resources.getDrawable(R.drawable.button_circle_info));
                        // The info resource chosen by getErrorInfoRes becomes the dialog title
                        // when clicked.
                        fixContainer.setOnClickListener(new InfoClickListener(this, getErrorInfoRes(nonFixableErrors.get(0).getType())));

                        if (nonFixableErrors.get(0).getType() == Types.ConnectivityTestError.ErrorNoSim)
                            subtitleView.setGravity(Gravity.LEFT);

                        subtitleView.setText(getErrorText(nonFixableErrors.get(0).getType()));

                    } else

                    if (nonFixableWarnings.size() > 0){

                        fixIcon.setImageDrawable(resources.getDrawable(R.drawable.button_circle_info));
                        fixContainer.setOnClickListener(new InfoClickListener(this, getWarningInfoRes(nonFixableWarnings.get(0).getType())));

                        subtitleView.setText(getWarningText(nonFixableWarnings.get(0).getType()));

                    }

                } else {

                    // The subtitle shows a generic text, and the fix area becomes a toggle for the
                    // child rows.
                    subtitleView.setText(resources.getString(R.string.several_issues_check_details));

                    fixIcon.setImageDrawable(resources.getDrawable(R.drawable.arrow_left_grey));
                    // Toggles the child rows and swaps the arrow: down while the rows are shown,
                    // left while they are hidden.
                    fixContainer.setOnClickListener(new ViewGroup.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setExpanded(!expanded);

                            if (!expanded)
                                fixIcon.setImageDrawable(resources.getDrawable(R.drawable.arrow_down_grey));
                            else
                                fixIcon.setImageDrawable(resources.getDrawable(R.drawable.arrow_left_grey));
                        }
                    });

                    // Old child rows leave the fragment manager before the list is rebuilt, since
                    // showFixRows only knows the current list.
                    showFixRows(false);
                    fixRows.clear();

                    // Rows are numbered from 1 in this order: auto-fixable, user-fixable and
                    // non-fixable errors, then the same three kinds of warnings. Two user-fixable
                    // errors and one non-fixable warning become rows 1, 2 and 3. The new rows are
                    // not added to the screen here; only setExpanded adds them.
                    int count = 1;

                    for (AutoFixableError e : autoFixableErrors ){

                        FixRowFragment row = FixRowFragment.newInstance(getErrorText(e.getType()), count, index, TestStatus.Error, R.drawable.button_fix);
                        // Each fix reports to its own row rather than to this fragment. The
                        // listener is kept on the row, and is set on the row's fixContainer only
                        // if that view already exists.
                        FixClickListener listener = new FixClickListener(this, e.obtainFix(row));
                        row.fixClickListener = listener;
                        if (row.fixContainer != null)
                            row.fixContainer.setOnClickListener(listener);

                        fixRows.add(row);

                        count++;

                    }

                    for (UserFixableError e : userFixableErrors ){

                        FixRowFragment row = FixRowFragment.newInstance(getErrorText(e.getType()), count, index, TestStatus.Error, R.drawable.button_config);
                        FixClickListener listener = new FixClickListener(this, e.obtainFix(row, handler));
                        row.fixClickListener = listener;
                        if (row.fixContainer != null)
                            row.fixContainer.setOnClickListener(listener);

                        fixRows.add(row);

                        count++;

                    }

                    for (NonFixableError e : nonFixableErrors ){

                        FixRowFragment row = FixRowFragment.newInstance(getErrorText(e.getType()), count, index, TestStatus.Error, R.drawable.button_circle_info);
                        // Non-fixable rows open an info dialog instead of running a fix.
                        InfoClickListener listener = new InfoClickListener(this, getErrorInfoRes(e.getType()));
                        row.fixClickListener = listener;
                        if (row.fixContainer != null)
                            row.fixContainer.setOnClickListener(listener);

                        fixRows.add(row);

                        count++;

                    }

                    for (AutoFixableWarning w : autoFixableWarnings ){

                        FixRowFragment row = FixRowFragment.newInstance(getWarningText(w.getType()), count, index, TestStatus.Warning, R.drawable.button_fix);
                        FixClickListener listener = new FixClickListener(this, w.obtainFix(row));
                        row.fixClickListener = listener;
                        if (row.fixContainer != null)
                            row.fixContainer.setOnClickListener(listener);

                        fixRows.add(row);

                        count++;

                    }

                    for (UserFixableWarning w : userFixableWarnings ){

                        FixRowFragment row = FixRowFragment.newInstance(getWarningText(w.getType()), count, index, TestStatus.Warning, R.drawable.button_config);
                        FixClickListener listener = new FixClickListener(this, w.obtainFix(row, handler));
                        row.fixClickListener = listener;
                        if (row.fixContainer != null)
                            row.fixContainer.setOnClickListener(listener);

                        fixRows.add(row);

                        count++;

                    }

                    for (NonFixableWarning w : nonFixableWarnings ){

                        FixRowFragment row = FixRowFragment.newInstance(getWarningText(w.getType()), count, index, TestStatus.Warning, R.drawable.button_circle_info);
                        InfoClickListener listener = new InfoClickListener(this, getWarningInfoRes(w.getType()));
                        row.fixClickListener = listener;
                        if (row.fixContainer != null)
                            row.fixContainer.setOnClickListener(listener);

                        fixRows.add(row);

                        count++;

                    }

                }

            }

        } // sync

    }

}
