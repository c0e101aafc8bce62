/*
 * Opens the setup screen after a link and checks what each of its buttons sends to DeviceStandIn.
 * A button first shows a dialog titled Confirm or Error!, and yes confirms it. reopen refreshes
 * the link and builds a fresh screen, so a test can read back what the device now holds. Settings
 * go out as a 256-byte config file whose log line sum checks, as single commands, or as a firmware
 * upload picked in SimpleFileDialog. Buttons after which the app closes itself are confirmed
 * through yesAndExit.
 */
package com.dralarel.twf_da_multi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SetupScreenTest extends AppCase {
    setup screen;

    void open() throws Exception {
        // AppCase.open links first, so the screen opens filled from that link.
        screen = open(R.id.action_settings, setup.class);
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Refresh on the main screen, then a new setup screen shows what the device now holds. */
    void reopen() throws Exception {
        // Refresh makes the app fetch the device's current config before the new screen reads it.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        screen = Robolectric.buildActivity(setup.class).setup().get();
    }

    /** Confirms the dialog open now and expects the app to close itself, as System.exit(0). */
    static void yesAndExit() {
        // A SecurityManager whose checkExit throws turns System.exit into an exception the test
        // can catch; checkPermission is left empty so nothing else is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            yes();
            // Reached only if confirming returned without an exit.
            fail("the app did not close itself");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so later tests run without the manager.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void opensFilledFromLastGetLink() throws Exception {
        DeviceStandIn.cfg[0x60] = 1;
        // Read back as address, mask and gateway, four bytes each.
        byte[] addresses = {10, 1, 2, 3, (byte) 255, (byte) 255, 0, 0, 10, 1, 2, 1};
        System.arraycopy(addresses, 0, DeviceStandIn.cfg, 0x61, 12);
        // cfg[0xA9] = 1 shows as srb4; the STA test sees srb5 stored as 2.
        DeviceStandIn.cfg[0xA9] = 1;
        open();
        assertEquals("tWF-DA1PD2R1", screen.sed1.getText().toString());
        assertTrue(screen.srb1.isChecked());
        assertTrue(screen.srb4.isChecked());
        assertTrue(screen.srb7.isChecked());
        assertEquals("502", screen.sed7.getText().toString());
        assertEquals("30", screen.sed11.getText().toString());
        assertTrue(screen.cb1.isChecked());
        assertEquals("10.1.2.3", screen.sed8.getText().toString());
        assertEquals("255.255.0.0", screen.sed9.getText().toString());
        assertEquals("10.1.2.1", screen.sed10.getText().toString());
    }

    @Test
    public void apSettingsAreSentAsConfigBlock() throws Exception {
        open();
        screen.sed1.setText("Plant-AP");
        screen.sed2.setText("secret-key");
        screen.srb2.setChecked(true);
        screen.sib1.performClick();
        assertEquals("Confirm", title());
        yes();
        // The log line names the byte count and the sum of the first 256 bytes of SysCfg, the
        // block the app built.
        expect("file /local/syscfg.cfg stored: 256 bytes, checksum " + sum(tWF_Ctrl.SysCfg, 256));
        // The device's whole cfg equals that block byte for byte.
        assertArrayEquals(Arrays.copyOf(tWF_Ctrl.SysCfg, 256), DeviceStandIn.cfg);
        reopen();
        assertEquals("Plant-AP", screen.sed1.getText().toString());
        assertTrue(screen.srb2.isChecked());
        // The key is checked through AP_KEY_RB after trimming, not through the screen.
        assertEquals("secret-key", tWF_Ctrl.AP_KEY_RB.trim());
    }

    @Test
    public void staSettingsAreSentAsConfigBlock() throws Exception {
        open();
        screen.sed3.setText("Office");
        screen.sed4.setText("12345678");
        screen.srb5.setChecked(true);
        screen.sib2.performClick();
        yes();
        assertEquals(2, DeviceStandIn.cfg[0xA9]);
        reopen();
        assertEquals("Office", screen.sed3.getText().toString());
        assertTrue(screen.srb5.isChecked());
    }

    @Test
    public void ssidAndKeyRules() throws Exception {
        open();
        // Refused cases: an empty SSID, WPA keys of 0, 7 and 16 characters, and SSIDs of 32 and 41
        // characters even without a key.
        String[][] refused = {{"", "", "open"}, {"AP", "", "wpa"}, {"AP", "1234567", "wpa"}, {"AP", "1234567890123456", "wpa"},
                {"12345678901234567890123456789012", "", "open"}, {"12345678901234567890123456789012345678901", "", "open"}};
        for (String[] c : refused) {
            screen.sed1.setText(c[0]);
            screen.sed2.setText(c[1]);
            (c[2].equals("open") ? screen.srb1 : screen.srb2).setChecked(true);
            screen.sib1.performClick();
            // Each case names itself in the failure message through Arrays.toString.
            assertEquals(Arrays.toString(c), "Error!", title());
        }
        screen.sed3.setText("STA");
        screen.sed4.setText("short");
        screen.srb4.setChecked(true);
        screen.sib2.performClick();
        // A five-character key is refused with srb4 checked and accepted with srb3.
        assertEquals("Error!", title());
        screen.srb3.setChecked(true);
        screen.sib2.performClick();
        assertEquals("Confirm", title());
        screen.sed1.setText("AP");
        screen.sed2.setText("123456789012345");
        screen.srb2.setChecked(true);
        screen.sib1.performClick();
        // A 15-character WPA key passes.
        assertEquals("Confirm", title());
        // The dialogs were only opened, never confirmed, so the log still holds only GetLink.
        assertEquals(1, DeviceStandIn.log.size());
    }

    @Test
    public void wifiModeIsSentThenAppCloses() throws Exception {
        open();
        screen.srb6.setChecked(true);
        screen.sib3.performClick();
        // The exit comes after the command, so expect still finds it in the log.
        yesAndExit();
        expect("Wi-Fi mode 2");
        // srb6 is stored as mode 2 in cfg[0xA1].
        assertEquals(2, DeviceStandIn.cfg[0xA1]);
    }

    @Test
    public void resetToDefaultIsSentThenAppCloses() throws Exception {
        DeviceStandIn.cfg[0x80] = 1;
        open();
        screen.sib6.performClick();
        yesAndExit();
        expect("reset to default");
        // Reset clears the location length at cfg[0x80] that was set above.
        assertEquals(0, DeviceStandIn.cfg[0x80]);
    }

    @Test
    public void rebootIsSentThenAppCloses() throws Exception {
        open();
        screen.sib8.performClick();
        yesAndExit();
        expect("reboot");
    }

    @Test
    public void webKeyTakesOneToFiveChars() throws Exception {
        open();
        screen.sed5.setText("123456");
        // Six characters and none are refused; four are sent.
        screen.sib4.performClick();
        assertEquals("Error!", title());
        screen.sed5.setText("");
        screen.sib4.performClick();
        assertEquals("Error!", title());
        screen.sed5.setText("ab12");
        screen.sib4.performClick();
        yes();
        expect("web key ab12");
    }

    @Test
    public void locationIsSetDeletedOrRefused() throws Exception {
        open();
        screen.sed6.setText("Pump room 2");
        screen.sib5.performClick();
        yes();
        reopen();
        assertEquals("Pump room 2", screen.sed6.getText().toString());
        screen.sed6.setText("");
        screen.sib5.performClick();
        // Empty text turns the button into a delete, which asks its own question.
        assertEquals("Delete Location string, execute?", shadowOf(dialog()).getMessage().toString());
        yes();
        expect("file /local/syscfg.cfg stored");
        assertEquals(0, DeviceStandIn.cfg[0x80]);
        int sent = DeviceStandIn.log.size();
        // 32 characters are refused before anything is sent.
        screen.sed6.setText("12345678901234567890123456789012");
        screen.sib5.performClick();
        assertEquals("Error!", title());
        assertEquals(sent, DeviceStandIn.log.size());
    }

    @Test
    public void modbusPortAndTimeoutAreSentThenReloaded() throws Exception {
        open();
        screen.sed7.setText("1502");
        screen.sed11.setText("60");
        screen.sib9.performClick();
        yes();
        expect("reload Modbus port 1502");
        reopen();
        assertEquals("1502", screen.sed7.getText().toString());
        assertEquals("60", screen.sed11.getText().toString());
    }

    @Test
    public void modbusRanges() throws Exception {
        open();
        // Ports 80, 13577, 1 and 65535 are refused, as are timeouts 1 and 65000, each with a
        // message naming the bad field.
        String[][] refused = {{"80", "30", "Port"}, {"13577", "30", "Port"}, {"1", "30", "Port"}, {"65535", "30", "Port"},
                {"502", "1", "Timeout"}, {"502", "65000", "Timeout"}};
        for (String[] c : refused) {
            screen.sed7.setText(c[0]);
            screen.sed11.setText(c[1]);
            screen.sib9.performClick();
            assertEquals("Error!", title());
            assertTrue(Arrays.toString(c), ((android.widget.TextView) shadowOf(dialog()).getView()).getText().toString().contains(c[2]));
        }
        screen.sed7.setText("port");
        screen.sib9.performClick();
        // Text that is not a number gives a toast instead of a dialog.
        assertEquals("Port number Error. ", ShadowToast.getTextOfLatestToast());
        screen.sed7.setText("2");
        screen.sed11.setText("2");
        screen.sib9.performClick();
        // Port 2 with timeout 2 reaches the Confirm dialog.
        assertEquals("Confirm", title());
        // As before, only GetLink is logged, since nothing was confirmed.
        assertEquals(1, DeviceStandIn.log.size());
    }

    @Test
    public void staticIpIsSetDeletedOrRefused() throws Exception {
        open();
        screen.cb1.setChecked(true);
        screen.sed8.setText("10.1.2.3");
        screen.sed9.setText("255.255.255.0");
        screen.sed10.setText("10.1.2.1");
        screen.sib10.performClick();
        yes();
        reopen();
        assertTrue(screen.cb1.isChecked());
        assertEquals("10.1.2.3", screen.sed8.getText().toString());
        assertEquals("10.1.2.1", screen.sed10.getText().toString());
        screen.sed9.setText("255.255.255");
        screen.sib10.performClick();
        // A three-part mask is refused with this toast.
        assertEquals("Subnet Mask  error!!", ShadowToast.getTextOfLatestToast());
        screen.cb1.setChecked(false);
        screen.sib10.performClick();
        // Unchecking cb1 makes the button delete the static settings.
        assertEquals("Delete Station Static config, execute?", shadowOf(dialog()).getMessage().toString());
        yes();
        reopen();
        assertFalse(screen.cb1.isChecked());
        // Deleting leaves 0 in the first address byte at 0x61.
        assertEquals(0, DeviceStandIn.cfg[0x61]);
    }

    @Test
    public void firmwareFileIsUploaded() throws Exception {
        open();
        byte[] image = new byte[2500];
        // A seeded Random gives the same 2500 bytes on each run, so the checksum is reproducible.
        new Random(7).nextBytes(image);
        Files.write(new File(Environment.getExternalStorageDirectory(), "mcuimg.bin").toPath(), image);
        screen.sib7.performClick();
        // choose picks the file in the start folder and presses OK.
        choose("mcuimg.bin");
        expect("file /sys/mcuimg.bin stored: 2500 bytes, checksum " + sum(image, 2500));
        // DeviceStandIn.image holds exactly the bytes of the file.
        assertArrayEquals(image, DeviceStandIn.image);
        assertEquals("Update complete, Manual Reboot to take effect!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareThatCannotBeOpenedIsNotSent() throws Exception {
        open();
        File image = new File(Environment.getExternalStorageDirectory(), "gone.bin");
        Files.write(image.toPath(), new byte[2500]);
        screen.sib7.performClick();
        // The name is typed rather than picked from the list.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("gone.bin");
        idle();
        // Cleared here so that an empty log proves no upload was sent.
        DeviceStandIn.log.clear();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK has chosen the file; it can no longer be opened when the upload reads it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        image.delete();
        idle();
        // The upload reports the failed open in tvdebug.
        assertEquals("Open File Err\n", setup.tvdebug.getText().toString());
        assertTrue(DeviceStandIn.log.isEmpty());
    }

    @Test
    public void toolbarArrowStartsMainScreen() throws Exception {
        open();
        find(screen.ActionBarToolbar1, ImageButton.class).performClick();
        assertEquals(tWF_Ctrl.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Adds bytes as unsigned values 0 to 255 through & 0xFF, so a byte of -1 adds 255, not -1.
     */
    static long sum(byte[] data, int length) {
        long sum = 0;
        for (int i = 0; i < length; i++)
            sum += data[i] & 0xFF;
        return sum;
    }
}
