package app.connectivity.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.CommonUtils;
import ch.dorlevan.meltemex.app.ui.selfcare.userinfo.UserInfoFragment;
import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.connectivity.AutoFixableError;
import ch.dorlevan.meltemex.lib.connectivity.AutoFixableWarning;
import ch.dorlevan.meltemex.lib.connectivity.NonFixableError;
import ch.dorlevan.meltemex.lib.connectivity.NonFixableWarning;
import ch.dorlevan.meltemex.lib.connectivity.UserFixableError;
import ch.dorlevan.meltemex.lib.connectivity.UserFixableWarning;
import ch.dorlevan.meltemex.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.meltemex.lib.reports.ConnectivityTaskReport;

import java.util.HashMap;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

/**
 * A fragment which shows a panel with connectivity related information.
 */
public class ConnectivityTestFragment extends Fragment {

  //
  // Constants
  //

  /** The initial index. */
  public static final int INITIAL_INDEX = 0;

  //
  // Members
  //

  /** The resources. */
  public Resources resources;

  /** The data settings test. */
  public ConnectivityTestRowFragment dataSettingsTest;

  /** The network availability test. */
  public ConnectivityTestRowFragment networkAvailabilityTest;

  /** The signal level test. */
  public ConnectivityTestRowFragment signalLevelTest;

  /** The data transfer test. */
  public ConnectivityTestRowFragment dataTransferTest;

  /** The container of all the test. */
  public ViewGroup testContainer;

  /** The summary fragment. */
  public ConnectivityTestBarFragment summaryFragment;

  /** The help button. */
  public ViewGroup helpButton;

  /** The current network icon. */
  public ImageView currentNetworkIcon;

  /** The current connectivity. */
  public Types.ConnectivityType currentConnectivity;

  /** The connectivity reports. */
  public HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport> taskReports;

  /** Whether on of the report has some errors. */
  public boolean hasErrors = false;

  /** Whether the connectivity changed during the test. */
  public boolean conditionChanged = false;

  /** Whether at least one of the reports has a warning. */
  public boolean hasWarnings = false;

  /** The instance of a ConnectivityTestListener. */
  public ConnectivityTestListener testListener;

  /** Whether it is the first time that we start a test. */
  public boolean initialStart;

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    taskReports = new HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport>();
    initialStart = true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Inflate the main view.
    View result = inflater.inflate(R.layout.connectivity_test_main, container, false);
    resources = getResources();

    // Set up the help button.

    helpButton = (ViewGroup) result.findViewById(R.id.HelpButton);
    helpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof HelpListener) {
          ((HelpListener) activity).onHelpRequested();
          CommonUtils.trackEvent("ConnectivityTest", "Help button clicked");
        }

      }
    });

    // Create the test fragments.
    // They may be restored if the activity was just recreated.

    if (testContainer == null) {
      testContainer = (ViewGroup) result.findViewById(R.id.TestContainer);

      FragmentManager fragmentManager = getChildFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();

      // Create the tests.
      dataSettingsTest =
          ConnectivityTestRowFragment.newInstance(resources.getString(R.string.data_settings_test), null, 1);
      // Replacing drops any rows and bar restored into the container before the new ones are added.
      transaction.replace(testContainer.getId(), dataSettingsTest, null);

      networkAvailabilityTest =
          ConnectivityTestRowFragment.newInstance(resources.getString(R.string.network_availability_test), null, 2);
      transaction.add(testContainer.getId(), networkAvailabilityTest);

      signalLevelTest =
          ConnectivityTestRowFragment.newInstance(resources.getString(R.string.signal_level_test), null, 3);
      transaction.add(testContainer.getId(), signalLevelTest);

      dataTransferTest =
          ConnectivityTestRowFragment.newInstance(resources.getString(R.string.data_transfer_test), null, 4);
      transaction.add(testContainer.getId(), dataTransferTest);

      View.OnClickListener restartTestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int initialIndex = INITIAL_INDEX;
          startConnectivityTest();
          CommonUtils.trackEvent("ConnectivityTest", "Restart test");
        }
      };
      // The summary bar is set up after the four rows. Its restart action starts a new test run.
      ConnectivityTestBarFragment barFragment = new ConnectivityTestBarFragment();
      barFragment.title = null;
      barFragment.message = null;
      barFragment.clickListener = restartTestClickListener;
      summaryFragment = barFragment;
      transaction.add(testContainer.getId(), summaryFragment);
      transaction.commit();
    }

    currentNetworkIcon = (ImageView) result.findViewById(R.id.CurrentNetwork);

    // User info is set up on every view creation, outside the once-only block above.
    FragmentManager fragmentManager = getChildFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    UserInfoFragment userInfoFragment = new UserInfoFragment();
    fragmentTransaction.replace(R.id.UserInfoContainer, userInfoFragment, null);

    fragmentTransaction.commit();

    updateConnectivityIcon(Types.ConnectivityType.Unknown);

    return result;
  }

  @Override
  public void onStart() {
    super.onStart();

    // onStop removes and clears the listener, so every onStart after a stop registers a new one.
    // Its Handler is bound to the thread calling onStart.
    if (testListener == null) {
      testListener = new TestListener(new Handler());
      MelteMex.sharedInstance().addConnectivityTestListener(testListener);
    }

    boolean executingTest = MelteMex.sharedInstance().isExecutingConnectivityTest();
    // A new test starts only on the first start of this instance, and only if the library is not
    // already running one. Otherwise the current run, or the last one, is replayed from the
    // tester's state.
    if (initialStart && !executingTest) {
      // The first time that we open the activity, we start the tests, start from zero.
      initialStart = false;

      startConnectivityTest();
    } else {
      // Callbacks from the library take this same lock, so none can interleave with the replay.
      // Locks are always taken fragment first, then tester.
      synchronized (this) {

        MelteMexApp application = (MelteMexApp) getActivity().getApplication();

        HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport> reports;
        Types.ConnectivityType initialConnectivity;
        Types.ConnectivityType currentConnectivity;
        Types.ConnectivityTaskType currentTask;
        boolean finished;

        // Avoid listener synchronization issues with the following synchronized block:
        synchronized (application.connectivityTester) {
          // Copy the reports and read the other fields under the tester's lock, so the replay
          // below works on one consistent snapshot while the tester may still be changing.
          reports = new HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport>(application.connectivityTester.taskReports);

          initialConnectivity = application.connectivityTester.initialConnectivityType;
          currentConnectivity = application.connectivityTester.connectivityType;
          currentTask = application.connectivityTester.taskType;
          finished = application.connectivityTester.finished;

        }
        // With no reports there is nothing to replay, and the views keep their current state.
        if (!reports.isEmpty()) {
          // Simulate the process of executing the tests.

          conditionChanged = false;
          hasWarnings = false;
          hasErrors = false;

          resetResults();

          // The replay calls the listener in the order the library would: start, each finished
          // task, the running task, a connectivity change, then the end.
          testListener.onStart(initialConnectivity);
          for (ConnectivityTaskReport report : reports.values()) {
            testListener.onTaskEnd(report);
          }
          if (currentTask != null) {
            testListener.onTaskStart(currentTask);
          }
          // Only a difference from the connectivity at test start counts as a change. It marks the
          // run as changed and forces the summary to Error.
          if (currentConnectivity != initialConnectivity) {
            testListener.onNetworkConditionStatusChanged(currentConnectivity);
          }
          if (finished) {
            testListener.onEnd();
            // A finished run is replayed once, and then the tester is reset.
            application.connectivityTester.reset();
          }
        }
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (testListener != null) {
      // Unregistered on stop so that no later callbacks post updates into this fragment's views.
      MelteMex.sharedInstance().removeConnectivityTestListener(testListener);
      testListener = null;
    }
  }

  /**
   * Resets all results.
   */
  public final void resetResults() {

    updateConnectivityIcon(Types.ConnectivityType.Unknown);
    helpButton.setVisibility(View.INVISIBLE);
    networkAvailabilityTest.updateState(TestStatus.Undefined, null);
    dataSettingsTest.updateState(TestStatus.Undefined, null);
    dataTransferTest.updateState(TestStatus.Undefined, null);
    signalLevelTest.updateState(TestStatus.Undefined, null);
    summaryFragment.updateState(TestStatus.Undefined);
  }

  /**
   * Starts the tests.
   */
  public final synchronized void startConnectivityTest() {
    // The library call runs on its own thread, not on the caller's, which is the main thread from
    // onStart and from the restart click.
    new Thread(new Runnable() {
      @Override
      public void run() {
        MelteMex.sharedInstance().startConnectivityTest();
      }
    }).start();
  }

  /**
   * Sets the icon of the current network.
   * 
   * @param connectivityType
   *          The connectivity type.
   */
  public final void updateConnectivityIcon(Types.ConnectivityType connectivityType) {

    // The same type as last time is ignored. A type other than Unknown, Mobile or Wifi keeps the
    // old image but is still recorded.
    if (connectivityType == this.currentConnectivity) {
      return;
    }

    if (connectivityType == null || connectivityType == Types.ConnectivityType.Unknown) {
      currentNetworkIcon.setImageDrawable(null);
    } else if (connectivityType == Types.ConnectivityType.Mobile) {
      currentNetworkIcon.setImageResource(R.drawable.test_cellular);
    } else if (connectivityType == Types.ConnectivityType.Wifi) {
      currentNetworkIcon.setImageResource(R.drawable.test_wifi);
    }

    // postInvalidate may be called from any thread.
    currentNetworkIcon.postInvalidate();

    this.currentConnectivity = connectivityType;
  }

  /**
   * Gets the connectivity test corresponding to the given task type.
   * 
   * @param task
   *          the task.
   * @return the test fragment of the task, or null if there is none.
   */
  public ConnectivityTestRowFragment fragmentForTask(Types.ConnectivityTaskType task) {

    // Rows are chosen by enum ordinal: 0 network availability, 1 data settings, 2 signal level, 3
    // data transfer. This differs from the on-screen numbering (data settings is row 1).
    // Reordering the enum changes the mapping, and ordinals above 3 give null.
    switch (task.ordinal()) {
      case 0:
        return networkAvailabilityTest;
      case 1:
        return dataSettingsTest;
      case 2:
        return signalLevelTest;
      case 3:
        return dataTransferTest;
    }
    return null;
  }

  /**
   * An interface to be implemented by activities hosting the connectivity test fragment in order to be notified when it
   * is necessary to show help.
   */
  public interface HelpListener {
    /**
     * Signals a request for showing help. The method will be called in the main thread.
     */
    void onHelpRequested();
  }

  /**
   * Status of a connectivity test.
   */
  public enum TestStatus {

    /** The test is pending and not yet started. */
    Undefined,

    /** The test is successful. */
    Ok,

    /** The test is in progress. */
    Running,

    /** The test is failed with one or more warnings. */
    Warning,

    /** The test is failed errors. */
    Error;
  }

  /**
   * A ConnectivityTestListener which is notified by MelteMex of the progress of the tests.
   */
  public class TestListener extends ConnectivityTestListener {

    /** The handler. */
    public Handler handler;

    /**
     * Initializes a new instance.
     * 
     * @param handler
     *          The handler.
     */
    public TestListener(Handler handler) {
      this.handler = handler;
    }

    @Override
    public void onStart(final Types.ConnectivityType connectivityType) {

      CommonUtils.trackEvent("ConnectivityTest", connectivityType.toString());

      synchronized (ConnectivityTestFragment.this) {
        // Each run begins with an empty report map, which drops the previous run's reports.
        taskReports = new HashMap<Types.ConnectivityTaskType, ConnectivityTaskReport>();
        conditionChanged = false;
        hasWarnings = false;
        hasErrors = false;

        handler.post(new Runnable() {
          @Override
          public void run() {

            summaryFragment.setVisible(false);
            resetResults();
            updateConnectivityIcon(connectivityType);
            summaryFragment.updateState(TestStatus.Running);
          }
        });
      }
    }

    @Override
    public void onNetworkConditionStatusChanged(final Types.ConnectivityType newConnectivity) {

      synchronized (ConnectivityTestFragment.this) {
        handler.post(new Runnable() {
          @Override
          public void run() {

            conditionChanged = true;
            updateConnectivityIcon(newConnectivity);
            // This Error stays on the summary, because the task results below leave the summary
            // alone once conditionChanged is set.
            summaryFragment.updateState(TestStatus.Error);
            summaryFragment.setMessage(resources.getString(R.string.connectivity_changed));
          }
        });
      }
    }

    @Override
    public void onTaskStart(final Types.ConnectivityTaskType taskType) {

      synchronized (ConnectivityTestFragment.this) {
        handler.post(new Runnable() {
          @Override
          public void run() {

            ConnectivityTestRowFragment fragment = fragmentForTask(taskType);
            if (fragment != null) {
              fragment.updateState(TestStatus.Running, null);
            }
          }
        });
      }
    }

    @Override
    public void onTaskEnd(final ConnectivityTaskReport report) {

      synchronized (ConnectivityTestFragment.this) {
        final Types.ConnectivityTaskType taskType = report.getConnectivityTaskType();
        taskReports.put(taskType, report);

        final ConnectivityTestRowFragment fragment = fragmentForTask(taskType);
        // A task with no row is still stored in taskReports, but it does not affect the flags or
        // the UI.
        if (fragment == null) {
          return;
        }

        final Bundle data = report.getBundle();

        List<AutoFixableError> autoFixableErrors = report.getAutoFixableErrorList();
        List<UserFixableError> userFixableErrors = report.getUserFixableErrorList();
        List<NonFixableError> nonFixableErrors = report.getNonFixableErrorList();

        // A task has errors if any of the three lists is non-empty. A null list counts as empty.
        boolean errorFlag = ((autoFixableErrors != null && !autoFixableErrors.isEmpty())
            || (userFixableErrors != null && !userFixableErrors.isEmpty()) || (nonFixableErrors != null && !nonFixableErrors
            .isEmpty()));

        // The flags are sticky within a run and cleared only in onStart and before a replay.
        hasErrors = hasErrors || errorFlag;

        List<AutoFixableWarning> autoFixableWarnings = report.getAutoFixableWarningList();
        List<UserFixableWarning> userFixableWarnings = report.getUserFixableWarningList();
        List<NonFixableWarning> nonFixableWarnings = report.getNonFixableWarningList();

        final boolean warningFlag = ((autoFixableWarnings != null && !autoFixableWarnings.isEmpty())
            || (userFixableWarnings != null && !userFixableWarnings.isEmpty()) || (nonFixableWarnings != null && !nonFixableWarnings
            .isEmpty()));

        hasWarnings = hasWarnings || warningFlag;

        final boolean problemFlag = errorFlag;

        handler.post(new Runnable() {
          @Override
          public void run() {

            // Update the issues
            fragment.clearIssues();

            if (autoFixableErrors != null) {
              for (AutoFixableError error : autoFixableErrors) {
                synchronized (fragment) {
                  fragment.autoFixableErrors.add(error);
                }
              }
            }

            if (userFixableErrors != null) {
              for (UserFixableError error : userFixableErrors) {
                synchronized (fragment) {
                  fragment.userFixableErrors.add(error);
                }
              }
            }

            if (nonFixableErrors != null) {
              for (NonFixableError error : nonFixableErrors) {
                synchronized (fragment) {
                  fragment.nonFixableErrors.add(error);
                }
              }
            }

            if (autoFixableWarnings != null) {
              for (AutoFixableWarning warning : autoFixableWarnings) {
                synchronized (fragment) {
                  fragment.autoFixableWarnings.add(warning);
                }
              }
            }

            if (userFixableWarnings != null) {
              for (UserFixableWarning warning : userFixableWarnings) {
                fragment.addUserFixableWarning(warning);
              }
            }

            if (nonFixableWarnings != null) {
              for (NonFixableWarning warning : nonFixableWarnings) {
                fragment.addNonFixableWarning(warning);
              }
            }

            // Update the test result
            if (problemFlag) {
              fragment.updateState(TestStatus.Error, data);
              if (!conditionChanged) {
                summaryFragment.updateState(TestStatus.Error);
              }
            } else if (warningFlag) {
              fragment.updateState(TestStatus.Warning, data);
              if (!conditionChanged && !hasErrors) {
                summaryFragment.updateState(TestStatus.Warning);
              }
            } else {
              fragment.updateState(TestStatus.Ok, data);
            }

          }
        });
      }
    }

    @Override
    public void onEnd() {

      synchronized (ConnectivityTestFragment.this) {
        handler.post(new Runnable() {
          @Override
          public void run() {

            summaryFragment.setVisible(true);
            // The summary keeps the state set by earlier callbacks. Only a run with no errors, no
            // warnings and no connectivity change gets Ok here.
            if (hasErrors || conditionChanged) {
              // Error icon has already been set.
            } else if (hasWarnings) {
              // Warning icon has already been set.
            } else {
              summaryFragment.updateState(TestStatus.Ok);
            }
            // Hidden by resetResults at the start of a run, and shown again only when the run
            // ends.
            helpButton.setVisibility(View.VISIBLE);
            helpButton.invalidate();
          }
        });
      }
    }
  }
}
