/*
 * MediaPlayer subclass; each playVoice call overwrites its static PlayerNo with the slot being
 * started.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.media.MediaPlayer;

public class MyMediaPlayer extends MediaPlayer {

    public static int PlayerNo = -1;	//ロール用に再生プレイヤー番号

    public MyMediaPlayer() {
        super();
    }


}
