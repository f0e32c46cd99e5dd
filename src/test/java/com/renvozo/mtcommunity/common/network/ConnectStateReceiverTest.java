/*
 * Registers ConnectStateReceiver for connectivity broadcasts and subscribes the test to
 * EventDispatcher, where ToggleState events are collected. The tests set the mobile and Wi-Fi
 * states, send the broadcast, and drain the main looper. They then check that a change posts one
 * event and that a repeat or another action posts none.
 */
package com.renvozo.mtcommunity.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import app.util4.ToggleState;
import events.EventDispatcher;

/** The receiver as the feed detail screen registers it: network flips become ToggleState events. */
@RunWith(RobolectricTestRunner.class)
public class ConnectStateReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every ToggleState the dispatcher delivers to onToggle, in order.
     */
    private final List<ToggleState> posted = new ArrayList<>();
    private final ConnectStateReceiver receiver = new ConnectStateReceiver();

    @Subscribe
    public void onToggle(ToggleState state) {
        posted.add(state);
    }

    /**
     * Starts from both networks off, with that state broadcast, and clears the list so each test
     * counts only its own changes.
     */
    @Before
    public void register() {
        // The action string is the value of ConnectivityManager.CONNECTIVITY_ACTION, which
        // broadcast() sends.
        app.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        EventDispatcher.getInstance().register(this);
        setNetworks(false, false);
        broadcast();
        posted.clear();
    }

    /**
     * Unregisters both, so neither the receiver nor this subscriber outlives the test.
     */
    @After
    public void unregister() {
        EventDispatcher.getInstance().unregister(this);
        app.unregisterReceiver(receiver);
    }

    /**
     * Each network type gets its own NetworkInfo, both as available and with the given connected
     * state.
     */
    private void setNetworks(boolean mobile, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Broadcasts go out on the main looper, so it is drained before the events are read.
     */
    private void broadcast() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFlipPostsTheNewStateAndRepeatsPostNothing() {
        // Wi-Fi only gives clickable true and enabled false.
        setNetworks(false, true);
        broadcast();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).getClickable());
        assertFalse(posted.get(0).getEnabled());

        // The same state sent again must post nothing new.
        broadcast();
        assertEquals(1, posted.size());

        // Mobile only reverses both flags.
        setNetworks(true, false);
        broadcast();
        assertEquals(2, posted.size());
        assertTrue(posted.get(1).getEnabled());
        assertFalse(posted.get(1).getClickable());
    }

    @Test
    public void otherActionsAreIgnored() {
        setNetworks(true, true);
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(posted.isEmpty());
    }
}
