/*
 * After the first layout pass with the fragment attached, adds an image to the Container view that
 * fills the width, is as tall as the root view and is shifted down by half that height. A runnable
 * posted from the same callback then starts an endless rotation around the image's bottom centre.
 * The rotation's interpolator invalidates the root view on every frame.
 */
package app.speedtest.job;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import pe.com.claro.qoe.selfcare.R;

public class PingFragment extends Fragment {

	/**
	 * Stays null until the first layout pass with an attached fragment.
	 */
	public ImageView pingImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.job_ping_fragment, container, false); // Inflater
		ViewTreeObserver vto = view.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new AddPingImageListener(this, view));
		}

		return view;
	}

	private final class AddPingImageListener implements
			ViewTreeObserver.OnGlobalLayoutListener {
		private final PingFragment fragment;
		private final View view;

		private AddPingImageListener(final PingFragment fragment,
				final View view) {
			this.fragment = fragment;
			this.view = view;
		}

		@SuppressLint("NewApi")
		@Override
		public void onGlobalLayout() {
			// While the fragment is detached, the listener stays registered and tries again on the
			// next layout pass; once it succeeds, it removes itself so the image is added only
			// once.
			if (fragment.getActivity() != null) {
				// fragment attached
				view.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);

				int height = view.getHeight();
				pingImage = new ImageView(fragment.getActivity());
				pingImage
						.setImageResource(R.drawable.speedometer_all_circle_white);
				pingImage
						.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT, height, 1));
				pingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (fragment.getResources().getBoolean(
						R.bool.isTablet)) {
					pingImage.setAdjustViewBounds(true);
				}

				// Set translation
				pingImage.setTranslationY(height / 2);

				// The runnable runs later on the UI thread, after addView below has put the image
				// into the hierarchy, so the animation starts on an attached view.
				view.post(new StartRotationRunnable(this));

				ViewGroup container = (ViewGroup) (view.findViewById(R.id.Container));
				container.addView(pingImage);
			}
		}
		
		private class StartRotationRunnable implements Runnable
		{
			private final AddPingImageListener listener;

			public StartRotationRunnable(final AddPingImageListener listener)
			{
				this.listener = listener;
			}

			@Override
			public void run()
			{
				// The pivot is half the image width and its full height, i.e. the bottom centre; 0
				// to 360 degrees over 5000 ms with infinite repeats gives one full turn every five
				// seconds.
				RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 1.0f);
				anim.setDuration(5000);
				anim.setFillAfter(true);
				anim.setRepeatCount(Animation.INFINITE);
				anim.setInterpolator(listener.fragment.new ViewInvalidatingInterpolator(listener.view));
				listener.fragment.pingImage.startAnimation(anim);
			}
		}

	}
    

    public class ViewInvalidatingInterpolator extends LinearInterpolator
    {
    	public View view;
		public ViewInvalidatingInterpolator( View v )
    	{
    		super();
    		view = v;
    	}

		/**
		 * Passes x through unchanged, keeping the linear timing, and invalidates the view as a
		 * side effect each time the animation asks for a frame value.
		 */
		@Override
		public float getInterpolation( float x )
		{
			// Force view to invalidate
			if( view != null )
			{
				view.invalidate();
			}

			return super.getInterpolation( x );
		}
    	
    }

}
