/*
 * Encodes, once per instance, a 256 by 256 ARGB PNG whose pixels are all zero, and keeps the bytes
 * beside a chosen colour mode. It also declares the two colour modes and a holder for a tile's
 * position, level, size, scale, padding and bounds.
 */
package ch.dorlevan.meltemex.core.heatmaps.tile;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.core.SdkCore;

import app.heatmap.tile.TileOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BlankTile implements TileOptions{

	public ColorMode mode;
	public byte[] blankPng;

	public BlankTile(BlankTile.ColorMode mode) {
		this.mode = mode;
		
		// fully transparent 256x256 PNG
		int[] px = new int[256*256];
		Arrays.fill(px, 0);
	
		Bitmap tempBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		
		tempBitmap.setPixels(px, 0, 256, 0, 0, 256, 256 );
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		blankPng = baos.toByteArray();
		
		try {
			baos.close();
		} catch (IOException e) {
			SdkCore.instance.logManager.defaultTarget.logError(e);
		}
		// Recycled only after the PNG bytes are copied out, since a recycled bitmap can no longer
		// be drawn or compressed.
		tempBitmap.recycle();
	}

	public static enum ColorMode {
		Rgb, Db
	}
	
	public class TileInfo {
		public int tileX;
		public int tileY;
		public int level;
		public int height;
		public int width;
		public float scaleX;
		public float scaleY;
		public float padding;
		public Rect bounds;
	
	}





}
