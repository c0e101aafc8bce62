/*
 * Launches tWF_Ctrl under the Wi-Fi that AppCase sets up and checks the status lines, controls and
 * commands it shows or sends. Start-up is tested without Wi-Fi, without a connection and on a
 * foreign segment. Linking is tested through the IP dialog or refresh, where the device's MAC
 * decides whether it is known. Once linked, the DO toggle, AO slider, step buttons, range and
 * calibration are checked through DeviceStandIn's fields and log. The poll timer is followed
 * through pause, resume and destroy.
 */
package com.dralarel.twf_da_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import dalvik.system.BlockGuard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MainScreenTest extends AppCase {

    static String text(TextView v) {
        return v.getText().toString();
    }

    /**
     * getCreatedFromResId gives the resource id the drawable was made from, so indicators can be
     * compared with R.drawable values.
     */
    static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void wifiOffShowsNotActiveWithControlsDisabled() throws Exception {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        main = Start.launch();
        assertEquals("Wi-Fi not Active!", text(tWF_Ctrl.tv28));
        assertFalse(tWF_Ctrl.tb0.isEnabled());
        assertFalse(tWF_Ctrl.sb.isEnabled());
        assertFalse(main.ib1.isEnabled());
        assertFalse(main.ckb1.isEnabled());
    }

    @Test
    public void wifiNotConnectedTimesOut() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi stays enabled but is reported as disconnected, which shows as a timeout rather
        // than as "not Active".
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        main = Start.launch();
        assertEquals("Connection timeout", text(tWF_Ctrl.tv28));
    }

    @Test
    public void startOnOtherSegmentFindsNoDeviceAndSendsNothing() throws Exception {
        main = Start.launch();
        // AppCase leaves segment 192.168.77 saved while Wi-Fi is on 127.0.0, so start-up refuses
        // the address and never contacts the device: the log stays empty.
        assertEquals("Device not found![IP]", text(tWF_Ctrl.tv28));
        assertEquals("Error IP Segment: 127.0.0", text(tWF_Ctrl.tv26));
        assertTrue(DeviceStandIn.log.isEmpty());
    }

    @Test
    public void linkShowsKnownDeviceAndEnablesControls() throws Exception {
        // cfg[0x80] holds the location's length and the characters follow it, so 3 and then L, a,
        // b shows as "Lab".
        DeviceStandIn.cfg[0x80] = 3;
        DeviceStandIn.cfg[0x81] = 'L';
        DeviceStandIn.cfg[0x82] = 'a';
        DeviceStandIn.cfg[0x83] = 'b';
        DeviceStandIn.aoValue = 2048;
        link();
        expect("GetLink");
        assertEquals("tWF-DA1PD2R1 Controller", text(tWF_Ctrl.tv28));
        // The MAC prints as colon-separated upper-case hex pairs taken from DeviceStandIn.mac.
        assertEquals("Remote IP: 127.0.0.1 ,  MAC: 00:0D:E0:A4:5A:01", text(tWF_Ctrl.tv26));
        assertEquals("Lab", text(tWF_Ctrl.tv27));
        assertEquals("RSSI: -60dBm", text(tWF_Ctrl.tv30));
        assertEquals("2048", text(tWF_Ctrl.tv31));
        assertTrue(tWF_Ctrl.tb0.isEnabled());
        assertTrue(tWF_Ctrl.sb.isEnabled());
        // The link also fills these read-back fields from the device's config.
        assertEquals("tWF-DA1PD2R1", tWF_Ctrl.AP_SSID_RB);
        assertEquals(502, tWF_Ctrl.Modbus_Port_RB);
        assertEquals(30, tWF_Ctrl.Modbus_TOut_RB);
    }

    @Test
    public void linkRejectsNoListenerAndForeignMacs() throws Exception {
        main = Start.launch();
        enterIp("127.0.0.3");
        assertEquals("Device not found![IP]", text(tWF_Ctrl.tv28));
        // Changing byte 3 fails the check marked [MAC.r] and leaves TypeID at 0; 0xC0 in byte 4
        // fails [MAC.p]; 0x50 there passes.
        DeviceStandIn.mac[3] = 0x00;
        enterIp("127.0.0.1");
        assertEquals("Unknow Device found![MAC.r]", text(tWF_Ctrl.tv28));
        assertEquals(0, tWF_Ctrl.TypeID);
        DeviceStandIn.mac[3] = (byte) 0xA4;
        DeviceStandIn.mac[4] = (byte) 0xC0;
        // Refresh links again without the IP dialog, using the MAC as it is now.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals("Unknow Device found![MAC.p]", text(tWF_Ctrl.tv28));
        DeviceStandIn.mac[4] = (byte) 0x50;
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals("tWF-DA1PD2R1 Controller", text(tWF_Ctrl.tv28));
    }

    @Test
    public void ipDialogIsPrefilledAndIgnoresTextThatIsNoAddress() throws Exception {
        main = Start.launch();
        shadowOf(main).clickMenuItem(R.id.action_IP);
        // The dialog opens with the Wi-Fi segment and a trailing dot, ready for the last part.
        assertEquals("127.0.0.", ((TextView) shadowOf(dialog()).getView()).getText().toString());
        enterIp("127.0.0");
        enterIp("one.two.three.four");
        // Neither a three-part address nor words change Remote_IP or send anything.
        assertEquals("192.168.77.1", tWF_Ctrl.Remote_IP);
        assertTrue(DeviceStandIn.log.isEmpty());
        enterIp("127.0.0.1");
        assertEquals("127.0.0.1", tWF_Ctrl.Remote_IP);
        // An accepted address also replaces the saved segment with its first three parts.
        assertEquals("127.0.0", tWF_Ctrl.Default_IP_Segment);
    }

    @Test
    public void refreshRunsGetLinkAgain() throws Exception {
        link();
        DeviceStandIn.cfg[0x80] = 1;
        DeviceStandIn.cfg[0x81] = 'X';
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // One GetLink comes from link and one from refresh, and the new location shows without
        // reopening anything.
        assertEquals(2, DeviceStandIn.log.size());
        assertEquals("X", text(tWF_Ctrl.tv27));
    }

    @Test
    public void locateSendsLocator() throws Exception {
        link();
        shadowOf(main).clickMenuItem(R.id.action_locate);
        expect("locate");
        assertTrue(text(tWF_Ctrl.tv_debug).contains("Locator setted"));
    }

    @Test
    public void versionsShowFirmwareOnlyForKnownDevice() throws Exception {
        main = Start.launch();
        shadowOf(main).clickMenuItem(R.id.action_version);
        assertEquals("App Version: V1.10(20200213)", shadowOf(dialog()).getMessage().toString());
        // Before a link only the app line shows; linking adds the firmware line.
        enterIp("127.0.0.1");
        shadowOf(main).clickMenuItem(R.id.action_version);
        assertEquals("App Version: V1.10(20200213)\ntWF Device F/W Version: V01.0A", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void aboutShowsMaker() throws Exception {
        main = Start.launch();
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals("About", shadowOf(dialog()).getTitle().toString());
        assertEquals("ICP DAS CO., LTD.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void counterDialogShowsAndClearsCounters() throws Exception {
        DeviceStandIn.counters[0] = 300;
        DeviceStandIn.counters[1] = 0x01020304L;
        DeviceStandIn.counters[2] = 9;
        link();
        shadowOf(main).clickMenuItem(R.id.action_CNT);
        TextView c0 = dialog().findViewById(R.id.ctv0), c1 = dialog().findViewById(R.id.ctv1);
        // Counts are right-aligned to eight characters: 300 gets five leading spaces, and
        // 0x01020304 prints as 16909060.
        assertEquals("DI0 Counter :      300", text(c0));
        assertEquals("DI1 Counter : 16909060", text(c1));
        // Counter 2 was set on the device, but the app's DI_CNT[2] stays 0.
        assertEquals(0, tWF_Ctrl.DI_CNT[2]);
        ((Button) dialog().findViewById(R.id.cbt0)).performClick();
        // After cbt0 only DI0 is cleared; DI1 keeps its count.
        assertEquals("DI0 Counter :        0", text(c0));
        assertEquals("DI1 Counter : 16909060", text(c1));
        ((Button) dialog().findViewById(R.id.cbt1)).performClick();
        assertEquals("DI1 Counter :        0", text(c1));
        // cbt1 clears the count on the device too, not only in the dialog.
        assertEquals(0, DeviceStandIn.counters[1]);
    }

    @Test
    public void doToggleSwitchesOutputAndShowsLoopedBackInput() throws Exception {
        link();
        assertEquals(R.drawable.button_onoff_indicator_off, image(tWF_Ctrl.iv0));
        tWF_Ctrl.tb0.performClick();
        // expect waits for the command; DO turns on at the device and iv0 follows it.
        expect("DO 1 on");
        assertEquals(1, DeviceStandIn.DO);
        assertTrue(tWF_Ctrl.tb0.isChecked());
        assertEquals(R.drawable.button_onoff_indicator_on, image(tWF_Ctrl.iv0));
        assertEquals(R.drawable.button_onoff_indicator_off, image(tWF_Ctrl.iv1));
        tWF_Ctrl.tb0.performClick();
        expect("DO 1 off");
        assertFalse(tWF_Ctrl.tb0.isChecked());
        assertEquals(R.drawable.button_onoff_indicator_off, image(tWF_Ctrl.iv0));
        // After one on-off cycle of DO, counters[0], which AppCase reset to 0, holds 1.
        assertEquals(1, DeviceStandIn.counters[0]);
    }

    @Test
    public void stepButtonsSendAndLabelTheValue() throws Exception {
        link();
        // From 4094, ib2 steps one count to 4095, the top, where the labels read 10.001V, 20.001mA
        // and 100%.
        tWF_Ctrl.sb.setProgress(4094);
        main.ib2.performClick();
        expect("AO value 4095 chip 1");
        assertEquals("10.001V", text(tWF_Ctrl.tv8));
        assertEquals("20.001mA", text(tWF_Ctrl.tv17));
        assertEquals("100%", text(tWF_Ctrl.tv10));
        int sent = DeviceStandIn.log.size();
        main.ib2.performClick();
        // At 4095 ib2 sends nothing.
        assertEquals(sent, DeviceStandIn.log.size());
        main.ib1.performClick();
        assertEquals(4094, DeviceStandIn.aoValue);
        tWF_Ctrl.sb.setProgress(0);
        main.ib1.performClick();
        // At 0 ib1 sends nothing either, so the two ib1 clicks add one line between them.
        assertEquals(sent + 1, DeviceStandIn.log.size());
    }

    @Test
    public void sliderSendsOnReleaseOrEveryStepInRealTime() throws Exception {
        link();
        SeekBar.OnSeekBarChangeListener drag = shadowOf(tWF_Ctrl.sb).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(tWF_Ctrl.sb);
        tWF_Ctrl.sb.setProgress(100);
        tWF_Ctrl.sb.setProgress(200);
        // While the slider is held, moves send nothing: the log still holds only GetLink.
        assertEquals(1, DeviceStandIn.log.size());
        drag.onStopTrackingTouch(tWF_Ctrl.sb);
        expect("AO value 200 chip 1");
        assertEquals(2, DeviceStandIn.log.size());
        // ckb3 switches to real-time mode: each move sends its value and the release sends nothing
        // more, so the log ends at four lines.
        main.ckb3.performClick();
        drag.onStartTrackingTouch(tWF_Ctrl.sb);
        tWF_Ctrl.sb.setProgress(300);
        expect("AO value 300 chip 1");
        tWF_Ctrl.sb.setProgress(400);
        expect("AO value 400 chip 1");
        drag.onStopTrackingTouch(tWF_Ctrl.sb);
        assertEquals(4, DeviceStandIn.log.size());
    }

    @Test
    public void range4To20mAChangesLabelsAndKeepsFloorAt819() throws Exception {
        link();
        main.ckb2.performClick();
        expect("range 4-20mA");
        // Switching to 4-20mA first sends the floor value 819 and then the range command.
        assertEquals("AO value 819 chip 1", DeviceStandIn.log.get(DeviceStandIn.log.size() - 2));
        assertEquals("[DEC 819~4095]:", text(tWF_Ctrl.tv6));
        assertEquals("[2~10V]:", text(tWF_Ctrl.tv7));
        assertEquals("[4~20mA]:", text(tWF_Ctrl.tv16));
        // In 4-20mA the floor 819 maps to 2 V, 4 mA and 20 %.
        assertEquals("[20~100%]:", text(tWF_Ctrl.tv9));
        assertEquals("2.000V", text(tWF_Ctrl.tv8));
        assertEquals("4.000mA", text(tWF_Ctrl.tv17));
        assertEquals("20%", text(tWF_Ctrl.tv10));
        tWF_Ctrl.sb.setProgress(100);
        // Progress below 819 is raised to 819 in this range.
        assertEquals(819, tWF_Ctrl.sb.getProgress());
        main.ib1.performClick();
        // At the floor ib1 still sends 819 here, unlike the 0-20mA range, where ib1 at 0 sends
        // nothing.
        expect("AO value 819 chip 1");
        main.ckb2.performClick();
        expect("range 0-20mA");
        assertEquals("[DEC 0~4095]:", text(tWF_Ctrl.tv6));
        tWF_Ctrl.sb.setProgress(100);
        // Back in 0-20mA the slider accepts 100 again.
        assertEquals(100, tWF_Ctrl.sb.getProgress());
    }

    @Test
    public void calibrationSendsTenVoltPointWhileAoChecked() throws Exception {
        link();
        assertFalse(tWF_Ctrl.bt0.isEnabled());
        main.ckb1.performClick();
        assertTrue(tWF_Ctrl.bt0.isEnabled());
        // bt0 is enabled only while ckb1 is checked; bt1 stays disabled.
        assertFalse(tWF_Ctrl.bt1.isEnabled());
        tWF_Ctrl.sb.setProgress(4000);
        tWF_Ctrl.bt0.performClick();
        expect("10V calibration 4000");
        // SysCfg records the 10 V point as a flag followed by two bytes, matching what the device
        // holds at 0xC1 and 0xC2.
        assertEquals(1, tWF_Ctrl.SysCfg[tWF_Ctrl.SysCfg_DAC_10V_CAL]);
        assertEquals(DeviceStandIn.cfg[0xC1], tWF_Ctrl.SysCfg[tWF_Ctrl.SysCfg_DAC_10V_CAL + 1]);
        assertEquals(DeviceStandIn.cfg[0xC2], tWF_Ctrl.SysCfg[tWF_Ctrl.SysCfg_DAC_10V_CAL + 2]);
        main.ib2.performClick();
        // With ckb1 checked, stepping up sends to chip 0 instead of chip 1.
        expect("AO value 4001 chip 0");
        main.ckb1.performClick();
        assertFalse(tWF_Ctrl.bt0.isEnabled());
    }

    @Test
    public void pollLinksThenReadsLoopStatus() throws Exception {
        main = Start.launch();
        // The statics are set directly, without the IP dialog, so only the timer can make the
        // link.
        tWF_Ctrl.Default_IP_Segment = "127.0.0";
        tWF_Ctrl.Remote_IP = "127.0.0.1";
        DeviceStandIn.DO = DeviceStandIn.DI = 1;
        // 1.3 s gives the timer time to link, and idle then runs the queued main-thread work so
        // the screen updates.
        Thread.sleep(1300);
        idle();
        expect("GetLink");
        assertEquals("tWF-DA1PD2R1 Controller", text(tWF_Ctrl.tv28));
        DeviceStandIn.aoValue = 1234;
        DeviceStandIn.range = 1;
        DeviceStandIn.DO = DeviceStandIn.DI = 0;
        // Once linked, the timer polls loop status; 4 s lets the new AO value, range and DO reach
        // the screen.
        Thread.sleep(4000);
        idle();
        expect("loop status");
        assertEquals("1234", text(tWF_Ctrl.tv31));
        assertTrue(main.ckb2.isChecked());
        assertFalse(tWF_Ctrl.tb0.isChecked());
    }

    @Test
    public void pollStartsAgainOnReturnAndEndsWithTheScreen() throws Exception {
        // Built through a controller so the test can drive pause, stop, restart and destroy.
        ActivityController<tWF_Ctrl> controller = Robolectric.buildActivity(tWF_Ctrl.class).setup();
        main = controller.get();
        enterIp("127.0.0.1");
        // The function screen covers this one, then the user comes back to it.
        shadowOf(main).clickMenuItem(R.id.action_function);
        controller.pause().stop();
        idle();
        // Cleared so the expect below only passes on a poll made after the return.
        DeviceStandIn.log.clear();
        controller.restart().resume();
        Thread.sleep(1300);
        idle();
        expect("loop status");
        controller.pause().stop().destroy();
        idle();
        DeviceStandIn.log.clear();
        Thread.sleep(4200);
        idle();
        // With the activity destroyed, 4.2 s pass with no new line in the log, so the poll has
        // ended.
        assertTrue(DeviceStandIn.log.toString(), DeviceStandIn.log.isEmpty());
    }

    @Test
    public void sendsMayUseTheNetworkOnTheMainThread() throws Exception {
        // Android's policy for an app's main thread, which a socket checks as the last line does.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeathOnNetwork().build());
        link();
        // onNetwork throws under penaltyDeathOnNetwork, so this passes only if, after link, the
        // thread's policy no longer forbids network use.
        BlockGuard.getThreadPolicy().onNetwork();
    }

    @Test
    public void functionAndSettingsOpenOnlyForKnownDevice() throws Exception {
        main = Start.launch();
        shadowOf(main).clickMenuItem(R.id.action_function);
        // Before a link the function item starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        enterIp("127.0.0.1");
        shadowOf(main).clickMenuItem(R.id.action_function);
        assertEquals(function.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(setup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
