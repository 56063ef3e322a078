/*
 * Fetches the contact list over HTTP using digest-style credentials. The public authorize computes
 * an MD5 response from the password and the server challenge, stores the challenge fields and
 * starts a ProcessTask. On a background thread, that task posts a SIPAuthSessionRequest XML to url
 * and reads a result code and session ID from the reply. It then posts a ContactsRequest carrying
 * that ID and keeps the body in xmlContacts, which parseXmlContacts hands to a
 * ServerResponceParser. A failure at either request restarts the cycle until abort cancels the
 * task; after success, the Application is asked to update vcards.
 */
package ru.torrobex.mobilelk.data;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import io.realm.RealmList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;
import ru.torrobex.mobilelk.helper.http.HttpUtils;
import ru.torrobex.mobilelk.helper.http.ServerResponceParser;

public class ContactLoader {

    private final String  domain;
    private final String username;
    /**
     * Checked by the public authorize before any state is stored; when false, the call does
     * nothing. It is volatile so that a write from one thread is seen by others.
     */
    private volatile boolean needsAuthorization = true;

    private ServerResponceParser serverResponceParser;

    /**
     * Challenge values copied in by the public authorize and resent unchanged on every retry. The
     * response field holds the locally computed digest, not the argument of the same name.
     */
    private String acc_uri;
    private String realm;
    private String nonce;
    private String cnonce;
    private String nc;
    private String qop;
    private String response;
    private String opaque;

    private String contacts_gate_address;

    /**
     * Destination of both the session request and the contacts request; it is built from serv in
     * the public authorize.
     */
    private URL url;

    /**
     * Written by queryContacts on the worker thread and read by parseXmlContacts right after, on
     * the same thread.
     */
    private String xmlContacts = null;

    private ProcessTask procTask;

    /**
     * Only copies the two strings; nothing is sent until authorize is called.
     */
    public ContactLoader(String username, String domain) throws MalformedURLException {
        this.username       = new String(username);
        this.domain         = new String(domain);
    }
    /**
     * Returns without starting a task when any challenge string is null or nc is 0. Each accepted
     * call starts a new ProcessTask and replaces procTask, so abort reaches only the most recent
     * one.
     */
    public void authorize(String serv, String realm, String acc_uri, String acc_pass, String nonce, String cnonce, long nc, String qop, String response, String opaque) throws NoSuchAlgorithmException {
        Log.d("ContactdKeys", serv + " * " + realm + " * " + acc_uri + " * " + nonce + " * " + cnonce + " * " + nc + " * " + qop + " * " + response + " *" + opaque + "*");
        if ((serv == null) || (realm == null) || (acc_uri == null) || (nonce == null) || (cnonce == null) || (nc == 0) || (qop == null) || (response == null) || (opaque == null) ) {
            return;
        }
        if (!needsAuthorization) {
            return;
        }
        contacts_gate_address = serv;
        try {
            url = new URL(contacts_gate_address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Digest response: MD5(HA1:nonce:nc:cnonce:qop:HA2)
        String cnc = "0000000" + nc;
        // cnc above prefixes seven zeros, so nc 1 becomes "00000001". HA1 hashes the username, a
        // fixed realm literal and the password. HA2 hashes "REGISTER:" followed by acc_uri.
        String a1 = username + ":CallManager:" + acc_pass;
        a1 = md5Custom(a1);
        String a2 = "REGISTER:" + acc_uri;
        a2 = md5Custom(a2);
        String sendResponse = a1 + ":" + nonce + ":" + cnc + ":" + cnonce + ":" + qop + ":" + a2;
        sendResponse = md5Custom(sendResponse);

        Log.d("MD5", "a2 " + a2);

        this.realm = realm;
        this.acc_uri = acc_uri;
        this.nonce = nonce;
        this.cnonce = cnonce;
        this.nc = cnc;
        this.qop = qop;
        this.response = sendResponse;
        this.opaque = opaque;

        // AsyncTask.execute must be called on the main thread; the loop itself runs on a worker
        // thread.
        procTask = new ProcessTask();
        procTask.execute();
    }
    /**
     * cancel(true) marks the task cancelled and interrupts the worker. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so no vcard update follows.
     */
    public void abort() {
        if (procTask != null) {
            procTask.cancel(true);
        }
    }
    /**
     * Expects xmlContacts to be non-null, which holds because it is called only after
     * queryContacts returned true. Each call replaces serverResponceParser with a fresh one.
     */
    private void parseXmlContacts() {

        InputStream is = null;
        try {
            is = new ByteArrayInputStream (xmlContacts.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        serverResponceParser = new ServerResponceParser();
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(is, "UTF-8");
            serverResponceParser.parse(xmlPullParser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Result of the session step: a numeric result code plus the session ID that the contacts
     * request must carry. ProcessTask accepts only code 0 with a non-empty ID.
     */
    private static class SipAuthSessionResponse {

        private static final String SIP_AUTH_SESSION_RESPONSE_TAG   = "SIPAuthSessionResponse";
        private static final String RESULT_CODE_TAG                 = "ResultCode";
        private static final String AUTH_SESSION_ID_TAG             = "AuthSessionID";

        final int resultCode;
        final String authSessionID;

        private SipAuthSessionResponse(int resultCode, String authSessionID) {
            this.resultCode     = resultCode;
            this.authSessionID  = authSessionID;
        }

        /**
         * Must be entered positioned on the SIPAuthSessionResponse start tag. Returns null when
         * ResultCode is missing or not an integer; authSessionID may stay null. If a child tag
         * repeats, the last value wins.
         */
        static SipAuthSessionResponse parse(final XmlPullParser xmlParser) throws IOException, XmlPullParserException {
            xmlParser.require(XmlPullParser.START_TAG, "", SIP_AUTH_SESSION_RESPONSE_TAG);

            Integer     resultCode      = null;
            String      authSessionID   = null;


            // The END_TAG that stops this loop is the response element's own, because every
            // child's end tag is consumed inside the branch that handled that child.
            while (xmlParser.next() != XmlPullParser.END_TAG) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String tagName = xmlParser.getName();
                if (RESULT_CODE_TAG.equals(tagName)) {
                    resultCode      = readResultCode(xmlParser);
                } else if (AUTH_SESSION_ID_TAG.equals(tagName)) {
                    authSessionID   = readAuthSessionId(xmlParser);
                } else {
                    skip(xmlParser);
                }
            }

            if (resultCode == null) {
                return null;
            }
            else {
                return new SipAuthSessionResponse(resultCode, authSessionID);
            }
        }

        private static Integer readResultCode(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", RESULT_CODE_TAG);
            String resultCodeStr = readText(parser);
            parser.require(XmlPullParser.END_TAG, "", RESULT_CODE_TAG);

            try {
                return Integer.valueOf(resultCodeStr);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static String readAuthSessionId(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", AUTH_SESSION_ID_TAG);
            String authSessionId = readText(parser);
            parser.require(XmlPullParser.END_TAG, "", AUTH_SESSION_ID_TAG);
            return authSessionId;
        }

        /**
         * For an empty element, next() already lands on the end tag, so "" is returned and the
         * caller's require still passes. When there is text, nextTag moves past it onto the end
         * tag.
         */
        private static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Consumes the current element and its whole subtree by counting depth. For example,
         * starting on a in <a><b/></a>, depth goes 1, 2, 1, 0 and the parser stops on </a>. Text
         * events leave depth unchanged.
         */
        private static void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }
    /**
     * Value passed from doInBackground to onPostExecute; doInBackground creates both lists empty.
     */
    private static class VcardsQueryResult {

        private RealmList<ContactRecord> contactRecords;
        private RealmList<GroupCard>     groupCards;
    }
    /**
     * Returns null when the request throws, the status is not 200, the body is absent, or no
     * top-level SIPAuthSessionResponse is found. ProcessTask treats null as a failed attempt.
     */
    private SipAuthSessionResponse authorize(final String host, final String username,
                                             final String realm, final String acc_uri,
                                             final String nonce, final String cnonce,
                                             final String nc, final String qop,
                                             final String response, final String opaque) {
        final String request = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<SIPAuthSessionRequest>\r\n" +
                        "<username>%s</username>\r\n" +
                        "<realm>%s</realm>\r\n" +
                        "<algorithm>MD5</algorithm>\r\n" +
                        "<uri>%s</uri>\r\n" +
                        "<nonce>%s</nonce>\r\n" +
                        "<cnonce>%s</cnonce>\r\n" +
                        "<nc>%s</nc>\r\n" +
                        "<qop>%s</qop>\r\n" +
                        "<response>%s</response>\r\n" +
                        "<opaque>%s</opaque>\r\n"
                        + "</SIPAuthSessionRequest>\r\n"
                , username, realm, acc_uri, nonce, cnonce, nc, qop, response, opaque);

        SipAuthSessionResponse sipAuthSessionResponse = null;
        try {
            HttpUtils.HttpRequestResult result = HttpUtils.makeHttpRequest(url, request);
            if ((result.httpResponseCode == HttpURLConnection.HTTP_OK) &&
                    (result.inputData != null)) {
                XmlPullParser xmlParser = Xml.newPullParser();
                InputStream is = new ByteArrayInputStream (result.inputData.getBytes("UTF-8"));
                xmlParser.setInput(is, "UTF-8");
                // Walks top-level elements: a SIPAuthSessionResponse is parsed, any other element
                // is skipped along with its subtree, and if several responses appear the last one
                // wins.
                while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (TextUtils.equals(xmlParser.getName(), SipAuthSessionResponse.SIP_AUTH_SESSION_RESPONSE_TAG)) {
                        sipAuthSessionResponse  = SipAuthSessionResponse.parse(xmlParser);
                    }
                    else {
                        SipAuthSessionResponse.skip(xmlParser);
                    }
                }
                is.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return sipAuthSessionResponse;
    }

    /**
     * Returns true only for HTTP 200 with a body, which it stores in xmlContacts. Any exception is
     * logged and counts as false.
     */
    private boolean queryContacts(final String auth_id) {

        boolean isLoad = false;
        final String request = String.format(
                "<ContactsRequest>\r\n" +
                        "<AuthSessionID>%s</AuthSessionID>\r\n" +
                        "</ContactsRequest>\r\n"
                , auth_id);
        try {
            final HttpUtils.HttpRequestResult result = HttpUtils.makeHttpRequest(url, request);
            if ((result.httpResponseCode == HttpURLConnection.HTTP_OK) &&
                    (result.inputData != null)) {
                xmlContacts = result.inputData;
                isLoad = true;
            } else {
                isLoad = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLoad;
    }


    /**
     * A non-static inner class, so the worker thread reads the loader's stored challenge fields
     * and url and calls back into its methods.
     */
    private class ProcessTask extends AsyncTask<Void, Void, VcardsQueryResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected VcardsQueryResult doInBackground(Void... params) {
            final VcardsQueryResult result = new VcardsQueryResult();
            result.contactRecords = new RealmList<>();
            result.groupCards = new RealmList<>();

            SipAuthSessionResponse sipAuthSessionResponse;

            // Retry every 2 seconds until the contacts are loaded or the task is cancelled
            while (!isCancelled()) {
                // Every iteration resends the same stored nonce, nc and response; nothing is
                // recomputed between attempts.
                sipAuthSessionResponse = authorize(
                        domain,
                        username,
                        realm,
                        acc_uri,
                        nonce,
                        cnonce,
                        nc,
                        qop,
                        response,
                        opaque
                );
                // Success requires a parsed response, result code 0 and a non-empty session ID.
                // Anything else waits and starts again from the session request.
                if ((sipAuthSessionResponse == null) || (sipAuthSessionResponse.resultCode != 0) || TextUtils.isEmpty(sipAuthSessionResponse.authSessionID)) {
                    try {
                        // An interrupt from abort ends this sleep early; the exception is logged
                        // and the loop condition then sees isCancelled and exits.
                        TimeUnit.MILLISECONDS.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queryContacts(sipAuthSessionResponse.authSessionID)) {
                    parseXmlContacts();
                    break;
                } else {
                    // A session ID is used only once: after a failed contacts request, the next
                    // iteration asks for a fresh session.
                    try {
                        TimeUnit.MILLISECONDS.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(VcardsQueryResult result) {
            super.onPostExecute(result);

            // Runs on the main thread and is reached only after a successful load, since the loop
            // exits otherwise only when cancelled. The result object is not read here.
            Application.getInstance().updateVcards();
        }
    }


    public String md5(String text) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());

            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < (messageDigest.length ); i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Hex-encodes the MD5 of the text's bytes in the platform default charset. BigInteger with
     * signum 1 reads the digest as positive, and toString(16) drops leading zeros, so the loop
     * left-pads. For example, a digest whose first byte is 0x0a yields 31 digits and gets one "0".
     */
    public static String md5Custom(String text) {
        MessageDigest messageDigest = null;
        byte[] digest = new byte[0];

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(text.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        BigInteger bigInt = new BigInteger(1,digest);
        String md5Hex = bigInt.toString(16);

        while( md5Hex.length() < 32 ){
            md5Hex = "0" + md5Hex;
        }

        return md5Hex;

    }




}
