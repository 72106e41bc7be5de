package zenrera.asyncrssclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssParser {

    /**
     * These formats are shared statics, and SimpleDateFormat is not thread-safe, so concurrent use
     * needs outside locking. The dc:date pattern reads a trailing Z (UTC) or a numeric offset such
     * as +02:00.
     */
    public static final DateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    public static final DateFormat dcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH);

    public RssParser() {
    }

    /**
     * Parses a RSS xml document.
     *
     * @param data Byte array of xml document.
     * @return RssFeed
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public RssFeed parse(byte[] data) throws IOException, SAXException, ParserConfigurationException {
        // Bytes are decoded with the encoding that the XML declaration names, UTF-8 by default.
        Matcher declaration = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([\\w.:-]+)").matcher(new String(data, "ISO-8859-1"));
        return parse(new String(data, declaration.find() ? declaration.group(1) : "UTF-8"));
    }

    /**
     * Parses a RSS xml document.
     *
     * @param data String of xml document.
     * @return RssFeed
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public RssFeed parse(String data) throws ParserConfigurationException, SAXException, IOException {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        final SAXParser parser = factory.newSAXParser();
        final XMLReader reader = parser.getXMLReader();

        // Do not resolve external entities from untrusted feeds
        try {
            // If this call throws, the second feature is never set.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final SAXException ignored) {
            // Feature not supported by this parser
        }

        // A new handler per call means no state carries over between parses.
        final RssHandler handler = new RssHandler();

        reader.setContentHandler(handler);

        final InputSource inputSource = new InputSource(new ByteArrayInputStream(data.getBytes("UTF-8")));
        // These are the string's own bytes, whatever encoding its XML declaration names.
        inputSource.setEncoding("UTF-8");
        try {
            // Malformed XML or any other error is swallowed, so callers cannot tell a partial feed
            // from a complete one.
            reader.parse(inputSource);
        } catch (final Exception ignored) {
            // Returns whatever was parsed before the failure
        }

        return handler.getRssFeed();
    }

}
