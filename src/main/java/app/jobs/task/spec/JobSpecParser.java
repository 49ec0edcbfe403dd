/*
 * Turns an XML job definition into a tree of task specs by walking an XmlPullParser event by
 * event. parseSpec wraps the text in a parser and hands it to readSpec. readSpec builds the root
 * chain ResourceSpec, LoopSpec, NamedSpec and GroupSpec up front, then fills it in as matching
 * tags appear. Elements are picked out by tag name, nesting depth and the value of their first
 * attribute, and each field's content is read through readValue, readInteger or readLong, which
 * all move the shared parser cursor. Inside the activeTasks block each resource yields one task
 * spec, wrapped in a LoopSpec and sometimes in an extra wrapper, and the resulting list is sorted
 * before it becomes the group's children.
 */
package app.jobs.task.spec;

import app.call.model.CallDirection;
import app.call.model.NetDirection;
import app.log.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

/**
 * Keeps no parse state of its own besides the logger. All position state lives in the
 * XmlPullParser passed in, so each helper's contract is about which tag it leaves that cursor on
 * before the caller's next call to next().
 */
public class JobSpecParser {
    /**
     * Used to report failures in parseSpec, to log unknown direction values and to log the
     * technology name. It is public and can be reassigned, and a null here makes those calls throw
     * NullPointerException.
     */
    public Logger logger = null;

    public JobSpecParser(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Parse / read helpers.
     *
     * @param parser     Parser.
     * @param defValue   Default value.
     * @return Value.
     * @throws IOException
     * @throws XmlPullParserException
     */
    public final Integer readInteger(XmlPullParser parser, Integer defValue) throws IOException, XmlPullParserException {
        // Starts as null so that a failed parse falls through to defValue below.
        Integer value = null;

        try {
            // Integer.parseInt throws NumberFormatException for null as well as for bad text. So a
            // missing value element and text such as "abc" both end in defValue, while "42" gives
            // 42.
            value = Integer.parseInt(readValue(parser));
        } catch (NumberFormatException ex) {
            // no op.
        }

        value = (value != null ? value : defValue); // return the default value if required.
        return value;
    }

    /**
     * Reads the same way as readInteger but uses Long.parseLong, so values past the int range,
     * such as 5000000000, still parse.
     */
    public final Long readLong(XmlPullParser parser, Long defValue) throws IOException, XmlPullParserException {
        Long value = null;

        try {
            value = Long.parseLong(readValue(parser));
        } catch (NumberFormatException ex) {
            // no op.
        }

        // defValue is ignored: a missing or invalid value gives null.
        return value;
    }

    /**
     * Expects the cursor on a field start tag whose next tag is a value element. It returns that
     * element's text and leaves the cursor on the value end tag.
     */
    public final String readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextTag skips only whitespace; any other text before the next tag makes it throw
        // XmlPullParserException.
        parser.nextTag();
        // If the next tag is anything else, such as the field's own end tag when the field is
        // empty, the cursor stays on that tag and null comes back. readInteger and readLong turn
        // that null into their fallback.
        if (!parser.getName().equals("value")) return null;

        // read the value text node.
        String value = parser.nextText();

        // move to the end tag if nextText() did not.
        if (parser.getEventType() != END_TAG)
            parser.nextTag(); // value end tag.

        return value;
    }

    /**
     * Parse a specification from the given xml text.
     *
     * @param xml      XML text to parse.
     * @return ResourceSpec, containing the definitions of the whole xml.
     */
    public ResourceSpec parseSpec(String xml) {
        try {
            // A new factory and parser are made on each call, so calls share no parser state.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns local names without a prefix, which is
            // what the tag-name comparisons in readSpec match against.
            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();
            StringReader inpStream = new StringReader(xml);

            parser.setInput(inpStream);
            // setInput leaves the parser on START_DOCUMENT, and readSpec begins its walk from that
            // event.
            return readSpec(parser);

        } catch (Exception ex) {
            // Any failure is logged and rethrown unchecked, so callers get a RuntimeException that
            // wraps the cause and no partial spec. This covers a non-numeric resource attribute or
            // an IllegalArgumentException for an unknown direction.
            logger.logError(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Walks from the parser's current event until END_DOCUMENT, so the cursor must sit at or
     * before the elements it looks for.
     */
    public final ResourceSpec readSpec(XmlPullParser parser) throws IOException, XmlPullParserException {
        // root of the spec tree: ResourceSpec -> LoopSpec -> NamedSpec -> GroupSpec.
        ResourceSpec spec = new ResourceSpec();
        // The cycle loop's repetitions and interval come only from the testCycles and
        // timeBetweenCycles fields, and both stay null if those fields are absent.
        LoopSpec cycleLoop = new LoopSpec(); spec.groupSpec = cycleLoop;
        NamedSpec namedSpec = new NamedSpec(); cycleLoop.child = namedSpec;
        // taskGroup.children stays unset unless an activeTasks block is found.
        GroupSpec taskGroup = new GroupSpec(); namedSpec.group = taskGroup;

        // One pass over all events. The nested loops below move the same parser and stop on an end
        // tag, and the next() call at the bottom of this loop steps past that tag.
        int eventType = parser.getEventType();
        while (eventType != END_DOCUMENT) {
            String tagName = null;

            switch (eventType) {
                case START_TAG:
                    tagName = parser.getName();
                    // Depth is 1 at the root element, so depth 2 is a direct child of the root.
                    // The first attribute must be an integer, or parseInt throws and the whole
                    // parse fails.
                    if (tagName.equals("resource") && parser.getDepth() == 2) {
                        spec.resourceType = Integer.parseInt(parser.getAttributeValue(0));
                    }
                    else if (tagName.equals("field") && parser.getDepth() == 3 && parser.getAttributeCount() > 0) {
                        // get the name of the field that has just been started.
                        final String attrVal = parser.getAttributeValue(0);

                        // Fields are told apart by the value of their first attribute, whatever
                        // that attribute is called. Unknown names match nothing here, and the
                        // outer loop passes over their content.
                        if (attrVal.equals("name")) {
                            spec.name = readValue(parser);
                        }
                        else if (attrVal.equals("idLoggingProfile")) {
                            // The result is discarded; the call only moves the cursor past the
                            // value element.
                            readInteger(parser, null);
                        }
                        else if (attrVal.equals("triggerConditions")) {
                            spec.triggerConditions = readValue(parser);
                        }
                        else if (attrVal.equals("testTimeout")) {
                            // An empty or non-numeric value gives 0. If the field is absent, the
                            // check just before the return also sets 0.
                            spec.timeout = readInteger(parser, 0);
                        }
                        else if (attrVal.equals("testCycles")) {
                            // A missing or non-numeric value gives 0 repetitions.
                            cycleLoop.repetitions = readInteger(parser, 0);
                            // namedSpec.timeout is set only when testCycles appears; otherwise it
                            // stays null.
                            namedSpec.timeout = 0;
                        }
                        else if (attrVal.equals("timeBetweenCycles")) {
                            cycleLoop.timeBetweenRepetitions = readInteger(parser, 0);
                        }
                        else if (attrVal.equals("startPassiveSession")) {
                            Boolean bool = false;
                            try {
                                // Boolean.parseBoolean is true only for "true" in any case. Values
                                // such as "yes" or "1", and a null from a missing value element,
                                // all give false.
                                bool = Boolean.parseBoolean(readValue(parser));
                            } catch (Exception ex) { throw ex; }
                            bool = (bool != null  ?  bool : false);
                            spec.startPassiveSession = bool;
                        }
                    }
                    else if (tagName.equals("fields") && parser.getDepth() == 3 && parser.getAttributeCount() > 0) {
                        // Only a fields element whose first attribute is activeTasks is parsed
                        // here. Any other fields element is walked by the outer loop, which is
                        // where the depth-5 technology check further down can match.
                        if (parser.getAttributeValue(0).equals("activeTasks")) {
                            // These per-resource values are declared once for the whole block and
                            // never reset. A resource that omits its id, order, repetitions,
                            // timeBetweenRepetitions or timeout keeps the previous resource's
                            // value.
                            Integer idNetResource = null;
                            Integer order = null;
                            Integer repetitions = null;
                            Integer timeBetweenRepetitions = null;
                            Integer generalTimeout = null;

                            // At most one of these flags is true at a time. Each is set only after
                            // its task produced a child, and all are cleared when the resource
                            // that set one ends.
                            boolean isDataPing = false;
                            boolean isDataBrowsing = false;
                            boolean isDataHttp = false;
                            boolean isDataFtp = false;
                            boolean isDataSms = false;
                            // Holds the task spec for the current resource. While it is non-null
                            // every task branch below is skipped, so only the first task field
                            // with content in a resource is used.
                            TaskSpec child = null;
                            // Gets one entry for each resource that produced a task, then becomes
                            // taskGroup.children.
                            List<TaskSpec> subChildren = new ArrayList<TaskSpec>();

                            // Starts on the fields start tag itself and runs until its matching
                            // end tag at depth 3.
                            eventType = parser.getEventType();
                            while (eventType != END_DOCUMENT) {
                                tagName = parser.getName();

                                if (eventType == START_TAG) {
                                    // Resource elements at depth 4 are the per-task entries. Their
                                    // first attribute is the resource id and must parse as an
                                    // integer.
                                    if (tagName.equals("resource") && parser.getDepth() == 4) {
                                        idNetResource = Integer.parseInt(parser.getAttributeValue(0));
                                    }
                                }

                                // Depth-5 fields are direct children of a resource. A task field
                                // holds its own fields two levels deeper, at depth 7.
                                if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                    final String field = parser.getAttributeValue(0);

                                    // Each task branch runs its own loop from this start tag to
                                    // the matching end tag at depth 5. That keeps the depth-7
                                    // fields away from the resource loop.
                                    if (child == null && field.equals("ftpTask")) {
                                        // FTP task.
                                        FtpSpec ftpFields = null;
                                        child = null;

                                        eventType = parser.getEventType();
                                        while (eventType != END_DOCUMENT) {
                                            tagName = parser.getName();

                                            if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 7) {
                                                if (child == null) {
                                                    // The spec is created on the first depth-7 field. A
                                                    // task field with no such fields leaves child null,
                                                    // and the resource then adds nothing to the list.
                                                    child = (ftpFields = new FtpSpec());
                                                }
                                                final String fieldName = parser.getAttributeValue(0);

                                                if (fieldName.equals("hostName")) {
                                                    ftpFields.host = readValue(parser);
                                                }
                                                else if (fieldName.equals("path")) {
                                                    ftpFields.user = readValue(parser);
                                                }
                                                else if (fieldName.equals("fileName")) {
                                                    ftpFields.path = readValue(parser);
                                                }
                                                else if (fieldName.equals("login")) {
                                                    ftpFields.password = readValue(parser);
                                                }
                                                else if (fieldName.equals("password")) {
                                                    ftpFields.directory = readValue(parser);
                                                }
                                                else if (fieldName.equals("passiveFtp")) {
                                                    // Boolean.valueOf gives true only for "true" in any
                                                    // case, and false for a null value.
                                                    ftpFields.passive = Boolean.valueOf(readValue(parser));
                                                }
                                                else if (fieldName.equals("fileSize")) {
                                                    ftpFields.port = readLong(parser, null);
                                                }
                                                else if (fieldName.equals("direction")) {
                                                    final String direction = readValue(parser);
                                                    // Direction is matched ignoring case. Any value
                                                    // other than upload or download is logged, and the
                                                    // exception ends the whole parse through parseSpec.
                                                    if (direction.equalsIgnoreCase("upload")) { ftpFields.transferMode = NetDirection.Up; }
                                                    else if (direction.equalsIgnoreCase("download")) { ftpFields.transferMode = NetDirection.Down; }
                                                    else {
                                                        logger.log("Unknown net direction: " + direction);
                                                        throw new IllegalArgumentException();
                                                    }
                                                }
                                            }
                                            else if (eventType == END_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                                // An END_TAG reports the same depth as its start
                                                // tag, so this is the task field closing. The cursor
                                                // stays on it, and the resource loop's next() steps
                                                // past it.
                                                break;
                                            }
                                            eventType = parser.next();
                                        }

                                        if (child != null) {
                                            // This runs after the whole task is read, so field
                                            // order does not matter. A download resets port to 0L,
                                            // which keeps the fileSize value only for uploads.
                                            if (ftpFields.transferMode ==  NetDirection.Down)
                                                ftpFields.port = 0L;
                                            // The resource end later overwrites this 0 with the
                                            // resource-level timeout.
                                            if (child.timeout == null)
                                                child.timeout = 0;
                                        }

                                        // Mark the task type.
                                        if (child != null)
                                            isDataFtp = true;
                                    }
                                    else if (child == null && field.equals("pingTask")) {
                                        // Ping task.
                                        PingSpec pingFields = null;
                                        child = null;

                                        eventType = parser.getEventType();
                                        while (eventType != END_DOCUMENT) {
                                            tagName = parser.getName();

                                            if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 7) {
                                                if (child == null) {
                                                    child = (pingFields = new PingSpec());
                                                }
                                                final String fieldName = parser.getAttributeValue(0);

                                                if (fieldName.equals("hostName")) {
                                                    pingFields.hostName = readValue(parser);
                                                }
                                                else if (fieldName.equals("packetSize")) {
                                                    // packetSize has no fallback, so a missing or
                                                    // non-numeric value gives null.
                                                    pingFields.packetSize = readInteger(parser, null);
                                                }
                                                else if (fieldName.equals("httpGetUrl")) {
                                                    pingFields.httpGetUrl = readValue(parser);
                                                }
                                            }
                                            else if (eventType == END_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                                break;
                                            }
                                            eventType = parser.next();
                                        }

                                        // As with the other tasks, this 0 is replaced when the
                                        // resource ends.
                                        if (child != null && child.timeout == null)
                                            child.timeout = 0;

                                        // Mark the task type.
                                        if (child != null)
                                            isDataPing = true;
                                    }
                                    else if (child == null && ((field.equals("httpTransferTask")) || (field.equals("httpTimeLimitedTransferTask")) || (field.equals("httpStreamsTask")))) {
                                        // HTTP task.
                                        HttpSpec httpFields = null;
                                        // Three task field names share this HttpSpec branch, and
                                        // nothing afterwards tells them apart; all of them mark
                                        // isDataHttp.
                                        child = null;

                                        eventType = parser.getEventType();
                                        while (eventType != END_DOCUMENT) {
                                            tagName = parser.getName();

                                            if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 7) {
                                                if (child == null) {
                                                    child = (httpFields = new HttpSpec());
                                                    // streaming turns true only when minimumConnections
                                                    // appears, and the post-processing below depends on
                                                    // it.
                                                    httpFields.streaming = false; // default.
                                                }
                                                final String fieldName = parser.getAttributeValue(0);

                                                if (fieldName.equals("hosts")) {
                                                    String tempHosts = readValue(parser);
                                                    // split(" ") splits on single spaces: "h1 h2" gives
                                                    // two entries, but "h1  h2" gives three, with an
                                                    // empty one in the middle.
                                                    httpFields.headers = tempHosts.split(" ");
                                                }
                                                // hostName writes the same headers field as hosts,
                                                // so whichever of the two comes later wins.
                                                if (fieldName.equals("hostName")) {
                                                    String tempHosts = readValue(parser);
                                                    httpFields.headers = tempHosts.split(" ");
                                                }
                                                else if (fieldName.equals("fileSize")) {
                                                    httpFields.fileSize = readLong(parser, null);
                                                }
                                                else if (fieldName.equals("hostsAlias")) {
                                                    httpFields.url = readValue(parser);
                                                }
                                                else if (fieldName.equals("direction")) {
                                                    final String direction = readValue(parser);
                                                    // put maps to Up and get maps to Down. Any other
                                                    // value is logged and ends the parse.
                                                    if (direction.equalsIgnoreCase("put")) { httpFields.proxy = NetDirection.Up; }
                                                    else if (direction.equalsIgnoreCase("get")) { httpFields.proxy = NetDirection.Down; }
                                                    else {
                                                        logger.log("Unknown net direction: " + direction);
                                                        throw new IllegalArgumentException();
                                                    }
                                                }
                                                else if (fieldName.equals("sustainedWindow")) {
                                                    httpFields.retries = readInteger(parser, null);
                                                }
                                                else if (fieldName.equals("transferTime")) {
                                                    httpFields.port = readInteger(parser, null);
                                                }
                                                else if (fieldName.equals("minimumConnections")) {
                                                    // A missing or non-numeric value falls back to 1.
                                                    httpFields.maxRetries = readInteger(parser, 1);
                                                    httpFields.streaming = true; // minimumConnections was given.
                                                }
                                            }
                                            else if (eventType == END_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                                break;
                                            }
                                            eventType = parser.next();
                                        }

                                        if (child != null) {
                                            // These steps run after all fields are read. A Down
                                            // direction drops fileSize, and without
                                            // minimumConnections maxRetries becomes 1. For
                                            // example, minimumConnections "4" keeps 4, while no
                                            // such field leaves 1.
                                            if (httpFields.proxy == NetDirection.Down)
                                                httpFields.fileSize = null;
                                            if (!httpFields.streaming)
                                                httpFields.maxRetries = 1;
                                            if (child.timeout == null)
                                                child.timeout = 0;
                                            // A transferTime that was missing or not a number ends
                                            // up as 0 here.
                                            if (httpFields.port == null)
                                                httpFields.port = 0;
                                        }

                                        // Mark the task type.
                                        if (child != null)
                                            isDataHttp = true;
                                    }
                                    else if (child == null && field.equals("webBrowsingTask")) {
                                        // Browsing task.
                                        BrowsingSpec webBrowsing = null;
                                        child = null;

                                        eventType = parser.getEventType();
                                        while (eventType != END_DOCUMENT) {
                                            tagName = parser.getName();

                                            if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 7) {
                                                if (child == null) {
                                                    child = (webBrowsing = new BrowsingSpec());
                                                }
                                                final String fieldName = parser.getAttributeValue(0);

                                                // Only url is read, into label; other fields inside
                                                // this task are passed over.
                                                if (fieldName.equals("url")) {
                                                    webBrowsing.label = readValue(parser);
                                                }
                                            }
                                            else if (eventType == END_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                                break;
                                            }
                                            eventType = parser.next();
                                        }

                                        if (child != null && child.timeout == null)
                                            child.timeout = 0;

                                        // Mark the task type.
                                        if (child != null)
                                            isDataBrowsing = true;
                                    }
                                    else if (child == null && field.equals("videoStreamingTask")) {
                                        // Video streaming task.
                                        VideoSpec videoStreaming = null;
                                        // Video tasks set no type flag, so when the resource ends
                                        // they are added as a plain LoopSpec.
                                        child = null;

                                        eventType = parser.getEventType();
                                        while (eventType != END_DOCUMENT) {
                                            tagName = parser.getName();

                                            if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 7) {
                                                if (child == null) {
                                                    child = (videoStreaming = new VideoSpec());
                                                }
                                                final String fieldName = parser.getAttributeValue(0);

                                                if (fieldName.equals("videoId")) {
                                                    videoStreaming.label = readValue(parser);
                                                }
                                                else if (fieldName.equals("transferTime")) {
                                                    // transferTime goes to priority, with 0 as the
                                                    // fallback.
                                                    videoStreaming.priority = readInteger(parser, 0);
                                                }
                                            }
                                            else if (eventType == END_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                                break;
                                            }
                                            eventType = parser.next();
                                        }

                                        if (child != null && child.timeout == null)
                                            child.timeout = 0;
                                    }
                                    else if (child == null && field.equals("callTask")) {
                                        // Call task.
                                        CallSpec callFields = null;
                                        // Call tasks also set no type flag and end up as a plain
                                        // LoopSpec.
                                        child = null;

                                        eventType = parser.getEventType();
                                        while (eventType != END_DOCUMENT) {
                                            tagName = parser.getName();

                                            if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 7) {
                                                if (child == null) {
                                                    child = (callFields = new CallSpec());
                                                }
                                                final String fieldName = parser.getAttributeValue(0);

                                                if (fieldName.equals("direction")) {
                                                    final String direction = readValue(parser);
                                                    CallDirection callDirection;
                                                    // moc and mtc are matched ignoring case. Any other
                                                    // value throws IllegalStateException, which
                                                    // parseSpec wraps like any other failure.
                                                    if (direction.equalsIgnoreCase("moc")) { callDirection = CallDirection.Moc; }
                                                    else if (direction.equalsIgnoreCase("mtc")) { callDirection = CallDirection.Mtc; }
                                                    else
                                                        throw new IllegalStateException("Unknown CallDirection string value " + direction);
                                                    callFields.callType = callDirection;
                                                }
                                                else if (fieldName.equals("calledNumber")) {
                                                    // calledNumber and incomingNumbers each replace
                                                    // names with a new list, so the one read last
                                                    // decides the list.
                                                    callFields.names = new ArrayList<String>();
                                                    callFields.names.add(readValue(parser));
                                                }
                                                else if (fieldName.equals("duration")) {
                                                    callFields.minCount = readInteger(parser, null);
                                                }
                                                else if (fieldName.equals("accessibilityTimeout")) {
                                                    callFields.maxCount = readInteger(parser, null);
                                                }
                                                else if (fieldName.equals("incomingNumbers")) {
                                                    final String numbers = readValue(parser);
                                                    if (numbers != null) {
                                                        // The split is on commas with no trimming: "111,222"
                                                        // gives two entries, and "111, 222" keeps the
                                                        // leading space on the second.
                                                        final String[] names = numbers.split(",");
                                                        callFields.names = new ArrayList<String>();
                                                        for (final String name : names) {
                                                            callFields.names.add(name);
                                                        }
                                                    }
                                                }
                                            }
                                            else if (eventType == END_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                                break;
                                            }
                                            eventType = parser.next();
                                        }

                                        if (child != null && child.timeout == null)
                                            child.timeout = 0;
                                    }
                                    else if (child == null && field.equals("smsTask")) {
                                        // SMS task.
                                        SmsSpec smsFields = null;
                                        child = null;

                                        eventType = parser.getEventType();
                                        while (eventType != END_DOCUMENT) {
                                            tagName = parser.getName();

                                            if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 7) {
                                                if (child == null) {
                                                    child = (smsFields = new SmsSpec());
                                                }
                                                final String fieldName = parser.getAttributeValue(0);

                                                if (fieldName.equals("phoneNumberMt")) {
                                                    smsFields.sender = readValue(parser);
                                                }
                                                else if (fieldName.equals("phoneNumberSmsc")) {
                                                    smsFields.body = readValue(parser);
                                                }
                                                else if (fieldName.equals("text")) {
                                                    smsFields.recipient = readValue(parser);
                                                }
                                            }
                                            else if (eventType == END_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                                break;
                                            }
                                            eventType = parser.next();
                                        }

                                        if (child != null && child.timeout == null)
                                            child.timeout = 0;

                                        // Mark the task type.
                                        if (child != null)
                                            isDataSms = true;
                                    }
                                    else if (child == null && field.equals("udpTask")) {
                                        // UDP task.
                                        UdpSpec udpFields = null;

                                        // Unlike the other branches, this one sets child only
                                        // after the loop. The result is the same: a UDP task with
                                        // no depth-7 fields leaves child null and sets no type
                                        // flag.
                                        eventType = parser.getEventType();
                                        while (eventType != END_DOCUMENT) {
                                            tagName = parser.getName();

                                            if (eventType == START_TAG && tagName.equals("field") && parser.getDepth() == 7) {
                                                if (udpFields == null) {
                                                    udpFields = new UdpSpec();
                                                }
                                                final String fieldName = parser.getAttributeValue(0);

                                                // Field names that match no case are ignored.
                                                switch (fieldName) {
                                                    case "hostName":
                                                        udpFields.label = readValue(parser);
                                                        break;
                                                    case "port":
                                                        udpFields.port = readInteger(parser, null);
                                                        break;
                                                    case "numberPackets":
                                                        udpFields.minPort = readInteger(parser, null);
                                                        break;
                                                    case "packetTimeout":
                                                        udpFields.minRate = readInteger(parser, null);
                                                        break;
                                                    case "packetSize":
                                                        udpFields.maxPort = readInteger(parser, null);
                                                        break;
                                                    case "packetInterval":
                                                        udpFields.maxRate = readInteger(parser, null);
                                                        break;
                                                }
                                            }
                                            else if (eventType == END_TAG && tagName.equals("field") && parser.getDepth() == 5) {
                                                break;
                                            }
                                            eventType = parser.next();
                                        }

                                        if (udpFields != null && udpFields.timeout == null)
                                            udpFields.timeout = 0;
                                        // A non-null UDP spec is added as a plain LoopSpec when
                                        // the resource ends.
                                        child = udpFields;
                                    }
                                    else if (field.equals("order")) {
                                        // order stays null when the value is missing or
                                        // non-numeric.
                                        order = readInteger(parser, null);
                                    }
                                    else if (field.equals("repetitions")) {
                                        // A bad repetitions value becomes 1, and a bad
                                        // timeBetweenRepetitions value becomes 0.
                                        repetitions = readInteger(parser, 1);
                                    }
                                    else if (field.equals("timeBetweenRepetitions")) {
                                        timeBetweenRepetitions = readInteger(parser, 0);
                                    }
                                    else if (field.equals("timeout")) {
                                        // Only a timeout field that is present but empty or
                                        // non-numeric gives 0. With no timeout field,
                                        // generalTimeout keeps its earlier value, which is null
                                        // for the first resource.
                                        generalTimeout = readInteger(parser, 0);
                                    }
                                }
                                else if (eventType == END_TAG && tagName.equals("resource") && parser.getDepth() == 4) {
                                    // A resource whose task produced nothing adds no entry to the
                                    // list.
                                    if (child != null) {
                                        child.resourceId = idNetResource;
                                        // Replaces the 0 defaults set after the task loops with
                                        // the resource-level timeout.
                                        child.timeout = generalTimeout;
                                        child.order = order;

                                        // Add the LoopSpec to the list of sub children.
                                        LoopSpec loopSpec = new LoopSpec();
                                        // Every task gets its own LoopSpec carrying the resource's
                                        // repetitions and interval. Some task kinds get one more
                                        // wrapper around that loop.
                                        loopSpec.repetitions = repetitions;
                                        loopSpec.timeBetweenRepetitions = timeBetweenRepetitions;
                                        loopSpec.child = child;

                                        // The order value is copied onto whichever object goes
                                        // into subChildren, because only those top-level elements
                                        // are what the sort compares.
                                        if (isDataPing) {
                                            final WrapperSpec parentCompletion = new WrapperSpec();
                                            parentCompletion.innerSpec = loopSpec;
                                            parentCompletion.order = order;
                                            subChildren.add(parentCompletion);
                                        }
                                        else if (isDataBrowsing) {
                                            final ForwardingSpec parentCompletion = new ForwardingSpec();
                                            parentCompletion.inner = loopSpec;
                                            parentCompletion.order = order;
                                            subChildren.add(parentCompletion);
                                        }
                                        else if (isDataHttp) {
                                            final WrappedSpec parentCompletion = new WrappedSpec();
                                            parentCompletion.inner = loopSpec;
                                            parentCompletion.order = order;
                                            subChildren.add(parentCompletion);
                                        }
                                        else if (isDataFtp) {
                                            final ScopedSpec parentCompletion = new ScopedSpec();
                                            parentCompletion.inner = loopSpec;
                                            parentCompletion.order = order;
                                            subChildren.add(parentCompletion);
                                        }
                                        else if (isDataSms) {
                                            // SMS gets two extra layers. A DelegatingSpec carrying
                                            // the resource id wraps the task loop, and it in turn
                                            // sits inside a single-pass LoopSpec.
                                            final DelegatingSpec smsCompletion = new DelegatingSpec();
                                            smsCompletion.resourceId = idNetResource;
                                            smsCompletion.inner = loopSpec;

                                            // For example, a resource timeout of 30 ends up on
                                            // this outer loop, and the SmsSpec's own timeout
                                            // becomes 0.
                                            loopSpec = new LoopSpec();
                                            loopSpec.repetitions = 1;
                                            loopSpec.timeout = child.timeout;
                                            loopSpec.child = smsCompletion;
                                            loopSpec.order = order;
                                            subChildren.add(loopSpec);

                                            child.timeout = 0; // We just moved the timeout to the sms loopSpec.
                                        }
                                        else {
                                            // Video, call and UDP tasks land here, and the
                                            // LoopSpec itself carries the order.
                                            loopSpec.order = order;
                                            subChildren.add(loopSpec);
                                        }

                                        // These are reset so the next resource's first task field
                                        // is parsed. The other per-resource values are left as
                                        // they are.
                                        child = null;
                                        isDataPing = false;
                                        isDataBrowsing = false;
                                        isDataHttp = false;
                                        isDataFtp = false;
                                        isDataSms = false;
                                    }
                                }
                                else if (eventType == END_TAG && tagName.equals("fields") && parser.getDepth() == 3) {
                                    // Sorted once, after every resource in the block has been
                                    // added.
                                    if (subChildren.size() > 0)
                                        Collections.sort(subChildren, new SpecComparator(this));
                                    break;
                                }
                                eventType = parser.next();
                            }

                            // Each activeTasks block replaces the children list, so the group
                            // holds the entries of the last such block, which may be an empty
                            // list.
                            taskGroup.children = subChildren;
                        }
                    }
                    else if (tagName.equals("field") && parser.getDepth() == 5 && parser.getAttributeCount() > 0 && parser.getAttributeValue(0).equals("technology")) {
                        // Reached only for depth-5 fields outside an activeTasks block, because
                        // that block's own loop consumes its depth-5 fields.
                        namedSpec.name = readValue(parser);
                        logger.log("> JOB CYCLE RAT > " + namedSpec.name);
                    }
                break;
            }
            // Moves past the current event, including any end tag a nested loop stopped on.
            eventType = parser.next();
        }

        // Makes sure the root has a non-null timeout even when no testTimeout field appeared.
        if (spec.timeout == null) spec.timeout = 0;
        return spec;
    }
}
