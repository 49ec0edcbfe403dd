/*
 * Parses an XML document into a map from card type to a display state and exposes it through a
 * lazily created shared instance. parse resets the current values, runs a SAX pass in which the
 * inner handler writes straight into the outer object's version and cards fields, then checks that
 * both were filled. getState is the read side, and any card type the document did not mention
 * reads as hidden.
 */
package app.killers;

import ch.dorlevan.meltemex.wall.logic.CardType;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CardConfig {
    /**
     * Replaced with a fresh map on each parse call, so cards from an earlier document do not
     * survive a later one.
     */
    public HashMap<CardType, CardState> cards = new HashMap<>();
    public static CardConfig instance;
    /**
     * -1 marks that no version element has been read; parse relies on this sentinel to detect a
     * document without one.
     */
    public int version = -1;

    /**
     * Creates the instance on the first call and returns that same object afterwards; getState
     * reports hidden for everything until parse has run on it.
     */
    public static CardConfig getInstance() {
        if (instance == null) {
            instance = new CardConfig();
        }
        return instance;
    }

    public void parse(String content) throws Exception {
        version = -1;
        cards = new HashMap<>();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader xmlReader = parser.getXMLReader();
        // external entities are never resolved
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        ConfigHandler configHandler = new ConfigHandler();
        xmlReader.setContentHandler(configHandler);
        xmlReader.parse(new InputSource(new StringReader(content)));

        // The version check comes first, so a document missing both elements reports the version
        // error; a card element whose type attribute is absent or empty adds nothing, which can
        // also leave cards empty.
        if (version == -1) {
            throw new Exception("\"version\" value is mandatory");
        } else if (cards.isEmpty()) {
            throw new Exception("\"cards\" array is mandatory");
        }
    }

    public CardState getState(CardType cardType) {
        CardState state = CardState.hidden;
        if (cards != null && cards.containsKey(cardType)) {
            state = cards.get(cardType);
        }
        return state;
    }

    public enum CardState {
        defined,
        enabled,
        disabled,
        hidden; // when the cardType does not exist, it will be hidden
    }

    public class ConfigHandler extends DefaultHandler {
        public boolean readingText;
        public String text = "";
        public String cardType = "";

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            if (readingText) {
                // SAX may deliver one element's text in several chunks, so chunks are appended
                // rather than assigned.
                text = text + new String(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            readingText = false;
            if (localName.equals("version")) {
                try {
                    version = Integer.parseInt(text);
                } catch (NumberFormatException ex) {
                    throw new SAXException(String.format(Locale.US, "'%s' XML Parser error: The XML version is not a number (%s)", ConfigHandler.class.getSimpleName(), text));
                }
                // Versions above 1 are rejected, e.g. a version of 2 fails here; 1, 0 and negative
                // numbers pass, though a parsed -1 still trips the mandatory check in parse.
                if (1 < version) {
                    throw new SAXException(String.format(Locale.US, "'%s' XML Parser error: The XML version is %d but the version expected was <= %d", ConfigHandler.class.getSimpleName(), version, 1));
                }
            } else if (localName.equals("card")) {
                CardType type = null;
                if (cardType != null && !cardType.isEmpty()) {
                    type = CardType.fromString(cardType);
                }
                CardState state = null;
                if (text != null && !text.isEmpty()) {
                    // Text is lowercased but not trimmed, so "Enabled" matches enabled while "
                    // enabled " with surrounding spaces throws below.
                    String name = text.toLowerCase();
                    if (name != null && name.length() > 0) {
                        boolean found = false;
                        for (CardState cardState : CardState.values()) {
                            if (name.equals(cardState.toString())) {
                                state = cardState;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // IllegalStateException is not a SAXException, so it passes out of
                            // parse unchanged and leaves cards partly filled.
                            throw new IllegalStateException("Unknown CardType name " + name);
                        }
                    } else {
                        throw new IllegalStateException("Param must contain a value");
                    }
                }
                if (type != null) {
                    // A card with empty text is stored as defined; a repeated type overwrites the
                    // earlier entry.
                    cards.put(type, state == null ? CardState.defined : state);
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            readingText = localName.equals("version") || localName.equals("card");
            if (localName.equals("card")) {
                cardType = attributes.getValue("type");
            }
            // Clearing text at each start tag keeps one element's text from leaking into the next.
            text = "";
        }
    }
}
