/*
 * Stores app-wide settings, credentials and cached device data in one private SharedPreferences
 * file, with a typed getter and setter for each entry. The constructor opens the file and creates
 * a single editor that every setter reuses. Each setter stages one value and commits it at once,
 * so the write reaches storage before the call returns. Getters read straight from the preferences
 * object and return a fixed per-key default when the entry is absent. A few methods build on
 * others: saveStaticData and clearAuthData call several setters in turn, and
 * decrementAuthBeforeMark reads a counter and then rewrites it.
 */
package ru.torrobex.mobilelk.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.helper.GenerateInstanceUuid;

/**
 * All instances read the same named file, so a value committed through one instance is visible to
 * getters on any other instance in the process.
 */
public class AppSettings {
    private Context context;

    /**
     * The source for every getter; a default passed to a get call is only returned, never written
     * back, so the entry stays absent until its setter runs.
     */
    private SharedPreferences pref;
    /**
     * Created once in the constructor and shared by every setter on this instance; if two threads
     * call setters on one instance, a commit can carry the other thread's staged value as well as
     * its own.
     */
    private SharedPreferences.Editor editor;

    /**
     * The name of the stored file; changing it would make every stored value look absent, and all
     * getters would fall back to their defaults.
     */
    private final String prefName = "AppSettingsPref";
    /**
     * The strings in these key fields are the persisted entry names, not just labels. Changing a
     * string such as "LisenseShow" or "ConfigReloadInterv" hides values already saved on installed
     * devices, while renaming only the Java field has no effect on storage.
     */
    private final String isMarkSendKey = "IsMarkSend";
    private final String authBeforeMarkKey = "AuthBeforeMark";
    private final String welcomeProgressKey = "welcomeProgress";
    private final String isDebugModeKey = "DebugMode";
    private final String overlayPermissionKey = "OverlayPermission";
    private final String setStaticDataKey = "SetStaticData";
    private final String instanceUuidKey = "InstanceUuid";
    private final String sipUriKey = "SipUri";
    private final String devTypeKey = "DevType";
    private final String devNameKey = "DevName";
    private final String devModelKey = "DevModel";
    private final String devIdKey = "DevId";
    private final String devTokenKey = "DevToken";
    private final String resultKey = "Result";
    private final String resultMessageKey = "ResultMessage";
    private final String userDisplayNameKey = "UserDisplayName";
    private final String frontCameraWidthKey = "FrontCameraWidth";
    private final String frontCameraHeightKey = "FrontCameraHeight";
    private final String backCameraWidthKey = "BackCameraWidth";
    private final String backCameraHeightKey = "BackCameraHeight";
    private final String displayWidthKey = "DisplayWidth";
    private final String displayHeightKey = "DisplayHeight";
    private final String displayProportionKey = "DisplayProportion";
    private final String displayDiagonalInchesKey = "DisplayDiagonalInches";
    private final String chatUserUidKey = "UserUid";
    private final String isUserAdminKey = "IsUserAdmin";
    private final String serviceTypeKey = "ServiceType";
    private final String endDataKey = "EndData";
    private final String lastVersionKey = "LastVersion";
    /**
     * The stored name "ConfigReloadInterv" is shorter than the field name; setConfigReloadInterval
     * and getConfigReloadInterval both go through this field, so they stay matched.
     */
    private final String configReloadIntervalKey = "ConfigReloadInterv";
    private final String hasAdminLockKey = "HasAdminLock";
    private final String hasBalanceLockKey = "HasBalanceLock";
    private final String migrateVersionKey = "MigrateVersion";
    private final String historyTimeKey = "HistoryTime";
    private final String isProximitySensorOnKey = "IsProximitySensorOn";
    private final String isEchoCancellationKey = "IsEchoCancellation";
    private final String isBackgroundCallsKey = "IsBackgroundCalls";
    private final String isMusicOnKey = "IsMusicOn";
    private final String isVibroOnKey = "IsVibroOn";
    private final String ringtoneTypeKey = "RingtoneType";
    private final String videoQualityKey = "VideoQuality";
    private final String accNameKey = "AccName";
    private final String sipUriDomenKey = "SipUriDomen";
    private final String sipUriNameKey = "SipUriName";
    private final String sipUriPassKey = "SipUriPass";
    private final String sipUriHashKey = "SipUriHash";
    private final String accPortKey = "AccPort";
    private final String loginTimeOutKey = "LoginTimeOut";
    /**
     * The field name and the stored string are spelled differently; setSipTransprot and
     * getSipTransport both use this field, so they address the same entry.
     */
    private final String sipTransprotKey = "SipTransport";
    private final String contactsGateKey = "ContactsGate";
    private final String cabinetGateKey = "CabinetGate";
    /**
     * Has no Key suffix, unlike its neighbours, but is used the same way, as the entry name for
     * setPinNumber and getPinNumber.
     */
    private final String pinNumber = "PinNumber";
    private final String authSoundStateKey = "AuthSoundState";
    private final String licensShowKey = "LisenseShow";
    private final String contactsCountKey = "ContactsCount";
    private final String contactsUpdateTimeKey = "ContactsUpdateTime";
    private final String missCallsCountKey = "MissCallsCount";

    //Разрешения
    private final String checkPermissionKey = "CheckPermission";

    //Кодеки
    private final String opusPriorityKey = "OpusPriorityKey";
    private final String pcmaPriorityKey = "PcmaPriorityKey";
    private final String pcmuPriorityKey = "PcmuPriorityKey";


    //Ключ захвата
    private final String capchaKey = "CapchaKey";

    private final String tokenWebApiKey = "TokenWebApiKey";
    private final String refreshTokenWebApiKey = "RefreshTokenWebApiKey";
    /**
     * Addresses an int entry, read with a default of 0 by getExpRefreshToken.
     */
    private final String dataaRefreshTokenKey = "DataaRefreshTokenKey";
    private final String userIDKey = "UserIDKey";
    private final String cookieKey = "CookieKey";
    private final String hostKey = "HostKey";
    private final String fingerprintKey ="FingerprintKey";
    private final String voiceGeetingKey ="VoiceGeetingKey";
    private final String voiceMailKey ="VoiceMailKey";
    private final String voiceIsCheckedMailKey ="VoiceIsCheckedMailKey";
    private final String hornMelodyKey ="HornMelodyKey";

    private final String dataGeetingKey ="DataGeetingKey";
    private final String dataMailKey ="DataMailKey";
    private final String dataHornMelodyKey ="DataHornMelodyKey";

    private final String voiceGeetingHashKey ="VoiceGeetingHashKey";
    private final String voiceMailHashKey ="VoiceMailHashKey";
    private final String hornMelodyHashKey ="HornMelodyHashKey";



    //настройки пуш
    private final String isEnableSipKey = "IsEnableSipKey";

    //настройки приетсвия
    private final String isShowFirstMessageKey = "IsShowFirstMessageKey";
    private final String isShowVideoKey = "IsShowVideoKey";
    private final String isShowSertificateKey = "IsShowSertificateKey";

    //настройки оценки приложения
    private final String isAppEvaluationKey = "IsAppEvaluationKey";
    /**
     * Holds the same string as isAppEvaluationKey, so any entry addressed through either field is
     * the one stored boolean.
     */
    private final String isSleepKey = "IsAppEvaluationKey";

    /**
     * Lint flags an edit() call with no commit or apply in the same scope; here the editor is
     * committed later by each setter, and the annotation silences that warning.
     */
    @SuppressLint("CommitPrefEdits")
    public AppSettings(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app. Android caches the preferences object by name,
        // so instances built from different Contexts share the same in-memory values.
        pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // One editor serves this object's whole lifetime; each setter flushes its own staged
        // change with commit before returning.
        editor = pref.edit();
    }

    public boolean getIsDebugMode() {
        return pref.getBoolean(isDebugModeKey, false);
    }

    public void setIsDebugMode(boolean isDebugMode) {
        editor.putBoolean(isDebugModeKey, isDebugMode);
        editor.commit();
    }

    /**
     * Reads the entry under isAppEvaluationKey, the one getAppEvaluation also returns, so these
     * two getters always give equal results.
     */
    public boolean getIsSleepMode() {
        return pref.getBoolean(isAppEvaluationKey, false);
    }

    /**
     * The value is written under isAppEvaluationKey, the same entry setAppEvaluation writes.
     */
    public void setIsSleepMode(boolean isSleepMode) {
        editor.putBoolean(isAppEvaluationKey, isSleepMode);
        editor.commit();
    }

    public void setIsEnableSip(boolean isEnableSip) {
        editor.putBoolean(isEnableSipKey, isEnableSip);
        editor.commit();
    }

    public boolean getIsEnableSip() {
        return pref.getBoolean(isEnableSipKey, false);
    }

    /**
     * Shares its stored entry with setIsSleepMode, so a call here also changes what getIsSleepMode
     * returns.
     */
    public void setAppEvaluation(boolean isAppEvaluation) {
        editor.putBoolean(isAppEvaluationKey, isAppEvaluation);
        editor.commit();
    }

    public boolean getAppEvaluation() {
        return pref.getBoolean(isAppEvaluationKey, false);
    }

    public void setIsShowSertificate(boolean isShowSertificate) {
        editor.putBoolean(isShowSertificateKey, isShowSertificate);
        editor.commit();
    }

    public boolean getIsShowSertificate() {
        return pref.getBoolean(isShowSertificateKey, false);
    }

    public boolean getShowFirstMessage() {
        return pref.getBoolean(isShowFirstMessageKey, false);
    }

    public void setShowFirstMessage(boolean isShow) {
        editor.putBoolean(isShowFirstMessageKey, isShow);
        editor.commit();
    }

    public boolean getIsShowVideo() {
        return pref.getBoolean(isShowVideoKey, false);
    }

    public void setShowVideo(boolean isShow) {
        editor.putBoolean(isShowVideoKey, isShow);
        editor.commit();
    }

    /**
     * The three hash values are stored as plain strings under their own keys, separate from the
     * matching voice or melody entries; their getters return "" when nothing is set.
     */
    public  void setVoiceHashGeeting(String voiceGeetingHash)
    {
        editor.putString(voiceGeetingHashKey, voiceGeetingHash);
        editor.commit();
    }

    public String getVoiceGeetingHash()
    {
        return pref.getString(voiceGeetingHashKey, "");
    }

    public  void setVoiceMailHash(String voiceMailHash)
    {
        editor.putString(voiceMailHashKey, voiceMailHash);
        editor.commit();
    }

    public String getVoiceMailHash()
    {
        return pref.getString(voiceMailHashKey, "");
    }

    public  void sethornMelodyHash(String hornMelodyHash)
    {
        editor.putString(hornMelodyHashKey, hornMelodyHash);
        editor.commit();
    }

    public String gethornMelodyHash()
    {
        return pref.getString(hornMelodyHashKey, "");
    }

    /**
     * The Data* entries default to "", so callers cannot tell a stored empty string from a value
     * that was never set.
     */
    public String getDataGeeting(){
        return pref.getString(dataGeetingKey,"");
    }

    public void setDataGeeting(String dataGeeting) {
        editor.putString(dataGeetingKey,dataGeeting);
        editor.commit();
    }

    public void setDataMail(String dataMail){
        editor.putString(dataMailKey,dataMail);
        editor.commit();
    }

    public String getDataMail(){
        return pref.getString(dataMailKey,"");
    }

    public void setDataHornMelody(String dataHornMelody){
        editor.putString(dataHornMelodyKey,dataHornMelody);
        editor.commit();
    }

    public String getDataHornMelody(){
        return pref.getString(dataHornMelodyKey,"");
    }

    public void setVoiceGeeting(String voiceGeeting)
    {
        editor.putString(voiceGeetingKey, voiceGeeting);
        editor.commit();
    }

    public String getVoiceGeeting()
    {
        return pref.getString(voiceGeetingKey, "");
    }

    public void setVoiceMail(String voiceMail)
    {
        editor.putString(voiceMailKey, voiceMail);
        editor.commit();
    }

    /**
     * A boolean flag stored under its own key, beside the voice mail string; it defaults to false.
     */
    public void setIsCheckedMail(boolean isCheckedMail){
        editor.putBoolean(voiceIsCheckedMailKey,isCheckedMail);
        editor.commit();
    }

    public boolean getIsCheckedMail(){
        return pref.getBoolean(voiceIsCheckedMailKey,false);
    }

    public String getVoiceMail()
    {
        return pref.getString(voiceMailKey, "");
    }

    public void setHornMelody(String hornMelody)
    {
        editor.putString(hornMelodyKey, hornMelody);
        editor.commit();
    }

    public String getHornMelody()
    {
        return pref.getString(hornMelodyKey, "");
    }

    public void setFingerprint(String fingerprint)
    {
        editor.putString(fingerprintKey, fingerprint);
        editor.commit();
    }

    public String getFingerprint()
    {
        return pref.getString(fingerprintKey, "");
    }

    public void setHostWebApi(String host)
    {
        editor.putString(hostKey, host);
        editor.commit();
    }

    public String getHostWebApi()
    {
        return pref.getString(hostKey, "");
    }

    public void setCookie(String cookie)
    {
        editor.putString(cookieKey, cookie);
        editor.commit();
    }

    public String getCookie()
    {
        return pref.getString(cookieKey, "");
    }

    public void setUserID(String userID)
    {
        editor.putString(userIDKey, userID);
        editor.commit();
    }

    public String getUserID()
    {
        return pref.getString(userIDKey, "");
    }

    public void setCapcha(String capcha)
    {
        editor.putString(capchaKey, capcha);
        editor.commit();
    }

    public String getCapcha()
    {
        return pref.getString(capchaKey, "");
    }

    public void setTokenWebApi(String tokenWebApi)
    {
        editor.putString(tokenWebApiKey, tokenWebApi);
        editor.commit();
    }

    public String getTokenWebApi()
    {
        return pref.getString(tokenWebApiKey, "");
    }

    public void setRefreshTokenWebApi(String refreshTokenWebApi)
    {
        editor.putString(refreshTokenWebApiKey, refreshTokenWebApi);
        editor.commit();
    }

    public String getRefreshTokenWebApi()
    {
        return pref.getString(refreshTokenWebApiKey, "");
    }

    /**
     * Stores an int under dataaRefreshTokenKey. The getter's default of 0 means an unset value and
     * a stored 0 read the same.
     */
    public  void setExpRefreshToken(int dataaRefreshToken)
    {
        editor.putInt(dataaRefreshTokenKey, dataaRefreshToken);
        editor.commit();
    }
    public int getExpRefreshToken()
    {
        return pref.getInt(dataaRefreshTokenKey, 0);
    }


    /**
     * Only ever writes true, and no method here sets the entry back to false, so after one call
     * isSkipOverlayPermission keeps returning true until the entry is removed some other way.
     */
    public void skipOverlayPermission() {
        editor.putBoolean(overlayPermissionKey, true);
        editor.commit();
    }

    public boolean isSkipOverlayPermission() {
        return pref.getBoolean(overlayPermissionKey, false);
    }

    public void setIsMarkSend(boolean isMarkSend) {
        editor.putBoolean(isMarkSendKey, isMarkSend);
        editor.commit();
    }

    public boolean getIsMarkSend() {
        return pref.getBoolean(isMarkSendKey, false);
    }

    /**
     * Reads the current count through getAuthBeforeMark, so the first call on a fresh install
     * starts from Constants.authBeforeMark; for example, a stored 3 becomes 2. No lower bound is
     * applied, so calls past 0 store negative values. The read and the write are separate steps,
     * not one atomic update.
     */
    public void decrementAuthBeforeMark() {
        editor.putInt(authBeforeMarkKey, (getAuthBeforeMark() - 1));
        editor.commit();
    }

    /**
     * Overwrites the counter with Constants.laterAuthBeforeMark whatever its current value is;
     * later decrements count down from there.
     */
    public void setLaterAuthBeforeMark() {
        editor.putInt(authBeforeMarkKey, Constants.laterAuthBeforeMark);
        editor.commit();
    }

    public int getAuthBeforeMark() {
        return pref.getInt(authBeforeMarkKey, Constants.authBeforeMark);
    }

    public void setWelcomeProgress(int progress) {
        editor.putInt(welcomeProgressKey, progress);
        editor.commit();
    }

    /**
     * The default of -1 lets callers tell progress that was never set from a saved progress of 0.
     */
    public int getWelcomeProgress() {
        return pref.getInt(welcomeProgressKey, -1);
    }

    /**
     * Calls four setters, and each commits on its own, so there are four separate writes; an
     * interruption between them can leave only some entries stored. The device type is always
     * "android". This does not touch setStaticDataKey, which changes only through setStaticData.
     */
    public void saveStaticData(String devName, String devModel, String devId) {
        setDevType("android");
        setDevName(devName);
        setDevModel(devModel);
        setDevId(devId);
    }

    public void setInstanceUuid(String instanceUuid) {
        editor.putString(instanceUuidKey, instanceUuid);
        editor.commit();
    }

    /**
     * Java evaluates the default argument before getString runs, so generateInstanceUuid is called
     * on every call, even when a value is stored. The generated value is returned but not saved,
     * so it becomes persistent only if a caller passes it to setInstanceUuid.
     */
    public String getInstanceUuid() {
        return pref.getString(instanceUuidKey, GenerateInstanceUuid.generateInstanceUuid());
    }

    public void setSipUri(String sipUri) {
        editor.putString(sipUriKey, sipUri);
        editor.commit();
    }

    public String getSipUri() {
        return pref.getString(sipUriKey, "");
    }

    public void setDevType(String devType) {
        editor.putString(devTypeKey, devType);
        editor.commit();
    }

    public String getDevType() {
        // The default "android" matches what saveStaticData writes, so this returns the same value
        // before and after that call.
        return pref.getString(devTypeKey, "android");
    }

    public void setDevName(String devName) {
        editor.putString(devNameKey, devName);
        editor.commit();
    }

    public String getDevName() {
        // Defaults to null, unlike most string getters here, so callers must handle null until
        // setDevName or saveStaticData has run.
        return pref.getString(devNameKey, null);
    }

    public void setDevModel(String devModel) {
        editor.putString(devModelKey, devModel);
        editor.commit();
    }

    public String getDevModel() {
        // Defaults to null until setDevModel or saveStaticData has run.
        return pref.getString(devModelKey, null);
    }

    public void setDevId(String devId) {
        editor.putString(devIdKey, devId);
        editor.commit();
    }

    public String getDevId() {
        return pref.getString(devIdKey, "");
    }

    public void setDevToken(String devToken) {
        editor.putString(devTokenKey, devToken);
        editor.commit();
    }

    public String getDevToken() {
        return pref.getString(devTokenKey, "");
    }

    public void setResult(int result) {
        editor.putInt(resultKey, result);
        editor.commit();
    }

    public int getResult() {
        return pref.getInt(resultKey, 0);
    }

    public void setResultMessage(String resultMessage) {
        editor.putString(resultMessageKey, resultMessage);
        editor.commit();
    }

    public String getResultMessage() {
        // The default is the literal "ResultMessage", the same text as the key name, so callers
        // cannot tell it from a stored message with that text.
        return pref.getString(resultMessageKey, "ResultMessage");
    }

    public void setUserDisplayName(String userDisplayName) {
        editor.putString(userDisplayNameKey, userDisplayName);
        editor.commit();
    }

    public String getUserDisplayName() {
        // Returns the literal "ABC" until a display name has been stored.
        return pref.getString(userDisplayNameKey, "ABC");
    }

    public int getOpusPriority(){
        // The defaults 249, 248 and 247 give opus, PCMA and PCMU distinct values in descending
        // order when none is stored. The setters accept any int, including values equal to another
        // codec's.
        return pref.getInt(opusPriorityKey,249);
    }

    public void setOpusPriority(int priority){
        editor.putInt(opusPriorityKey,priority);
        editor.commit();
    }

    public int getPcmaPriority(){
        return pref.getInt(pcmaPriorityKey,248);
    }

    public void setPcmaPriority(int priority){
        editor.putInt(pcmaPriorityKey,priority);
        editor.commit();
    }

    public int getPcmuPriority(){
        return pref.getInt(pcmuPriorityKey,247);
    }

    public void setPcmuPriority(int priority){
        editor.putInt(pcmuPriorityKey,priority);
        editor.commit();
    }

    public void setFrontCameraWidth(int width) {
        editor.putInt(frontCameraWidthKey, width);
        editor.commit();
    }

    public int getFrontCameraWidth() {
        return pref.getInt(frontCameraWidthKey, 0);
    }

    public void setFrontCameraHeight(int height) {
        editor.putInt(frontCameraHeightKey, height);
        editor.commit();
    }

    public int getFrontCameraHeight() {
        return pref.getInt(frontCameraHeightKey, 0);
    }

    public void setBackCameraWidth(int width) {
        editor.putInt(backCameraWidthKey, width);
        editor.commit();
    }

    public int getBackCameraWidth() {
        return pref.getInt(backCameraWidthKey, 0);
    }

    public void setBackCameraHeight(int height) {
        editor.putInt(backCameraHeightKey, height);
        editor.commit();
    }

    public int getBackCameraHeight() {
        return pref.getInt(backCameraHeightKey, 0);
    }

    public void setDisplayWidth(int width) {
        editor.putInt(displayWidthKey, width);
        editor.commit();
    }

    public int getDisplayWidth() {
        return pref.getInt(displayWidthKey, 0);
    }

    public void setDisplayHeight(int height) {
        editor.putInt(displayHeightKey, height);
        editor.commit();
    }

    public int getDisplayHeight() {
        return pref.getInt(displayHeightKey, 0);
    }

    public void setDisplayProportion(int displayProportion) {
        editor.putInt(displayProportionKey, displayProportion);
        editor.commit();
    }

    public int getDisplayProportion() {
        return pref.getInt(displayProportionKey, 0);
    }

    public void setDisplayDiagonalInches(double displayDiagonalInches) {
        // Stores the double as its string form by concatenation; for example, 5.5 becomes "5.5".
        // The getter returns that string, and callers must parse it.
        editor.putString(displayDiagonalInchesKey, displayDiagonalInches + "");
        editor.commit();
    }

    public String getDisplayDiagonalInches() {
        // The default "0" parses to 0.0, the same as a zero diagonal.
        return pref.getString(displayDiagonalInchesKey, "0");
    }

    public void setStaticData(boolean setStaticData) {
        editor.putBoolean(setStaticDataKey, setStaticData);
        editor.commit();
    }

    public boolean isSetStaticData() {
        return pref.getBoolean(setStaticDataKey, false);
    }

    public void setChatUserUid(String userUid) {
        editor.putString(chatUserUidKey, userUid);
        editor.commit();
    }

    public String getChatUserUid() {
        // Defaults to null until a chat user uid has been stored.
        return pref.getString(chatUserUidKey, null);
    }

    public void setIsUserAdmin(boolean isUserAdmin) {
        editor.putBoolean(isUserAdminKey, isUserAdmin);
        editor.commit();
    }

    public boolean getIsUserAdmin() {
        return pref.getBoolean(isUserAdminKey, false);
    }

    public void setServiceType(String serviceType) {
        editor.putString(serviceTypeKey, serviceType);
        editor.commit();
    }

    public String getServiceType() {
        // The service type is kept as a String, and the default "0" is a string, not an int.
        return pref.getString(serviceTypeKey, "0");
    }

    public void setEndData(String endData) {
        editor.putString(endDataKey, endData);
        editor.commit();
    }

    public String getEndData() {
        // Defaults to null until setEndData runs.
        return pref.getString(endDataKey, null);
    }

    /**
     * Writes lastVersionKey; getLastVersion returns the literal "lastVersion" until this method
     * has been called.
     */
    public void setLastVVersion(String lastVVersion) {
        editor.putString(lastVersionKey, lastVVersion);
        editor.commit();
    }

    public String getLastVersion() {
        return pref.getString(lastVersionKey, "lastVersion");
    }

    public void setConfigReloadInterval(String configReloadInterv) {
        editor.putString(configReloadIntervalKey, configReloadInterv);
        editor.commit();
    }

    public String getConfigReloadInterval() {
        // The interval is stored as a String with a default of "50000"; the setter stores its
        // input as given, and callers convert it to a number.
        return pref.getString(configReloadIntervalKey, "50000");
    }

    /**
     * Takes a boxed Boolean and unboxes it for putBoolean, so passing null throws a
     * NullPointerException before anything is staged.
     */
    public void setHasAdminLock(Boolean hasAdminLock) {
        editor.putBoolean(hasAdminLockKey, hasAdminLock);
        editor.commit();
    }

    public Boolean getHasAdminLock() {
        // Returns a boxed Boolean, but it is never null, because getBoolean returns a primitive
        // with a default of false.
        return pref.getBoolean(hasAdminLockKey, false);
    }

    public void setHasBalanceLock(boolean hasBalanceLock) {
        editor.putBoolean(hasBalanceLockKey, hasBalanceLock);
        editor.commit();
    }

    public boolean getHasBalanceLock() {
        return pref.getBoolean(hasBalanceLockKey, false);
    }

    public void setHistoryTime(int historyTime) {
        editor.putInt(historyTimeKey, historyTime);
        editor.commit();
    }

    public int getHistoryTime() {
        // Defaults to 30 when no history time has been stored.
        return pref.getInt(historyTimeKey, 30);
    }

    public void setIsProximitySensorOn(boolean isProximitySensorOn) {
        editor.putBoolean(isProximitySensorOnKey, isProximitySensorOn);
        editor.commit();
    }

    public boolean getIsProximitySensorOn() {
        // The proximity sensor, echo cancellation, background calls, music, vibration and auth
        // sound flags all default to true, so on a fresh install they read as enabled.
        return pref.getBoolean(isProximitySensorOnKey, true);
    }

    public void setIsEchoCancellationKey(boolean isEchoCancellation) {
        editor.putBoolean(isEchoCancellationKey, isEchoCancellation);
        editor.commit();
    }

    public boolean getIsEchoCancellation() {
        return pref.getBoolean(isEchoCancellationKey, true);
    }

    public boolean getIsBackgroundCalls() {
        return pref.getBoolean(isBackgroundCallsKey, true);
    }

    public void setIsBackgroundCalls(boolean isBackgroundCalls) {
        editor.putBoolean(isBackgroundCallsKey, isBackgroundCalls);
        editor.commit();
    }

    public void setIsMusicOn(boolean isMusicOn) {
        editor.putBoolean(isMusicOnKey, isMusicOn);
        editor.commit();
    }

    public boolean getIsMusicOn() {
        return pref.getBoolean(isMusicOnKey, true);
    }

    public void setIsVibroOn(boolean isVibroOn) {
        editor.putBoolean(isVibroOnKey, isVibroOn);
        editor.commit();
    }

    public boolean getIsVibroOn() {
        return pref.getBoolean(isVibroOnKey, true);
    }

    public void setRingtoneType(int ringtoneType) {
        editor.putInt(ringtoneTypeKey, ringtoneType);
        editor.commit();
    }

    public int getRingtoneType() {
        return pref.getInt(ringtoneTypeKey, 0);
    }

    public void setVideoQuality(int videoQuality) {
        editor.putInt(videoQualityKey, videoQuality);
        editor.commit();
    }

    public int getVideoQuality() {
        // Defaults to 2 until setVideoQuality runs.
        return pref.getInt(videoQualityKey, 2);
    }

    public void setCheckPermission(boolean isCheck) {
        editor.putBoolean(checkPermissionKey, isCheck);
        editor.commit();
    }

    public boolean getCheckPermission() {
        return pref.getBoolean(checkPermissionKey, false);
    }


    public void setMigrateVersion(int migrateVersion) {
        editor.putInt(migrateVersionKey, migrateVersion);
        editor.commit();
    }

    public int getMigrateVersion() {
        return pref.getInt(migrateVersionKey, 0);
    }

    public void setAccName(String accName) {
        editor.putString(accNameKey, accName);
        editor.commit();
    }

    public String getAccName() {
        return pref.getString(accNameKey, "");
    }

    public void setSipUriDomen(String sipUriDomen) {
        editor.putString(sipUriDomenKey, sipUriDomen);
        editor.commit();
    }

    public String getSipUriDomen() {
        return pref.getString(sipUriDomenKey, "");
    }

    public void setSipUriName(String sipUriName) {
        editor.putString(sipUriNameKey, sipUriName);
        editor.commit();
    }

    public String getSipUriName() {
        return pref.getString(sipUriNameKey, "");
    }

    public void setSipUriPass(String sipUriPass) {
        editor.putString(sipUriPassKey, sipUriPass);
        editor.commit();
    }

    public String getSipUriPass() {
        return pref.getString(sipUriPassKey, "");
    }

    public void setSipUriHash(String sipUriHash) {
        editor.putString(sipUriHashKey, sipUriHash);
        editor.commit();
    }

    public String getSipUriHash() {
        return pref.getString(sipUriHashKey, "");
    }

    public void setAccPort(int accPort) {
        editor.putInt(accPortKey, accPort);
        editor.commit();
    }

    public int getAccPort() {
        // Falls back to Constants.defaultPort until setAccPort stores a port.
        return pref.getInt(accPortKey, Constants.defaultPort);
    }

    public void setLoginTimeOut(int loginTimeOut) {
        editor.putInt(loginTimeOutKey, loginTimeOut);
        editor.commit();
    }

    public int getLoginTimeOut() {
        // Falls back to Constants.defaultRegTimeout until setLoginTimeOut runs.
        return pref.getInt(loginTimeOutKey, Constants.defaultRegTimeout);
    }

    public void setSipTransprot(int sipTransprot) {
        editor.putInt(sipTransprotKey, sipTransprot);
        editor.commit();
    }

    public int getSipTransport() {
        // Defaults to 0 when no transport has been stored.
        return pref.getInt(sipTransprotKey, 0);
    }

    public void setContactsGate(String contactsGate) {
        editor.putString(contactsGateKey, contactsGate);
        editor.commit();
    }

    public String getContactsGate() {
        return pref.getString(contactsGateKey, "");
    }

    public void setCabinetGate(String cabinetGate) {
        editor.putString(cabinetGateKey, cabinetGate);
        editor.commit();
    }

    public void setPinNumber(String pin) {
        editor.putString(pinNumber, pin);
        editor.commit();
    }

    public String getPinNumber() {
        return pref.getString(pinNumber, "");
    }

    public String getCabinetGate() {
        return pref.getString(cabinetGateKey, "");
    }

    /**
     * Blanks four string entries by writing "". That matches their getters' default, so a cleared
     * entry and an unset one read the same. Each setter commits separately. The SIP hash, port,
     * transport, PIN and web API tokens keep their values.
     */
    public void clearAuthData() {
        setAccName("");
        setSipUriName("");
        setSipUriPass("");
        setSipUriDomen("");
    }

    public void setAuthPlaySoundState(boolean isPlay) {
        editor.putBoolean(authSoundStateKey, isPlay);
        editor.commit();
    }

    public boolean getAuthPlaySoundState() {
        return pref.getBoolean(authSoundStateKey, true);
    }

    /**
     * Despite the parameter name, this stores an int version number; the getter returns 0 when no
     * version has been accepted.
     */
    public void setAcceptLicenseVersion(int isShow) {
        editor.putInt(licensShowKey, isShow);
        editor.commit();
    }

    public int getAcceptLicenseVersion() {
        return pref.getInt(licensShowKey, 0);
    }

    public void setContactsCount(int contactsCount){
        editor.putInt(contactsCountKey, contactsCount);
        editor.commit();
    }

    public int getContactsCount(){
        return pref.getInt(contactsCountKey, 0);
    }


    public void setContactsUpdateTime(long updateTime){
        // Stored as a long; getContactsUpdateTime returns 0 until the first update is recorded.
        editor.putLong(contactsUpdateTimeKey, updateTime);
        editor.commit();
    }

    public long getContactsUpdateTime(){
        return pref.getLong(contactsUpdateTimeKey, 0);
    }

    public void setMissCallsCount(int count){
        // Overwrites the stored count with the given value; getMissCallsCount returns 0 when
        // nothing has been stored.
        editor.putInt(missCallsCountKey, count);
        editor.commit();
    }

    public int getMissCallsCount(){
        return pref.getInt(missCallsCountKey, 0);
    }



}
