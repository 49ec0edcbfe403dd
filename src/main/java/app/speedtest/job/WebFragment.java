package app.speedtest.job;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import ch.dorlevan.meltemex.lib.MelteMex;

import pe.com.claro.qoe.selfcare.R;

public class WebFragment extends Fragment
{
	public WebView webView = null;
	public WebView ownWebView = null;
	public View view;

	/**
	 * Moves a web view into this fragment's container. Any previous web view is detached from its
	 * parent first; parents are assumed to be FrameLayouts.
	 */
	@SuppressLint( "NewApi" )
	public void attachWebView( WebView webView )
	{
		if( this.webView != null )
		{
			FrameLayout parent = (FrameLayout) this.webView.getParent();
			if( parent != null )
			{
				parent.removeView( this.webView );
			}
		}

		this.webView = webView;
		// When no view exists (before onCreateView or after onDestroyView), the web view is only
		// stored. It is neither shown nor handed to MelteMex.
		if( this.webView != null && view != null )
		{
			webView.setOnTouchListener( new View.OnTouchListener()
			{

				// Consuming every touch keeps the user from scrolling or tapping the page.
				@Override
				public boolean onTouch( View touchedView, MotionEvent event )
				{
					// Disable all touches
					return true;
				}
			} );
			this.webView.setVerticalScrollBarEnabled( false );
			this.webView.setHorizontalScrollBarEnabled( false );

			// Render the web view in software
			this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// Remove web view from parent, if there is one
			FrameLayout parent = (FrameLayout) this.webView.getParent();
			if( parent != null )
			{
				parent.removeView( this.webView );
			}

			// Add web view to hierarchy
			FrameLayout container = (FrameLayout) view.findViewById( R.id.Container );
			// Anything else in the container is dropped, so it holds only this web view.
			container.removeAllViews();
			container.addView( this.webView );
			
			// Save on SDK
			MelteMex.sharedInstance().setWebView( this.webView );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// Rebuild view
		view = inflater.inflate( R.layout.job_web_fragment, container, false );
		
		// Create web view, then release the one this fragment made before (never the job's)
		WebView previous = this.ownWebView;
		attachWebView( this.ownWebView = new WebView( getActivity().getApplicationContext() ) );
		if( previous != null )
		{
			previous.destroy();
		}

		return this.view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		view = null; // release
	}
}
