/*
 * Rates everyday activities from zero to five bars against up to three measured speeds, which are
 * set in the public fields before the view is created. onCreateView rebuilds rows by passing each
 * present speed, with fixed per-activity thresholds, through calculateRating, then notifies the
 * adapter. The adapter reads rows directly and draws each entry as a title plus five bars, filling
 * as many bars as the rating. A null speed adds no rows, so the list holds between zero and ten
 * entries.
 */
package app.speedtest.comparison;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class ComparisonFragment extends ListFragment
{
	/**
	 * These are read only in onCreateView, so a value set later shows only after the view is
	 * recreated; null skips that measurement's rows.
	 */
	public Integer downloadSpeed, uploadSpeed, messagingSpeed;
	/**
	 * Kept so getView can inflate row layouts; it is null until onCreateView runs.
	 */
	public LayoutInflater _inflater;
	public List<ComparisonRow> rows = new ArrayList<>();
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflate the designated layout for this fragment
		View view = inflater.inflate( R.layout.speedtest_comparison_fragment, container, false );

		// Store inflater for use later
		_inflater = inflater;
		
		setListAdapter( adapter );

		// Rebuild
		Context activity = getActivity();
		// Rows are cleared and refilled while holding the fragment's own lock, and the adapter is
		// notified before the lock is released.
		synchronized( this )
		{
			// Start clean
			rows.clear();
	
			if( messagingSpeed != null )
			{
				// Messaging uses higherIsBetter false, so smaller values earn more bars: 1200
				// fails 500 and 1000 but meets 1500, giving 3.
				ComparisonRow row = new ComparisonRow( activity.getString( R.string.comparison_instant_messaging ), calculateRating( 2500, 2000, 1500, 1000, 500, messagingSpeed, false ) );
				rows.add( row );
			}
	
			if( downloadSpeed != null )
			{
				// Every download row rates the same downloadSpeed against its own ascending
				// thresholds, so the list order is messaging, the eight download activities, then
				// upload.
				ComparisonRow downloadPhotosRow = new ComparisonRow( activity.getString( R.string.comparison_download_photos ), calculateRating( 80000, 100000, 135000, 200000, 400000, downloadSpeed, true ) );
				ComparisonRow downloadAppsRow = new ComparisonRow( activity.getString( R.string.comparison_download_apps ), calculateRating( 1000000, 1500000, 2000000, 3000000, 5000000, downloadSpeed, true ) );
				ComparisonRow videoStreamingRow = new ComparisonRow( activity.getString( R.string.comparison_video_streaming ), calculateRating( 400000, 550000, 700000, 850000, 1000000, downloadSpeed, true ) );
				ComparisonRow hdVideoStreamingRow = new ComparisonRow( activity.getString( R.string.comparison_video_streaming_hd ), calculateRating( 1500000, 2000000, 2500000, 3000000, 4000000, downloadSpeed, true ) );
				ComparisonRow checkEmailRow = new ComparisonRow( activity.getString( R.string.comparison_check_email ), calculateRating( 75000, 100000, 125000, 185000, 375000, downloadSpeed, true ) );
				ComparisonRow webBrowsingRow = new ComparisonRow( activity.getString( R.string.comparison_web_browsing ), calculateRating( 200000, 300000, 500000, 800000, 1200000, downloadSpeed, true ) );
				ComparisonRow socialNetworksRow = new ComparisonRow( activity.getString( R.string.comparison_social_networks ), calculateRating( 100000, 150000, 200000, 250000, 300000, downloadSpeed, true ) );
				ComparisonRow musicStreamingRow = new ComparisonRow( activity.getString( R.string.comparison__music_streaming ), calculateRating( 100000, 160000, 225000, 285000, 350000, downloadSpeed, true ) );
				rows.add( downloadPhotosRow ); rows.add( downloadAppsRow ); rows.add( videoStreamingRow ); rows.add( hdVideoStreamingRow ); rows.add( checkEmailRow ); rows.add( webBrowsingRow ); rows.add( socialNetworksRow ); rows.add( musicStreamingRow );
			}
	
			if( uploadSpeed != null )
			{
				ComparisonRow row = new ComparisonRow( activity.getString( R.string.comparison_upload_videos_files ), calculateRating( 400000, 550000, 800000, 1200000, 2000000, uploadSpeed, true ) );
				rows.add( row );
			}
			
			// Notify adapter
			adapter.notifyDataSetChanged();
		}
		
		return view;
	}

	public BaseAdapter adapter = new BaseAdapter()
	{

		@Override
		public int getCount()
		{
			if( rows != null )
			{
				return rows.size();
			}
			else
			{
				return 0;
			}
		}

		@Override
		public Object getItem( int position )
		{
			if( rows != null )
			{
				return rows.get( position );
			}
			else
			{
				return null;
			}
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		public final class ViewHolder
		{
			public TextView title;
			public LinearLayout[] ratingBars;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			ViewHolder view_holder;

			// A null convertView means no row is available for reuse, so a new one is inflated and
			// its holder stored as the tag; otherwise the holder comes back from the tag.
			if (convertView == null)
			{
				convertView = _inflater.inflate( R.layout.speedtest_comparison_row, null );

				view_holder = new ViewHolder();
				view_holder.title = (TextView) convertView.findViewById( R.id.Title );
				view_holder.ratingBars = new LinearLayout[ 5 ];

				view_holder.ratingBars[ 0 ] = (LinearLayout) convertView.findViewById( R.id.Rating1 );
				view_holder.ratingBars[ 1 ] = (LinearLayout) convertView.findViewById( R.id.Rating2 );
				view_holder.ratingBars[ 2 ] = (LinearLayout) convertView.findViewById( R.id.Rating3 );
				view_holder.ratingBars[ 3 ] = (LinearLayout) convertView.findViewById( R.id.Rating4 );
				view_holder.ratingBars[ 4 ] = (LinearLayout) convertView.findViewById( R.id.Rating5 );

				convertView.setTag( view_holder );
			}
			else
			{
				view_holder = (ViewHolder) convertView.getTag();
			}

			// Set data
			ComparisonRow row = rows.get( position );
			view_holder.title.setText( row.label );
			// The two loops share i: bars below the rating get the primary colour and the rest get
			// the background colour, so a recycled row never keeps bars from its previous rating.
			// calculateRating returns only 0 to 5, which keeps i within the five bars.
			int i = 0;
			for( ; i < row.rating; i++ )
			{
				view_holder.ratingBars[i].setBackgroundColor( ContextCompat.getColor( getContext(), R.color.primary ) );
			}
			for( ; i < 5; i++ )
			{
				view_holder.ratingBars[i].setBackgroundColor( ContextCompat.getColor( getContext(), R.color.background ) );
			}
			
			return convertView;
		}

	};

	/**
	 * Checks thresholds from the five-bar one downward and returns the first the speed reaches, or
	 * 0 if none. With higherIsBetter true, reaching means at or above the threshold, so ratings
	 * rise with speed when thresholds ascend from one to five bars; with false it means at or
	 * below, with thresholds descending. Example: 600000 against 400000, 550000, 700000, 850000,
	 * 1000000 fails 1000000, 850000 and 700000, meets 550000 and gives 2.
	 */
	public final int calculateRating( int threshold1Star, int threshold2Star, int threshold3Star, int threshold4Star, int threshold5Star, int speed, boolean higherIsBetter )
	{
		// Check what rating it is
		if( higherIsBetter == true )
		{
			if( speed >= threshold5Star )
			{
				return 5;
			}
			else if( speed >= threshold4Star )
			{
				return 4;
			}
			else if( speed >= threshold3Star )
			{
				return 3;
			}
			else if( speed >= threshold2Star )
			{
				return 2;
			}
			else if( speed >= threshold1Star )
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			if( speed <= threshold5Star )
			{
				return 5;
			}
			else if( speed <= threshold4Star )
			{
				return 4;
			}
			else if( speed <= threshold3Star )
			{
				return 3;
			}
			else if( speed <= threshold2Star )
			{
				return 2;
			}
			else if( speed <= threshold1Star )
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}
}
