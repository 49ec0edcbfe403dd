/*
 * Reads coverage XML through SAX callbacks and turns each resource element into map cells keyed by
 * level, longitude and latitude. Each field element's id and trimmed value text go into a
 * per-resource map. When the resource closes, its sector counts decide which technologies get a
 * row, and its precision picks the 1000, 8000 or 64000 cache. Every row is a square cell from the
 * resource's latitude and longitude, with a normalised dB value and an RGB value parsed from hex.
 * State passes between callbacks through the shared map, text, field id and buffer fields, so the
 * callbacks must arrive in document order from a single parse.
 */
package ch.dorlevan.meltemex.core.heatmaps.tile.xml;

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

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses coverage XML into per-technology and aggregated coverage rows, stored through the DAOs on
 * SdkCore.instance.defaultService.settingsStore.
 */
public class CoverageXmlParser {

	/**
	 * Inner, non-static class, so it is created through a CoverageXmlParser instance. It is handed
	 * to a SAX parser, which calls startDocument first and then the element and character
	 * callbacks below in document order.
	 */
	public class CoverageHandler extends DefaultHandler {
		/**
		 * Non-null only between a resource's start and end tags; the other callbacks use that as
		 * the sign that they are inside a resource.
		 */
		public HashMap<String, String> values;
		/**
		 * text holds the current field's value and is reset to empty at each field start, so a
		 * field without a value element stores nothing; fieldId is the id attribute of the field
		 * being read.
		 */
		public String text, fieldId;
		public StringBuilder textBuffer;
		/**
		 * Read once when the handler is built, so SdkCore.instance must already be set by then;
		 * every cache below is reached through this field.
		 */
		public SdkCore app = SdkCore.instance;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// The buffer is created once per document and reused; it is emptied after each end tag
			// inside a resource.
			textBuffer = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// A new map per resource drops any fields from the previous one. A field outside a
			// resource still updates text and fieldId but is never stored, since endElement
			// ignores tags while values is null.
			if (localName.equals("resource")) {
				values = new HashMap<String, String>();
			} else if (localName.equals("field")) {
				text = "";
				fieldId = attributes.getValue("id");
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			if (values != null) {
				if (localName.equals("value")) {
					// The buffer holds only the characters seen since the previous end tag, so
					// trimming removes the whitespace and line breaks around the number, e.g. "\n
					// 92 " becomes "92".
					text = textBuffer.toString().trim();
				} else if (localName.equals("field")) {
					// Empty values are skipped, so a field whose value is only whitespace leaves
					// no entry; a repeated field id overwrites the earlier value.
					if (text != null && text.length() > 0) {
						values.put(fieldId, text);
					}
				} else if (localName.equals("resource")) {

					// Integer.parseInt throws NumberFormatException for a missing key (null) or
					// non-numeric text, so these six fields are required, and a bad resource
					// aborts the parse from this callback.
					int sec2G = Integer.parseInt(values.get("sec2G"));
					int sec3G = Integer.parseInt(values.get("sec3G"));
					int sec4G = Integer.parseInt(values.get("sec4G"));

					int latitude = Integer.parseInt(values.get("latitude"));
					int longitude = Integer.parseInt(values.get("longitude"));
					int precision = Integer.parseInt(values.get("precision"));

					// level = log2(precision / 500) + 1
					int lvl = (int) ((Math.log((precision / 500)) / Math.log(2)) + 1);
					// precision / 500 is integer division before the log. 1000 gives log2(2)+1 =
					// 2, 8000 gives log2(16)+1 = 5, and 64000 gives log2(128)+1 = 8. A precision
					// under 500 gives log(0), negative infinity, which the int cast turns into
					// Integer.MIN_VALUE. The key joins level, longitude and latitude with dots,
					// e.g. precision 8000 at longitude 680000 and latitude 248000 gives
					// "5.680000.248000".
					String key = CommonUtils.formatUs("%s.%s.%s", lvl,
							longitude, latitude);

					// A row is written for a technology only when its sector count is non-zero;
					// the 3G and 4G blocks below follow the same pattern with their own field
					// names and caches.
					if (sec2G != 0) {
						Double rxLevDB = null;
						// The dB value stays null when the field is absent. Otherwise the stored
						// number is negated, 110 is added, and the sum is divided by 35: 75 gives
						// 1.0, 110 gives 0.0 and 92 gives 18/35, about 0.51. There is no clamping,
						// so 120 gives about -0.29 and 60 about 1.43.
						if (values.get("totalRxLevDB") != null) {
							// scales -110..-75 dB to 0..1
							rxLevDB = ((double) (Integer.parseInt(values
									.get("totalRxLevDB")) * -1) - -110) / 35;
						}
						Integer rxLevRGB = null;
						// The colour is parsed as hex, e.g. "FF0000" gives 16711680. Eight-digit
						// values above 7FFFFFFF throw NumberFormatException, because parseInt does
						// not wrap them to negative ints.
						if (values.get("totalRxLevDBRGB") != null) {
							rxLevRGB = Integer.parseInt(
									values.get("totalRxLevDBRGB"), 16);
						}
						// Only precisions 1000, 8000 and 64000 have a cache. Any other precision
						// matches no case, so this technology's cell is dropped even though the
						// key was already built.
						switch (precision) {
						case 1000:
							// Each case takes a new entity from its cache and sets the key and a
							// square cell of side precision whose bottom-left corner is the
							// latitude and longitude, e.g. latitude 248000 with precision 1000
							// gives top 249000. It then calls stage and remove on the same cache,
							// in that order.
							CoverageGlobal2g1000 global2g1000 = app.defaultService.settingsStore.coverageGlobal2g1000Cache
									.newEntity();
							global2g1000.setKey(key);
							global2g1000.setBottom(latitude);
							global2g1000.setLeft(longitude);
							global2g1000.setTop(latitude + precision);
							global2g1000.setRight(longitude + precision);
							global2g1000.setDbValue(rxLevDB);
							global2g1000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal2g1000Cache
									.stage(global2g1000);
							app.defaultService.settingsStore.coverageGlobal2g1000Cache
									.remove(global2g1000);
							break;
						case 8000:
							CoverageGlobal2g8000 global2g8000 = app.defaultService.settingsStore.coverageGlobal2g8000Cache
									.newEntity();
							global2g8000.setKey(key);
							global2g8000.setBottom(latitude);
							global2g8000.setLeft(longitude);
							global2g8000.setTop(latitude + precision);
							global2g8000.setRight(longitude + precision);
							global2g8000.setDbValue(rxLevDB);
							global2g8000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal2g8000Cache
									.stage(global2g8000);
							app.defaultService.settingsStore.coverageGlobal2g8000Cache
									.remove(global2g8000);
							break;
						case 64000:
							CoverageGlobal2g64000 global2g64000 = app.defaultService.settingsStore.coverageGlobal2g64000Cache
									.newEntity();
							global2g64000.setKey(key);
							global2g64000.setBottom(latitude);
							global2g64000.setLeft(longitude);
							global2g64000.setTop(latitude + precision);
							global2g64000.setRight(longitude + precision);
							global2g64000.setDbValue(rxLevDB);
							global2g64000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal2g64000Cache
									.stage(global2g64000);
							app.defaultService.settingsStore.coverageGlobal2g64000Cache
									.remove(global2g64000);
							break;

						}
					}

					if (sec3G != 0) {
						Double rxLevDB = null;
						// 3G reads the RSCP fields and uses the same scaling (negate, add 110,
						// divide by 35) and hex colour parsing as 2G.
						if (values.get("totalRSCPDB") != null) {
							rxLevDB = ((double) (Integer.parseInt(values
									.get("totalRSCPDB")) * -1) - -110) / 35;
						}
						Integer rxLevRGB = null;
						if (values.get("totalRSCPDBRGB") != null) {
							rxLevRGB = Integer.parseInt(
									values.get("totalRSCPDBRGB"), 16);
						}
						switch (precision) {
						case 1000:
							CoverageGlobal3g1000 global3g1000 = app.defaultService.settingsStore.coverageGlobal3g1000Cache
									.newEntity();
							global3g1000.setKey(key);
							global3g1000.setBottom(latitude);
							global3g1000.setLeft(longitude);
							global3g1000.setTop(latitude + precision);
							global3g1000.setRight(longitude + precision);
							global3g1000.setDbValue(rxLevDB);
							global3g1000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal3g1000Cache
									.stage(global3g1000);
							app.defaultService.settingsStore.coverageGlobal3g1000Cache
									.remove(global3g1000);
							break;
						case 8000:
							CoverageGlobal3g8000 global3g8000 = app.defaultService.settingsStore.coverageGlobal3g8000Cache
									.newEntity();
							global3g8000.setKey(key);
							global3g8000.setBottom(latitude);
							global3g8000.setLeft(longitude);
							global3g8000.setTop(latitude + precision);
							global3g8000.setRight(longitude + precision);
							global3g8000.setDbValue(rxLevDB);
							global3g8000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal3g8000Cache
									.stage(global3g8000);
							app.defaultService.settingsStore.coverageGlobal3g8000Cache
									.remove(global3g8000);
							break;
						case 64000:
							CoverageGlobal3g64000 global3g64000 = app.defaultService.settingsStore.coverageGlobal3g64000Cache
									.newEntity();
							global3g64000.setKey(key);
							global3g64000.setBottom(latitude);
							global3g64000.setLeft(longitude);
							global3g64000.setTop(latitude + precision);
							global3g64000.setRight(longitude + precision);
							global3g64000.setDbValue(rxLevDB);
							global3g64000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal3g64000Cache
									.stage(global3g64000);
							app.defaultService.settingsStore.coverageGlobal3g64000Cache
									.remove(global3g64000);
							break;

						}
					}

					if (sec4G != 0) {
						Double rxLevDB = null;
						// 4G reads the RSRP fields, scaled and parsed the same way.
						if (values.get("totalRSRPDB") != null) {
							rxLevDB = ((double) (Integer.parseInt(values
									.get("totalRSRPDB")) * -1) - -110) / 35;
						}
						Integer rxLevRGB = null;
						if (values.get("totalRSRPDBRGB") != null) {
							rxLevRGB = Integer.parseInt(
									values.get("totalRSRPDBRGB"), 16);
						}
						switch (precision) {
						case 1000:
							CoverageGlobal4g1000 global4g1000 = app.defaultService.settingsStore.coverageGlobal4g1000Cache
									.newEntity();
							global4g1000.setKey(key);
							global4g1000.setBottom(latitude);
							global4g1000.setLeft(longitude);
							global4g1000.setTop(latitude + precision);
							global4g1000.setRight(longitude + precision);
							global4g1000.setDbValue(rxLevDB);
							global4g1000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal4g1000Cache
									.stage(global4g1000);
							app.defaultService.settingsStore.coverageGlobal4g1000Cache
									.remove(global4g1000);
							break;
						case 8000:
							CoverageGlobal4g8000 global4g8000 = app.defaultService.settingsStore.coverageGlobal4g8000Cache
									.newEntity();
							global4g8000.setKey(key);
							global4g8000.setBottom(latitude);
							global4g8000.setLeft(longitude);
							global4g8000.setTop(latitude + precision);
							global4g8000.setRight(longitude + precision);
							global4g8000.setDbValue(rxLevDB);
							global4g8000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal4g8000Cache
									.stage(global4g8000);
							app.defaultService.settingsStore.coverageGlobal4g8000Cache
									.remove(global4g8000);
							break;
						case 64000:
							CoverageGlobal4g64000 global4g64000 = app.defaultService.settingsStore.coverageGlobal4g64000Cache
									.newEntity();
							global4g64000.setKey(key);
							global4g64000.setBottom(latitude);
							global4g64000.setLeft(longitude);
							global4g64000.setTop(latitude + precision);
							global4g64000.setRight(longitude + precision);
							global4g64000.setDbValue(rxLevDB);
							global4g64000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobal4g64000Cache
									.stage(global4g64000);
							app.defaultService.settingsStore.coverageGlobal4g64000Cache
									.remove(global4g64000);
							break;

						}
					}

					// The aggregated row uses the totalDB fields and is written when the three
					// counts sum to non-zero, e.g. counts 2, 0, 0 give 2. It goes to the
					// aggregated cache for the same precision.
					if (sec2G + sec3G + sec4G != 0) {
						Double rxLevDB = null;
						if (values.get("totalDB") != null) {
							rxLevDB = ((double) (Integer.parseInt(values
									.get("totalDB")) * -1) - -110) / 35;
						}
						Integer rxLevRGB = null;
						if (values.get("totalDBRGB") != null) {
							rxLevRGB = Integer.parseInt(
									values.get("totalDBRGB"), 16);
						}
						switch (precision) {
						case 1000:
							CoverageGlobalAggregated1000 global1000 = app.defaultService.settingsStore.coverageGlobalAggregated1000Cache
									.newEntity();
							global1000.setKey(key);
							global1000.setBottom(latitude);
							global1000.setLeft(longitude);
							global1000.setTop(latitude + precision);
							global1000.setRight(longitude + precision);
							global1000.setDbValue(rxLevDB);
							global1000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobalAggregated1000Cache
									.stage(global1000);
							app.defaultService.settingsStore.coverageGlobalAggregated1000Cache
									.remove(global1000);
							break;
						case 8000:
							CoverageGlobalAggregated8000 global8000 = app.defaultService.settingsStore.coverageGlobalAggregated8000Cache
									.newEntity();
							global8000.setKey(key);
							global8000.setBottom(latitude);
							global8000.setLeft(longitude);
							global8000.setTop(latitude + precision);
							global8000.setRight(longitude + precision);
							global8000.setDbValue(rxLevDB);
							global8000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobalAggregated8000Cache
									.stage(global8000);
							app.defaultService.settingsStore.coverageGlobalAggregated8000Cache
									.remove(global8000);
							break;
						case 64000:
							CoverageGlobalAggregated64000 global64000 = app.defaultService.settingsStore.coverageGlobalAggregated64000Cache
									.newEntity();
							global64000.setKey(key);
							global64000.setBottom(latitude);
							global64000.setLeft(longitude);
							global64000.setTop(latitude + precision);
							global64000.setRight(longitude + precision);
							global64000.setDbValue(rxLevDB);
							global64000.setRGBValue(rxLevRGB);
							app.defaultService.settingsStore.coverageGlobalAggregated64000Cache
									.stage(global64000);
							app.defaultService.settingsStore.coverageGlobalAggregated64000Cache
									.remove(global64000);
							break;

						}
					}

					// Clearing the map marks the end of the resource, so tags and text up to the
					// next resource start are ignored.
					values = null;
				}
				// Emptying the buffer after every end tag inside a resource limits each value's
				// text to what came after the previous tag; this also runs right after a resource
				// closes.
				textBuffer.setLength(0);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Text is buffered only inside a resource. SAX may deliver one value in several
			// chunks, so each chunk is appended to the buffer rather than replacing it.
			if (values != null) {
				textBuffer.append(ch, start, length);
			}
		}

	}

}
