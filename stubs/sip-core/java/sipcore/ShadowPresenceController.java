// Part of the test stand-in for the native SIP core (library "sip_core_bindings"), which is not
// rebuilt: Java body for PresenceController.subscribeBuddy, the only member of it the app calls.
package sipcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.torrobex.sip.core.bindings.PresenceController", isInAndroidSdk = false)
public class ShadowPresenceController {

    /** SUBSCRIBE (true) / unsubscribe (false); NOTIFYs come as newBuddyNotification with this uri. */
    @Implementation protected static void subscribeBuddy(String accountID, String uri, boolean flag) {
        SipUa ua = SipCore.ua(accountID);
        if (ua != null && uri != null) ua.subscribe(uri, flag);
    }
}
