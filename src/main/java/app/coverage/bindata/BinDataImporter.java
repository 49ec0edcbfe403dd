/*
 * Decodes one protobuf-encoded coverage stream into a BinData and turns each row of its first blob
 * into coverage cell entities. Decoding uses the thread's BinDataReader as schema and a per-thread
 * LinkedBuffer. A read failure prints its stack trace and ends the call before anything is
 * written. Each row becomes a column-name to text map, and rows lacking any of six required fields
 * are skipped. For 2G, 3G and 4G when their sec value is non-zero, and for an aggregate, one
 * entity is built for the matching precision grid and handed to the settings store.
 */
package app.coverage.bindata;

import app.analytics.CommonUtils;
import app.core.SdkCore;

import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal2g1000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal2g64000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal2g8000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal3g1000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal3g64000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal3g8000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal4g1000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal4g64000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobal4g8000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobalAggregated1000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobalAggregated64000;
import ch.dorlevan.meltemex.core.persistence.coverageentities.CoverageGlobalAggregated8000;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtobufIOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BinDataImporter {

	/**
	 * One 4096-byte buffer per thread, reused by every import on that thread instead of being
	 * allocated per call; threads never share one.
	 */
	public static final ThreadLocal<LinkedBuffer> bufferPool = new ThreadLocal<LinkedBuffer>() {
		@Override public LinkedBuffer initialValue() {
			return LinkedBuffer.allocate(4096); }
	};
	/**
	 * Taken from the shared SdkCore instance when the importer is created; every entity cache is
	 * reached through its defaultService.settingsStore.
	 */
	public SdkCore config = SdkCore.instance;

	public void importCoverage(InputStream stream) {
			
		BinData blob;

		try {
			
			// Creating the target object is kept apart from decoding; an exception here prints its
			// trace and returns without touching the stream.
			blob = new BinData();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return;
			
		}
		
		LinkedBuffer buf = null;
		
		try {
			
			final BinDataReader binDataReader = BinData.reader.get();
			buf = bufferPool.get();
			
			// Fills blob field by field through BinDataReader.mergeFrom; a malformed message
			// surfaces as IOException and stops the import before any entity is created.
			ProtobufIOUtil.mergeFrom(stream, blob, binDataReader, buf);
		
		} catch (IOException e) {
			
			e.printStackTrace();
			return;
			
		}

		// A stream that never announced a positive blob count leaves blobs null, so dataNr is 0
		// and nothing is imported.
		final int dataNr = blob.blobs != null ? blob.blobs.length : 0;
				
		if (dataNr > 0) {
			
			// Only colIds[0] and blobs[0] are used. Because BinDataReader fills slots from the
			// highest index down, index 0 is the slot it fills last after a blob count.
			String[] cols = null;
			
			if(blob.colIds != null && blob.colIds.length > 0)
				cols = blob.colIds[0];

			int rowCount = 0;
				
			if (blob.blobs != null && blob.blobs.length > 0 && blob.blobs[0] != null)
				rowCount = blob.blobs[0].size();

			// The number of column names limits how many values of a row are read. A row longer
			// than cols loses its extra values, and a shorter row leaves its later columns absent
			// from the map.
			int size = cols != null ? cols.length : 0;
				
			for(int j = 0; j < rowCount; j++) {
				
				Object[] rowObject = null;
				
				// When blobs[0] is null, rowCount is 0 and the loop never runs; otherwise
				// rowObject is set for every j below rowCount.
				if(j >= 0 && blob.blobs != null && blob.blobs.length > 0 && blob.blobs[0] != null && blob.blobs[0].size() > j) {
					rowObject = blob.blobs[0].get(j);
				}
				
				// A fresh map per row, so values from an earlier row never fill gaps in this one.
				final HashMap<String, String> fields = new HashMap<String, String>();
					
				final int columnCount = rowObject != null ? Math.min(size, rowObject.length) : 0;
					
				for(int i = 0; i < columnCount; i++) {
					
					if (rowObject[i] != null) {
							
						// Any value type is turned into text with toString. An empty string counts
						// as missing, so a required column holding one makes the row fail the
						// check below.
						final String value = rowObject[i].toString();
							
						if(value.length() > 0)
							fields.put(cols[i], value);
							
					}
					
				}
					
				// A row must carry all six keys to be imported; otherwise it is skipped without
				// any message.
				if (fields.get("sec2G") == null || fields.get("sec3G") == null || fields.get("sec4G") == null
						|| fields.get("latitude") == null || fields.get("longitude") == null || fields.get("precision") == null)
					continue;
					
				// These values must be decimal integers. Anything else throws
				// NumberFormatException, which is not caught here, so it ends the whole import
				// while entities from earlier rows stay written.
				int sec2g = Integer.parseInt(fields.get("sec2G"));
				int sec3g = Integer.parseInt(fields.get("sec3G"));
				int sec4g = Integer.parseInt(fields.get("sec4G"));
					
				int latitude = Integer.parseInt(fields.get("latitude"));
				int longitude = Integer.parseInt(fields.get("longitude"));
				int precision = Integer.parseInt(fields.get("precision"));
					
				// Zoom level from precision, with integer division before the logarithm: precision
				// 1000 gives 1000/500 = 2, log2(2) = 1, plus 1 = level 2. A precision below 500
				// divides to 0, whose logarithm is negative infinity, and the int cast then yields
				// Integer.MIN_VALUE.
				int level = (int) ((Math.log(precision/500) / Math.log(2) + 1));
					
				// The %s.%s.%s pattern joins level, longitude and latitude with dots. The same key
				// is used by every entity built for this row.
				String key = CommonUtils.formatUs("%s.%s.%s", level, longitude, latitude);
			
				// A zero sec2G means the row has no 2G cell; any non-zero value, negative
				// included, builds one.
				if (sec2g != 0) {
						
					// The raw level maps to (110 - raw) / 35: raw 75 gives 35 / 35 = 1.0 and raw
					// 110 gives 0.0, while a missing field gives null. The RGB text is parsed as
					// hexadecimal, so FF0000 becomes 16711680, and text above 7FFFFFFF throws
					// NumberFormatException.
					Double total2gRxLevDB = (fields.get("totalRxLevDB") == null ? null : ((double) (Integer.parseInt(fields.get("totalRxLevDB")) * -1) - -110) / 35);
					Integer total2gRxLevDBRGB = (fields.get("totalRxLevDBRGB") == null ? null : Integer.parseInt(fields.get("totalRxLevDBRGB"), 16));
					CoverageGlobal2g1000 coverage2g1000 = null;
					CoverageGlobal2g8000 coverage2g8000 = null;
					CoverageGlobal2g64000 coverage2g64000 = null;
						
					// Only precisions 1000, 8000 and 64000 have an entity type. Any other
					// precision writes nothing for this technology, even though the key was
					// computed.
					switch (precision) {
					
						case 1000:
							// The cell spans precision units from its lower-left corner: latitude
							// 47000 with precision 1000 gives bottom 47000 and top 48000, and
							// longitude sets left and right the same way. Every branch sets all
							// fields, then calls prepare, then stage.
							coverage2g1000 = config.defaultService.settingsStore.coverageGlobal2g1000Cache.newEntity();
							coverage2g1000.setKey(key);
							coverage2g1000.setBottom(latitude);
							coverage2g1000.setLeft(longitude);
							coverage2g1000.setTop(latitude + precision);
							coverage2g1000.setRight(longitude + precision);
							coverage2g1000.setDbValue(total2gRxLevDB);
							coverage2g1000.setRGBValue(total2gRxLevDBRGB);
							config.defaultService.settingsStore.coverageGlobal2g1000Cache.prepare(coverage2g1000);
							config.defaultService.settingsStore.coverageGlobal2g1000Cache.stage(coverage2g1000);
							break;
							
						case 8000:
							coverage2g8000 = config.defaultService.settingsStore.coverageGlobal2g8000Cache.newEntity();
							coverage2g8000.setKey(key);
							coverage2g8000.setBottom(latitude);
							coverage2g8000.setLeft(longitude);
							coverage2g8000.setTop(latitude + precision);
							coverage2g8000.setRight(longitude + precision);
							coverage2g8000.setDbValue(total2gRxLevDB);
							coverage2g8000.setRGBValue(total2gRxLevDBRGB);
							config.defaultService.settingsStore.coverageGlobal2g8000Cache.prepare(coverage2g8000);
							config.defaultService.settingsStore.coverageGlobal2g8000Cache.stage(coverage2g8000);
							break;
							
						case 64000:
							coverage2g64000 = config.defaultService.settingsStore.coverageGlobal2g64000Cache.newEntity();
							coverage2g64000.setKey(key);
							coverage2g64000.setBottom(latitude);
							coverage2g64000.setLeft(longitude);
							coverage2g64000.setTop(latitude + precision);
							coverage2g64000.setRight(longitude + precision);
							coverage2g64000.setDbValue(total2gRxLevDB);
							coverage2g64000.setRGBValue(total2gRxLevDBRGB);
							config.defaultService.settingsStore.coverageGlobal2g64000Cache.prepare(coverage2g64000);
							config.defaultService.settingsStore.coverageGlobal2g64000Cache.stage(coverage2g64000);
							break;
							
					}
						
				}
					
				// Follows the same rules as the 2G block, reading the totalRSCPDB columns into the
				// 3G caches.
				if (sec3g != 0) {
						
					Double total3gRscpDB = (fields.get("totalRSCPDB") == null ? null : ((double) (Integer.parseInt(fields.get("totalRSCPDB")) * -1) - -110 ) / 35);
					Integer total3gRscpDBRGB = (fields.get("totalRSCPDBRGB") == null ? null : Integer.parseInt(fields.get("totalRSCPDBRGB"), 16));
					CoverageGlobal3g1000 coverage3g1000 = null;
					CoverageGlobal3g8000 coverage3g8000 = null;
					CoverageGlobal3g64000 coverage3g64000 = null;
						
					switch (precision) {
					
						case 1000:
							coverage3g1000 = config.defaultService.settingsStore.coverageGlobal3g1000Cache.newEntity();
							coverage3g1000.setKey(key);
							coverage3g1000.setBottom(latitude);
							coverage3g1000.setLeft(longitude);
							coverage3g1000.setTop(latitude + precision);
							coverage3g1000.setRight(longitude + precision);
							coverage3g1000.setDbValue(total3gRscpDB);
							coverage3g1000.setRGBValue(total3gRscpDBRGB);
							config.defaultService.settingsStore.coverageGlobal3g1000Cache.prepare(coverage3g1000);
							config.defaultService.settingsStore.coverageGlobal3g1000Cache.stage(coverage3g1000);
							break;
							
						case 8000:
							coverage3g8000 = config.defaultService.settingsStore.coverageGlobal3g8000Cache.newEntity();
							coverage3g8000.setKey(key);
							coverage3g8000.setBottom(latitude);
							coverage3g8000.setLeft(longitude);
							coverage3g8000.setTop(latitude + precision);
							coverage3g8000.setRight(longitude + precision);
							coverage3g8000.setDbValue(total3gRscpDB);
							coverage3g8000.setRGBValue(total3gRscpDBRGB);
							config.defaultService.settingsStore.coverageGlobal3g8000Cache.prepare(coverage3g8000);
							config.defaultService.settingsStore.coverageGlobal3g8000Cache.stage(coverage3g8000);
							break;
							
						case 64000:
							coverage3g64000 = config.defaultService.settingsStore.coverageGlobal3g64000Cache.newEntity();
							coverage3g64000.setKey(key);
							coverage3g64000.setBottom(latitude);
							coverage3g64000.setLeft(longitude);
							coverage3g64000.setTop(latitude + precision);
							coverage3g64000.setRight(longitude + precision);
							coverage3g64000.setDbValue(total3gRscpDB);
							coverage3g64000.setRGBValue(total3gRscpDBRGB);
							config.defaultService.settingsStore.coverageGlobal3g64000Cache.prepare(coverage3g64000);
							config.defaultService.settingsStore.coverageGlobal3g64000Cache.stage(coverage3g64000);
							break;
							
					}
						
				}
					
				// Follows the same rules again for 4G, with the totalRSRPDB columns.
				if (sec4g != 0) {
						
					Double total4gRsrpDB = (fields.get("totalRSRPDB") == null ? null : ((double) (Integer.parseInt(fields.get("totalRSRPDB")) * -1) - -110  ) / 35);
					Integer total4gRsrpDBRGB = (fields.get("totalRSRPDBRGB") == null ? null : Integer.parseInt(fields.get("totalRSRPDBRGB"), 16));
					CoverageGlobal4g1000 coverage4g1000 = null;
					CoverageGlobal4g8000 coverage4g8000 = null;
					CoverageGlobal4g64000 coverage4g64000 = null;
						
					switch (precision) {
					
						case 1000:
							coverage4g1000 = config.defaultService.settingsStore.coverageGlobal4g1000Cache.newEntity();
							coverage4g1000.setKey(key);
							coverage4g1000.setBottom(latitude);
							coverage4g1000.setLeft(longitude);
							coverage4g1000.setTop(latitude + precision);
							coverage4g1000.setRight(longitude + precision);
							coverage4g1000.setDbValue(total4gRsrpDB);
							coverage4g1000.setRGBValue(total4gRsrpDBRGB);
							config.defaultService.settingsStore.coverageGlobal4g1000Cache.prepare(coverage4g1000);
							config.defaultService.settingsStore.coverageGlobal4g1000Cache.stage(coverage4g1000);
							break;
							
						case 8000:
							coverage4g8000 = config.defaultService.settingsStore.coverageGlobal4g8000Cache.newEntity();
							coverage4g8000.setKey(key);
							coverage4g8000.setBottom(latitude);
							coverage4g8000.setLeft(longitude);
							coverage4g8000.setTop(latitude + precision);
							coverage4g8000.setRight(longitude + precision);
							coverage4g8000.setDbValue(total4gRsrpDB);
							coverage4g8000.setRGBValue(total4gRsrpDBRGB);
							config.defaultService.settingsStore.coverageGlobal4g8000Cache.prepare(coverage4g8000);
							config.defaultService.settingsStore.coverageGlobal4g8000Cache.stage(coverage4g8000);
							break;
							
						case 64000:
							coverage4g64000 = config.defaultService.settingsStore.coverageGlobal4g64000Cache.newEntity();
							coverage4g64000.setKey(key);
							coverage4g64000.setBottom(latitude);
							coverage4g64000.setLeft(longitude);
							coverage4g64000.setTop(latitude + precision);
							coverage4g64000.setRight(longitude + precision);	
							coverage4g64000.setDbValue(total4gRsrpDB);	
							coverage4g64000.setRGBValue(total4gRsrpDBRGB);
							config.defaultService.settingsStore.coverageGlobal4g64000Cache.prepare(coverage4g64000);
							config.defaultService.settingsStore.coverageGlobal4g64000Cache.stage(coverage4g64000);
							break;
							
					}
						
				}
			
				// The aggregate depends on the sum of the three sec values, so a row with only one
				// technology present still gets one. Values that cancel out to zero skip it.
				if (sec2g + sec3g + sec4g != 0) {
						
					// Uses the same (110 - raw) / 35 scaling and hexadecimal RGB parsing as the
					// per-technology blocks, applied to the totalDB columns.
					Double totalDB = (fields.get("totalDB") == null ? null : ((double) (Integer.parseInt(fields.get("totalDB")) * -1) - -110) / 35);
					Integer totalDBRGB = (fields.get("totalDBRGB") == null ? null : Integer.parseInt(fields.get("totalDBRGB"), 16));
					CoverageGlobalAggregated1000 coverageAggregated1000 = null;
					CoverageGlobalAggregated8000 coverageAggregated8000 = null;
					CoverageGlobalAggregated64000 coverageAggregated64000 = null;
						
					switch (precision) {
					
						case 1000:
							// Aggregated entities come from create and go to save, where
							// per-technology ones use newEntity and stage. In both, prepare sits
							// between setting the fields and the store call.
							coverageAggregated1000 = config.defaultService.settingsStore.aggregated1000.create();
							coverageAggregated1000.setKey(key);
							coverageAggregated1000.setBottom(latitude);
							coverageAggregated1000.setLeft(longitude);
							coverageAggregated1000.setTop(latitude + precision);
							coverageAggregated1000.setRight(longitude + precision);
							coverageAggregated1000.setDbValue(totalDB);
							coverageAggregated1000.setRGBValue(totalDBRGB);
							config.defaultService.settingsStore.aggregated1000.prepare(coverageAggregated1000);
							config.defaultService.settingsStore.aggregated1000.save(coverageAggregated1000);
							break;
							
						case 8000:
							coverageAggregated8000 = config.defaultService.settingsStore.aggregated8000.create();
							coverageAggregated8000.setKey(key);
							coverageAggregated8000.setBottom(latitude);
							coverageAggregated8000.setLeft(longitude);
							coverageAggregated8000.setTop(latitude + precision);
							coverageAggregated8000.setRight(longitude + precision);
							coverageAggregated8000.setDbValue(totalDB);
							coverageAggregated8000.setRGBValue(totalDBRGB);
							config.defaultService.settingsStore.aggregated8000.prepare(coverageAggregated8000);
							config.defaultService.settingsStore.aggregated8000.save(coverageAggregated8000);
							break;
							
						case 64000:
							coverageAggregated64000 = config.defaultService.settingsStore.aggregated64000.create();
							coverageAggregated64000.setKey(key);
							coverageAggregated64000.setBottom(latitude);
							coverageAggregated64000.setLeft(longitude);
							coverageAggregated64000.setTop(latitude + precision);
							coverageAggregated64000.setRight(longitude + precision);
							coverageAggregated64000.setDbValue(totalDB);
							coverageAggregated64000.setRGBValue(totalDBRGB);
							config.defaultService.settingsStore.aggregated64000.prepare(coverageAggregated64000);
							config.defaultService.settingsStore.aggregated64000.save(coverageAggregated64000);
							break;
							
					}
					
				}
					
			}
			
		}
		
	}

}
