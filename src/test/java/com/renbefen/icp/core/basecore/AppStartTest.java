/*
 * Starts the app the way the host does, with account settings already stored, and checks that it
 * connects. The XmppService registered before onCreate stays the app's instance. The stored
 * username is loaded, and an authenticated connection appears within the wait. The test then
 * closes that connection so it does not carry over into later tests.
 */
package com.renbefen.icp.core.basecore;

import static org.junit.Assert.*;

import com.renbefen.icp.core.XmppService;
import com.renbefen.icp.start.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

// The app's start: the host creates KastApplication; with a stored account, it connects
@RunWith(HostRunner.class)
public class AppStartTest
{
    @Test
    public void startConnectsWithAStoredAccount() throws Exception {
        KastApplication app = (KastApplication) RuntimeEnvironment.getApplication();
        assertSame(app, KastApplication.app);
        assertNull(app.settings.username);
        XmppService service = TestSupport.register();
        // register has already committed the account to preferences, so onCreate reads a stored
        // account rather than an empty one.
        app.onCreate();
        assertSame(service, XmppService.getInstance(app));
        assertEquals("device", app.settings.username);
        assertTrue(TestSupport.await(() -> XmppMessageHandler.connection != null && XmppMessageHandler.connection.isAuthenticated()));
        XmppMessageHandler.connection.disconnect();
    }
}
