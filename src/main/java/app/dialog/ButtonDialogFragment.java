/*
 * Shows a non-cancelable dialog with a title, a positive button and an optional negative button,
 * each text given as a string resource id. The factories set the ids and center alignment,
 * onCreateView binds them to the dialog_buttons layout and wires the buttons, and
 * onSaveInstanceState writes the ids so a re-created instance can rebuild the same view. Either
 * button first calls its listener, if one is set, and then dismisses the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import pe.com.claro.qoe.selfcare.R;

public class ButtonDialogFragment extends DialogFragment {
	
	/**
	 * String resource ids; title and positiveText must be set before the view is created, since
	 * onCreateView unboxes them.
	 */
	public Integer title;
	public Integer positiveText;
	public Integer negativeText;
	public int gravity;
	
	/**
	 * Listeners are not written to the bundle, so after re-creation they are null until set again
	 * and the buttons only dismiss.
	 */
	public View.OnClickListener positiveListener;
	public View.OnClickListener negativeListener;
	
	
	public static ButtonDialogFragment createWithTitle(int title, int positiveText) {
		ButtonDialogFragment button = new ButtonDialogFragment();
		button.title = title;
		button.positiveText = positiveText;
		button.negativeText = null;
		button.gravity = Gravity.CENTER;
		
		// Back presses and outside taps then do not close the dialog; only the buttons dismiss it.
		button.setCancelable(false);
		
		return button;
	}
	
	
	/**
	 * Passing null for negativeText gives the same one-button dialog as createWithTitle.
	 */
	public static ButtonDialogFragment createWithButtons(int title, Integer positiveText, Integer negativeText) {
		ButtonDialogFragment button = new ButtonDialogFragment();
		button.title = title;
		button.positiveText = positiveText;
		button.negativeText = negativeText;
		button.gravity = Gravity.CENTER;
		
		button.setCancelable(false);
		
		return button;
	}
	

	@Override
	public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Style 1 is the value of DialogFragment.STYLE_NO_TITLE, and theme 0 keeps the theme that
        // style selects.
        setStyle(1, 0);
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dialog_buttons, container, false);
		
		if(savedInstanceState != null) {
			this.title = savedInstanceState.getInt("title_key");
			this.positiveText = savedInstanceState.getInt("positive_text_key");
			this.gravity  = savedInstanceState.getInt("align_key");
			// The -1 default marks an absent key: onSaveInstanceState writes this key only when
			// negativeText is non-null, so a one-button dialog restores negativeText as null,
			// while a saved id comes back as is.
			int negativeTextId = savedInstanceState.getInt("negative_text_key", -1);
			this.negativeText = (negativeTextId != -1 ? negativeTextId : null);
		}
		
		TextView title = (TextView) view.findViewById(R.id.DialogTitle);
		title.setText(getActivity().getResources().getString(this.title.intValue()));
		// Gravity is applied to the title only.
		title.setGravity(this.gravity);
		
		TextView positiveText = (TextView) view.findViewById(R.id.DialogButtonPositiveText);
		positiveText.setText(getActivity().getResources().getString(this.positiveText.intValue()));
		
		if(this.negativeText != null) {
			TextView negativeText = (TextView) view.findViewById(R.id.DialogButtonNegativeText);
			negativeText.setText(getActivity().getResources().getString(this.negativeText.intValue()));
		}
		
		ViewGroup positiveButton = (ViewGroup) view.findViewById(R.id.DialogButtonPositive);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(positiveListener != null) {
					positiveListener.onClick(view);
				}
				ButtonDialogFragment.this.dismiss();
			}
		});
		
		if(this.negativeText == null) {
			ViewGroup negativeButton = (ViewGroup) view.findViewById(R.id.DialogButtonNegative);
			negativeButton.setVisibility(View.GONE);
		}
		else {
			ViewGroup negativeButton = (ViewGroup) view.findViewById(R.id.DialogButtonNegative);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(negativeListener != null) {
						negativeListener.onClick(view);
					}
					ButtonDialogFragment.this.dismiss();
				}
			});
		}
		
		return view;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("title_key", this.title);
		bundle.putInt("positive_text_key", this.positiveText);
		bundle.putInt("align_key", this.gravity);
		if(this.negativeText != null) {
			bundle.putInt("negative_text_key", this.negativeText);
		}
	}
}
