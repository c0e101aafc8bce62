package com.dralarel.twf_da_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends AppCase {

    @Test
    public void wifiOffShowsNotActiveWithControlsDisabled() throws Exception {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        main = Start.launch();
        assertEquals("Wi-Fi not Active!", tWF_Ctrl.tv28.getText().toString());
        assertFalse(tWF_Ctrl.tb0.isEnabled());
        assertFalse(tWF_Ctrl.sb.isEnabled());
        assertFalse(main.ib1.isEnabled());
        assertFalse(main.ckb1.isEnabled());
    }
}
