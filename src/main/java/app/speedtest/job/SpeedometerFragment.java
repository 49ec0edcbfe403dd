/*
 * A job listener registered in onActivityCreated turns each throughput value into an angle by
 * piecewise linear interpolation over two parallel tables. It then posts rotatePointer through a
 * Handler made on the main thread. The pointer image is created on the first layout pass with the
 * fragment attached; until then rotatePointer does nothing, though angle keeps updating. Each
 * animation starts where the previous one ended, and onDestroyView unregisters the listener.
 */
package app.speedtest.job;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.events.listener.JobExecutionListener;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.test.RunningJob;
import ch.dorlevan.meltemex.lib.test.RunningTask;

import pe.com.claro.qoe.selfcare.R;

/**
 * Moves a pointer image to an angle derived from each throughput update reported by MelteMex.
 */
public class SpeedometerFragment extends Fragment
{

	public ThroughputListener listener;
	public ImageView pointerImage;
	/**
	 * Target rotation in degrees, written by the listener; previousAngle is where the last
	 * animation ended and becomes the start of the next.
	 */
	public float angle = 0f;
	public float previousAngle = 0f;
	public int offset = 0;

	/**
	 * Animates from previousAngle to angle over 600 ms around the image's bottom centre, with
	 * fill-after so the pointer stays at the end angle, then records angle as the new start. With
	 * no image yet nothing happens and previousAngle is left as is, so the first animation after
	 * layout sweeps from it to the latest angle.
	 */
	public static void rotatePointer( SpeedometerFragment fragment )
	{
		if( fragment.pointerImage != null )
		{
			AnimationSet rotateAndTransateAnimation = new AnimationSet( true );
			RotateAnimation anim = new RotateAnimation( fragment.previousAngle, fragment.angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f );
			anim.setDuration( 600 );
			anim.setFillAfter( true );
			rotateAndTransateAnimation.addAnimation( anim );
			fragment.previousAngle = fragment.angle;
			rotateAndTransateAnimation.setFillAfter( true );
			fragment.pointerImage.startAnimation( rotateAndTransateAnimation );
		}
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		
		// A Handler created here binds to the main thread's looper, so throughput callbacks posted
		// through it animate on the UI thread.
		listener = new ThroughputListener( new Handler() );
		MelteMex.sharedInstance().addJobExecutionListener( listener );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );
		final View view = inflater.inflate( R.layout.job_speedometer_fragment, container, false ); // Inflater

		ViewTreeObserver added_listener = view.getViewTreeObserver();
		if( added_listener.isAlive() )
		{
			added_listener.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
			{

				@SuppressLint( "NewApi" )
				@Override
				public void onGlobalLayout()
				{
					// While the fragment is detached, the listener stays registered and fires
					// again on the next layout; once attached, it removes itself so the pointer is
					// added only once.
					if( getActivity() != null )
					{
						// fragment attached
						view.getViewTreeObserver().removeOnGlobalLayoutListener( this );

						int width = view.getWidth();
						int height = view.getHeight();

						FragmentActivity activity = getActivity();
						if( activity == null )
						{
							ViewTreeObserver retry_added_listener = view.getViewTreeObserver();
							if( retry_added_listener.isAlive() )
							{
								retry_added_listener.addOnGlobalLayoutListener( this );
							}
						}
						else
						{
							pointerImage = new ImageView( activity );
							pointerImage.setImageResource( R.drawable.speedometer_pointer );
							pointerImage.setLayoutParams( new ViewGroup.LayoutParams( width, height ) );
							pointerImage.setScaleType( ImageView.ScaleType.CENTER_CROP );

							ViewGroup container = ((ViewGroup) (view.findViewById( R.id.Container )));
							container.addView( pointerImage );

							// Set translation
							offset = height / 2;
							pointerImage.setTranslationY( offset );

							rotatePointer( SpeedometerFragment.this );
						}
					}
				}

			} );
		}
		
		previousAngle = 0.0f;
		angle = 0.0f;

		return view;
	}

	@Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Undoes the registration from onActivityCreated; listener is then null until it is
        // registered again.
        MelteMex.sharedInstance().removeJobExecutionListener( listener );
        listener = null;
    }



    public class ThroughputListener extends JobExecutionListener
    {
        public Handler handler = new Handler();

        // Sync them
        public int[] speedSteps = new int[]{ 0, 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 180 };
        /**
         * Pairs index by index with speedSteps: speedThresholds[i] is the upper bound of bracket i
         * and speedSteps[i] the angle at that bound. Both arrays need the same length and
         * ascending values for the first-match search and the slope between neighbours to hold.
         */
        public float[] speedThresholds = new float[]{ 0f, 0f, 1000f, 5000f, 10000f, 25000f, 50000f, 125000f, 250000f, 375000f, 500000f, 550000f };

        public ThroughputListener( Handler handler )
        {
            super();
            this.handler = handler;
        }

        @Override
        public void onNewThroughputInfo( long throughputInKbps )
        {
			// Determining the current angle of the pointer
        	float speed = throughputInKbps / 1000.0f;
        	// The final angle is yOffset + slope * (speed - threshold), measured back from the
        	// upper end of the matched bracket.
        	float slope = 1.0f;
        	float threshold = 0;
        	float yOffset;
            
             // We will search the speed bracket to which currentSpeed belongs
            if( speed <= 0 )
            {
                // No throughput: the pointer rests at the first step
            	yOffset = speedSteps[ 0 ];
            	// With slope 0 the formula yields speedSteps[0] whatever speed and threshold hold.
            	slope = 0;
            	speed = 1.0f;
            }
            else
            {
            	// Go through all brackets to find the right one
            	boolean found = false;
            	yOffset = 0;
            	int i = 1;
            	// The first bracket whose bound is at or above speed wins, and starting at 1 keeps
            	// i - 1 in range. Example: throughputInKbps 3000000 gives speed 3000, which fails
            	// the bounds 0, 0 and 1000 and matches 5000 at i = 3. The slope is (36 - 18) /
            	// (5000 - 1000) = 0.0045 and the angle is 36 + 0.0045 * (3000 - 5000) = 27.
            	for( ; i < speedSteps.length; i++ )
            	{
            		if( speed <= speedThresholds[ i ] )
            		{
            			found = true;
            			slope = ( speedSteps[ i ] - speedSteps[ i - 1 ] ) / ( speedThresholds[ i ] - speedThresholds[ i - 1 ] );
            			threshold = speedThresholds[ i ];
            			yOffset = speedSteps[ i ];
            			break;
            		}
            	}
            	
            	// If nothing was found, we must be at the very end of the graph, assume that the speed is at the maximum and fit it accordingly
            	if( found == false )
            	{
            		// Above the last bound, speed is clamped to it, so speed - threshold is 0 and
            		// the angle lands exactly on the last step, 180.
            		speed = speedThresholds[ speedSteps.length - 1 ];
            		threshold = speedThresholds[ speedSteps.length - 1 ];
            		yOffset = speedSteps[ speedSteps.length - 1 ];
            	}
            }
            
            // Calculate the final angle
            angle = yOffset + slope * ( speed - threshold );
            
            // Execute the animation in a runnable
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
					rotatePointer( SpeedometerFragment.this );
            	}
            } );
        }


        /**
         * Only throughput updates affect the pointer; this and the remaining callbacks are empty.
         */
        @Override
        public void onSmsUpdateState( Integer state, String message )
        {
        }

        @Override
        public void onTaskTransferredData( RunningTask runningTask, int totalTransferredBytes )
        {
        }

        @Override
        public void onTaskRttData( RunningTask runningTask, int rtt )
        {
        }

		@Override public void onWebViewNeedRefresh(WebView webView)
		{
		}

        @Override
        public void onJobStarted( RunningJob runningJob, float completedProgress, float progressPerTaskUnit )
        {
        }
        @Override
        public void onJobEndedWithJobProgress( float completedProgress, float progressPerTaskUnit )
        {
        }
        @Override
        public void onCycleStartedWithJobProgress( float completedProgress, float progressPerTaskUnit )
        {
        }
        @Override
        public void onCycleEndedWithJobProgress( float completedProgress, float progressPerTaskUnit )
        {
        }
        @Override
        public void onTaskStarted( RunningTask runningTask, float completedProgressAfterTask, float progressPerTaskUnit )
        {
        }
        @Override
        public void onTaskEnded( RunningTask runningTask, float completedProgressAfterTask, float progressPerTaskUnit )
        {
        }
        @Override
        public void onCancel( RunningTask runningTask )
        {
        }
        @Override
        public void onUpdatedProgress( float completedProgressAfterTask, float progressPerTaskUnit )
        {
        }
        @Override
        public void onTaskResult( TaskReport taskReport )
        {
        }
        @Override
        public void onYouTubePlayerRequested()
        {
        }
	}
}
