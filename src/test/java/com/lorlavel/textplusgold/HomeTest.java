package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.TextPlusAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private BackendServer server;
    private TextPlusApp app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        app.getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        server = BackendServer.start(8480);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(String username, String password) {
        final Boolean[] ok = new Boolean[1];
        app.getTextPlusAPI().login(username, password, new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean result) { ok[0] = result; }
        });
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return ok[0] != null; } });
        assertTrue(ok[0]);
    }

    @Test
    public void explore() throws Exception {
        BackendServer.createMember("alice", "secret1", "Alice", null);
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        login("alice", "secret1");
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        Activity init = TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        Activity home = TestSupport.next(init);
        System.out.println("HOME " + home);
        Thread.sleep(1000);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        SmokeTest.dump(home.getWindow().getDecorView(), "");
    }
}
