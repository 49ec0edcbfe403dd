/*
 * Holds the decoded contents of one binary coverage message: a status, an optional error text and
 * a number of blobs. Each blob is a list of rows (Object arrays), with a column-id array and
 * optional per-column multilang flags kept at the same index. BinDataReader fills an instance
 * while parsing and calls checkBlobIndex before writing into any slot; BinDataImporter then reads
 * the first blob. equals compares all of this by content, nested arrays included.
 */
package app.coverage.bindata;

import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.core.heatmaps.coverage.global.bindata.BinDataException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BinData {

	/**
	 * BinDataReader maps wire values 0 to 3 onto these constants itself; the constructor argument
	 * is not stored, so a constant cannot give its number back.
	 */
	public enum Status {
		OK(0),
		NOT_FOUND(1),
		ERROR(2),
		INCOMPLETE_DATA(3);

		Status(int code) {}
	}
	
	public String error;
	public Status status = Status.OK;
	/**
	 * Indexed by blob, with colIds and multilangFlags using the same index for that blob's column
	 * names and flags; all three stay null until a positive blob count has been read.
	 */
	public List<Object[]>[] blobs = null;
	public String[][] colIds = null;
	/**
	 * Marked transient, so Java serialization leaves the flags out.
	 */
	public transient boolean[][] multilangFlags = null;
	
	/**
	 * One BinDataReader per thread, used as the protostuff schema when decoding into this class.
	 */
	public static final ThreadLocal<BinDataReader> reader = new ThreadLocal<BinDataReader>() {
		@Override public BinDataReader initialValue() {
			return new BinDataReader(); }
	};
	
	
	/**
	 * Runs before each slot write and throws when no blob array exists or idx lies outside 0 to
	 * blobs.length - 1; with 2 blobs, idx 2 or -1 fails.
	 */
	@SuppressWarnings("unchecked")
	public final void checkBlobIndex(int idx) throws BinDataException {
		
		if(blobs == null)
			throw new BinDataException("There are no blobs in this BinData");
		
		if(idx < 0 || idx >= blobs.length) {
			throw new BinDataException(CommonUtils.formatUs("BinData number of blobs is %1$d but tried to modify blob #%2$d", blobs.length, idx));
		}
		
	}



	/**
	 * Rows are compared with Arrays.deepEquals, so array values such as String[], long[] and
	 * byte[] compare by content. Column ids and flags are compared per blob after a length check,
	 * and the index loops run over the blob count.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (BinData.class != obj.getClass())
			return false;
		BinData other = (BinData) obj;
		if (error == null) {
			if (other.error != null)
				return false;
		} else if (!error.equals(other.error))
			return false;
		if (status != other.status)
			return false;
		
		int blobCount = blobs != null ? blobs.length : 0;
		
		if (( colIds==null ) != ( other.colIds==null ))
			return false;
		if (colIds != null && other.colIds != null) {
			
			if (colIds.length != other.colIds.length)
				return false;
			
			for (int i = blobCount - 1; i >= 0 ; i--) {
				if (!Arrays.equals(colIds[i], other.colIds[i]))
					return false;
			}
			
		}
		
		if (( multilangFlags==null ) != ( other.multilangFlags==null ))
			return false;
		if (multilangFlags != null && other.multilangFlags != null) {
			
			if (multilangFlags.length != other.multilangFlags.length)
				return false;
			
			for (int i = blobCount - 1; i >= 0 ; i--) {
				if (!Arrays.equals(multilangFlags[i], other.multilangFlags[i]))
					return false;
			}
			
		}
		
		if (( blobs==null ) != ( other.blobs==null ))
			return false;
		if (blobs != null && other.blobs != null) {
			
			if (blobs.length != other.blobs.length)
				return false;
			
			for (int i = blobCount - 1; i >= 0 ; i--) {
				
				List<Object[]> a = blobs[i];
				List<Object[]> b = other.blobs[i];
				
				if ( ( a == null ) != ( b == null ) )
					return false;
				
				if (a != null) {
					
					if (a.size() != b.size())
						return false;
					
					// The sizes already match, so the lockstep walk normally ends on both lists at
					// once; the hasNext check after it catches iterators that disagree with size.
					Iterator<Object[]> i1 = a.iterator(), i2 = b.iterator();
					for (; i1.hasNext() && i2.hasNext(); ) {
						if (!Arrays.deepEquals(i1.next(), i2.next()))
							return false;
					}
					
					if (i1.hasNext() != i2.hasNext())
						return false;
				}
				
			}
			
		}
		
		return true;
	}



	/**
	 * Combines colIds, blobs, error and status with the usual multiply-by-31 scheme;
	 * multilangFlags does not take part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(colIds);
		result = prime * result + Arrays.hashCode(blobs);
		result = prime * result + ((error == null) ? 0 : error.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}



}
