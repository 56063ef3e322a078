/*
 * Parses an XML contacts response with a pull parser into a result code, a message and a list of
 * vcards. It descends element by element through one static read method per tag. parse finds the
 * ContactsResponse root and hands its children to readers; readVcards and readVcard build
 * IndividualType or GroupType objects from nested readers for names, phones, uids and members.
 * Each reader starts on its element's start tag and leaves the parser on that element's end tag,
 * so a caller can simply call next() afterwards. As a side effect each group vcard is also stored
 * as a GroupCard in a static list that parse clears when it starts, so the list holds only the
 * groups of the most recent parse.
 */
package ru.torrobex.mobilelk.data.Contacts;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.torrobex.mobilelk.data.vcard.CategoriesType;
import ru.torrobex.mobilelk.data.vcard.GroupType;
import ru.torrobex.mobilelk.data.vcard.IndividualType;
import ru.torrobex.mobilelk.data.vcard.NumberType;
import ru.torrobex.mobilelk.data.vcard.UidType;
import ru.torrobex.mobilelk.data.vcard.UseType;
import ru.torrobex.mobilelk.data.vcard.VcardComplexType;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

public class ContactsResponse {

    // namespaces
    private static final String ns = "";

    // tags
    private static final String CONTACTS_RESPONSE_TAG = "ContactsResponse";
    private static final String RESULT_CODE_TAG       = "ResultCode";
    private static final String MESSAGE_TAG           = "Message";
    private static final String VCARDS_TAG            = "vcards";
    private static final String VCARD_TAG             = "vcard";
    private static final String KIND_TAG              = "kind";
    private static final String EMAIL_TAG             = "email";
    private static final String TEL_TAG               = "tel";
    private static final String PARAMETERS_TAG        = "parameters";
    private static final String PREF_TAG              = "pref";
    private static final String INTEGER_TAG           = "integer";
    private static final String TYPE_TAG              = "type";
    private static final String TEXT_TAG              = "text";
    private static final String URI_TAG               = "uri";
    private static final String FN_TAG                = "fn";
    private static final String IMPP_TAG              = "impp";
    private static final String CATEGORIES_TAG        = "categories";
    private static final String UID_TAG               = "uid";
    private static final String URN_TAG               = "urn";
    private static final String UUID_TAG              = "uuid";
    private static final String MEMBER_TAG            = "member";

    // Keys
    private static final String KIND_INDIVIDUAL = "individual";

    /**
     * Shared by every parse call. Each parse starts it anew, so it holds the group vcards of the
     * last response parsed.
     */
    private static List<GroupCard> groupCardOlds = new ArrayList<>();

    /**
     * Appends to the shared static list; readVcard calls this once for each group vcard it builds.
     */
    public static void addGroupCard (GroupCard card) {
        groupCardOlds.add(card);
    }

    /**
     * Returns the live shared list rather than a copy, so a later parse call clears and refills
     * the list a caller already holds.
     */
    public static List<GroupCard> getGroupCard () {
        return groupCardOlds;
    }

    /**
     * Never null in an instance returned by parse, because parse returns null instead of building
     * one without a code.
     */
    private final Integer resultCode;
    private final String message;
    /**
     * Null when the response had no vcards element; an empty list when the element was there but
     * held no usable vcard.
     */
    private final List<VcardComplexType> vcards;

    private ContactsResponse(Integer resultCode, String message, List<VcardComplexType> vcards) {
        this.resultCode = resultCode;
        this.message = message;
        this.vcards = vcards;
    }

    public String getMessage() {
        return message;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public List<VcardComplexType> getVcards() {
        return vcards;
    }

    /**
     * Returns null when no numeric ResultCode was read, whether the element was absent or its text
     * failed Integer parsing. A returned response may still have a null message or null vcards if
     * those elements were missing. XML errors and failing require() checks propagate as
     * exceptions.
     */
    public static ContactsResponse parse(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        int eventType = xmlParser.getEventType();

        Integer resultCode = null;
        String message = null;
        List<VcardComplexType> vcards = null;
        // Cleared before reading so that group cards from an earlier response do not mix with this
        // one.
        groupCardOlds.clear();

        // find the root
        do {
            if (eventType == START_TAG) {
                String tag = xmlParser.getName();
                if (CONTACTS_RESPONSE_TAG.equals(tag)) {
                    // Steps past the root start tag before breaking, because the break skips the
                    // loop's own next() call; the second loop then begins on the first event
                    // inside the root.
                    eventType = xmlParser.next();
                    break;
                }
            }
            eventType = xmlParser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        do {
            if (eventType == START_TAG) {
                String name = xmlParser.getName();
                if (RESULT_CODE_TAG.equals(name)) {
                    resultCode = readResultCode(xmlParser);
                } else if (MESSAGE_TAG.equals(name)) {
                    message = readMessage(xmlParser);
                } else if (VCARDS_TAG.equals(name)) {
                    vcards = readVcards(xmlParser);
                } else {
                    // Unknown children are skipped whole so that their nested tags are not
                    // mistaken for ResultCode, Message or vcards.
                    skip(xmlParser);
                }
            } else if (eventType == END_TAG) {
                String name = xmlParser.getName();
                // Only the root's end tag stops the loop, because the end tags of children are
                // consumed inside their readers or by skip().
                if (CONTACTS_RESPONSE_TAG.equals(name)) {
                    break;
                }
            }
            eventType = xmlParser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        if (resultCode != null) {
            return new ContactsResponse(resultCode, message, vcards);
        }

        return null;
    }

    /**
     * Text "200" yields 200, while empty or non-numeric text yields null, which then makes parse
     * return null.
     */
    private static Integer readResultCode(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, RESULT_CODE_TAG);
        String code = readText(parser);
        parser.require(END_TAG, ns, RESULT_CODE_TAG);
        try {
            return Integer.valueOf(code);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    private static String readMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, MESSAGE_TAG);
        String message = readText(parser);
        parser.require(END_TAG, ns, MESSAGE_TAG);
        return message;
    }

    private static List<VcardComplexType> readVcards(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, VCARDS_TAG);

        int eventType = parser.getEventType();

        // find the entry
        do {
            if (eventType == START_TAG) {
                String tag = parser.getName();
                // The parser already sits on the vcards start tag checked above, so this loop
                // matches on its first pass and only moves one event forward.
                if (VCARDS_TAG.equals(tag)) {
                    eventType = parser.next();
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        List<VcardComplexType> vcards = new ArrayList<>();

        do {
            if (eventType == START_TAG) {
                String name = parser.getName();
                // Only vcard start tags are handled; other elements are not skipped, so the loop
                // walks through their contents one event at a time.
                if (VCARD_TAG.equals(name)) {
                    VcardComplexType vcard = readVcard(parser);
                    // Vcards that lack kind or fn come back null and are dropped here.
                    if (vcard != null) {
                        vcards.add(vcard);
                    }
                }
            } else if (eventType == END_TAG) {
                String name = parser.getName();
                // Breaks on the vcards end tag, which is where the require below expects the
                // parser to be.
                if (VCARDS_TAG.equals(name)) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // The parser is left on the vcards end tag, and parse then moves past it with its own
        // next().
        parser.require(END_TAG, ns, VCARDS_TAG);
        return vcards;
    }

    private static VcardComplexType readVcard(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, VCARD_TAG);

        String kind = null;
        String email = null;
        String fn = null;
        String impp = null;
        List<String> categories = new ArrayList<>();
        String uid = null;
        List<String> members = new ArrayList<>();

        List<NumberType> nums = new ArrayList<>();

        // Each child reader consumes its element through the element's own end tag, so the first
        // END_TAG seen here belongs to the vcard itself.
        while (true) {
            final int eventType = parser.next();
            if (eventType == END_DOCUMENT) {
                break;
            } else if (eventType == START_TAG) {
                final String name = parser.getName();
                if (KIND_TAG.equals(name)) {
                    kind = readKind(parser);
                } else if (EMAIL_TAG.equals(name)) {
                    // The email is taken as the element's direct text, unlike fn and impp, which
                    // are read from a nested child element.
                    email = readText(parser);
                } else if (FN_TAG.equals(name)) {
                    fn = readFn(parser);
                } else if (IMPP_TAG.equals(name)) {
                    impp = readImpp(parser);
                } else if (CATEGORIES_TAG.equals(name)) {
                    String category = readCategories(parser);
                    // One specific category value is replaced with "ATC" before it is split.
                    if (category.equals("Домен")) {
                        category = "ATC";
                    }
                    if (!TextUtils.isEmpty(category)) {
                        // A space-separated value such as "A B" adds "A" and "B"; a double space
                        // in the middle adds an empty string, because split keeps empty pieces
                        // between delimiters.
                        Collections.addAll(categories, category.split(" "));
                        //категория контакта
                       }
                } else if (UID_TAG.equals(name)) {
                    uid = readUid(parser);
                } else if (MEMBER_TAG.equals(name)) {
                    // Members whose uuid text is empty, or that have no uuid child at all, are
                    // left out.
                    String member = readMember(parser);
                    if(!TextUtils.isEmpty(member)) {
                        members.add(member);
                    }
                } else if (TEL_TAG.equals(name)) {
                    // Tel elements without a usable uri come back null and are not added.
                    NumberType number = readTel(parser);
                    if (number != null) {
                        nums.add(number);
                    }
                } else {
                    skip(parser);
                }
            } else if (eventType == END_TAG) {
                break;
            }
        }

        VcardComplexType vcard = null;
        // Without both kind and fn the method returns null, and no vcard or GroupCard is produced.
        if (!TextUtils.isEmpty(kind) && !TextUtils.isEmpty(fn)) {
            // Any kind other than "individual" is treated as a group.
            if (KIND_INDIVIDUAL.equals(kind)) {
                IndividualType vcardIndividual = new IndividualType();
                vcard = vcardIndividual;

                vcardIndividual.setKind(kind);
                vcardIndividual.setEmail(email);
                vcardIndividual.setFn(fn);
                vcardIndividual.setImpp(impp);
                if (!categories.isEmpty()) {
                    for (String category : categories) {
                        vcardIndividual.addCategory(new CategoriesType(category));
                    }
                }
                // Only individuals keep the uid; member elements read above are ignored for them.
                if (!TextUtils.isEmpty(uid)) {
                    vcardIndividual.setUid(new UidType(uid));
                }

                vcardIndividual.addNumberType(nums);
            } else {
                // it is group
                GroupType vcardGroup = new GroupType();
                vcard = vcardGroup;

                vcardGroup.setKind(kind);
                vcardGroup.setEmail(email);
                vcardGroup.setFn(fn);
                vcardGroup.setImpp(impp);
                if (!categories.isEmpty()) {
                    for (String category : categories) {
                        vcardGroup.addCategory(new CategoriesType(category));
                    }
                }

                // Each member uuid becomes a UidType on the group, and the vcard's own uid is not
                // stored for groups.
                for (String member : members) {
                    vcardGroup.addUid(new UidType(member));
                }

                vcardGroup.addNumberType(nums);

                // A parallel GroupCard is kept in the static list, with fn as the name, impp as
                // the pin and the first category, if any, as the type; for example, categories "X
                // Y" give the type "X".
                GroupCard groupCardOld = new GroupCard();
                groupCardOld.setName(fn);
                groupCardOld.setPin(impp);
                groupCardOld.setType(categories.isEmpty() ? null : categories.get(0));
                groupCardOld.addUuids(members);
                addGroupCard(groupCardOld);
            }
        }

        parser.require(END_TAG, ns, VCARD_TAG);
        return vcard;
    }

    private static NumberType readTel(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, TEL_TAG);

        String uri = null;
        Parameters parameters = null;

        // The depth of the tel start tag lets the loop stop only on the end tag at that same
        // depth, which is tel's own end tag and not one belonging to a child.
        int depth = parser.getDepth();
        while (true) {
            final int eventType = parser.next();
            if (eventType == END_DOCUMENT) {
                break;
            } else if (eventType == START_TAG) {
                final String name = parser.getName();
                if (PARAMETERS_TAG.equals(name)) {
                    parameters = readParameters(parser);
                } else if (URI_TAG.equals(name)) {
                    uri = readUri(parser);
                } else {
                    skip(parser);
                }
            } else if (eventType == END_TAG && parser.getDepth() == depth) {
                break;
            }
        }

        NumberType number = null;

        // A tel without a non-empty uri is discarded, even when it had parameters.
        if (!TextUtils.isEmpty(uri)) {
            number = new NumberType();

            number.setUri(uri);
            if (parameters != null) {
                // The pref is set only when the parameters carried a numeric one, so the
                // NumberType otherwise keeps its own default.
                if (parameters.pref != null) {
                    number.setPref(parameters.pref);
                }
                number.addUseType(parameters.useTypes);
            }
        }

        parser.require(END_TAG, ns, TEL_TAG);
        return number;
    }

    /**
     * Returns null when it found neither a numeric pref nor any non-empty type text, so readTel
     * then applies no parameters.
     */
    private static Parameters readParameters(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, PARAMETERS_TAG);

        Integer pref = null;
        List<UseType> useTypes = new ArrayList<>();

        while (true) {
            final int eventType = parser.next();
            if (eventType == END_DOCUMENT) {
                break;
            } else if (eventType == START_TAG) {
                final String name = parser.getName();
                if (PREF_TAG.equals(name)) {
                    // Reads pref/integer. The first end tag reached here is pref's own, because
                    // readIntegerElement and skip consume their children.
                    while (true) {
                        final int eventType2 = parser.next();
                        if (eventType2 == END_DOCUMENT) {
                            break;
                        } else if (eventType2 == START_TAG) {
                            final String name2 = parser.getName();
                            if (INTEGER_TAG.equals(name2)) {
                                pref = readIntegerElement(parser);
                            } else {
                                skip(parser);
                            }
                        } else if (eventType2 == END_TAG) {
                            break;
                        }
                    }
                } else if (TYPE_TAG.equals(name)) {
                    // Each non-empty text child under type adds one UseType, so a type holding the
                    // texts "work" and "voice" gives two.
                    while (true) {
                        final int eventType2 = parser.next();
                        if (eventType2 == END_DOCUMENT) {
                            break;
                        } else if (eventType2 == START_TAG) {
                            final String name2 = parser.getName();
                            if (TEXT_TAG.equals(name2)) {
                                final String type = readTextElement(parser);
                                if (!TextUtils.isEmpty(type)) {
                                    useTypes.add(new UseType(type));
                                }
                            } else {
                                skip(parser);
                            }
                        } else if (eventType2 == END_TAG) {
                            break;
                        }
                    }
                } else {
                    skip(parser);
                }
            } else if (eventType == END_TAG) {
                break;
            }
        }

        parser.require(END_TAG, ns, PARAMETERS_TAG);

        if (pref == null && useTypes.size() == 0) {
            return null;
        }
        return new Parameters(pref, useTypes);
    }

    private static String readKind(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, KIND_TAG);
        String keyword = readText(parser);
        parser.require(END_TAG, ns, KIND_TAG);
        return keyword;
    }

    /**
     * Reads the value along the path uid, urn, uuid. A later uuid overwrites an earlier one, and a
     * missing one yields null.
     */
    private static String readUid(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, UID_TAG);

        String uid = null;
        while (true) {
            final int eventType = parser.next();
            if (eventType == END_DOCUMENT) {
                break;
            } else if (eventType == START_TAG) {
                final String name = parser.getName();
                if (URN_TAG.equals(name)) {
                    while (true) {
                        final int eventType2 = parser.next();
                        if (eventType2 == END_DOCUMENT) {
                            break;
                        } else if (eventType2 == START_TAG) {
                            final String name2 = parser.getName();
                            if (UUID_TAG.equals(name2)) {
                                uid = readUuid(parser);
                            } else {
                                skip(parser);
                            }
                        } else if (eventType2 == END_TAG) {
                            break;
                        }
                    }
                } else {
                    skip(parser);
                }
            } else if (eventType == END_TAG) {
                break;
            }
        }

        parser.require(END_TAG, ns, UID_TAG);
        return uid;
    }

    /**
     * Unlike uid, a member holds uuid as a direct child, with no urn level between them.
     */
    private static String readMember(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, MEMBER_TAG);

        String member = null;
        while (true) {
            final int eventType = parser.next();
            if (eventType == END_DOCUMENT) {
                break;
            } else if (eventType == START_TAG) {
                final String name = parser.getName();
                if (UUID_TAG.equals(name)) {
                    member = readUuid(parser);
                } else {
                    skip(parser);
                }
            } else if (eventType == END_TAG) {
                break;
            }
        }

        parser.require(END_TAG, ns, MEMBER_TAG);
        return member;
    }

    private static String readUuid(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, UUID_TAG);
        String uuid = readText(parser);
        parser.require(END_TAG, ns, UUID_TAG);
        return uuid;
    }

    /**
     * Returns the text of the uri child, or null when impp has no uri.
     */
    private static String readImpp(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, IMPP_TAG);

        String uri = null;
        while (true) {
            final int eventType = parser.next();
            if (eventType == END_DOCUMENT) {
                break;
            } else if (eventType == START_TAG) {
                final String name = parser.getName();
                if (URI_TAG.equals(name)) {
                    uri = readUri(parser);
                } else {
                    skip(parser);
                }
            } else if (eventType == END_TAG) {
                break;
            }
        }

        parser.require(END_TAG, ns, IMPP_TAG);
        return uri;
    }

    private static String readUri(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, URI_TAG);
        String uri = readText(parser);
        parser.require(END_TAG, ns, URI_TAG);
        return uri;
    }

    private static String readCategories(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, CATEGORIES_TAG);
        String category = readText(parser);
        parser.require(END_TAG, ns, CATEGORIES_TAG);
        return category;
    }

    /**
     * Returns the text of fn's text child, or null if there is none, and a null fn makes readVcard
     * drop the card.
     */
    private static String readFn(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, FN_TAG);

        String fn = null;
        while (true) {
            final int eventType = parser.next();
            if (eventType == END_DOCUMENT) {
                break;
            } else if (eventType == START_TAG) {
                final String name = parser.getName();
                if (TEXT_TAG.equals(name)) {
                    fn = readTextElement(parser);
                } else {
                    skip(parser);
                }
            } else if (eventType == END_TAG) {
                break;
            }
        }

        parser.require(END_TAG, ns, FN_TAG);
        return fn;
    }

    private static String readTextElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, TEXT_TAG);
        String text = readText(parser);
        parser.require(END_TAG, ns, TEXT_TAG);
        return text;
    }

    /**
     * Non-numeric or empty text yields null, so readParameters treats it as no pref.
     */
    private static Integer readIntegerElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(START_TAG, ns, INTEGER_TAG);
        String integer = readText(parser);
        parser.require(END_TAG, ns, INTEGER_TAG);
        try {
            return Integer.valueOf(integer);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    // Extracts the text value of the current tag, or "" if it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves onto the element's end tag so that the caller's require(END_TAG)
            // holds; for an empty element next() has already landed on that end tag. Mixed content
            // after the text makes nextTag throw.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element with all of its descendants by counting depth from 1 at its
     * start tag, and leaves the parser on the matching end tag; for example, <a><b/></a> goes 1,
     * 2, 1, 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != START_TAG) {
            // Starting anywhere but a start tag would throw off the depth count, so the method
            // fails at once instead.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case END_TAG:
                    depth--;
                    break;
                case START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Holder for a tel's pref and use types, built only by readParameters; pref may be null, but
     * useTypes is never null.
     */
    public static class Parameters {
        public final Integer pref;
        public final List<UseType> useTypes;

        private Parameters(Integer pref, List<UseType> useTypes) {
            this.pref = pref;
            this.useTypes = useTypes;
        }
    }

}
