/*
 * Feedback form screen that sends one user event. onAttach takes the host activity as the
 * listener, and onCreateView restores the feedback item, binds the option views and wires their
 * click handlers. It then applies the defaults: current time, no explicit position and outdoor.
 * The date-time dialog reports back through setTime, and the map picker dialog reports back
 * through onPositionSelected and setPosition. Send packs the three choices into a UserFeedback for
 * MelteMex and then notifies the listener. On each resume, if the device has GPS but the provider
 * is off, it offers a dialog about location settings.
 */
package feedback.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.ButtonDialogFragment;

import ch.dorlevan.meltemex.app.ui.feedback.fragments.submit.FeedbackEventItem;
import ch.dorlevan.meltemex.app.ui.widget.DateTimePicker;
import ch.dorlevan.meltemex.lib.Location;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.UserFeedback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import feedback.send.position.PositionPickerDialog;
import feedback.send.position.PositionPickerDialog.PositionPickedListener;

import java.util.Calendar;

import pe.com.claro.qoe.selfcare.R;

/**
 * Form for a single feedback event. It collects a time, an optional map position and an
 * indoor/outdoor flag, then reports them through MelteMex. The hosting activity must implement
 * SendFormListener.
 */
public class SendFormFragment extends Fragment implements PositionPickedListener {

	public static final int DEFAULT_INDEX = 0;

	public SendFormListener listener;

	public FeedbackEventItem feedbackItem;
	/**
	 * Epoch milliseconds sent with the feedback; setTime keeps it non-null once the view exists.
	 */
	public Long selectedTime;
	/**
	 * Null means no explicit map position, and a null location is then sent.
	 */
	public LatLng selectedPosition;

	public boolean isIndoor = false;
	public ViewGroup nowOption;
	public ViewGroup calendarOption;
	public ViewGroup indoorOption;
	/**
	 * Holds the Outdoor option view; it is the counterpart of indoorOption.
	 */
	public ViewGroup onPositionPicked;
	public ViewGroup hereOption;
	public ViewGroup mapOption;

	public ButtonDialogFragment dialogFragment;

	public SendFormFragment() {
		super();
	}

	@Override
	public void onPositionSelected(LatLng position) {
		setPosition(position);
	}

	/**
	 * Indoor and outdoor act as a two-way toggle, so exactly one of them is selected. The views
	 * are assigned in onCreateView, so this must not run before that.
	 */
	public final void setIndoor(boolean isIndoor) {
		this.isIndoor = isIndoor;
		if (isIndoor) {
			indoorOption.setSelected(true);
			onPositionPicked.setSelected(false);
		} else {
			indoorOption.setSelected(false);
			onPositionPicked.setSelected(true);
		}
	}

	/**
	 * Null selects the Here option and any position selects Map. PositionPickerDialog passes null
	 * on cancel, which reverts the form to Here.
	 */
	public final void setPosition(LatLng position) {
		this.selectedPosition = position;
		if (position != null) {
			mapOption.setSelected(true);
			hereOption.setSelected(false);
		} else {
			mapOption.setSelected(false);
			hereOption.setSelected(true);
		}
	}

	/**
	 * Null means "now", taken when this runs and not when Send is tapped. For example, choosing
	 * Now at 10:00 and sending at 10:05 reports 10:00.
	 */
	public final void setTime(Long time) {
		if (time != null) {
			nowOption.setSelected(false);
			calendarOption.setSelected(true);
			this.selectedTime = time;
		} else {
			nowOption.setSelected(true);
			calendarOption.setSelected(false);
			this.selectedTime = System.currentTimeMillis();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		/**
		 * Inflate layout for this fragment
		 */
		final View rootView = inflater.inflate(R.layout.feedback_send_form_fragment, container, false);

		// After recreation the item comes from saved state. On first creation feedbackItem must
		// already be set, or getLabel below fails.
		if (savedInstanceState != null) {
			feedbackItem = savedInstanceState.getParcelable("item_key");
		}

		selectedTime = Long.valueOf(System.currentTimeMillis());

		final TextView Title = (TextView) rootView.findViewById(R.id.Title);
		Title.setText(feedbackItem.getLabel(getActivity()));

		// Without Google Play services the position controls are hidden, so selectedPosition stays
		// null and no location is sent.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
			final View PositionViewGroup = rootView.findViewById(R.id.PositionViewGroup);
			PositionViewGroup.setVisibility(View.GONE);
		}

		final View Send = rootView.findViewById(R.id.Send);
		Send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Detaching the listener on the first tap stops repeated taps from sending
				// duplicate feedback.
				Send.setOnClickListener(null);
				// A picked position becomes a Location with altitude 0.
				Location location = selectedPosition != null ? new Location(selectedPosition.latitude, selectedPosition.longitude, 0d) : null;
				MelteMex.sharedInstance().notifyUserEvent(new UserFeedback(feedbackItem.feedbackType, null, selectedTime, location, isIndoor));

				SendFormListener listener = SendFormFragment.this.listener;
				if (listener != null) {
					listener.onFeedbackSubmitted();
				}
			}
		});

		nowOption = (ViewGroup) rootView.findViewById(R.id.Now);
		calendarOption = (ViewGroup) rootView.findViewById(R.id.Calendar);
		indoorOption = (ViewGroup) rootView.findViewById(R.id.Indoor);
		onPositionPicked = (ViewGroup) rootView.findViewById(R.id.Outdoor);
		hereOption = (ViewGroup) rootView.findViewById(R.id.Here);
		mapOption = (ViewGroup) rootView.findViewById(R.id.Map);

		nowOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTime(null);
			}
		});
		calendarOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog and its picker are built again on every tap, so they always start
				// from the current selectedTime.
				Dialog dateTimeDialog = new Dialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog);
				RelativeLayout DateTimeDialogView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog, null);
				final DateTimePicker dateTimePicker = (DateTimePicker) DateTimeDialogView.findViewById(R.id.DateTimePicker);
				final Button setDateTime = (Button) DateTimeDialogView.findViewById(R.id.SetDateTime);
				final Button cancelDialog = (Button) DateTimeDialogView.findViewById(R.id.CancelDialog);
				final Button resetDateTime = (Button) DateTimeDialogView.findViewById(R.id.ResetDateTime);
				String timeFormatString = Settings.System.getString(getActivity().getContentResolver(), Settings.System.TIME_12_24);
				boolean is24HourFormat;

				// If the system setting is unset, the 12-hour view is used; any value other than
				// "12", such as "24", gives the 24-hour view.
				if (timeFormatString != null && !timeFormatString.equals("12"))
					is24HourFormat = true;
				else
					is24HourFormat = false;

				setDateTime.setOnClickListener(new DateTimeSetListener(SendFormFragment.this, dateTimePicker, dateTimeDialog));
				cancelDialog.setOnClickListener(new DateTimeCancelListener(SendFormFragment.this, dateTimeDialog));
				resetDateTime.setOnClickListener(new PickerClickListener(SendFormFragment.this, dateTimePicker));

				dateTimePicker.setIs24HourView(is24HourFormat);

				dateTimePicker.refresh();

				// The picker is pre-filled from selectedTime. Calendar.MONTH is zero-based, like
				// the month updateDate expects, so January is 0 in both.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(selectedTime);

				int Year = calendar.get(Calendar.YEAR);
				int Month = calendar.get(Calendar.MONTH);
				int Day = calendar.get(Calendar.DAY_OF_MONTH);

				dateTimePicker.datePicker.updateDate(Year, Month, Day);

				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);

				// setHour and setMinute exist from API 23 on; older devices use the deprecated
				// setCurrentHour and setCurrentMinute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					dateTimePicker.timePicker.setHour(hour);
					dateTimePicker.timePicker.setMinute(minute);
				} else {
					dateTimePicker.timePicker.setCurrentHour(hour);
					dateTimePicker.timePicker.setCurrentMinute(minute);
				}

				dateTimeDialog.setContentView(DateTimeDialogView);
				dateTimeDialog.setTitle(getResources().getString(R.string.select_date_time));
				dateTimeDialog.show();
			}
		});
		indoorOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setIndoor(true);
			}
		});
		onPositionPicked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setIndoor(false);
			}
		});
		hereOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPosition(null);
			}
		});
		mapOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment parentFragment = SendFormFragment.this;
				PositionPickerDialog pickerDialog = new PositionPickerDialog();
				// The dialog calls back through parentFragment, which here is this fragment, a
				// PositionPickedListener.
				pickerDialog.parentFragment = parentFragment;
				pickerDialog.show(parentFragment.getChildFragmentManager(), "feedback_map_position_picker_fragment");
			}
		});
		// The defaults are set last because the setters touch the option views assigned above.
		setPosition(null);
		setTime(null);
		setIndoor(false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (this) {
			try {
				PackageManager packageManager = getActivity().getPackageManager();

				LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
				boolean gps_enabled = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean hasGPS = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

				// The prompt appears only when the hardware has GPS and the GPS provider is off;
				// devices without GPS never see it.
				if (!gps_enabled && hasGPS) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// Check if the dialog is already there
					Fragment prev = getFragmentManager().findFragmentByTag("gps_dialog_tag");
					if (prev != null) {
						ft.remove(prev);
						ft.commit();
					}

					dialogFragment = ButtonDialogFragment.createWithButtons(R.string.gps_disabled, R.string.yes, R.string.no);
					dialogFragment.positiveListener = new LocationSettingsClickListener(this);
					dialogFragment.negativeListener = new NoOpClickListener(this);
					dialogFragment.show(getActivity().getSupportFragmentManager(), "gps_dialog_tag");
				}
			} catch (IllegalStateException e) {
			}
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement SendFormListener; otherwise attaching fails with a
			// ClassCastException.
			this.listener = (SendFormListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(e.getMessage() + " Listener must be a FeedbackSendFormListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the feedback item is saved. Time, position and indoor choice go back to their
		// defaults when the view is rebuilt.
		savedInstanceState.putParcelable("item_key", feedbackItem);
	}

	/**
	 * Called once feedback has been handed to MelteMex.
	 */
	public interface SendFormListener {
		void onFeedbackSubmitted();
	}
}
