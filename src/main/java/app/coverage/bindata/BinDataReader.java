/*
 * Decodes the protobuf wire form of BinData as a read-only protostuff schema, mapping field
 * numbers from fieldTags onto a state machine in mergeFrom. A blob count grows the per-blob
 * arrays. Each later column-count or row-width field then claims the next slot counting down, and
 * the value fields that follow fill the current array from its last index to its first, guarded by
 * nextIndex. Counters and buffers live only in mergeFrom's locals, so no state carries from one
 * message into another.
 */
package app.coverage.bindata;

import ch.dorlevan.meltemex.core.heatmaps.coverage.global.bindata.BinDataException;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.ProtobufException;
import com.dyuproject.protostuff.Schema;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinDataReader implements Schema<BinData> {
	
	/**
	 * Name to wire-number table used by getFieldName and getFieldNumber. Numbers 17 and 22 to 31
	 * have no entry and reach the unknown-field branch.
	 */
	public static final HashMap<String, Integer> fieldTags = new HashMap<String, Integer>();
	static {
		fieldTags.put("_nBlobs", 1);
		fieldTags.put("_status", 2);
		fieldTags.put("_error", 3);
		fieldTags.put("_colIdsNum", 4);
		fieldTags.put("_colIdsVal", 5);
		fieldTags.put("_dataNum", 6);
		fieldTags.put("_dataValStr", 7);
		fieldTags.put("_dataValBool", 8);
		fieldTags.put("_dataValByte", 9);
		fieldTags.put("_dataValShort", 10);
		fieldTags.put("_dataValInt", 11);
		fieldTags.put("_dataValLong", 12);
		fieldTags.put("_dataValFloat", 13);
		fieldTags.put("_dataValDouble", 14);
		fieldTags.put("_dataValTimestamp", 15);
		fieldTags.put("_dataValBigInteger", 16);
		fieldTags.put("_dataValByteArray", 18);
		fieldTags.put("_dataValStrArr", 19);
		fieldTags.put("_dataValStrArrVal", 20);
		fieldTags.put("_dataValStrArrNullVal", 21);
		fieldTags.put("_dataValNull", 32);
		fieldTags.put("_dataValIds", 33);
		fieldTags.put("_dataValIdsVal", 34);
		fieldTags.put("_multilangNum", 35);
		fieldTags.put("_multilangVal", 36);
	}
	
	private static int checkSize(int size) throws ProtobufException {
		if (size < 0)
			throw new ProtobufException("Protocol message contained a negative size.");
		return size;
	}
	
	/**
	 * Turns a count of values still expected into the slot to fill, counting down: with a
	 * 3-element array and remaining 3, values go to 2, then 1, then 0. A null array, nothing
	 * remaining or a count larger than the array throws, so surplus values never overwrite earlier
	 * ones.
	 */
	private static int nextIndex(Object array, int remaining) throws ProtobufException {
		if (array == null || remaining <= 0 || remaining > Array.getLength(array))
			throw new ProtobufException("Protocol message contained more values than announced.");
		return remaining - 1;
	}
	
	
	@Override
	public String getFieldName(int number) {
		for (Map.Entry<String, Integer> entry : fieldTags.entrySet()) {
			if (entry.getValue() == number)
				return entry.getKey();
		}
		return null;
	}
	
	@Override
	public int getFieldNumber(String name) {
		Integer number = fieldTags.get(name);
		// Unknown names map to 0, which no field uses.
		return number != null ? number : 0;
	}
	
	@Override
	public boolean isInitialized(BinData message) {
		// No required fields are checked, so every message counts as initialized.
		return true;
	}
	
	@Override
	public BinData newMessage() {
		return new BinData();
	}
	
	@Override
	public String messageName() {
		return BinData.class.getSimpleName();
	}
	
	@Override
	public String messageFullName() {
		return BinData.class.getName();
	}
	
	@Override
	public Class<? super BinData> typeClass() {
		return BinData.class;
	}
	
	@Override
	public void writeTo(Output output, BinData message) throws IOException {
		// This schema only decodes; any attempt to encode a BinData through it throws.
		throw new UnsupportedOperationException("BinData is read only");
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void mergeFrom(Input input, BinData message) throws IOException {
		
		// Starting at -1 keeps the row-completion test at the loop's end from firing before a row
		// width has been read.
		int remainingValues = -1;
		int remainingItems = -1;
		int valuesPerRow = 0;
		int blobIndex = 0;
		int remainingColumns = 0;
		String[] columnIds = null;
		Object[] row = null;
		int dataBlobIndex = 0;
		String[] stringItems = null;
		long[] idItems = null;
		boolean[] multilangValues = null;
		List<Object[]> rows = null;
		
		while (true) {
			
			// read the next field number; 0 ends the message (or the enclosing group)
			int number = input.readFieldNumber(this);
			
			switch(number) {
				
				case 0:
					return;
				
				case 1: {
					
					// A positive count n prepends n empty slots to blobs, colIds and
					// multilangFlags and moves existing entries up by n. For example, 2 existing
					// blobs and n = 3 give length 5, with the old blobs at 3 and 4.
					blobIndex = input.readInt32();
					
					if(blobIndex > 0) {
						
						if(blobIndex > 0) {
							
							List<Object[]>[] blobs = message.blobs;
							if(blobs != null)
								System.arraycopy(blobs, 0, message.blobs = new List[ blobIndex + blobs.length ], blobIndex, blobs.length);
							else 
								message.blobs = new List[ blobIndex ];
							
							String[][] colIds = message.colIds;
							if(colIds != null)
								System.arraycopy(colIds, 0, message.colIds = new String[ blobIndex + colIds.length ][], blobIndex, colIds.length);
							else 
								message.colIds = new String[ blobIndex ][];
							
							boolean[][] flags = message.multilangFlags;
							if(flags != null)
								System.arraycopy(flags, 0, message.multilangFlags = new boolean[ blobIndex + flags.length ][], blobIndex, flags.length);
							else 
								message.multilangFlags = new boolean[ blobIndex ][];
							
						}
						else {
							message.blobs = null;
							message.colIds = null;
							message.multilangFlags = null; }
						
					}
					
					// Both counters start at n, and column lists and row sets then take slots n-1,
					// n-2 and so on, each counting down on its own.
					dataBlobIndex = blobIndex;
					
					break;
				}
					
				case 2:
					
					// An unknown status number leaves status null rather than failing.
					switch(input.readInt32()) {
						case 0: message.status = BinData.Status.OK; break;
						case 1: message.status = BinData.Status.NOT_FOUND; break;
						case 2: message.status = BinData.Status.ERROR; break;
						case 3: message.status = BinData.Status.INCOMPLETE_DATA; break;
						default: message.status = null; break; }
					
					break;
					
				case 3:
					
					message.error = input.readString();
					
					break;
					
				case 4:
					
					// Each column-count field takes the next lower slot in colIds. A count past
					// slot 0, or one before any blob count, fails checkBlobIndex and is rethrown
					// as IOException.
					remainingColumns = checkSize(input.readInt32());
					columnIds = new String[remainingColumns];
					blobIndex--;
					try {
						message.checkBlobIndex(blobIndex);
						message.colIds[blobIndex] = columnIds;
					} catch (BinDataException e) {
						throw new IOException(e.getMessage(), e);
					}
					
					break;
					
				case 5:
					
					// Column names arrive last first: the first name read lands in the highest
					// index.
					remainingColumns = nextIndex(columnIds, remainingColumns);
					columnIds[remainingColumns] = input.readString();
					
					break;
					
				case 6:
					
					// A width of zero or less still uses up a blob slot but leaves it null and
					// drops the row buffer, so value fields before the next width fail in
					// nextIndex.
					valuesPerRow = input.readInt32();
					
					if(valuesPerRow <= 0) {
						dataBlobIndex--;
						rows = null;
						row = null;
						break; }
					
					// The new row list goes into its slot at once, so rows added later by the
					// completion step appear in message.blobs without a further write.
					rows = new ArrayList<Object[]>();
					row = new Object[valuesPerRow];
					dataBlobIndex--;
					try {
						message.checkBlobIndex(dataBlobIndex);
						message.blobs[dataBlobIndex] = rows;
					} catch (BinDataException e) {
						throw new IOException(e.getMessage(), e);
					}
					remainingValues = valuesPerRow;
					
					break;
					
				case 7:
					
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = input.readString();
					
					break;
					
				case 8:
					
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = input.readBool();
					
					break;
					
				case 9:
					
					remainingValues = nextIndex(row, remainingValues);
					// The int is narrowed by the cast, keeping only its low 8 bits (16 bits for
					// the short below).
					row[remainingValues] = (byte) input.readInt32();
					
					break;
					
				case 10:
					
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = (short) input.readInt32();
					
					break;
					
				case 11:
					
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = input.readInt32();
					
					break;
					
				case 12:
					
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = input.readInt64();
					
					break;
					
				case 13:
					
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = input.readFloat();
					
					break;
					
				case 14:
					
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = input.readDouble();
					
					break;
					
				case 15:
					
					remainingValues = nextIndex(row, remainingValues);
					// The long is taken as milliseconds since the epoch.
					row[remainingValues] = new Timestamp(input.readInt64());
					
					break;
					
				case 16:
					
					remainingValues = nextIndex(row, remainingValues);
					// The bytes are read as a big-endian two's-complement number.
					row[remainingValues] = new BigInteger(input.readByteArray());
					
					break;
					
				case 18:
					
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = input.readByteArray();
					
					break;
					
				case 19:
					
					// The list length is checked before the row slot is taken. The array is stored
					// in the row at once, and items keep filling it through stringItems even after
					// the row itself is complete and added.
					remainingItems = checkSize(input.readInt32());
					remainingValues = nextIndex(row, remainingValues);
					stringItems = new String[remainingItems];
					row[remainingValues] = stringItems;
					
					break;
					
				case 20:
					
					remainingItems = nextIndex(stringItems, remainingItems);
					stringItems[remainingItems] = input.readString();
					
					break;

				case 21:
					
					// The boolean payload is read only to consume it; the item stays null.
					input.readBool();
					remainingItems = nextIndex(stringItems, remainingItems);
					stringItems[remainingItems] = null;
					
					break;
					
				case 32:
					
					// The boolean is consumed the same way, and the value slot is set to null.
					input.readBool();
					remainingValues = nextIndex(row, remainingValues);
					row[remainingValues] = null;
					
					break;
					
				case 33:
					
					// Follows the same scheme as field 19, for arrays of long ids that field 34
					// fills.
					remainingItems = checkSize(input.readInt32());
					remainingValues = nextIndex(row, remainingValues);
					idItems = new long[remainingItems];
					row[remainingValues] = idItems;
					
					break;
					
				case 34:
					
					remainingItems = nextIndex(idItems, remainingItems);
					idItems[remainingItems] = input.readInt64();
					
					break;
					
				case 35:
					
					// Flags attach to the slot of the latest column-count field, because blobIndex
					// is not decremented here, so field 35 must follow its field 4. A bad index is
					// only printed, not thrown, and the flags are then read into an array nothing
					// refers to.
					remainingColumns = checkSize(input.readInt32());
					multilangValues = new boolean[remainingColumns];
					try {
						message.checkBlobIndex(blobIndex);
						message.multilangFlags[blobIndex] = multilangValues;
					} catch (BinDataException e) {
						e.printStackTrace();
					}
					
					break;
					
				case 36:
					
					remainingColumns = nextIndex(multilangValues, remainingColumns);
					multilangValues[remainingColumns] = input.readBool();
					
					break;

				default:
					// Any other number goes to the input's unknown-field handling.
					input.handleUnknownField(number, this);
					break; }
			
			// a row is complete once all of its values were read
			if(remainingValues == 0) {
				// With width 3, the third value brings remainingValues to 0, the row is added and
				// a fresh 3-slot array is started. The test also runs after non-value fields,
				// which leave remainingValues unchanged.
				rows.add(row);
				row = new Object[valuesPerRow];
				remainingValues = valuesPerRow;
			}
			
		}
		
	}
	
}
