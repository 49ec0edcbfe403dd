/*
 * Pull-parses server resource listings into job and operator records. Both readers walk events
 * from the parser's current position. Each resource start tag at depth 4 opens a record, with its
 * first attribute as the integer ID. Field tags at depth 5 fill that record according to their
 * first attribute, and the record is added at the matching resource end tag. Reading stops at the
 * depth-3 fields end tag or at the end of the document, and field IDs that are not recognized are
 * skipped.
 */
package app.sdk.lib.core.webservice.xml;

import app.core.SdkCore;
import app.call.model.LicenseType;
import app.sdk.lib.core.webservice.JobResource;
import app.sdk.lib.core.webservice.OperatorResource;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceXmlParser {

	public SdkCore app = SdkCore.instance;

	/**
	 * Reads the text of a "value" element and moves to its end tag.
	 *
	 * @return The text of the element, or null if the current tag is not "value".
	 */
	public final String readValue(XmlPullParser xpp) throws IOException, XmlPullParserException {
		if (!xpp.getName().equals("value")) {
			return null;
		}

		// Per the XmlPullParser contract, an empty value element yields an empty string rather
		// than null.
		String result = xpp.nextText();

		if (xpp.getEventType() != XmlPullParser.END_TAG) {
			xpp.nextTag();
		}

		return result;
	}

	/**
	 * @return The list of job resources.
	 */
	public final List<JobResource> readJobResources(XmlPullParser xpp) throws IOException, XmlPullParserException {
		List<JobResource> resources = new LinkedList<>();
		JobResource msg = null;

		// Begins at the current event rather than calling next first, so a resource tag the parser
		// is already on is not missed.
		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("resource") && xpp.getDepth() == 4) {
					msg = new JobResource();
					// The first attribute must parse as an int, otherwise NumberFormatException
					// ends the whole read.
					msg.jobId = Integer.parseInt(xpp.getAttributeValue(0));
				}

				if (xpp.getName().equals("field") && xpp.getDepth() == 5) {
					if (xpp.getAttributeValue(0).equals("lastUpdate")) {
						// nextTag skips whitespace to the child start tag; readValue gives null
						// when that child is not named value.
						xpp.nextTag();
						msg.lastUpdate = this.readValue(xpp);
					}

					else if (xpp.getAttributeValue(0).equals("license")) {
						xpp.nextTag();
						String value = this.readValue(xpp);
						LicenseType license;
						// "passive" or "qoe" map to QoE and "active" or "qos" map to QoS; any
						// other text aborts the whole parse with IllegalStateException.
						if (value.equals("passive") || value.equals("qoe")) {
							license = LicenseType.QoE;
						}

						else if (value.equals("active") || value.equals("qos")) {
							license = LicenseType.QoS;
						}

						else {
							throw new IllegalStateException("Unknown License value " + value);
						}
						msg.license = license;

					}

					else if (xpp.getAttributeValue(0).equals("jobDetailsUrl")) {
						xpp.nextTag();
						msg.jobDetailsUrl = this.readValue(xpp);
					}

				}
			}

			else if (eventType == XmlPullParser.END_TAG) {

				// Clearing msg after adding means a second resource end tag cannot add the same
				// record twice.
				if (xpp.getName().equals("resource") && xpp.getDepth() == 4) {
					if (msg != null) {
						resources.add(msg);
						msg = null;
					}
				}

				else if (xpp.getName().equals("fields") && xpp.getDepth() == 3) {
					// Breaking here leaves the parser on the fields end tag, so whatever follows
					// in the document is left unread.
					break;
				}

			}

		}
		return resources;
	}

	/**
	 * @return The list of operator resources
	 */
	public final List<OperatorResource> readOperatorResources(XmlPullParser xpp) throws IOException, XmlPullParserException {
		List<OperatorResource> resources = new LinkedList<>();
		OperatorResource msg = null;

		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("resource") && xpp.getDepth() == 4) {
					msg = new OperatorResource();
					// The operator ID comes from the first attribute and must parse as an int, the
					// same as job IDs.
					msg.operatorId = Integer.parseInt(xpp.getAttributeValue(0));
				}

				// Uses the same scheme as the job reader: the field's first attribute selects
				// which string to fill from its value child.
				if (xpp.getName().equals("field") && xpp.getDepth() == 5) {
					if (xpp.getAttributeValue(0).equals("operatorDisplayName")) {
						xpp.nextTag();
						msg.operatorDisplayName = this.readValue(xpp);
					}

					else if (xpp.getAttributeValue(0).equals("mcc")) {
						xpp.nextTag();
						msg.mcc = this.readValue(xpp);
					}

					else if (xpp.getAttributeValue(0).equals("mnc")) {
						xpp.nextTag();
						msg.mnc = this.readValue(xpp);
					}

					else if (xpp.getAttributeValue(0).equals("operatorFullName")) {
						xpp.nextTag();
						msg.operatorFullName = this.readValue(xpp);
					}

				}
			}

			else if (eventType == XmlPullParser.END_TAG) {

				if (xpp.getName().equals("resource") && xpp.getDepth() == 4) {
					if (msg != null) {
						resources.add(msg);
						msg = null;
					}
				} else if (xpp.getName().equals("fields") && xpp.getDepth() == 3) {
					break;
				}

			}

		}
		return resources;
	}
}
