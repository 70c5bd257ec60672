/*
 * Reads an XML response into fields exposed through getters. parseXml first keeps the env:Body
 * text via cutBody. It then pull-parses the whole input, taking attributes from Header,
 * ReceiptData, Body and Fault start tags and collecting the contents of Text, Description and
 * ValidationError elements. The response code, raw data and error message are not parsed; callers
 * set them through setters.
 */
package sk.meldelor.ekasa.datamessages;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseMessage {
    public ResponseMessage() {
    }

    /**
     * Parses at construction, and parser or I/O exceptions propagate to the caller.
     */
    public ResponseMessage(String xml) throws IOException, XmlPullParserException {
        parseXml(xml);
    }

    /**
     * Keeps the span from the first "<env:Body" through the end of the first "</env:Body>". If
     * either marker is missing, the whole input is kept. Only that literal prefix is matched.
     */
    private void cutBody(String xml) {
        int bodyStart = xml.indexOf("<env:Body"), bodyEnd = xml.indexOf("</env:Body>");

        if (bodyStart > -1 && bodyEnd > -1) {
            bodyEnd += "</env:Body>".length();
            body = xml.substring(bodyStart, bodyEnd);
        } else {
            body = xml;
        }
    }

    public String getBody() {
        return body;
    }

    public String getDescription() {
        return description;
    }

    public String getEkasaErrorCode() {
        return ekasaErrorCode;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public String getResponseErrorMessage() {
        return responseErrorMessage;
    }

    public String getText() {
        return text;
    }

    public List<String> getValidationErrors() {
        return validationErrors;
    }

    /**
     * The factory is namespace aware, so getName returns local names, and Body, Header and the
     * other tags match whatever prefix the document uses. The parser reads the full xml argument
     * rather than the cut body, so a matching tag anywhere is recorded, and a later occurrence
     * overwrites an earlier value.
     */
    public void parseXml(String xml) throws IOException, XmlPullParserException {
        int tagNameIndex;
        cutBody(xml);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    // Each recognised local name maps to an index for the switch below, and any
                    // other tag maps to -1 and is ignored.
                    switch (tagName) {
                        case "Body":
                            tagNameIndex = 2;
                            break;
                        case "Header":
                            tagNameIndex = 0;
                            break;
                        case "ReceiptData":
                            tagNameIndex = 1;
                            break;
                        case "Fault":
                            tagNameIndex = 3;
                            break;
                        case "Text":
                            tagNameIndex = 4;
                            break;
                        case "Description":
                            tagNameIndex = 5;
                            break;
                        case "ValidationError":
                            tagNameIndex = 6;
                            break;
                        default:
                            tagNameIndex = -1;
                    }
                    switch (tagNameIndex) {
                        // getAttributeValue returns null for an absent attribute, so a missing
                        // attribute clears any value set earlier.
                        case 0:
                            processDate = parser.getAttributeValue(null, "ProcessDate");
                            requestUuid = parser.getAttributeValue(null, "RequestUuid");
                            uuid = parser.getAttributeValue(null, "Uuid");

                            break;
                        case 1:
                            receiptId = parser.getAttributeValue(null, "Id");
                            break;

                        case 2:
                            bodyId = parser.getAttributeValue(null, "Id");
                            break;
                        case 3:
                            ekasaErrorCode = parser.getAttributeValue(null, "EkasaErrorCode");
                            break;
                        case 4:
                            // nextText reads the element's text and leaves the parser on its end
                            // tag. An element that contains child elements makes it throw
                            // XmlPullParserException.
                            text = parser.nextText();
                            break;
                        case 5:
                            description = parser.nextText();
                            break;
                        case 6:
                            // Errors accumulate in document order. The list is never cleared, so
                            // parsing again with the same object appends to it.
                            this.validationErrors.add(parser.nextText());
                            break;
                        default:
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    break;
            }
            eventType = parser.next();
        }

    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public void setResponseErrorMessage(String responseErrorMessage) {
        this.responseErrorMessage = responseErrorMessage;
    }

    private int responseCode;
    private String ekasaErrorCode;
    private String body;
    private String bodyId;
    private String description;
    private String processDate;
    private String receiptId;
    private String responseData;
    private String responseErrorMessage;
    private String requestUuid;
    private String text;
    private String uuid;
    private List<String> validationErrors = new ArrayList<String>();

}
