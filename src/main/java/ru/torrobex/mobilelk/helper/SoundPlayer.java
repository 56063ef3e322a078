/*
 * Plays the app's raw-resource sounds, incoming-call ringtones, ringtone previews and DTMF key
 * tones, and drives the incoming-call vibration. Each play path resolves a raw resource id and
 * builds a prepared player through the private createMediaPlayer. It then sets the volume from the
 * current level of the ring or music stream and starts playback. Settings read through AppSettings
 * decide whether an incoming call vibrates, whether it plays music and which ringtone it uses. The
 * public createMediaPlayer overload prepares a player without starting it, for play, pause and
 * getDuration to drive.
 */
package ru.torrobex.mobilelk.helper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;

/**
 * Plays app sounds through one MediaPlayer field. Each play call releases the player the field
 * held and replaces it; stop() releases the player and cancels vibration.
 */
public class SoundPlayer {
    
    private Context context;                                  	//Перемення для хранения контектса
    private AppSettings appSettings;
    private int mStreamType = AudioManager.STREAM_RING;	//Переменная для стрима
    private static final long VIBRATION_DURATION = 500;       	//Длительность вибрации

    //** Массив для вибро **
    private static final long[] vibratePattern = { 1000, 1000 };
    /**
     * Keys accepted by playDtmfSound. The string switch compares with equals, so any equal string
     * selects the tone.
     */
    public static final String DTMF_BUTTON_STAR     = "DtmfButtonStar";
    public static final String DTMF_BUTTON_0        = "DtmfButton0";
    public static final String DTMF_BUTTON_1        = "DtmfButton1";
    public static final String DTMF_BUTTON_2        = "DtmfButton2";
    public static final String DTMF_BUTTON_3        = "DtmfButton3";
    public static final String DTMF_BUTTON_4        = "DtmfButton4";
    public static final String DTMF_BUTTON_5        = "DtmfButton5";
    public static final String DTMF_BUTTON_6        = "DtmfButton6";
    public static final String DTMF_BUTTON_7        = "DtmfButton7";
    public static final String DTMF_BUTTON_8        = "DtmfButton8";
    public static final String DTMF_BUTTON_9        = "DtmfButton9";
    public static final String DTMF_BUTTON_GRID     = "DtmfButtonGrid";

    //** Перечисление для звуков **
    public enum SoundType{
    	/**
    	 * Besides choosing sounds in Play, these constants pick a volume in parseVolumeByType;
    	 * Dtmf and HistoryRecord serve only that second purpose.
    	 */
    	Authorization,
		IncomingCall,
		CallStarted,
		CallComplete,
		CallFailed,
    	MessageSent,
		MessageReceived,
		Dtmf,
		HistoryRecord;
    }
    public enum RingtoneType{
        /**
         * parseIntRingtoneType maps stored indexes 0, 1 and 2 to these constants.
         */
        FirstRingtone,
        SecondRingtone,
        NewMsgRingtone
    }

    //** Плеер для работы со звуками **
    private MediaPlayer mediaPlayer;

    /**
     * Конструктор.
     * @param context
     */
    public  SoundPlayer(Context context){
        this.context = context;
        appSettings = new AppSettings(context);
    }

    /**
     * Запуск плеера.
     * @param mSoundType - enum типа.
     */
    public void Play(SoundType mSoundType){
    	int res_id;
        boolean needToLoop = false;

        switch (mSoundType)
        {
	        //** Авторизация **
	        case Authorization:
                res_id = R.raw.authorization;
	            break;

	        //** Входящий звонок **
            case IncomingCall:
                // Vibration starts before the music check, so a call vibrates even with music off.
                // It repeats until stop() cancels it.
                if(appSettings.getIsVibroOn()) {
                    startVibro();
                }
                if(appSettings.getIsMusicOn()){
                    // The stored ringtone index becomes an enum, then a raw file name such as
                    // ringtone2, then a resource id looked up by that name in this package.
                    res_id = context.getResources().getIdentifier(getIncomCallRington(
                            parseIntRingtoneType(appSettings.getRingtoneType())),
                            "raw", context.getPackageName());
                }
                else
                    res_id = -1;
                // Looping keeps the ringtone playing until stop() or the next play call releases
                // the player.
                needToLoop = true;
                break;

	        //** Звонок **
            case CallComplete:
                res_id = R.raw.callcomplete;
                break;

	        //** Сбросанный вызов **
            case CallFailed:
                res_id = R.raw.callfailed;
                break;

	        //** Сообщение отптавлено **
            case MessageSent:
            	res_id = R.raw.messagesent;
            	break;

            // CallStarted, MessageReceived, Dtmf and HistoryRecord return here without any sound.
            default:
                res_id =-1;
                return;
        }

        // -1 means no sound was chosen, as for an incoming call with music off.
        if(res_id == -1)
            return;

        // createMediaPlayer releases any player still held in the field before building this one,
        // so a new sound cuts off the old one.
        mediaPlayer = createMediaPlayer(res_id, needToLoop); //Создание плеера
        // The volume is a 0-to-1 fraction of a stream's current level, chosen by type in
        // parseVolumeByType.
        float volume = parseVolumeByType(mSoundType); 		//Выставление громкости плеера
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();	    						//Запуск плеера

    }

    /**
     * Запуск предпрослушивание рингтона.
     * @param ringtoneType ringtone
     */
    public void playRingtone(RingtoneType ringtoneType){
        // A preview of one ringtone, played once at the music-stream level that Authorization
        // selects rather than the ring-stream level.
        int res_id = context.getResources().getIdentifier(getIncomCallRington(ringtoneType),
                "raw", context.getPackageName());

        mediaPlayer = createMediaPlayer(res_id, false);     //Создание плеера
        float volume = parseVolumeByType(SoundType.Authorization);            //Выставление громкости плеера
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();                                //Запуск плеера
    }

    public void playDtmfSound(String dtmfBtnId){
        int res_id = -1;
        boolean needToLoop = false;

        // Each key maps to a raw file by name: digits to dtmf0 through dtmf9, the grid key to
        // dtmfh and the star key to dtmfs.
        switch (dtmfBtnId){
            case DTMF_BUTTON_0:
                res_id = context.getResources().getIdentifier("dtmf0", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_1:
                res_id = context.getResources().getIdentifier("dtmf1", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_2:
                res_id = context.getResources().getIdentifier("dtmf2", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_3:
                res_id = context.getResources().getIdentifier("dtmf3", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_4:
                res_id = context.getResources().getIdentifier("dtmf4", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_5:
                res_id = context.getResources().getIdentifier("dtmf5", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_6:
                res_id = context.getResources().getIdentifier("dtmf6", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_7:
                res_id = context.getResources().getIdentifier("dtmf7", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_8:
                res_id = context.getResources().getIdentifier("dtmf8", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_9:
                res_id = context.getResources().getIdentifier("dtmf9", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_GRID:
                res_id = context.getResources().getIdentifier("dtmfh", "raw", context.getPackageName());
                break;

            case DTMF_BUTTON_STAR:
                res_id = context.getResources().getIdentifier("dtmfs", "raw", context.getPackageName());
                break;
        }

        mediaPlayer = createMediaPlayer(res_id,false);      //Создание плеера
        float volume = parseVolumeByType(SoundType.Dtmf);            //Выставление громкости плеера
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();

    }

    /**
     * Создание плеера.
     * @param ringtoneType тип рингтона
     */
    public void createMediaPlayer(RingtoneType ringtoneType){
        // Prepares the chosen ringtone without starting it; play, pause, getDuration and stop then
        // act on this player.
        int res_id = context.getResources().getIdentifier(getIncomCallRington(ringtoneType),
                "raw", context.getPackageName());
        mediaPlayer = createMediaPlayer(res_id,false);      //Создание плеера
        // HistoryRecord selects the music stream's level.
        float volume = parseVolumeByType(SoundType.HistoryRecord);      //Выставление громкости плеера
        mediaPlayer.setVolume(volume, volume);

    }

    public int getDuration(){
        // Returns 0 when no player exists, as after stop().
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();

    }

    /**
     * Старт плеера.
     */
    public void play(){
        // Does nothing after stop() or before any player has been made.
        if(mediaPlayer == null)
            return;

        mediaPlayer.start();        //Запуск плеера
    }

    /**
     * Пауза для плеера.
     */
    public void pause(){
        if(mediaPlayer == null)
            return;

        mediaPlayer.pause();        //Пауза плеера
    }

    /**
     * Остановка плеера.
     */
    public void stop(){
        // Vibration is cancelled first, so it stops even when no player exists.
        stopVibro();
        if(mediaPlayer == null)
            return;

        mediaPlayer.stop();
        mediaPlayer.release();
        // Nulling the field turns later play and pause into no-ops and makes getDuration return 0.
        mediaPlayer = null;
    }

    /**
     * Запуск вибро.
     */
    public void startVibro(){
        // The pattern waits 1000 ms, then vibrates for 1000 ms. Repeat index 0 restarts it from
        // the first entry, so it runs until cancel(). The runnable runs at once on the calling
        // thread.
        Runnable runnable = () -> {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).
                    vibrate(vibratePattern, 0);
        };
        runnable.run();
    }

    /**
     * Остановка вибро.
     */
    public void stopVibro(){
        // Cancels any vibration, including the repeating one from startVibro.
        Runnable runnable = () -> {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).
                    cancel();
        };
        runnable.run();
    }

    /**
     * Создание медиа плеера с заданным звуком.
     * @param res Звук
     * @param looping True - если звук должен повторять себя бесконечно. False - в обратном случае.
     * @return Готовый медиаплеер
     */
    private MediaPlayer createMediaPlayer(int res, boolean looping){
        // The player this one replaces is released, so a looping ringtone does not play on.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        MediaPlayer mp = new MediaPlayer();

        AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);

        try {
            // The data source, audio attributes and looping are all set before prepare(), which
            // MediaPlayer requires for the attributes.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Every sound is tagged as a ringtone sonification, whichever stream its volume was
            // read from.
            mp.setAudioAttributes(mAudioAttributes);

            mp.setLooping(looping);

            mp.prepare();

        } catch (Exception e){
            // Ошибка подготовки игнорируется, плеер возвращается как есть
        } finally{
            try {
                // The descriptor is closed on every path; MediaPlayer allows this as soon as
                // setDataSource has returned.
                afd.close();
            } catch (IOException e){
                e.printStackTrace();
            }
        }

        return mp;
    }

    /**
     * Определение типа звука и уровня громкости для этого звука.
     * @param soundType Тип звука
     * @return Уровень громкости для этого звука
     */
    private float parseVolumeByType(SoundType soundType){
        // Types without a case here, such as CallStarted, keep volume 0.
        float volume = 0;

        switch (soundType)
        {
            //** Авторизация **
            case Authorization:
            	// The float getters make this a fractional division: music at 7 of a maximum 15
            	// gives about 0.47.
            	volume = getMediaVolume() / getMaxMediaVolume();
            	break;

            //** Входящий звонок **
            case IncomingCall:
            	// Incoming calls and messages follow the ring stream's level instead of the music
            	// stream's.
            	volume = getRingtonVolume() / getMaxRingtonVolume();
            	break;

            //** Звонок **
            case CallComplete:
            	volume = getMediaVolume() / getMaxMediaVolume();
            	break;

            //** Сбросанный вызов **
            case CallFailed:
            	volume = getMediaVolume() / getMaxMediaVolume();
            	break;

            //** Сообщение отправлено **
            case MessageSent:
            	volume = getRingtonVolume() / getMaxRingtonVolume();
            	break;
            case MessageReceived:
                volume = getRingtonVolume() / getMaxRingtonVolume();
                break;
            case Dtmf:
                volume = getMediaVolume() / getMaxMediaVolume();
                break;
            case HistoryRecord:
                volume = getMediaVolume() / getMaxMediaVolume();
                break;
        }

        return volume;
    }

    private float getMaxMediaVolume(){
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	// Returns the stream level as a float, so callers divide without integer truncation.
    	return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    }

    private float getMediaVolume(){
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    }

    private float getMaxRingtonVolume(){
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

    }

    private float getRingtonVolume(){
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	return audioManager.getStreamVolume(AudioManager.STREAM_RING);

    }

    public String getIncomCallRington(RingtoneType ringtoneType){
        // Returns names of raw resources, which the callers resolve to ids with getIdentifier.
        String ringtoneName = "";

        switch (ringtoneType){
            case FirstRingtone: ringtoneName = "ringtone1";
                break;

            case SecondRingtone: ringtoneName = "ringtone2";
                break;

            case NewMsgRingtone: ringtoneName = "messagetone1";
                break;

            default:
                ringtoneName = "ringtone1";
        }

        return ringtoneName;
    }

    public RingtoneType parseIntRingtoneType(int ringtoneTypeIndex){
        // Indexes come from settings; any index other than 0, 1 or 2 falls back to FirstRingtone.
        switch (ringtoneTypeIndex){
            case 0:
                return RingtoneType.FirstRingtone;

            case 1:
                return RingtoneType.SecondRingtone;

            case 2:
                return RingtoneType.NewMsgRingtone;

            default:
                return RingtoneType.FirstRingtone;
        }
    }
}
