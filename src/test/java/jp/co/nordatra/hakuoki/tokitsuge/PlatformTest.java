/*
 * Drives voice playback, platform helpers and analytics through the static entry points the engine
 * uses, and checks their effects through Robolectric shadows: media player state, files in the
 * cache directory, started intents, the connectivity and package managers, and the log. Callbacks
 * to the engine are read from Engine.calls, which the base class empties before each test.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Voice, platform and analytics, as the engine calls them. */
public class PlatformTest extends AppTestBase {
    /**
     * Lists the cache files whose names start with voice_temp_; an empty array means every voice
     * file has been deleted.
     */
    private File[] voiceFiles() {
        return app.getCacheDir().listFiles((dir, name) -> name.startsWith("voice_temp_"));
    }

    /** This process's open file descriptors on a voice cache file. */
    private static int openVoiceFiles() throws IOException {
        int open = 0;
        // Each entry under /proc/self/fd is a link to an open file, so this needs a Linux host; a
        // link that resolves to a voice cache file counts as one open descriptor.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().contains("voice_temp_")) open++;
        }
        return open;
    }

    @Test
    public void voicePlaysFromACacheFileAndReportsItsEnd() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a 2000 ms duration with no preparation delay, so playback
        // completes once the main looper has idled for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Shadows are collected in creation order, so players.get(1) belongs to the second
        // playVoice call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        byte[] voice = {1, 2, 3};
        AppNativeSoundAndroid.playVoice(1, voice, 50);
        assertTrue(AppNativeSoundAndroid.isPlayVoice(1));
        // While the voice still plays, its cache file exists but no descriptor on it is open.
        assertEquals(0, openVoiceFiles());
        // A volume of 50 is expected as 0.5 on the player, so the volume is taken on a scale of 0
        // to 100.
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0.001f);
        assertArrayEquals(voice, Files.readAllBytes(voiceFiles()[0].toPath()));

        // Idling past the 2000 ms duration fires completion, which is expected to release the
        // player (END), delete the cache file and report onVoiceStop with status 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AppNativeSoundAndroid.isPlayVoice(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(0, voiceFiles().length);
        assertEquals(Collections.singletonList("onVoiceStop(1, 0)"), Engine.calls);

        AppNativeSoundAndroid.playVoice(2, voice, 100);
        // A voice ended by stopVoice also releases its player and file, but reports no
        // onVoiceStop: the call count stays at one.
        AppNativeSoundAndroid.stopVoice(2);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(0, voiceFiles().length);
        assertEquals(1, Engine.calls.size());
    }

    @Test
    public void platform() {
        assertEquals(app.getCacheDir().getPath() + "/", AppNativePlatformAndroid.getTempDirectoryPath());

        AppNativePlatformAndroid.openBrowser("https://example.com/a#b", true);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With true the '#' is percent-encoded as %23, so it no longer starts a fragment; with
        // false the URL passes unchanged.
        assertEquals("https://example.com/a%23b", browser.getDataString());
        AppNativePlatformAndroid.openBrowser("https://example.com/a#b", false);
        assertEquals("https://example.com/a#b", shadowOf(app).getNextStartedActivity().getDataString());

        AppNativePlatformAndroid.openSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        assertTrue(AppNativePlatformAndroid.isNetworkConnected());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A null active network counts as not connected.
        assertFalse(AppNativePlatformAndroid.isNetworkConnected());

        assertFalse(AppNativePlatformAndroid.checkInjusticeTools());
        PackageInfo tool = new PackageInfo();
        tool.packageName = "cc.madkite.freedom";
        tool.applicationInfo = new ApplicationInfo();
        tool.applicationInfo.packageName = tool.packageName;
        // Installing a package with this name turns checkInjusticeTools from false to true.
        shadowOf(app.getPackageManager()).installPackage(tool);
        assertTrue(AppNativePlatformAndroid.checkInjusticeTools());
    }

    @Test
    public void analyticsEventsCarryTypedParams() {
        // Parameters are name:value:type triples joined by @; types i, s and d come out as
        // Integer, String and Double, while the b parameter is expected to be absent from the
        // event.
        AppNativeFIRAndroid.sendUserBehave("StageClear", "stage:3:i@name:abc:s@rate:1.5:d@flag:1:b");
        AppNativeFIRAndroid.sendScreenName("Title", "TitleScene");
        // Events are read back from log lines tagged FirebaseAnalytics, one line per event, in the
        // order they were sent.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(2, events.size());
        String behave = events.get(0).msg;
        assertTrue(behave, behave.startsWith("StageClear "));
        assertTrue(behave, behave.contains(" stage=3:Integer") && behave.contains(" name=abc:String") && behave.contains(" rate=1.5:Double"));
        assertFalse(behave, behave.contains("flag"));
        String screen = events.get(1).msg;
        assertTrue(screen, screen.startsWith("ScreenNameEvent ") && screen.contains(" screenName=Title:String")
                && screen.contains(" screenClass=TitleScene:String"));
    }
}
