package com.renbefen.icp;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.renbefen.icp.core.XmppService;
import com.renbefen.icp.core.basecore.KastApplication;
import com.renbefen.icp.start.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class SmokeTest
{
    @Test
    public void starts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KastApplication);
        Bundle b = XmppService.getInstance(KastApplication.app).parseXml("<lkkast><msgtype>KAST</msgtype><kastid>5</kastid></lkkast>");
        assertEquals("KAST", b.getString("msgtype"));
        assertEquals(5, b.getLong("serverkastid"));
    }
}
