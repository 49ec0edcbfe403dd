/*
 * Reads an API key from the app manifest's meta-data, places a YouTube player fragment into
 * Container through the child fragment manager, and starts its asynchronous initialization. The
 * result arrives in PlayerInitListener, which either keeps and configures the player or reports
 * the failure to MelteMex.
 */
package app.speedtest.job;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.dorlevan.meltemex.lib.MelteMex;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import pe.com.claro.qoe.selfcare.R;

/**
 * Hosts a YouTube player fragment and hands the initialized player to MelteMex.
 */
public class YouTubeFragment extends Fragment
{
	/**
	 * Looked up in the manifest meta-data under the key string below; it stays null if the package
	 * lookup fails, and is then passed to initialize as null.
	 */
	public String apiKey = null;
	public YouTubePlayer player = null;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );


		try
		{
			Context applicationContext = getActivity().getApplicationContext();
			// GET_META_DATA is what makes metaData populated on the returned ApplicationInfo.
			ApplicationInfo app = applicationContext.getPackageManager().getApplicationInfo( applicationContext.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES );
			Bundle bundle = app.metaData;
			apiKey = bundle.getString( "com.google.android.maps.v2.API_KEY" );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}
		View view = inflater.inflate( R.layout.job_youtube_fragment, container, false );
		YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
		final FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace clears anything already in Container, and commitAllowingStateLoss lets the
		// transaction commit even after the host state was saved, at the cost of it being lost on
		// restore.
		transaction.replace( R.id.Container, playerFragment, null );
		transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
		transaction.commitAllowingStateLoss();
		
		// Initialization is asynchronous; one of the two listener methods runs later, so player
		// stays null until success.
		playerFragment.initialize( apiKey, new PlayerInitListener() );
		return view;
	}
	


	public class PlayerInitListener implements YouTubePlayer.OnInitializedListener
	{
		@Override
		public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
		{
			// MelteMex is told the player is unavailable, with the result text as the reason.
			MelteMex.sharedInstance().youTubePlayerNotReady( result.toString() );
		}
		@Override
		public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
		{
			YouTubeFragment.this.player = player;
			// CHROMELESS removes the player controls before the player is handed over.
			YouTubeFragment.this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
			// From here on, MelteMex holds the player instance.
			MelteMex.sharedInstance().setYouTubePlayer( YouTubeFragment.this.player );
		}		
	}
}
