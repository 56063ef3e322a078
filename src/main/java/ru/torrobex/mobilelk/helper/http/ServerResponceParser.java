package ru.torrobex.mobilelk.helper.http;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.torrobex.mobilelk.data.Contacts.ContactsResponse;

/**
 * Parses the contacts gate's ContactsResponse XML.
 */
public class ServerResponceParser {

    /**
     * Returns null when the document has no numeric ResultCode.
     */
    public ContactsResponse parse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        return ContactsResponse.parse(xmlPullParser);
    }
}
