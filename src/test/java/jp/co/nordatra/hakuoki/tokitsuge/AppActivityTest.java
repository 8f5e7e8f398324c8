package jp.co.nordatra.hakuoki.tokitsuge;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;

public class AppActivityTest extends AppTestBase {
    @Test
    public void startCreatesTheNotificationChannelInItsGroup() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(app.getString(R.string.notification_channel_id));
        assertEquals(app.getString(R.string.notification_channel_name), channel.getName());
        assertEquals(app.getString(R.string.notification_group_id), channel.getGroup());
        assertEquals(app.getString(R.string.notification_group_name),
                manager.getNotificationChannelGroup(channel.getGroup()).getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
