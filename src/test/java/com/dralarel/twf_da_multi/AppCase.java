package com.dralarel.twf_da_multi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Host and device for every test: Wi-Fi on at 127.0.0.2, the stand-in fresh, the app's statics as at install. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    tWF_Ctrl main;

    @Before
    public void host() throws Exception {
        DeviceStandIn.start();
        DeviceStandIn.defaults();
        Arrays.fill(DeviceStandIn.fcfg, (byte) 0);
        Arrays.fill(DeviceStandIn.counters, 0);
        DeviceStandIn.DO = DeviceStandIn.DI = DeviceStandIn.aoValue = DeviceStandIn.range = 0;
        DeviceStandIn.mac = new byte[]{0x00, 0x0D, (byte) 0xE0, (byte) 0xA4, 0x5A, 0x01};
        DeviceStandIn.log.clear();
        tWF_Ctrl.Default_IP_Segment = "192.168.77";
        tWF_Ctrl.Remote_IP = "192.168.77.1";
        Start.connectWifi("127.0.0.2");
    }

    @After
    public void stopPoll() {
        if (main != null)
            main.Timer1Stop();
    }

    /** The app started and pointed at the stand-in through its IP dialog. */
    tWF_Ctrl link() throws Exception {
        main = Start.launch();
        enterIp("127.0.0.1");
        return main;
    }

    /** Linked, then the screen opened from the main menu as the app starts it. */
    <T extends Activity> T open(int menuItem, Class<T> screen) throws Exception {
        link();
        shadowOf(main).clickMenuItem(menuItem);
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    void enterIp(String text) {
        shadowOf(main).clickMenuItem(R.id.action_IP);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The file chooser as a user works it: the entries named, one after the other, then OK. */
    static void choose(String... entries) {
        AlertDialog chooser = dialog();
        ListView list = find(chooser.getWindow().getDecorView(), ListView.class);
        for (String entry : entries)
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemAtPosition(i).equals(entry)) {
                    list.performItemClick(null, i, i);
                    break;
                }
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    static String last() {
        return DeviceStandIn.log.get(DeviceStandIn.log.size() - 1);
    }

    /** Waits until the stand-in's last line starts with line: commands without reply race the test. */
    static void expect(String line) throws InterruptedException {
        for (int i = 0; i < 60 && (DeviceStandIn.log.isEmpty() || !last().startsWith(line)); i++)
            Thread.sleep(50);
        assertEquals(line, last().substring(0, Math.min(line.length(), last().length())));
    }
}
