/*
 * Plays voice clips in five slots, numbered 0 to 4, with one MediaPlayer per slot. Each clip
 * arrives as raw bytes, is written to a temporary cache file and played from that file. Replaying
 * a slot, stopping it and natural completion all go through releaseVoice, which frees the player
 * and deletes the file. Completion is reported to native code through onVoiceStop.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppNativeSoundAndroid {
    private static final String TAG = AppNativeSoundAndroid.class.getSimpleName();

    //サウンド関係
    //ボイス用//////////////////////////////////////
    static private MyMediaPlayer[] Voice_Player = new MyMediaPlayer[5] ;
    /**
     * Parallel to Voice_Player: the same index owns both the player and its temp file.
     */
    static private File[] Voice_File = new File[5];

    /**
     * voiceNo must be 0 to 4, or array access throws; volume runs 0 to 100, so 80 becomes 0.8f on
     * both channels.
     */
    public static void playVoice(int voiceNo, byte[] data, int volume) {
        // 停止させて
        stopVoice(voiceNo);

        try {
            Voice_File[voiceNo] = File.createTempFile("voice_temp_"+voiceNo, "ogg",  HKTokitsugeApplication.getContext().getCacheDir());
            Voice_File[voiceNo].deleteOnExit();

            FileOutputStream fos = new FileOutputStream(Voice_File[voiceNo]);
            fos.write(data);
            fos.close();

            Voice_Player[voiceNo] = new MyMediaPlayer();
            MyMediaPlayer.PlayerNo = voiceNo;	//ロール用にプレイヤー番号をセットする

            FileInputStream inData = new FileInputStream(Voice_File[voiceNo]);
            Voice_Player[voiceNo].setDataSource(inData.getFD());
            // The descriptor may be closed once setDataSource has returned.
            inData.close();
            Voice_Player[voiceNo].setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare is synchronous, so start below runs on a player that is ready.
            Voice_Player[voiceNo].prepare();
            float volSet = volume / 100.0f;
            Voice_Player[voiceNo].setVolume(volSet, volSet);
            Voice_Player[voiceNo].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // 再生が終わったプレイヤー自身の番号で停止・通知する
                    stopVoice(voiceNo);
                    onVoiceStop(voiceNo, 0);
                }
            });
            Voice_Player[voiceNo].start();

        } catch (IOException e) {
            // On failure nothing is reported to native code, and whatever was already stored in
            // the slot stays there until the next stop or play.
            e.printStackTrace();
        }
    }

    public static void stopVoice(int voiceNo) {
        // 開放用処理を行う
        releaseVoice(voiceNo);
    }

    public static boolean isPlayVoice(int voiceNo) {
        // 指定プレイヤーの再生中判定
        if (Voice_Player[voiceNo] != null) {
            return (Voice_Player[voiceNo].isPlaying());
        } else {
            return false;
        }
    }

    public static void releaseVoice(int voiceNo) {

        // メモリ開放用処理
        if (Voice_Player[voiceNo] != null) {
            Voice_Player[voiceNo].stop();
            Voice_Player[voiceNo].setOnCompletionListener(null);
            Voice_Player[voiceNo].reset();
            Voice_Player[voiceNo].release();
            // A released player can't be reused, so the slot is nulled; isPlayVoice then returns
            // false for it.
            Voice_Player[voiceNo] = null;
        }
        // ファイルを削除する
        if (Voice_File[voiceNo] != null) {
            // 領域の削除
            Voice_File[voiceNo].delete();
            Voice_File[voiceNo] = null;
        }
    }

    //Callback関数
    static private native void onVoiceStop(int playerNo, int end_status);
}
