/*
 * Supplies weighted coverage points for heat-map tiles from local coverage repositories, and
 * downloads missing or expired tile data in the background. fetchPoints maps a requested tile to a
 * coarser stored tile with tileAtZoom and looks up that tile's record in tileDao. If the record is
 * still valid it answers at once from queryTiles; otherwise it queues persistTile on a two-thread
 * executor, returns null, and later pushes the result to the listener's provider. zoomGroup turns
 * a tile zoom into one of three groups (7, 4 or 1), which choose the high, mid or low repository
 * and the padding radius. precachedBounds and precachedLevel hold the last precached window under
 * the object's monitor, and pendingTiles holds the keys that have a download in flight.
 */
package ch.dorlevan.meltemex.core.heatmaps.tile.xml;

import android.database.SQLException;
import android.graphics.Point;

import app.core.SdkCore;
import app.format.GeoPoint;
import app.persistence.GlobalCoverageDatabase;
import app.heatmap.tile.HeatMapTileOverlay;
import app.heatmap.tile.HeatMapTileProvider;
import app.heatmap.tile.TilePointSource;
import app.heatmap.tile.WeightedPoint;
import app.persistence.Condition;
import app.persistence.Repository;
import app.persistence.Selection;
import app.persistence.cache.CachedRepository;
import app.persistence.cache.EntityCache;
import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.core.persistence.coverageentities.HeatMapTileEntity;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.subscribers.ServerHeatMapsSubscriber;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeatMapTileLoader implements TilePointSource
{
    public SdkCore app;
    /**
     * Reused by persistTile to read the current year and month; each call resets it to the current
     * time before reading it.
     */
    public Calendar nowCalendar;
    /**
     * Reference month for the month number sent with each download; persistTile counts months from
     * this calendar's year and month.
     */
    public Calendar startCalendar;
    /**
     * Set by network type in the constructor; queryTiles and precache choose low for group 1, mid
     * for group 4 and high for group 7. All three stay null for an unrecognised network type.
     */
    public Repository<?> lowZoomDao;
    public Repository<?> midZoomDao;
    public Repository<?> highZoomDao;

    /**
     * Holds one record per stored tile key, with an expiry timestamp and a failure flag;
     * fetchPoints reads it to choose between answering locally and downloading, and persistTile
     * writes it.
     */
    public Repository<HeatMapTileEntity> tileDao;
    public ServerTileDownloader policy;

    public ExecutorService executor;
    /**
     * Last precached window as {top, right, bottom, left} in degrees times one million, already
     * padded by the group radius; it is null until the first precache.
     */
    public int[] precachedBounds;
    /**
     * Zoom group of that window, or -1 before any precache; needsPrecache compares it with the
     * group of the requested tile.
     */
    public int precachedLevel;
    /**
     * Keys of tiles whose download is queued or running, so that a second download for the same
     * key is not queued; fetchPoints also locks on this list to make the check and the add one
     * step.
     */
    public List<String> pendingTiles;

    public HeatMapTileLoader(HeatMapTileOverlay.NetworkType networkType)
    {
        this.app = SdkCore.instance;
        this.nowCalendar = new GregorianCalendar();
        this.startCalendar = new GregorianCalendar(2009, 0, 1);
        this.precachedBounds = null;
        this.precachedLevel = -1;
        this.pendingTiles = Collections.synchronizedList(new ArrayList<String>());

        GlobalCoverageDatabase db = app.defaultService.settingsStore;
        // Ordinals 0 to 3 select the 2g, 3g, 4g and aggregated caches. Any other ordinal leaves
        // the three repositories null, so queryTiles returns null and precache does nothing.
        switch ( networkType.ordinal() )
        {
        default:
            this.highZoomDao = null;
            this.midZoomDao = null;
            this.lowZoomDao = null;
            break;
        case 3:
            this.highZoomDao = db.coverageGlobalAggregated64000Cache;
            this.midZoomDao = db.coverageGlobalAggregated8000Cache;
            this.lowZoomDao = db.coverageGlobalAggregated1000Cache;
            break;
        case 0:
            this.highZoomDao = db.coverageGlobal2g64000Cache;
            this.midZoomDao = db.coverageGlobal2g8000Cache;
            this.lowZoomDao = db.coverageGlobal2g1000Cache;
            break;
        case 1:
            this.highZoomDao = db.coverageGlobal3g64000Cache;
            this.midZoomDao = db.coverageGlobal3g8000Cache;
            this.lowZoomDao = db.coverageGlobal3g1000Cache;
            break;
        case 2:
            this.highZoomDao = db.coverageGlobal4g64000Cache;
            this.midZoomDao = db.coverageGlobal4g8000Cache;
            this.lowZoomDao = db.coverageGlobal4g1000Cache;
            break;
        }
        this.tileDao = db.heatMapTileCache;


        // Two fixed worker threads and a queue bounded at 50 tasks; once 50 tasks are waiting,
        // execute throws RejectedExecutionException, which fetchPoints handles by dropping the
        // pending key.
        this.executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) { return new Thread(r); }
        });

        this.policy = new ServerTileDownloader();

        this.precachedBounds = null;
        this.precachedLevel = -1;
    }

  
    /**
     * Returns points at once only when a stored record exists for the index tile and has not
     * expired. Otherwise it schedules a download and returns null, and the points reach
     * listener.provider.renderTile from the worker thread after persistTile has run. A null return
     * also means a download for the same key is already pending.
     */
    @Override
    public List<WeightedPoint> fetchPoints( final int tileX,
    		final int tileY,
    		final int tileZ,
    		final long manaFootprint,
            final HeatMapTileProvider.TileRequestListener listener )
    {
        // Lookups and keys use the coarser stored tile: a request for (300, 500, 12) becomes index
        // (75, 125, 10) with key "75.125.10", so neighbouring requests share one record.
        final TileIndex index = tileAtZoom( tileX, tileY, tileZ );

        HeatMapTileEntity tile = tileDao.findById( index.toKey() );
        if ( tile != null )
        {

            // The stored timestamp is the expiry time set by persistTile, so a value earlier than
            // now marks the record as stale and a new download as due.
            if ( tile.getTimestamp() < System.currentTimeMillis() )
            {
                try
                {
                    // The record is read again by key and deleted, so the next lookup finds
                    // nothing until the download writes a fresh one; SQL errors here are only
                    // logged.
                    final HeatMapTileEntity t = tileDao.findById( index.toKey() );
                    if ( t != null )
                    {
                        tileDao.deleteById( t );
                    }
                }
                catch ( SQLException e )
                {
                    app.logManager.defaultTarget.logError( e );
                }
                int top;
                int left;
                int right;
                int bottom;
                {
                    final int x = index.tileX;
                    final int y = index.tileY;
                    final int zoom = index.tileZ;


                    // tileBoundsDegrees returns {top, right, bottom, left}; scaling by one million
                    // gives the integer microdegree units that the coverage columns are compared
                    // against.
                    final double[] bounds = NxUtils.tileBoundsDegrees( x, y, zoom );
                    top = (int) ( bounds[0] * 1000000L );
                    right = (int) ( bounds[1] * 1000000L );
                    bottom = (int) ( bounds[2] * 1000000L );
                    left = (int) ( bounds[3] * 1000000L );
                }
                int zoomGroup = zoomGroup( index.tileZ );
                final Repository<?> dao;
                switch ( zoomGroup )
                {
                case 1:
                    dao = lowZoomDao;
                    break;
                case 4:
                    dao = midZoomDao;
                    break;
                case 7:
                    dao = highZoomDao;
                    break;
                default:
                    dao = null;
                }

                if ( dao != null )
                {
                    // Builds the same kind of four conditions that queryTiles uses, but on the
                    // unpadded tile bounds, and hands them to setOrdering; reflection failures are
                    // only logged. Execution then leaves this branch and reaches the download
                    // scheduling below.
                    final Selection selection = new Selection();
                    Condition where = dao.query();
                    try
                    {
                        Class<?> coverageClass = dao.getEntityClass();
                        Object coverageInstance = coverageClass.newInstance();
                        Condition l = where.lessThan( coverageClass.getField( "LEFT" ).get( coverageInstance ), left );
                        selection.andClauses.add( l );
                        Condition r = where.greaterThan( coverageClass.getField( "RIGHT" ).get( coverageInstance ), right );
                        selection.andClauses.add( r );
                        Condition t = where.greaterThan( coverageClass.getField( "TOP" ).get( coverageInstance ), top );
                        selection.andClauses.add( t );
                        Condition b = where.lessThan( coverageClass.getField( "BOTTOM" ).get( coverageInstance ), bottom );
                        selection.andClauses.add( b );
                        dao.setOrdering( selection );
                    }
                    catch ( SecurityException e )
                    {
                        app.logManager.defaultTarget.logError( e );
                    }
                    catch ( NoSuchFieldException e )
                    {
                        app.logManager.defaultTarget.logError( e );
                    }
                    catch ( InstantiationException e )
                    {
                        app.logManager.defaultTarget.logError( e );
                    }
                    catch ( IllegalAccessException e )
                    {
                        app.logManager.defaultTarget.logError( e );
                    }
                }
            }
            else
            {
                // The monitor makes the check and the bounds update one step, because
                // needsPrecache and updatePrecacheBounds also lock this object. needsPrecache
                // receives the requested tile, while updatePrecacheBounds receives the coarser
                // index tile.
                synchronized ( this )
                {
                    if ( needsPrecache( tileX, tileY, tileZ ) )
                    {
                        updatePrecacheBounds( index.tileX, index.tileY, index.tileZ );
                        GeoPoint cBounds = new GeoPoint( precachedBounds[0], precachedBounds[1] );
                        GeoPoint cBounds2 = new GeoPoint( precachedBounds[2], precachedBounds[3] );
                        precache( cBounds, cBounds2, precachedLevel );
                    }
                }
                // Uses the requested tile coordinates, not the index, so the returned points cover
                // just the requested tile plus its padding.
                return queryTiles( tileX, tileY, tileZ );
            }
        }

        // Locking pendingTiles makes contains and add atomic, so two threads asking for the same
        // key queue only one download; the second thread gets null.
        synchronized ( pendingTiles )
        {
            if ( pendingTiles.contains( index.toKey() ) )
            {
                return null;
            }
            pendingTiles.add( index.toKey() );
        }

        // Locking the executor stops stop() from shutting it down between the isShutdown check and
        // execute.
        synchronized ( executor )
        {
            if ( !executor.isShutdown() )
            {
                try
                {
                    executor.execute( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Load start and load end are reported around each download, and
                                // the finally block sends the end message even when the download
                                // or the rendering throws.
                                app.subscribers.serverHeatMapsSubscriber.updateLoadState( ServerHeatMapsSubscriber.Message.MSG_LOAD_START );
                                // Downloads and stores data for the index tile; queryTiles then
                                // reads the refreshed repositories, and the result is rendered for
                                // the original tile and footprint.
                                persistTile( HeatMapTileLoader.this, tileX, tileY, tileZ );

                                listener.provider.renderTile( queryTiles( tileX, tileY, tileZ ), 
                                		tileX, tileY, tileZ, manaFootprint 
                              );
                                // The key is removed only after rendering finishes, so requests
                                // for this key during the download return null instead of queuing
                                // a duplicate.
                                pendingTiles.remove( index.toKey() );
                            }
                            catch ( InterruptedException e )
                            {
                                app.logManager.defaultTarget.log( "tile download interrupted" );
                            }
                            finally
                            {
                                app.subscribers.serverHeatMapsSubscriber.updateLoadState( ServerHeatMapsSubscriber.Message.MSG_LOAD_END );
                            }
                        }
                    } );
                }
                catch ( RejectedExecutionException e )
                {
                    // Dropping the key when the queue is full or the executor is shut down lets a
                    // later request for the tile try again.
                    pendingTiles.remove( index.toKey() );
                }
            }
            else
            {
                pendingTiles.remove( index.toKey() );
            }
        }

        return null;
    }

    /**
     * shutdownNow interrupts running downloads and discards queued ones. Afterwards fetchPoints no
     * longer schedules work and only clears the pending key.
     */
    @Override
    public void stop()
    {
        synchronized ( executor )
        {
            try
            {
                executor.shutdownNow();
            }
            catch ( Exception e )
            {
                SdkCore.instance.logManager.defaultTarget.logError( e );
            }
        }
    }

    @Override
    public boolean isReady()
    {
        return false;
    }

    /**
     * Static and takes the loader explicitly, so the worker Runnable can call it with the outer
     * instance; it does nothing when there is no current client. It downloads the padded bounds of
     * the coarser index tile for the current month and writes a tile record whose expiry depends
     * on the result. Any exception is logged, and then no record is written.
     */
    public static void persistTile( HeatMapTileLoader loader, int tileX, int tileY, int tileZ )
    {
        Client client = loader.app.repositories.clientService.getCurrentClient();
        if ( client != null )
        {
            TileIndex index = loader.tileAtZoom( tileX, tileY, tileZ );
            double[] bounds = NxUtils.tileBoundsDegrees( index.tileX, index.tileY, index.tileZ );
            int top = (int) ( bounds[0] * 1000000L );
            int right = (int) ( bounds[1] * 1000000L );
            int bottom = (int) ( bounds[2] * 1000000L );
            int left = (int) ( bounds[3] * 1000000L );
            long now = System.currentTimeMillis();
            int zoomGroup = loader.zoomGroup( index.tileZ );
            loader.nowCalendar.setTimeInMillis( now );
            // month number counted from the start calendar, starting at 1
            int yearMonths = ( loader.nowCalendar.get( Calendar.YEAR ) - loader.startCalendar.get( Calendar.YEAR ) ) * 12;
            // For example, one year and three months after the start month: yearMonths is 12 and
            // the month difference is 3, so month is 16.
            int month = loader.nowCalendar.get( Calendar.MONTH ) - loader.startCalendar.get( Calendar.MONTH ) + yearMonths + 1;
            // Radius in microdegrees is 500 times two to the zoom group: 1000 for group 1, 8000
            // for group 4 and 64000 for group 7.
            int radius = (int) ( Math.pow( 2.0, zoomGroup ) * 500.0 );
            try
            {
                // The request box moves top and right by subtracting the radius and moves bottom
                // and left by adding it, the same padding that queryTiles applies before reading.
                int result = loader.policy.download( top - radius, bottom + radius, right - radius, left + radius, month, radius, client ).ordinal();
                long expiry;
                boolean failed;
                if ( result != 0 )
                {
                    // Only the ordinal of the download result is used. 0 counts as success; a
                    // failed record lasts 20 minutes (1200000 ms) for ordinal 2, 12 hours
                    // (43200000 ms) for ordinal 3 and 5 minutes (300000 ms) for any other non-zero
                    // value.
                    expiry = now + ( result != 2 ? result != 3 ? 300000L : 43200000L : 1200000L );
                    failed = true;
                }
                else
                {
                    // a successful download stays valid for a week
                    expiry = now + 604800000L;
                    failed = false;
                }
                // Every download writes a tile record. After a failure its shorter expiry delays
                // the next download for this key.
                HeatMapTileEntity entity = loader.tileDao.newEntity();
                // Same "x.y.z" format as TileIndex.toKey, so fetchPoints finds this record under
                // the index key.
                entity.setKey( index.tileX + "." + index.tileY + "." + index.tileZ );
                entity.setTimestamp( expiry );
                entity.setFailedLoading( failed );
                loader.tileDao.stage( entity );
                loader.tileDao.remove( entity );
                // Writes the cached coverage rows and the pending tile-record changes through to
                // storage.
                loader.flushDaos();
            }
            catch ( Exception e )
            {
                loader.app.logManager.defaultTarget.logError( e );
            }
        }
    }

    /**
     * Reads the coverage rows that overlap the padded tile from the repository for its zoom group
     * and turns each row into a WeightedPoint. Returns null for an unmapped group or a null
     * repository; on a reflection error it logs the error and returns the points collected so far,
     * which may be none.
     */
    public final List<WeightedPoint> queryTiles( int tileX, int tileY, int tileZ )
    {
        double[] bounds = NxUtils.tileBoundsDegrees( tileX, tileY, tileZ );
        int top = (int) ( bounds[0] * 1000000L );
        int right = (int) ( bounds[1] * 1000000L );
        int bottom = (int) ( bounds[2] * 1000000L );
        int left = (int) ( bounds[3] * 1000000L );

        int zoom = zoomGroup( tileZ );
        // For the groups that zoomGroup returns, this gives 500 times 2^group, that is 1000, 8000
        // or 64000; the max only sets a floor of 1000.
        int radius = (int) Math.max( 500.0 * Math.pow( 2.0, zoom ), 1000.0 );
        top = top + ( -1 * radius );
        left = left + 1 * radius;
        bottom = bottom + 1 * radius;
        right = right + ( -1 * radius );

        LinkedList<WeightedPoint> weightedPoints = new LinkedList<WeightedPoint>();
        Repository<?> dao;
        switch ( zoom )
        {
        case 1:
            dao = this.lowZoomDao;
            break;
        case 4:
            dao = this.midZoomDao;
            break;
        case 7:
            dao = this.highZoomDao;
            break;
        default:
            return null;
        }

        if ( dao == null )
        {
            return null;
        }
        // Columns are found by reflection: the entity class must have public fields LEFT, RIGHT,
        // TOP and BOTTOM, read from a new instance, so it also needs an accessible no-argument
        // constructor. Their values are the first argument of each condition, and a row must
        // satisfy LEFT < left, RIGHT > right, TOP > top and BOTTOM < bottom, all held in
        // andClauses.
        Selection selection = new Selection();
        Condition where = dao.query();
        try
        {
            Class<?> coverageClass = dao.getEntityClass();
            Object coverageInstance = coverageClass.newInstance();
            Condition l = where.lessThan( coverageClass.getField( "LEFT" ).get( coverageInstance ), left );
            selection.andClauses.add( l );
            Condition r = where.greaterThan( coverageClass.getField( "RIGHT" ).get( coverageInstance ), right );
            selection.andClauses.add( r );
            Condition t = where.greaterThan( coverageClass.getField( "TOP" ).get( coverageInstance ), top );
            selection.andClauses.add( t );
            Condition b = where.lessThan( coverageClass.getField( "BOTTOM" ).get( coverageInstance ), bottom );
            selection.andClauses.add( b );

            List<?> points = dao.select( selection );

            // The getters are looked up once, before the loop; getLeft and getBottom must return
            // Integer, getDbValue must return Double and getRGBValue must return Integer, or the
            // casts below throw.
            Method getLeftMethod = coverageClass.getMethod( "getLeft" );
            Method getBottomMethod = coverageClass.getMethod( "getBottom" );
            Method getDbValueMethod = coverageClass.getMethod( "getDbValue" );
            Method getRGBValueMethod = coverageClass.getMethod( "getRGBValue" );

            for ( Object point : points )
            {
                double px = ( (Integer) getLeftMethod.invoke( point ) ).doubleValue();
                double py = ( (Integer) getBottomMethod.invoke( point ) ).doubleValue();
                Double db = (Double) getDbValueMethod.invoke( point );
                // A null value passes through unchanged; any other value is clamped to the range 0
                // to 1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
                if ( db != null )
                {
                    if ( db > 1.0 )
                    {
                        db = 1.0;
                    }
                    if ( db < 0.0 )
                    {
                        db = 0.0;
                    }
                }
                Integer rgb = (Integer) getRGBValueMethod.invoke( point );
                // The point's x takes the bottom value and its y takes the left value.
                Point loc = new Point( (int) py, (int) px );
                // The point's weight radius equals the group radius: 1000, 8000 or 64000.
                weightedPoints.add( new WeightedPoint( loc, db, (int) Math.pow( 2.0, zoom ) * 500, rgb ) );

            }

        }
        catch ( SecurityException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( NoSuchFieldException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( IllegalArgumentException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( IllegalAccessException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( InvocationTargetException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( NoSuchMethodException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( InstantiationException e )
        {
            app.logManager.defaultTarget.logError( e );
        }

        return weightedPoints;
    }

    /**
     * Pads the tile bounds as queryTiles does. It returns true when nothing is precached yet, when
     * the zoom group differs from precachedLevel, or when the padded box fails any comparison
     * against precachedBounds: top below the stored top, right below the stored right, bottom
     * above the stored bottom, or left above the stored left.
     */
    public final synchronized boolean needsPrecache( int tileX, int tileY, int tileZoom )
    {
        if ( this.precachedBounds == null )
        {
            return true;
        }
        double[] bounds = NxUtils.tileBoundsDegrees( tileX, tileY, tileZoom );
        int top = (int) ( bounds[0] * 1000000L );
        int right = (int) ( bounds[1] * 1000000L );
        int bottom = (int) ( bounds[2] * 1000000L );
        int left = (int) ( bounds[3] * 1000000L );

        int zoom = zoomGroup( tileZoom );
        int radius = (int) Math.max( 500.0 * Math.pow( 2.0, zoom ), 1000.0 );
        int t = -1 * radius;
        top = top + t;
        left = left + 1 * radius;
        bottom = bottom + 1 * radius;
        right = right + t;

        if ( ( this.precachedLevel != zoom ) || ( top < this.precachedBounds[0] ) || ( right < this.precachedBounds[1] ) || ( bottom > this.precachedBounds[2] ) || ( left > this.precachedBounds[3] ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Here zoom is a zoom group (1, 4 or 7), as stored in precachedLevel; any other value returns
     * without a query. LEFT and BOTTOM are compared against bottomRight and RIGHT and TOP against
     * topLeft, and the selected list is used only for its size in the log line.
     */
    public void precache( GeoPoint topLeft, GeoPoint bottomRight, int zoom )
    {
        Repository<?> dao;
        switch ( zoom )
        {
        case 1:
            dao = this.lowZoomDao;
            break;
        case 4:
            dao = this.midZoomDao;
            break;
        case 7:
            dao = this.highZoomDao;
            break;
        default:
            return;
        }
        if ( dao == null )
        {
            return;
        }
        Selection selection = new Selection();
        Condition where = dao.query();
        try
        {
            Class<?> coverageClass = dao.getEntityClass();
            Object coverageInstance = coverageClass.newInstance();
            Condition l = where.lessThan( coverageClass.getField( "LEFT" ).get( coverageInstance ), bottomRight.longitudeE6 );
            selection.andClauses.add( l );
            Condition r = where.greaterThan( coverageClass.getField( "RIGHT" ).get( coverageInstance ), topLeft.longitudeE6 );
            selection.andClauses.add( r );
            Condition t = where.greaterThan( coverageClass.getField( "TOP" ).get( coverageInstance ), topLeft.latitudeE6 );
            selection.andClauses.add( t );
            Condition b = where.lessThan( coverageClass.getField( "BOTTOM" ).get( coverageInstance ), bottomRight.latitudeE6 );
            selection.andClauses.add( b );

            List<?> points = dao.select( selection );

            app.logManager.defaultTarget.log( "*** Precache:" + points.size() + " points, level: " + zoom + " " + topLeft + " " + bottomRight );
        }
        catch ( SecurityException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( NoSuchFieldException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( IllegalArgumentException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( IllegalAccessException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
        catch ( InstantiationException e )
        {
            app.logManager.defaultTarget.logError( e );
        }
    }

    /**
     * Computes a window of tiles around the request, one level coarser, and stores its padded
     * bounds together with the zoom group. The group comes from the zoom argument, not from the
     * reduced level.
     */
    public final synchronized void updatePrecacheBounds( int tileX, int tileY, int zoom )
    {
        int x = tileX;
        int y = tileY;
        int z = zoom;

        // zoom out by one level, but never below level 1
        int tilesOut = 1;
        for ( int n = 0; n < tilesOut && z > 1; ++n, --z )
        {
            x = x / 2;
            y = y / 2;
        }

        // The window spans three tiles on either side of the coarser tile, clamped to 0 and 2^z.
        // For x=10, y=4, zoom=9 the coarser tile is (5, 2, 8), so x runs from 2 to 8 and y from 0
        // (clamped from -1) to 5.
        int itx = x + 3;
        int ity = y - 3;
        int iby = y + 3;

        int ilx = Math.max( x - 3, 0 );
        itx = (int) Math.min( itx, Math.pow( 2.0, z ) );

        ity = Math.max( ity, 0 );

        iby = (int) Math.min( iby, Math.pow( 2.0, z ) );

        // Top and right come from the tile at (ilx, iby), and bottom and left come from the tile
        // at (itx, ity).
        double[] tlBounds = NxUtils.tileBoundsDegrees( ilx, iby, z );
        double[] brBounds = NxUtils.tileBoundsDegrees( itx, ity, z );
        int top = (int) ( tlBounds[0] * 1000000L );
        int right = (int) ( tlBounds[1] * 1000000L );
        int bottom = (int) ( brBounds[2] * 1000000L );
        int left = (int) ( brBounds[3] * 1000000L );

        int zoomGroup = zoomGroup( zoom );

        this.app.logManager.defaultTarget.log( "cache server tile x:" + tileX + " y:" + tileY + " z:" + zoom + " " + zoomGroup );
        int radius = (int) Math.max( 500.0 * Math.pow( 2.0, zoomGroup ), 1000.0 );
        top = top + ( -1 * radius );
        right = right + ( -1 * radius );
        bottom = bottom + 1 * radius;
        left = left + 1 * radius;

        // Same {top, right, bottom, left} order that needsPrecache compares and that fetchPoints
        // passes to precache; the new window replaces the old one.
        this.precachedBounds = new int[] { top, right, bottom, left };
        this.precachedLevel = zoomGroup;
    }

    /**
     * Maps a zoom to a coarser stored level: zooms up to 9 go to level 8, zooms 10 to 12 go to
     * level 10, and zooms 13 and above go to level 13, halving x and y by integer division once
     * for each level dropped. A zoom at or below its target is returned as it is, so (40, 60, 5)
     * stays unchanged and (300, 500, 12) becomes (75, 125, 10).
     */
    public final TileIndex tileAtZoom( int x, int y, int zoom )
    {
        int levelTarget;
        if ( zoom <= 9 )
        {
            levelTarget = 8;
        }
        else if ( zoom <= 12 )
        {
            levelTarget = 10;
        }
        else
        {
            levelTarget = 13;
        }

        int levelDiff = zoom - levelTarget;
        if ( levelDiff > 0 )
        {
            for ( int i = 0; i < levelDiff; ++i )
            {
                x = x / 2;
                y = y / 2;
                zoom -= 1;
            }
        }

        return new TileIndex( x, y, zoom );
    }

    /**
     * Adds one and clamps the result to the range 8 to 17, then the distance to 17 picks the
     * group: tile zooms up to 9 give 7, zooms 10 to 12 give 4, and zooms 13 and up give 1. For
     * example, zoom 10 becomes 11, and 17 minus 11 is 6, so the group is 4. The groups line up
     * with tileAtZoom's levels and serve as exponents in the radius 500 times 2^group.
     */
    public final int zoomGroup( int zoom )
    {
        zoom = zoom + 1;
        if ( zoom > 17 )
        {
            zoom = 17;
        }

        if ( zoom < 8 )
        {
            zoom = 8;
        }
        if ( 17 - zoom >= 7 )
        {
            zoom = 7;
        }
        else if ( 17 - zoom >= 4 )
        {
            zoom = 4;
        }
        else
        {
            zoom = 1;
        }

        return zoom;
    }

    /**
     * Flushes every coverage cache and applies the pending tile-record changes, returning early if
     * the settings store or its database is missing. Each network family has its own try, so a
     * failure is logged and the remaining families still flush, although inside a family a failure
     * skips that family's remaining caches.
     */
    public final void flushDaos()
    {
        GlobalCoverageDatabase db = app.defaultService.settingsStore;
        if ( ( db == null ) || ( db.database == null ) )
        {
            return;
        }
        try
        {
            ( (EntityCache) db.coverageGlobal2g1000Cache ).flush();
            ( (EntityCache) db.coverageGlobal2g8000Cache ).flush();
            ( (EntityCache) db.coverageGlobal2g64000Cache ).flush();
        }
        catch ( Exception e )
        {
            SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... global coverage 2g data lost" );
        }
        try
        {
            ( (EntityCache) db.coverageGlobal3g1000Cache ).flush();
            ( (EntityCache) db.coverageGlobal3g8000Cache ).flush();
            ( (EntityCache) db.coverageGlobal3g64000Cache ).flush();
        }
        catch ( Exception e )
        {
            SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... global coverage 3g data lost" );
        }
        try
        {
            ( (EntityCache) db.coverageGlobal4g1000Cache ).flush();
            ( (EntityCache) db.coverageGlobal4g8000Cache ).flush();
            ( (EntityCache) db.coverageGlobal4g64000Cache ).flush();
        }
        catch ( Exception e )
        {
            SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... global coverage 4g data lost" );
        }
        try
        {
            ( (EntityCache) db.coverageGlobalAggregated1000Cache ).flush();
            ( (EntityCache) db.coverageGlobalAggregated8000Cache ).flush();
            ( (EntityCache) db.coverageGlobalAggregated64000Cache ).flush();
        }
        catch ( Exception e )
        {
            SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... global coverage aggregated data lost" );
        }
        try
        {
            ( (CachedRepository) db.heatMapTileCache ).applyPending();
        }
        catch ( Exception e )
        {
            SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... global coverage tiles data lost" );
        }
    }

    /**
     * Coordinates of a coarser stored tile; as a non-static inner class it needs a loader
     * instance, which tileAtZoom supplies.
     */
    public class TileIndex
    {
        public int tileX;
        public int tileY;
        public int tileZ;

        public TileIndex(int x, int y, int z)
        {
            this.tileX = x;
            this.tileY = y;
            this.tileZ = z;
        }

        /**
         * Produces keys in the "x.y.z" format, which matches the record keys written by
         * persistTile.
         */
        public String toKey()
        {
            return this.tileX + "." + this.tileY + "." + this.tileZ;
        }
    }
}
