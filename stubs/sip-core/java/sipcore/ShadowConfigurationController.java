// Part of the test stand-in for the native SIP core (library "sip_core_bindings"), which is not
// rebuilt: Java bodies for the native members of ConfigurationController that the app calls.
package sipcore;

import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.torrobex.sip.core.bindings.ConfigurationController", isInAndroidSdk = false)
public class ShadowConfigurationController {

    // audio processing settings: there is no audio here
    @Implementation protected static void setAgcState(boolean state) { }
    @Implementation protected static void setNoiseSuppressState(String state) { }
    @Implementation protected static void setEchoCancellerState(String state) { }
    @Implementation protected static void setVADState(boolean state) { }

    @Implementation protected static List<String> getAccountList() { return SipCore.accountList(); }

    @Implementation protected static void removeAccount(String accountID) { SipCore.removeAccount(accountID); }

    @Implementation protected static Map<String, String> getAccountTemplate(String accountType) { return SipCore.template(accountType); }

    @Implementation protected static String addAccount(Map<String, String> details, String accountType) {
        return SipCore.addAccount(details, accountType);
    }

    @Implementation protected static void setActiveCodecList(String accountID, List<Long> list) { SipCore.setActiveCodecs(accountID, list); }

    @Implementation protected static List<Long> getActiveCodecList(String accountID) { return SipCore.activeCodecs(accountID); }

    /** true registers, false un-registers; the result comes as registrationStateChanged. */
    @Implementation protected static void sendRegister(String accountID, boolean expire) {
        SipUa ua = SipCore.ua(accountID);
        if (ua != null) ua.register(expire);
    }
}
