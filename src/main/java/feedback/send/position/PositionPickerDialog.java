/*
 * Dialog that hosts a MapPickerFragment and returns a position to the fragment that opened it. The
 * map is added only when Google Play services is available. OK and Cancel both end in
 * confirmSelection. That method passes the map's last idle centre to the parent, or null when the
 * dialog was cancelled or has no map, and then dismisses. The opener must set parentFragment to a
 * PositionPickedListener before showing.
 */
package feedback.send.position;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import pe.com.claro.qoe.selfcare.R;

public class PositionPickerDialog extends DialogFragment {

	public interface PositionPickedListener {
		void onPositionSelected(LatLng pueblo);
	}

	public MapPickerFragment mapPicker;
	public Fragment parentFragment;
	/**
	 * Set by Cancel just before confirmSelection, so cancelling reports null instead of the map
	 * centre.
	 */
	public boolean cancelled = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setStyle(0, android.R.style.Theme_Material_Light_Dialog_Alert);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without Play services mapPicker stays null and OK behaves like Cancel.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
			mapPicker = new MapPickerFragment();
			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			// The child manager keeps the map's lifecycle tied to this dialog.
			transaction.replace(R.id.MapContainer, mapPicker, null);
			transaction.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.feedback_map_position_picker_fragment, container);
		getDialog().setTitle(getResources().getString(R.string.select_position));

		ViewGroup Ok = (ViewGroup) root.findViewById(R.id.Ok);
		ViewGroup Cancel = (ViewGroup) root.findViewById(R.id.Cancel);

		Ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSelection();
			}
		});
		Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelled = true;
				confirmSelection();
			}
		});

		return root;
	}

	/**
	 * parentFragment must implement PositionPickedListener, or the cast throws ClassCastException.
	 */
	public void confirmSelection() {

		if(mapPicker != null && !cancelled) {
			PositionPickedListener listener = ((PositionPickedListener) parentFragment);
			// This can still be null if the camera never went idle, which also resets the parent
			// to Here.
			listener.onPositionSelected(mapPicker.lastLatLng);
		} else {
			// Cancelled or no map available: reset the parent's position
			((PositionPickedListener) parentFragment).onPositionSelected(null);
		}
		// Dismissal runs on every path, so the parent always gets exactly one callback per button
		// press.
		dismiss();
	}

}
