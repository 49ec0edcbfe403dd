package app.connectivity.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.dorlevan.meltemex.lib.connectivity.FixListener;

import pe.com.claro.qoe.selfcare.R;

/** A fragment showing a row for a single connectivity fix and its status. */
public class FixRowFragment extends Fragment implements FixListener {

  /** The image that shows whether the fix was successful or not. */
  public ImageView resultImage;

  /** The container of the fix. */
  public ViewGroup fixContainer;

  /** The icon of the fix. */
  public ImageView fixIcon;

  /** The view showing the title of the fix row. */
  public TextView titleView;

  /** The title of the fix row. */
  public String title;

  /** The parent number of this fix. */
  public int parentNumber;

  /** The number of this fix. */
  public int number;

  /** The status of the fix. */
  public ConnectivityTestFragment.TestStatus status;

  /** The resource id of the fix icon. */
  public int iconRes;

  /** The handler of the main thread. */
  public Handler handler;

  /** The context. */
  public Context context;

  /** The fix click listener. */
  public View.OnClickListener fixClickListener;

  /**
   * Creates an instance of {@link FixRowFragment} for a particular fix.
   * 
   * @param title
   *          The title of the fix row, usually the name of the fix.
   * @param fixNumber
   *          The number of the fix.
   * @param parentNumber
   *          The parent test number.
   * @param status
   *          The status of the fix.
   * @param iconRes
   *          The resource ID of the icon of the fix
   * @return The FixRowFragment instantiated.
   */
  public static FixRowFragment newInstance(String title, int fixNumber, int parentNumber,
      ConnectivityTestFragment.TestStatus status, int iconRes) {

    // The fields are set directly instead of through arguments. They survive recreation only
    // through onSaveInstanceState.
    FixRowFragment result = new FixRowFragment();
    result.title = title;
    result.number = fixNumber;
    result.parentNumber = parentNumber;
    result.status = status;
    result.iconRes = iconRes;

    return result;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Load the saved bundle if the activity is restored to recreate the fragment.
    if (savedInstanceState != null) {

      // These keys must match the ones written in onSaveInstanceState.
      title = savedInstanceState.getString("title");
      number = savedInstanceState.getInt("number");
      parentNumber = savedInstanceState.getInt("parent_number");
      iconRes = savedInstanceState.getInt("icon_res");
      // Status is stored as an ordinal, so reordering TestStatus changes the restored values. An
      // ordinal out of range throws.
      status = ConnectivityTestFragment.TestStatus.values()[savedInstanceState.getInt("status")];
    }

    View result = inflater.inflate(R.layout.connectivity_test_fix_row, container, false);
    resultImage = (ImageView) result.findViewById(R.id.ResultImage);
    titleView = (TextView) result.findViewById(R.id.Title);
    fixIcon = (ImageView) result.findViewById(R.id.FixIcon);
    fixContainer = (ViewGroup) result.findViewById(R.id.Fix);

    // This must be set before updateStatus below, which uses it to look up colours.
    context = this.getActivity().getApplicationContext();

    // For example, parent 2 and fix 1 show as "2.1. " followed by the title.
    titleView.setText(parentNumber + "." + number + ". " + title);
    updateStatus(status);

    fixIcon.setImageResource(iconRes);
    // Only the listener set before the view is created is attached. Assigning it later has no
    // effect on this view.
    fixContainer.setOnClickListener(fixClickListener);

    // onFixApplied posts to this handler, so it stays null until the view has been created.
    handler = new Handler();

    return result;
  }

  /**
   * Configures the visual interface of this fragment according to the given test status.
   * 
   * @param status
   *          The test status.
   */
  public final void updateStatus(ConnectivityTestFragment.TestStatus status) {

    // Undefined and Running leave the image, colour and visibility unchanged. Ok hides the fix,
    // while Warning and Error show it.
    switch (status) {
      case Ok:
        resultImage.setImageResource(R.drawable.status_ok);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.test_ok));
        fixContainer.setVisibility(View.GONE);
        break;
      case Warning:
        resultImage.setImageResource(R.drawable.status_warning);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.test_warning));
        fixContainer.setVisibility(View.VISIBLE);
        break;
      case Error:
        resultImage.setImageResource(R.drawable.status_error);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.test_error));
        fixContainer.setVisibility(View.VISIBLE);
        break;
    }

    this.status = status;
  }

  /**
   * Signals that the fix has been applied.
   * 
   * @param success
   *          Whether the fix was sucessful.
   */
  @Override
  public void onFixApplied(final boolean success) {

    // A failed fix leaves the row's status as it was.
    if (success) {
      handler.post(new Runnable() {
        @Override
        public void run() {

          // context is set only once the view has been created.
          if (context != null) {
            updateStatus(ConnectivityTestFragment.TestStatus.Ok);
          }
        }
      });
    }
  }

  /**
   * Gives a chance to the fragment to save its state before it is destroyed.
   * 
   * @param outState
   *          The bundle in which to save the state of the fragment.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    outState.putString("title", title);
    outState.putInt("parent_number", parentNumber);
    outState.putInt("number", number);
    outState.putInt("icon_res", iconRes);
    // status must be non-null here, or ordinal() throws.
    outState.putInt("status", status.ordinal());

  }

}
