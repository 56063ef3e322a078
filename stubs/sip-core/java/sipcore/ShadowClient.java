// Part of the test stand-in for the native SIP core (library "sip_core_bindings"), which is not
// rebuilt: Java bodies for the native members of ru.torrobex.sip.core.bindings.Client.
package sipcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.torrobex.sip.core.bindings.CallNotifier;
import ru.torrobex.sip.core.bindings.ConfigurationNotifier;
import ru.torrobex.sip.core.bindings.PresenceNotifier;
import ru.torrobex.sip.core.bindings.VideoNotifier;

@Implements(className = "ru.torrobex.sip.core.bindings.Client", isInAndroidSdk = false)
public class ShadowClient {

    @Implementation protected static long make() { return SipCore.make(); }

    @Implementation protected void cacheThisInstance() { }

    /** Runs when an old Client is collected: it must not touch the current library instance. */
    @Implementation protected static void disposeNativeHandle(long handle) { }

    @Implementation protected boolean initLibrary(int interval) { return true; }

    @Implementation protected boolean startLibrary(String args, String args2) { return true; }

    @Implementation protected void loadSignals(CallNotifier c, ConfigurationNotifier cfg, PresenceNotifier p, VideoNotifier v) {
        SipCore.loadSignals(c, cfg, p);
    }

    @Implementation protected int exit() { return SipCore.exit(); }
}
