/*
 * Opens the function screen through AppCase and checks it against DeviceStandIn.fcfg, the text
 * form, and files picked in SimpleFileDialog. The controls are static fields of function, so tests
 * reach them through the class. bt2 reads from the device and bt3 writes to it, each confirmed by
 * a log line and a toast, while bt1 saves a file and bt0 opens one. UnPack_Text_Cfg fills the
 * controls from a text form, and Packing_Text_Cfg builds txtcfg from them, refusing it when Off is
 * above On.
 */
package com.dralarel.twf_da_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageButton;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

public class FunctionScreenTest extends AppCase {
    // Trigger on, rb1 stored inverted, DO 1 0, 7 s and 10 s, AO 1 1, Off 60 % and On 80 %, then 15 3 4 5 15.
    static final String TEXT = "35770100010007" + "0A0101" + "0999" + "0CCC" + "0F030405" + "0F";

    /**
     * Kept for its toolbar and as the Context for the Uri helpers.
     */
    function screen;

    void open() throws Exception {
        screen = open(R.id.action_function, function.class);
    }

    @Test
    public void opensShowingLastGetLinkConfig() throws Exception {
        // Filled before open, so these values reach the screen through the link made on open, not
        // through a read.
        DeviceStandIn.fcfg[0] = 1;
        DeviceStandIn.fcfg[11] = 7;
        DeviceStandIn.fcfg[19] = (byte) 0xFF;
        // fcfg[18] is the high byte and fcfg[19] the low byte: 0x07FF is 2047, and 2047 / 40.95 is
        // just under 50, shown as 50 on sb3; 0x0CCC is 3276, which is 80 × 40.95, for sb4.
        DeviceStandIn.fcfg[18] = 0x07;
        DeviceStandIn.fcfg[20] = 0x0C;
        DeviceStandIn.fcfg[21] = (byte) 0xCC;
        // 20 is past sb1's top, so the slider shows 15.
        DeviceStandIn.fcfg[23] = 20;
        open();
        assertTrue(function.cb1.isChecked());
        assertEquals(7, function.sb7.getProgress());
        assertEquals("7 Sec", function.tv23.getText().toString());
        assertEquals(50, function.sb3.getProgress());
        assertEquals(80, function.sb4.getProgress());
        assertEquals(15, function.sb1.getProgress());
    }

    @Test
    public void readFillsControlsFromDevice() throws Exception {
        open();
        // Set after open, so only the read button can bring these values in.
        DeviceStandIn.fcfg[8] = 1;
        DeviceStandIn.fcfg[13] = 12;
        DeviceStandIn.fcfg[20] = 0x0F;
        DeviceStandIn.fcfg[21] = (byte) 0xFF;
        DeviceStandIn.fcfg[25] = 33;
        function.bt2.performClick();
        expect("read function config");
        assertEquals("Read Device config Done!", ShadowToast.getTextOfLatestToast());
        assertTrue(function.cb2.isChecked());
        // 12 in fcfg[13] is past sb8's top and shows as 10; 0x0FFF, which is 4095, gives 100 on
        // sb4.
        assertEquals(10, function.sb8.getProgress());
        assertEquals(100, function.sb4.getProgress());
        assertEquals(33, function.sb9.getProgress());
    }

    @Test
    public void writeStoresControlsAndReadGivesThemBack() throws Exception {
        open();
        function.cb1.setChecked(true);
        function.rb1.setChecked(false);
        function.cb5.setChecked(true);
        function.sb7.setProgress(3);
        // Raising Off to 60 pushes On from 62 to 67, and lowering On to 40 pulls Off from 38 to
        // 33; both leave a gap of 7.
        function.sb4.setProgress(62);
        function.sb3.setProgress(60);
        assertEquals(67, function.sb4.getProgress());
        function.sb3.setProgress(38);
        function.sb4.setProgress(40);
        assertEquals(33, function.sb3.getProgress());
        function.sb1.setProgress(9);
        function.sb2.setProgress(14);
        function.sb6.setProgress(200);
        function.bt3.performClick();
        expect("write function config");
        assertEquals("Write Device config Done!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DeviceStandIn.fcfg[0]);
        // fcfg[1] holds 1 while rb1 is unchecked.
        assertEquals(1, DeviceStandIn.fcfg[1]);
        assertFalse(function.rb1.isChecked());
        // 33 × 40.95 is 1351.35; the int cast keeps 1351, whose low byte is in fcfg[19].
        assertEquals((int) (33 * 40.95) & 0xFF, DeviceStandIn.fcfg[19] & 0xFF);
        // The controls are changed before the read, so each assert below proves its value came
        // back from the device.
        function.cb1.setChecked(false);
        function.sb7.setProgress(0);
        function.sb3.setProgress(0);
        function.sb6.setProgress(0);
        function.bt2.performClick();
        assertTrue(function.cb1.isChecked());
        assertFalse(function.rb1.isChecked());
        assertTrue(function.cb5.isChecked());
        assertEquals(3, function.sb7.getProgress());
        assertEquals(33, function.sb3.getProgress());
        assertEquals(40, function.sb4.getProgress());
        assertEquals(9, function.sb1.getProgress());
        assertEquals(14, function.sb2.getProgress());
        assertEquals(200, function.sb6.getProgress());
    }

    @Test
    public void saveWritesTextFormToChosenFile() throws Exception {
        open();
        function.UnPack_Text_Cfg(TEXT);
        function.bt1.performClick();
        // Save proposes DACFunc.tcf; choose with no entries presses OK in the start folder,
        // external storage.
        assertEquals("DACFunc.tcf", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        choose();
        File saved = new File(Environment.getExternalStorageDirectory(), "DACFunc.tcf");
        assertEquals(TEXT, new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void openReadsChosenFileAndRefusesWrongHeader() throws Exception {
        open();
        File dir = new File(Environment.getExternalStorageDirectory(), "cfg");
        dir.mkdirs();
        Files.write(new File(dir, "a.tcf").toPath(), TEXT.getBytes());
        // Same body under a different four-character header, and a file cut to 20 characters.
        Files.write(new File(dir, "bad.tcf").toPath(), ("1234" + TEXT.substring(4)).getBytes());
        Files.write(new File(dir, "short.tcf").toPath(), TEXT.substring(0, 20).getBytes());
        function.bt0.performClick();
        // Goes into cfg, back up and in again before picking a.tcf, so both kinds of folder move
        // are exercised.
        choose("cfg/", "../", "cfg/", "a.tcf");
        assertEquals(new File(dir, "a.tcf").getAbsolutePath(), tWF_Ctrl.OpenFileName);
        assertTrue(function.cb1.isChecked());
        assertTrue(function.rb1.isChecked());
        assertEquals(10, function.sb8.getProgress());
        assertEquals(60, function.sb3.getProgress());
        assertEquals(80, function.sb4.getProgress());
        assertEquals(15, function.sb1.getProgress());
        assertEquals(5, function.sb6.getProgress());
        function.bt0.performClick();
        choose("cfg/", "bad.tcf");
        assertEquals("Header Error!", ShadowToast.getTextOfLatestToast());
        // Off still reads 60, so a refused file leaves the controls as the last good file set
        // them.
        assertEquals(60, function.sb3.getProgress());
        // Cleared so the next assert cannot pass on the toast the bad header left.
        ShadowToast.reset();
        function.bt0.performClick();
        choose("cfg/", "short.tcf");
        assertEquals("Header Error!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textFormRules() throws Exception {
        open();
        // FFFF times read as 10 and 10, FF as 15, and 0FFF as 100 on sb4.
        function.UnPack_Text_Cfg("3577" + "01010101" + "FFFF" + "0101" + "0FFF" + "0FFF" + "FF01020304");
        assertEquals(10, function.sb7.getProgress());
        assertEquals(10, function.sb8.getProgress());
        assertEquals(15, function.sb1.getProgress());
        assertEquals(100, function.sb4.getProgress());
        assertTrue(function.Packing_Text_Cfg());
        // Packing writes the clamped values back: 0A0A replaces FFFF and 0F replaces FF, while Off
        // comes back as 0F32 rather than the 0FFF read in.
        assertEquals("3577" + "01010101" + "0A0A" + "0101" + "0F32" + "0FFF" + "0F01020304", function.txtcfg);
        // Without the listeners Off can sit at 50 above On at 49, which the gap rule would not
        // allow.
        function.sb3.setOnSeekBarChangeListener(null);
        function.sb4.setOnSeekBarChangeListener(null);
        function.sb3.setProgress(50);
        function.sb4.setProgress(49);
        assertFalse(function.Packing_Text_Cfg());
        assertEquals("Off value can not bigger then On value!", ShadowToast.getTextOfLatestToast());
        int sent = DeviceStandIn.log.size();
        function.bt3.performClick();
        // A refused form also stops the write: nothing new reaches the log.
        assertEquals(sent, DeviceStandIn.log.size());
    }

    @Test
    public void toolbarArrowStartsMainScreen() throws Exception {
        open();
        // The navigation arrow is an ImageButton inside the toolbar, found by walking its views.
        find(screen.ActionBarToolbar2, ImageButton.class).performClick();
        assertEquals(tWF_Ctrl.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uriHelpersGiveNameSizeAndPath() throws Exception {
        open();
        File file = new File(Environment.getExternalStorageDirectory(), "DACFunc.tcf");
        Files.write(file.toPath(), TEXT.getBytes());
        Uri fileUri = Uri.fromFile(file);
        assertEquals("DACFunc.tcf", function.getFileDetailFromUri(screen, fileUri).fileName);
        // 38 is the length of TEXT.
        assertEquals(38, function.getFileDetailFromUri(screen, fileUri).fileSize);
        assertEquals(file.getPath(), function.getRealFilePath(screen, fileUri));
        assertEquals("DACFunc.tcf", screen.getFileName(fileUri));
        Uri content = Uri.parse("content://com.dralarel.twf_da_multi.files/7");
        String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.Images.Media.DATA};
        Object[] row = {"DACFunc.tcf", 38L, file.getPath()};
        // A fresh cursor is set before each helper, so none reads a cursor that an earlier query
        // already used.
        for (int i = 0; i < 4; i++) {
            RoboCursor cursor = new RoboCursor() {
                @Override
                public void registerContentObserver(ContentObserver observer) {
                }
            };
            cursor.setColumnNames(java.util.Arrays.asList(columns));
            cursor.setResults(new Object[][]{row});
            shadowOf(screen.getContentResolver()).setCursor(content, cursor);
            if (i == 0) {
                assertEquals("DACFunc.tcf", function.getFileDetailFromUri(screen, content).fileName);
            } else if (i == 1) {
                assertEquals(file.getPath(), function.getRealFilePath(screen, content));
            } else if (i == 2) {
                assertEquals(file.getPath(), function.getFilePathFromUri(screen, content));
            } else {
                assertEquals("DACFunc.tcf", screen.getFileName(content));
            }
        }
    }
}
