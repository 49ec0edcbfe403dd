/*
 * Shows a title and a message from the dialog_loading layout inside a plain Fragment, and lets a
 * tap on the DialogButton row call the listener and then remove this fragment through
 * dialogManager. Title and message must be assigned before the view is created, since they are
 * only read there.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pe.com.claro.qoe.selfcare.R;

public class LoadingDialogFragment extends Fragment {
	
	public View.OnClickListener listener;
	public FragmentManager dialogManager;
	
	public String title;
	public String message;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dialog_loading, container, false);
		
		TextView titleView = (TextView) view.findViewById(R.id.DialogTitle);
		titleView.setText(title);
		
		TextView messageView = (TextView) view.findViewById(R.id.DialogButtonText);
		messageView.setText(message);
		
		ViewGroup actionRow = (ViewGroup) view.findViewById(R.id.DialogButton);
		actionRow.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				if(listener != null) {
					listener.onClick(view);
				}
				if(dialogManager != null) {
					FragmentTransaction transaction = dialogManager.beginTransaction();
					transaction.remove(LoadingDialogFragment.this);
					// A state-loss commit lets the removal go through even after the host state
					// was saved.
					transaction.commitAllowingStateLoss();
				}

				// Cleared so a repeated tap still calls the listener but queues no second removal.
				dialogManager = null;
			}
		});
		
		return view;
	}


}
