// Part of the test stand-in for the native SIP core (library "sip_core_bindings"), which is not
// rebuilt: Java bodies for the native members of CallController that the app calls.
package sipcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.torrobex.sip.core.bindings.CallController", isInAndroidSdk = false)
public class ShadowCallController {

    @Implementation protected static String placeCallWithMedia(String accountId, String to, List<Map<String, String>> mediaList) {
        SipUa ua = SipCore.ua(accountId);
        return ua == null ? "" : ua.call(to);
    }

    @Implementation protected static boolean acceptWithMedia(String accountId, String callId, List<Map<String, String>> mediaList) {
        SipUa ua = SipCore.ua(accountId);
        return ua != null && ua.answer(callId);
    }

    @Implementation protected static boolean hangUp(String accountId, String callId) {
        SipUa ua = SipCore.ua(accountId);
        return ua != null && ua.hangUp(callId);
    }

    @Implementation protected static boolean refuse(String accountId, String callId) {
        SipUa ua = SipCore.ua(accountId);
        return ua != null && ua.refuse(callId);
    }

    @Implementation protected static Map<String, String> getCallDetails(String accountId, String callId) {
        SipUa ua = SipCore.ua(accountId);
        return ua == null ? new HashMap<>() : ua.details(callId);
    }

    @Implementation protected static List<String> getCallList(String accountId) {
        SipUa ua = SipCore.ua(accountId);
        return ua == null ? new ArrayList<>() : ua.calls();
    }

    /** To the established call of the (first) account, as SIP INFO. */
    @Implementation protected static void playDTMF(String code) {
        SipUa ua = SipCore.ua(null);
        if (ua != null && code != null) ua.sendDtmf(code);
    }
}
