/*
 * Checks handler work that goes through the app's other parts and the Backend class. It covers
 * notifications while the app is in the background, a single role selected through the backend's
 * API, and script downloads by version. Tests that need the backend call backend(), which also
 * points api_url at it; down closes it. pref commits a preference and reloads settings, because
 * the app reads its settings from there rather than from the preferences directly.
 */
package com.renbefen.icp.core.basecore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.os.Looper;
import com.renbefen.icp.core.XmppService;
import com.renbefen.icp.start.HostRunner;
import com.renbefen.icp.stubs.Backend;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

// What the handler does through the app's other parts, against the backend stand-in: notifications while
// the app is in the background, the default role selected through the API, the script download
@RunWith(HostRunner.class)
public class OutsideJobsTest
{
    XmppService h;
    KastApplication app;
    Backend backend;

    @Before
    public void up() throws Exception {
        h = TestSupport.register();
        app = KastApplication.app;
    }

    @After
    public void down() {
        // Only tests that called backend() have one to close.
        if (backend != null) {
            backend.close();
        }
    }

    void rx(String type, String body) throws Exception {
        TestSupport.receive(h, "<lkkast><msgtype>" + type + "</msgtype>" + body + "</lkkast>");
    }

    // The backend stand-in, whose API address the app reads from its settings
    void backend() throws Exception {
        backend = new Backend("localhost", 5222, "backend", "backend");
        pref("api_url", backend.apiUrl());
    }

    void pref(String key, String value) {
        KastApplication.prefs.edit().putString(key, value).commit();
        // Without the reload, settings would keep the earlier values.
        app.settings.reloadSettings();
    }

    String rows(String sql) {
        return TestSupport.column(h, sql).toString();
    }

    @Test
    public void backgroundNotificationsOpenNoScreen() throws Exception {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Background importance makes the app appear not to be in the foreground.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService("activity")).setProcesses(Collections.singletonList(p));
        rx("WHITELABEL_CHANNEL", "<channelid>3</channelid>");
        rx("KAST", "<channelid>3</channelid><kastid>5</kastid><title>Hi</title>");
        rx("KAST_CHAT", "<channelid>3</channelid><kastid>5</kastid><ctid>t1</ctid><ctt>1</ctt><cmuid>m1</cmuid><cmdid>d2</cmdid><cmfn>Bob</cmfn><cmc>Hey</cmc>");
        NotificationManager nm = (NotificationManager) app.getSystemService("notification");
        for (int id = 1; id <= 2; id++) {
            // Both the kast notification (1) and the chat notification (2) carry an intent with no
            // component, so tapping them opens no screen.
            assertNull(shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent().getComponent());
        }
    }

    void roles(long id) throws Exception {
        // An APP_ROLES message with no form mappings and a single role of the given id.
        rx("APP_ROLES", "<approle_form_mapping>[]</approle_form_mapping><approlecat>[{\"roleid\":" + id + "}]</approlecat>");
    }

    @Test
    public void oneRoleIsSelectedThroughTheApi() throws Exception {
        backend();
        // A null putString removes device_id, so the first selection must not be recorded.
        pref("device_id", null);
        roles(1);
        // RoleMappingTask sends the request; then wait for its answer on the main looper
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        // Waits up to 200 × 50 ms, about 10 s, for the request's answer to post work to the main
        // looper; the next idle then runs it.
        for (int i = 0; i < 200 && main.isIdle(); i++) {
            Thread.sleep(50);
        }
        main.idle();
        assertEquals("[]", rows("SELECT roleid FROM UserRoles"));
        pref("device_id", TestSupport.DEVICE_ID);
        roles(2);
        assertTrue(TestSupport.await(() -> app.settings.profile.roleCount == 1));
        assertEquals("[2]", rows("SELECT roleid FROM UserRoles"));
        // The backend recorded role 2 for this device, so the second selection went through the
        // API.
        assertEquals(Long.valueOf(2), backend.recordedRole(TestSupport.DEVICE_ID));
    }

    void script(String name, int version) throws Exception {
        rx("JS_SCRIPT_UPDATE", "<url>" + backend.fileUrl(name) + "</url><version>" + version + "</version>");
    }

    @Test
    public void scriptDownloadsOncePerVersion() throws Exception {
        backend();
        backend.serveFile("app.js", "x()".getBytes());
        script("app.js", 2);
        assertTrue(TestSupport.await(() -> rows("SELECT version FROM Scripts").equals("[2]")));
        File file = new File(app.getFilesDir(), "scripts/app.js");
        assertEquals("x()", new String(Files.readAllBytes(file.toPath())));
        backend.serveFile("app.js", "y()".getBytes());
        // The same version again is not downloaded, so the new content y() must not replace the
        // file.
        script("app.js", 2);
        // A failed download of the same file name leaves the file as it was
        script("moved/app.js", 4);
        // A later download, to know the ones before have had their time
        backend.serveFile("b.js", "z()".getBytes());
        // Version 3 appearing in Scripts shows that the messages before it have been handled.
        script("b.js", 3);
        assertTrue(TestSupport.await(() -> rows("SELECT version FROM Scripts").equals("[3]")));
        assertEquals("x()", new String(Files.readAllBytes(file.toPath())));
    }
}
