/*
 * Renders heat-map tiles for a Google Maps TileProvider. getTile serves a cached tile when one
 * exists; otherwise it captures the current generation, fetches weighted points from the source,
 * and lets renderTile draw them as a 256×256 PNG cached under its "x.y.zoom" key. The source,
 * options, cache, generation and lock are shared with HeatMapTileOverlay, whose applyConfig
 * replaces them under the write lock. renderTile checks the generation under the read lock before
 * caching, so a tile drawn for a replaced configuration is dropped. Each request reports a load
 * start and a load end to the server heat-map subscriber.
 */
package app.heatmap.tile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import app.core.SdkCore;
import app.meltemex.util.NxUtils;
import ch.dorlevan.meltemex.core.heatmaps.tile.BlankTile;

import ch.dorlevan.meltemex.core.subscribers.ServerHeatMapsSubscriber;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;


public class HeatMapTileProvider implements TileProvider {

  public SdkCore app = SdkCore.instance;
  public TilePointSource source;
  public TileCache cache;
  public TileOptions options;
  /**
   * Counts configuration swaps; a render tagged with a lower value is stale.
   */
  public AtomicLong generation;
  /**
   * Fair lock, so applyConfig's writer is not starved by a stream of rendering readers.
   */
  public ReentrantReadWriteLock lock;

  public HeatMapTileProvider(TilePointSource source, TileOptions options) {
    this.source = source;
    this.cache = new TileCache();
    this.options = options;
    this.generation = new AtomicLong(0);
    this.lock = new ReentrantReadWriteLock(true);
  }

  @Override
  public Tile getTile(int x, int y, int zoomLevel) {
    // Never reassigned, so the finally block always reports the end, pairing every start even on a
    // cache hit or an error.
    ServerHeatMapsSubscriber.Message state = ServerHeatMapsSubscriber.Message.MSG_LOAD_END;
    try {
      app.subscribers.serverHeatMapsSubscriber.updateLoadState(ServerHeatMapsSubscriber.Message.MSG_LOAD_START);
      CachedTile cc = cache.getTile(x, y, zoomLevel);
      if (cc != null) {
        return cc.tile;
      } else {
        // Captured before fetching, so a config swap during the fetch or the render marks this
        // tile stale.
        final long gen = generation.get();
        List<WeightedPoint> wps = source.fetchPoints(x, y, zoomLevel, gen, new TileRequestListener());
        final Tile tile;
        if (wps != null) {
          cc = renderTile(wps, x, y, zoomLevel, gen);
          if (cc == null) {
            tile = null;
          } else {
            tile = cc.tile;
          }

        } else {
          tile = null;
        }
        return tile;
      }
    } catch (Exception e) {
      SdkCore.instance.logManager.defaultTarget.logError(e);
      return null;
    } finally {
      app.subscribers.serverHeatMapsSubscriber.updateLoadState(state);
    }

  }

  public final CachedTile renderTile(List<WeightedPoint> wps, int x, int y, int zoomLevel, long generation) throws InterruptedException {
    Tile tile = null;
    BlankTile opt = (BlankTile) options;

    // Bounds are read as left, bottom, right, top and scaled to integer microdegrees, the units
    // that point coordinates are compared in.
    double latlon[] = NxUtils.tileBoundsDegrees(x, y, zoomLevel);

    int left = (int) (latlon[0] * 1e6), bottom = (int) (latlon[1] * 1e6);
    int right = (int) (latlon[2] * 1e6), top = (int) (latlon[3] * 1e6);

    int lonWidth = right - left;
    int latHeight = top - bottom;

    List<BlankTile.TileInfo> l = new LinkedList<BlankTile.TileInfo>();

    for (WeightedPoint wp : wps) {
      // z is the point's offset above the bottom edge and u its offset left of the right edge;
      // tileX is scaled from z and tileY from u.
      int z = wp.point.y - bottom;
      int u = right - wp.point.x;

      BlankTile.TileInfo t = opt.new TileInfo();
      // magnitude is a longitude span converted to pixels. For example, magnitude 50 on a tile
      // 1000 microdegrees wide gives r = 12, and a radius under 25 grows by half, so 12 becomes 18
      // after truncation back to int.
      int r = (int) ((double) wp.magnitude / lonWidth * 256.);
      if (r < 25) r *= 1.5;

      t.tileX = (int) ((float) z / latHeight * 256f);
      t.tileY = (int) ((float) u / lonWidth * 256f);
      t.bounds = new Rect(t.tileX - r, t.tileY - r, t.tileX + r, t.tileY + r);
      // width holds the squared radius for the coverage test and height the radius for the
      // falloff.
      t.width = r * r;
      t.height = r;

      if (opt.mode == BlankTile.ColorMode.Db) {
        if (wp.intensity != null) {
          // An intensity of 0..1 becomes a level of 0..255; points without an intensity are
          // skipped.
          t.level = (int) (255 * wp.intensity);
          l.add(t);
        }
      } else {
        // Other modes need a color, and points without one are skipped.
        if (wp.color != null) {
          // hue (0-360), saturation and value (0.0-1.0)
          float[] hsv = new float[3];
          Color.colorToHSV(wp.color, hsv);
          t.scaleX = hsv[0];
          t.scaleY = hsv[1];
          t.padding = hsv[2];
          l.add(t);
        }


      }
    }
    if (!l.isEmpty()) {
      BlankTile.TileInfo[] t = l.toArray(new BlankTile.TileInfo[l.size()]);

      final int[] pixels = new int[256 * 256];

      // circles starting / ending on a row (x lists) and on a column (y lists)
      List<BlankTile.TileInfo>[] start_x = new List[256];
      List<BlankTile.TileInfo>[] stop_x = new List[256];
      List<BlankTile.TileInfo>[] start_y = new List[256];
      List<BlankTile.TileInfo>[] stop_y = new List[256];
      final int transparent = Color.argb(0, 0, 0, 0);
      boolean ge50db = false;
      // Buckets each circle by the row where it enters (top clamped to 0) and the bottom row where
      // it leaves; a bottom of 256 or more never leaves.
      for (BlankTile.TileInfo info : t) {
        // skip areas outside tile
        if (info.bounds.top >= 256 || info.bounds.bottom < 0) continue;
        if (info.bounds.left >= 256 || info.bounds.right < 0) continue;

        int m;
        m = info.bounds.top < 0 ? 0 : info.bounds.top;
        if (start_x[m] == null) start_x[m] = new LinkedList<BlankTile.TileInfo>();
        start_x[m].add(info);

        m = info.bounds.bottom;

        if (m < 256) {
          if (stop_x[m] == null) stop_x[m] = new LinkedList<BlankTile.TileInfo>();
          stop_x[m].add(info);
        }
      }

      Set<BlankTile.TileInfo> infos = new HashSet<BlankTile.TileInfo>();
      // Per column of the current row, the circles that may cover it. Every slot starts as one
      // shared empty array, and the empty-run scan compares these instances.
      BlankTile.TileInfo[][] to = new BlankTile.TileInfo[256][];
      Set<BlankTile.TileInfo> next = new HashSet<BlankTile.TileInfo>();
      Arrays.fill(to, new BlankTile.TileInfo[0]);

      int pi = 0;
      boolean paint;
      for (int row = 0; row < 256; row++) {
        paint = false;
        // The active set changes only on rows where a circle enters or leaves; other rows reuse
        // the previous row's column arrays.
        if (stop_x[row] != null) {
          infos.removeAll(stop_x[row]);
          paint = true;
        }
        if (start_x[row] != null) {
          infos.addAll(start_x[row]);
          paint = true;
        }
        if (paint) {
          // the circles of this row changed: rebuild the circles per column
          Arrays.fill(start_y, null);
          Arrays.fill(stop_y, null);
          for (BlankTile.TileInfo info : infos) {
            int start = info.bounds.left;
            int stops = info.bounds.right;
            if (start < 0) start = 0;
            List<BlankTile.TileInfo> list;
            list = start_y[start];
            if (list == null) {
              list = new LinkedList<BlankTile.TileInfo>();
              start_y[start] = list;
            }
            list.add(info);
            if (stops < 256) {
              list = stop_y[stops];
              if (list == null) {
                list = new LinkedList<BlankTile.TileInfo>();
                stop_y[stops] = list;
              }
              list.add(info);
            }
          }

          next.clear();
          BlankTile.TileInfo[] active = new BlankTile.TileInfo[0];
          for (int col = 0; col < 256; col++) {
            paint = false;
            if (stop_y[col] != null) {
              next.removeAll(stop_y[col]);
              paint = true;
            }
            if (start_y[col] != null) {
              next.addAll(start_y[col]);
              paint = true;
            }
            if (paint) {
              // A new array is made only when the column set changes, so unchanged columns share
              // an instance.
              active = new BlankTile.TileInfo[next.size()];
              next.toArray(active);
            }
            to[col] = active;
          }
        }
        infos.toArray(new BlankTile.TileInfo[infos.size()]);
        int col = 0;
        while (col < 256) {
          BlankTile.TileInfo[] cells = to[col];
          if (cells.length == 0) {
            // run of columns without any circle
            int len = pi;
            while (col < 256 && to[col] == cells) {
              col++;
              len++;
            }
            Arrays.fill(pixels, pi, len, 0);

            if (col >= 256) {
              pi = len;
              break;
            }
            pi = len;
          }

          if (opt.mode == BlankTile.ColorMode.Rgb) {
            float dena = 0, huei = 360, nexa = 0, hue = 0, sat = 0, nexb = 0, sati = 0;
            for (BlankTile.TileInfo info : cells) {
              int dx = col - info.tileX;
              int dy = row - info.tileY;
              int d = dy * dy + dx * dx;
              // Compares squared distances, so no square root is taken for pixels outside the
              // circle.
              if (info.width >= d) {
                double ft = 1.0 - Math.sqrt(d) / info.height;
                // Smootherstep 6t^5 - 15t^4 + 10t^3 of t = 1 - distance/radius gives 1 at the
                // center, 0.5 at half radius and 0 at the edge, so leaving out a circle's bottom
                // row loses nothing visible.
                ft = ((ft * 6.0 - 15.0) * ft + 10.0) * (ft * ft * ft);

                nexa = (float) (nexa + ft);
                float h = info.scaleX;
                hue = (float) (h * ft + hue);
                sat = (float) (info.scaleY * ft + sat);
                nexb = (float) (info.padding * ft + nexb);
                dena = (float) (dena + ft);
                // Largest and smallest contributing hues, used by the check below.
                sati = Math.max(sati, h);
                huei = Math.min(huei, info.scaleX);
              }
            }
            if (!(dena > 0)) {
              pixels[pi] = transparent;
            } else {
              // Alpha is the summed weight times 128, capped at 128, so overlapping circles grow
              // more opaque up to about half opacity.
              int a = (int) (nexa * 128);
              if (a > 128) a = 128;
              float hsv[] = {hue / dena, sat / dena, nexb / dena};

              // mirror the averaged hue when it leaves the range of the blended hues
              if (hsv[0] > sati + 1 || hsv[0] < huei - 1) {
                hsv[0] = 360 - hsv[0];
              }

              pixels[pi] = Color.HSVToColor(a, hsv);
              ge50db = true;
            }
          } else {
            float dena = 0, nexb = 0, nexa = 0;
            for (BlankTile.TileInfo info : cells) {
              int dx = col - info.tileX;
              int dy = row - info.tileY;
              int d = dy * dy + dx * dx;
              if (info.width >= d) {
                double ft = 1.0 - Math.sqrt(d) / info.height;
                ft = ((ft * 6.0 - 15.0) * ft + 10.0) * (ft * ft * ft);

                nexa = (float) (nexa + ft);
                nexb = (float) (info.level * ft + nexb);
                dena = (float) (dena + ft);
              }
            }
            if (!(dena > 0)) {
              pixels[pi] = transparent;
            } else {
              // Maps the weighted mean level from red through yellow to green: level 64 gives red
              // 255 and green 128, while level 200 gives red 110 and green 255.
              float nextG = nexb / dena;
              int nexr = 255;
              int nexg;
              if (nextG > 127.5f) {
                nexr = (int) ((255 - nextG) * 2);
                nexg = 255;
              } else {
                nexg = (int) (nextG * 2);
              }
              int a = (int) (nexa * 128);
              if (a > 128) a = 128;

              // Packs ARGB with blue left at 0.
              pixels[pi] = nexg << 8 | (a << 24 | nexr << 16);
              ge50db = true;
            }
          }

          col++;
          pi++;
        }
      }

      byte[] bytes = null;
      // A tile with no visible pixel skips encoding and falls back to the blank PNG.
      if (ge50db) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 256, 0, 0, 256, 256);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        bytes = stream.toByteArray();
        try {
          stream.close();
        } catch (IOException e) {
          SdkCore.instance.logManager.defaultTarget.logError(e);
        }
        bitmap.recycle();
      }

      if (bytes != null) tile = new Tile(256, 256, bytes);
    }
    if (tile == null) {
      // Each tile gets its own copy of the options' blank PNG bytes.
      byte[] bytes = Arrays.copyOf(opt.blankPng, opt.blankPng.length);
      tile = new Tile(256, 256, bytes);
    }
    final CachedTile ct = new CachedTile(x, y, zoomLevel, tile);
    // An interrupted render is not cached; getTile's catch turns the exception into no tile.
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }
    // The read lock keeps applyConfig out between the generation check and the put, so a stale
    // tile cannot land in a freshly cleared cache.
    lock.readLock().lock();
    try {
      final long t = this.generation.get();
      if (generation < t) {
        app.logManager.defaultTarget.log("Discarded tiles! currentTime: " + t + " time: " + generation);
        return null;
      }
      cache.lock.writeLock().lock();
      try {
        cache.tiles.put(ct.key, ct);
      } finally {
        cache.lock.writeLock().unlock();
      }
    } finally {
      lock.readLock().unlock();
    }
    return ct;
  }

  public class TileRequestListener {
    /**
     * Gives a point source the provider that issued the request.
     */
    public final HeatMapTileProvider provider = HeatMapTileProvider.this;
  }
}
