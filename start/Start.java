/*
 * The app's start here: Robolectric is the Android host. It starts the device stand-in, puts the
 * host's Wi-Fi on and connected with the phone at 127.0.0.2, starts the launcher activity as
 * Android does, prints the main screen, enters the device address 127.0.0.1 in the app's own IP
 * dialog (menu IP) and prints the screen again.
 * Run: mvn -q test -Dtest=Start
 */
package com.dralarel.twf_da_multi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The host's Wi-Fi: on, connected, with the phone at phoneIp. */
    public static void connectWifi(String phoneIp) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf(info).setSSID("host-wifi");
        shadowOf(wm).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the activity that the manifest names as launcher, with the launch intent. */
    public static tWF_Ctrl launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (tWF_Ctrl) Robolectric.buildActivity(main, intent).setup().get();
    }

    public static String screen() {
        return "  status:   " + tWF_Ctrl.tv28.getText() + "\n"
                + "  link:     " + tWF_Ctrl.tv26.getText() + "\n"
                + "  location: " + tWF_Ctrl.tv27.getText() + "\n"
                + "  " + tWF_Ctrl.tv30.getText() + "\n"
                + "  DO1: " + (tWF_Ctrl.tb0.isChecked() ? "ON" : "OFF") + (tWF_Ctrl.tb0.isEnabled() ? "" : " (disabled)") + "\n"
                + "  AO " + tWF_Ctrl.tv6.getText() + " " + tWF_Ctrl.tv31.getText() + "  " + tWF_Ctrl.tv7.getText() + " " + tWF_Ctrl.tv8.getText()
                + "  " + tWF_Ctrl.tv16.getText() + " " + tWF_Ctrl.tv17.getText() + "  " + tWF_Ctrl.tv9.getText() + " " + tWF_Ctrl.tv10.getText() + "\n"
                + "  debug: " + tWF_Ctrl.tv_debug.getText().toString().replace("\n", " | ") + "\n";
    }

    @Test
    public void start() throws Exception {
        DeviceStandIn.start();
        connectWifi("127.0.0.2");
        tWF_Ctrl activity = launch();
        System.out.println("Main screen:\n" + screen());
        shadowOf(activity).clickMenuItem(R.id.action_IP);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText ip = (EditText) shadowOf(dialog).getView();
        System.out.println("Menu IP, dialog shows \"" + ip.getText() + "\"; typed \"1\", OK");
        ip.append("1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen:\n" + screen());
        activity.Timer1Stop();
    }
}
