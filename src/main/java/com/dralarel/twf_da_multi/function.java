/*
 * Edits a device's function configuration with seek bars, check boxes and a radio button, and
 * moves it three ways: into a 38-character hex text, into a binary TCP packet in tWF_Ctrl.adata,
 * and back into the widgets from a reply or a file. Packing_Text_Cfg and UnPack_Text_Cfg convert
 * between the widgets and txtcfg; the file readers fill txtcfg and WriteSaveTxTFile saves it.
 * Packing_Cfg fills adata, Pack_FuncSendPackage sends it and can store the device's reply in
 * tWF_Ctrl.FCfg_Buf, and UnPack_Cfg shows that buffer. The widgets and context1 are static and
 * bound in onCreate, so the static config methods need onCreate to have run first. The Off and On
 * percentage bars push each other by 5 when they come within 5, and are scaled to 0 to 4095 on the
 * way out and back.
 */
package com.dralarel.twf_da_multi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class function extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell a read pick from a write pick.
     */
    private static final int READ_REQUEST_CODE = 42;
    private static final int WRITE_REQUEST_CODE = 43;

    Toolbar ActionBarToolbar2;

    /**
     * Static so the static pack, unpack and file methods can reach the widgets; each onCreate
     * rebinds them to the views of the newest instance.
     */
    public static  SeekBar sb1,sb2,sb3,sb4,sb5,sb6,sb7,sb8,sb9;
    public static  TextView tv12,tv14,tv16,tv18,tv20,tv22,tv23,tv24,tv25,tv17;
    public static  CheckBox cb1,cb2,cb3,cb4,cb5;
    public static  RadioButton rb1;

    public static Button bt0,bt1,bt2,bt3;
    public static  EditText et_debug;

    /**
     * Set from tWF_Ctrl.Remote_IP_Addr on each send; the socket itself connects by
     * tWF_Ctrl.Remote_IP.
     */
    public static InetAddress Remote_InetAddr;

    /**
     * Application context used for Toasts from the static methods; set in onCreate.
     */
    public static Context context1;

    /**
     * Set only by Pack_FuncSendPackage, from the single read of the device reply.
     */
    public int Reply_len;


    public static final byte Func_TrigENA_Offset=0;
    public static final byte Func_TrigDOEna_Offset=8;
    public static final byte Func_TrigDACEna_Offset=16;


    public static final byte[] HTML_CFG_Header= {0x33,0x35,0x37,0x37}; // HTML_Header 33,35,37,37 == 3577

    /**
     * Every text config starts with these four characters; UnPack_Text_Cfg rejects text that does
     * not.
     */
    public static String HTML_CFG_Header_str="3577";

    /**
     * Text config shared by Packing_Text_Cfg, the three file readers, UnPack_Text_Cfg and
     * WriteSaveTxTFile; after a file read it also carries a trailing newline.
     */
    public static String txtcfg;

    /**
     * Path stored by the file dialogs' listeners.
     */
    String m_chosen;
    /**
     * Name or path of the last picked file: a display name after a read pick, a real path (or
     * null) after a write pick.
     */
    String fName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);

        sb1=findViewById(R.id.seekBar1);
        sb2=findViewById(R.id.seekBar2);
        sb3=findViewById(R.id.seekBar3);
        sb4=findViewById(R.id.seekBar4);
        sb5=findViewById(R.id.seekBar5);
        sb6=findViewById(R.id.seekBar6);
        sb7=findViewById(R.id.seekBar7);
        sb8=findViewById(R.id.seekBar8);
        sb9=findViewById(R.id.seekBar9);

        tv23=findViewById(R.id.ftextView3);
        tv24=findViewById(R.id.ftextView7);
        tv25=findViewById(R.id.ftextView10);

        tv12=findViewById(R.id.ftextView12);
        tv14=findViewById(R.id.ftextView14);
        tv16=findViewById(R.id.ftextView16);
        tv18=findViewById(R.id.ftextView18);
        tv20=findViewById(R.id.ftextView20);
        tv22=findViewById(R.id.ftextView22);

        cb1=findViewById(R.id.checkBox1);
        cb2=findViewById(R.id.checkBox);
        cb3=findViewById(R.id.checkBox3);
        cb4=findViewById(R.id.checkBox2);
        cb5=findViewById(R.id.checkBox4);
        tv17=findViewById(R.id.ftextView17);


        rb1=findViewById(R.id.radioButton1);

        bt0=findViewById(R.id.button2);
        bt1=findViewById(R.id.button6);
        bt2=findViewById(R.id.button7);
        bt3=findViewById(R.id.button8);

        et_debug=findViewById(R.id.editText11);

        ActionBarToolbar2 = findViewById(R.id.toolbar2);
        setSupportActionBar(ActionBarToolbar2);
        // The layout's toolbar must exist here, or getSupportActionBar returns null and this call
        // throws.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow starts the tWF_Ctrl activity anew instead of finishing this one.
        ActionBarToolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { startActivity(new Intent(getApplicationContext(), tWF_Ctrl.class)); }
        });

        bt0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenDilog();
            }

        });

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save dialog opens only when the text config is complete; a failed check
                // leaves txtcfg partly built.
                if (Packing_Text_Cfg()==true)
                    OpenSaveDilog();

            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A read request carries only the four header bytes and this command byte, hence 5
                // bytes sent.
                tWF_Ctrl.adata[4] = tWF_Ctrl.Get_Func_Cfg;
                Pack_FuncSendPackage((byte) 0x05,true);

                // Reply_len holds the byte count of the last reply, and -1 at end of stream.
                // Without Wi-Fi, or on a read timeout, it keeps its earlier value, and UnPack_Cfg
                // then shows whatever FCfg_Buf already holds.
                if (Reply_len>0) {
                    UnPack_Cfg();
                }
            }
        });

        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (Packing_Cfg()==true)
                {
                    // Must follow Packing_Cfg, because it clears adata including bytes 4 and 5.
                    tWF_Ctrl.adata[4] = tWF_Ctrl.Set_Func_Cfg;
                    tWF_Ctrl.adata[5] = (byte) 0x01;
                    // 0x26 is 38 bytes, covering adata[0] through adata[37], the last byte
                    // Packing_Cfg fills.
                    Pack_FuncSendPackage((byte) 0x26,true);

                }
            }
        });


        // Label is set once before the listener exists so it matches the layout's starting value;
        // the other bars do the same.
        tv23.setText(String.valueOf(sb7.getProgress())+" Sec");

        sb7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tv23.setText(String.valueOf(i)+" Sec");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tv24.setText(String.valueOf(sb8.getProgress())+" Sec");

        sb8.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tv24.setText(String.valueOf(i)+" Sec");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}});


        tv12.setText(String.valueOf(sb1.getProgress())+" Sec");

        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tv12.setText(String.valueOf(i)+" Sec");
             }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tv14.setText(String.valueOf(sb2.getProgress())+" Sec");

        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tv14.setText(String.valueOf(i)+" Sec");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tv16.setText(String.valueOf(sb3.getProgress())+"%");

        sb3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                if (sb3.getProgress()<95) { // prohibit max value > (100-5)
                    // Keeps On at least 5 above Off as Off moves; e.g. Off 60 and On 62 push On to
                    // 67. Setting sb4 fires sb4's own listener in turn.
                    if ((sb4.getProgress()-sb3.getProgress())<5 ) {
                        sb4.setProgress(sb4.getProgress()+5);
                     }
                    }else
                    {
                        // At 95 or above, Off is pinned to 95 and On to 100, the highest pair with
                        // a gap of 5.
                        sb3.setProgress(95);
                        sb4.setProgress(100);
                    }

                tv16.setText(String.valueOf(sb3.getProgress())+"%");

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tv18.setText(String.valueOf(sb4.getProgress())+" %");

        sb4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                if (sb4.getProgress()>5) { // prohibit min value < 5
                    // Mirror rule as On moves down; e.g. On 50 and Off 48 push Off to 43.
                    if ((sb4.getProgress()-sb3.getProgress())<5) {
                        sb3.setProgress(sb3.getProgress()-5);
                    }

                }else {
                    // At 5 or below, On is pinned to 5 and Off to 0.
                    sb4.setProgress(5);
                    sb3.setProgress(0);
                    }

                tv18.setText(String.valueOf(sb4.getProgress())+" %");

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        tv20.setText(String.valueOf(sb9.getProgress())+" Sec");

        sb9.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tv20.setText(String.valueOf(i)+" Sec");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tv25.setText(String.valueOf(sb5.getProgress())+" Sec");

        sb5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tv25.setText(String.valueOf(i)+" Sec");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tv22.setText(String.valueOf(sb6.getProgress())+" Sec");

        sb6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tv22.setText(String.valueOf(i)+" Sec");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Must be set before any static method shows a Toast.
        context1 = this.getApplication().getApplicationContext();

        // Fills the widgets from whatever FCfg_Buf holds; the listeners are already attached, so
        // each setProgress also updates its label.
        UnPack_Cfg();


    }


    /**
     * Name and size of a picked file, as filled by getFileDetailFromUri.
     */
    public static class FileDetail {
        public String fileName;
        public long fileSize;
    }

    /**
     * Returns null for a null uri; a file uri uses File for name and length, a content uri queries
     * the provider, and any other scheme gets a detail with a null name and size 0.
     */
    static public FileDetail getFileDetailFromUri(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        FileDetail detail = new FileDetail();
        // 文件路径
        String path = uri.getPath();
        if ("file".equals(uri.getScheme())) {
            // uri为file
            // 转换为file获取文件名和大小
            File file = new File(path);
            detail.fileName = file.getName();
            detail.fileSize = file.length();

        } else if ("content".equals(uri.getScheme())) {

            // uri为content

            ContentResolver resolver = context.getContentResolver();

            // A null projection asks for all columns, which include DISPLAY_NAME and SIZE for
            // openable documents.
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // 查询文件
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); // 文件名
                int fileSizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE); // 文件大小
                detail.fileName = cursor.getString(columnIndex);
                detail.fileSize = cursor.getLong(fileSizeIndex);
            }
            if (cursor != null) cursor.close();
        }
        return detail;
    }


    /**
     * Uses the provider's display name for content uris, else the last path segment; e.g. a path
     * ending "/docs/DACFunc.tcf" gives "DACFunc.tcf", and a path with no slash is returned whole.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Runs the loader's query synchronously on the calling thread and reads the DATA column of the
     * first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(context1, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        // Document providers often have no DATA column; the path is then null.
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String result = (column_index > -1 && cursor.moveToFirst()) ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }


    /**
     * Null or file schemes give the uri path; content queries the DATA column; any other scheme,
     * or a missing column or row, gives null.
     */
    static public String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Returns "" when the query yields no rows, but getColumnIndexOrThrow throws
     * IllegalArgumentException when the DATA column is absent.
     */
    static public  String getFilePathFromUri(Context context,Uri uri){
        String path = "";
        String [] proj = {MediaStore.Images.Media.DATA};

        CursorLoader loader = new CursorLoader(context, uri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();

        if(cursor != null && cursor.getCount() != 0){

            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            path= cursor.getString(columnIndex);

        }
        if (cursor != null) cursor.close();
        return path;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        Uri uri;

        switch (requestCode) {

            case READ_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    // The content uri is read through the content resolver, so no real file path
                    // is needed to load it.
                    uri = resultData.getData();

                    String path = getRealPathFromURI(uri);

                    fName=getFileName(uri);

                    et_debug.append("Open File URL=>"+ uri+",  FPath==>"+path+",  FName==>"+fName+"\n");
                    ReadOpenTxTFile2(uri);

                }
                break;
            case   WRITE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    uri = resultData.getData();
                    // Only records and logs the path; nothing is written here.
                    fName= getRealFilePath(context1, uri);
                    et_debug.append("Open File URL=>"+ uri+",  FName==>"+fName+"\n");

                }
                break;


        }

    }


    /**
     * Builds the text form into txtcfg: "3577", then cb1, rb1 inverted, cb2, cb3, sb7, sb8, cb4,
     * cb5 as two hex digits each, Off and On scaled as four digits each, then sb1, sb9, sb5, sb6,
     * sb2 as two digits, 38 characters in all. Each two-digit field fits only values 0 to 255.
     * Returns false when Off exceeds On.
     */
    static boolean Packing_Text_Cfg()
    {
        txtcfg=HTML_CFG_Header_str;

        if (cb1.isChecked()==true) txtcfg=txtcfg+"01";
        else txtcfg=txtcfg+"00";
        // Inverted: a checked rb1 is written as "00".
        if (rb1.isChecked()==true) txtcfg=txtcfg+"00";
        else  txtcfg=txtcfg+"01";

        if (cb2.isChecked()==true) txtcfg=txtcfg+"01";
        else txtcfg=txtcfg+"00";

        if (cb3.isChecked()==true) txtcfg=txtcfg+"01";
        else  txtcfg=txtcfg+"00";

        int gt =sb7.getProgress();
        txtcfg=txtcfg+String.format("%02X", gt);
        gt=sb8.getProgress();
        txtcfg=txtcfg+String.format("%02X", gt);


        if (cb4.isChecked()==true) txtcfg=txtcfg+"01";
        else  txtcfg=txtcfg+"00";

        if (cb5.isChecked()==true) txtcfg=txtcfg+"01";
        else  txtcfg=txtcfg+"00";

        // percentage scaled to 0~4095
        gt =(int) (sb3.getProgress() * 40.95);
        // E.g. Off at 50 gives 50 × 40.95 = 2047.5, cut to 2047 and written "07FF"; 100 gives
        // 4095, "0FFF".
        txtcfg=txtcfg+String.format("%04X", gt);

        gt =(int) (sb4.getProgress() * 40.95);
        txtcfg=txtcfg+String.format("%04X", gt);

        // Since both sides use the same factor, this is Off greater than On; the check runs after
        // eight fields were appended, so on false txtcfg is left partial.
        if ((sb3.getProgress() * 40.95)>(sb4.getProgress() * 40.95))
        {
            Toast.makeText(context1,"Off value can not bigger then On value!",Toast.LENGTH_LONG).show();
            return false;
        }

        gt =sb1.getProgress();
        txtcfg=txtcfg+String.format("%02X", gt);

        gt =sb9.getProgress();
        txtcfg=txtcfg+String.format("%02X", gt);

        gt =sb5.getProgress();
        txtcfg=txtcfg+String.format("%02X", gt);

        gt =sb6.getProgress();
        txtcfg=txtcfg+String.format("%02X", gt);

        gt =sb2.getProgress();
        txtcfg=txtcfg+String.format("%02X", gt);

        return true;
    }


    /**
     * Writes the binary form into tWF_Ctrl.adata after zeroing all of it: flag bytes at 6, 7 (rb1
     * inverted), 14, 15, 22 and 23; 16-bit values at 16 (sb7), 18 (sb8), 24 (Off), 26 (On), 28
     * (sb1), 30 (sb9), 32 (sb5), 34 (sb6) and 36 (sb2). Returns false when Off exceeds On, leaving
     * adata partly filled.
     */
    boolean Packing_Cfg()
    {
        Arrays.fill(tWF_Ctrl.adata, (byte) 00);

        if (cb1.isChecked()==true) tWF_Ctrl.adata[6] =1;
        else tWF_Ctrl.adata[6] =0;
        if (rb1.isChecked()==true) tWF_Ctrl.adata[7] =0;
        else  tWF_Ctrl.adata[7] =1;

        if (cb2.isChecked()==true) tWF_Ctrl.adata[14] =1;
        else tWF_Ctrl.adata[14] =0;

        if (cb3.isChecked()==true) tWF_Ctrl.adata[15] =1;
        else  tWF_Ctrl.adata[15] =0;

        // 16-bit values are stored high byte first
        int gt =sb7.getProgress();
        // E.g. sb7 at 10 gives adata[16]=0x00 and adata[17]=0x0A.
        tWF_Ctrl.adata[16]=(byte) ( gt>>8);
        tWF_Ctrl.adata[17]=(byte) gt;

        gt=sb8.getProgress();
        tWF_Ctrl.adata[18]=(byte) ( gt>>8);
        tWF_Ctrl.adata[19]=(byte) gt;



        if (cb4.isChecked()==true)  tWF_Ctrl.adata[22] =1;
        else  tWF_Ctrl.adata[22] =0;


        if (cb5.isChecked()==true) tWF_Ctrl.adata[23] =1;
        else  tWF_Ctrl.adata[23] =0;

        // Off is scaled to 0 to 4095 as in the text form; e.g. 95 gives 3890, bytes 0x0F and 0x32.
        gt =(int) (sb3.getProgress() * 40.95);
        tWF_Ctrl.adata[24]=(byte) ( gt>>8);
        tWF_Ctrl.adata[25]=(byte) gt;


        gt =(int) (sb4.getProgress() * 40.95);
        tWF_Ctrl.adata[26]=(byte) ( gt>>8);
        tWF_Ctrl.adata[27]=(byte) gt;

        if ((sb3.getProgress() * 40.95)>(sb4.getProgress() * 40.95))
        {
            Toast.makeText(this,"Off value can not bigger then On value!",Toast.LENGTH_LONG).show();
            return false;
        }

        gt =sb1.getProgress();
        tWF_Ctrl.adata[28]=(byte) ( gt>>8);
        tWF_Ctrl.adata[29]=(byte) gt;

        gt =sb9.getProgress();
        tWF_Ctrl.adata[30]=(byte) ( gt>>8);
        tWF_Ctrl.adata[31]=(byte) gt;



        gt =sb5.getProgress();
        tWF_Ctrl.adata[32]=(byte) ( gt>>8);
        tWF_Ctrl.adata[33]=(byte) gt;


        gt =sb6.getProgress();
        tWF_Ctrl.adata[34]=(byte) ( gt>>8);
        tWF_Ctrl.adata[35]=(byte) gt;

        gt =sb2.getProgress();
        tWF_Ctrl.adata[36]=(byte) ( gt>>8);
        tWF_Ctrl.adata[37]=(byte) gt;

        return true;
    }


    /**
     * Text shorter than 38 characters gets "Header Error!", as a wrong header does; non-hex digits
     * throw NumberFormatException. Anything after character 38, such as the newline added when
     * reading, is ignored.
     */
    static void UnPack_Text_Cfg(String txtstr)
    {


        // Character index into txtcfg; the highest value reached is 36, so a byte is enough.
        byte offset=0;
        // The length test comes first so substring cannot throw on short text.
        if (txtstr.length()>=38 && txtstr.substring(0,4).equals(HTML_CFG_Header_str)) {

            offset+=4;
            if (Integer.parseInt(txtstr.substring(offset, offset+2),16)==1) cb1.setChecked(true);
            else cb1.setChecked(false);

            offset+=2;
            // Inverted as in the packing: "01" clears rb1, any other value checks it.
            if (Integer.parseInt(txtstr.substring(offset, offset+2),16)==1) rb1.setChecked(false);
            else rb1.setChecked(true);


            offset+=2;
            if (Integer.parseInt(txtstr.substring(offset, offset+2),16)==1) cb2.setChecked(true);
            else cb2.setChecked(false);

            offset+=2;
            if (Integer.parseInt(txtstr.substring(offset, offset+2),16)==1) cb3.setChecked(true);
            else cb3.setChecked(false);

            offset+=2;
            int temp =Integer.parseInt(txtstr.substring(offset, offset+2),16);
            // sb7 and sb8 are clamped to 10; e.g. "0F" (15) becomes 10.
            if  (temp>10) temp=10;
            sb7.setProgress(temp);

            offset+=2;
            temp =Integer.parseInt(txtstr.substring(offset, offset+2),16);
            if  (temp>10) temp=10;
            sb8.setProgress(temp);


            offset+=2;
            if (Integer.parseInt(txtstr.substring(offset, offset+2),16)==1) cb4.setChecked(true);
            else cb4.setChecked(false);

            offset+=2;
            if (Integer.parseInt(txtstr.substring(offset, offset+2),16)==1) cb5.setChecked(true);
            else cb5.setChecked(false);

            offset+=2;
            // 0~4095 scaled back to percentage; On goes to its top first, so the gap rule of the
            // listeners does not push Off down.
            sb4.setProgress(100);
            // E.g. "07FF" is 2047; 2047 × 0.0244 + 0.5 = 50.45, cut to 50, so a 50 written out
            // reads back as 50.
            sb3.setProgress((int) (Integer.parseInt(txtstr.substring(offset, offset+4),16)* 0.0244+0.5));



            offset+=4;
            sb4.setProgress((int) (Integer.parseInt(txtstr.substring(offset, offset+4),16)* 0.0244+0.5));

            offset+=4;
            temp =Integer.parseInt(txtstr.substring(offset, offset+2),16);
            // sb1 and sb2 are clamped to 15; sb9, sb5 and sb6 take the parsed value unclamped.
            if  (temp>15) temp=15;
            sb1.setProgress(temp);

            offset+=2;
            temp =Integer.parseInt(txtstr.substring(offset, offset+2),16);
            sb9.setProgress(temp);

            offset+=2;
            temp =Integer.parseInt(txtstr.substring(offset, offset+2),16);
            sb5.setProgress(temp);

            offset+=2;
            temp =Integer.parseInt(txtstr.substring(offset, offset+2),16);
            sb6.setProgress(temp);

            offset+=2;
            temp =Integer.parseInt(txtstr.substring(offset, offset+2),16);
            sb2.setProgress(temp);



        }else {
            // Also reached for text shorter than 38 characters.
            Toast.makeText(context1, "Header Error!", Toast.LENGTH_LONG).show();
        }

    }



    /**
     * Shows FCfg_Buf in the widgets; FCfg_Buf[i] holds the field that Packing_Cfg puts in
     * adata[i+6], e.g. cb1 at 0, rb1 at 1, sb7 at 10 and 11, Off at 18 and 19, sb2 at 30 and 31.
     */
    void UnPack_Cfg()
    {
        if  (tWF_Ctrl.FCfg_Buf[0]==1) cb1.setChecked(true);
        else cb1.setChecked(false);

        // rb1 is stored inverted, as Packing_Cfg writes it: only a value of 0 changes rb1, any
        // other value leaves it in its current state.
        if  (tWF_Ctrl.FCfg_Buf[1]==0) rb1.setChecked(true);

        if  (tWF_Ctrl.FCfg_Buf[8]==1) cb2.setChecked(true);
        else cb2.setChecked(false);


        if  (tWF_Ctrl.FCfg_Buf[9]==1) cb3.setChecked(true);
        else cb3.setChecked(false);

        // Masks undo Java's sign extension of bytes; e.g. bytes 0x01 and 0xFF give 256 + 255 =
        // 511, while the unmasked low byte (-1) would give 255.
        int temp=((tWF_Ctrl.FCfg_Buf[10] << 8)& 0xFF00)+(tWF_Ctrl.FCfg_Buf[11]&0x00FF);
        if  (temp>10) temp=10;
        sb7.setProgress(temp);

        temp=((tWF_Ctrl.FCfg_Buf[12] << 8) & 0xFF00)+(tWF_Ctrl.FCfg_Buf[13] & 0x00FF);
        if  (temp>10) temp=10;
        sb8.setProgress(temp);

        if  (tWF_Ctrl.FCfg_Buf[16]==1) cb4.setChecked(true);
        else cb4.setChecked(false);

        if  (tWF_Ctrl.FCfg_Buf[17]==1) cb5.setChecked(true);
        else cb5.setChecked(false);

        // On goes to its top first, so the gap rule of the listeners does not push Off down.
        sb4.setProgress(100);
        // Same scaling back as the text form; e.g. 0x0FFF (4095) × 0.0244 + 0.5 = 100.42, cut to
        // 100.
        sb3.setProgress((int)((((tWF_Ctrl.FCfg_Buf[18] << 8)& 0xFF00)+(tWF_Ctrl.FCfg_Buf[19] & 0x00FF)) * 0.0244 + 0.5));

        sb4.setProgress((int)((((tWF_Ctrl.FCfg_Buf[20] << 8)& 0xFF00)+(tWF_Ctrl.FCfg_Buf[21] & 0x00FF)) * 0.0244 + 0.5));


        temp=((tWF_Ctrl.FCfg_Buf[22] << 8)& 0xFF00)+(tWF_Ctrl.FCfg_Buf[23] & 0x00FF);
        if  (temp>15) temp=15;
        sb1.setProgress(temp);


        temp=((tWF_Ctrl.FCfg_Buf[24] << 8)& 0xFF00)+(tWF_Ctrl.FCfg_Buf[25] & 0x00FF);
        // sb9, sb5 and sb6 are set unclamped; sb1 and sb2 are clamped to 15.
        sb9.setProgress(temp);


        temp=((tWF_Ctrl.FCfg_Buf[26] << 8)& 0xFF00)+(tWF_Ctrl.FCfg_Buf[27] & 0x00FF);
        sb5.setProgress(temp);


        temp=((tWF_Ctrl.FCfg_Buf[28] <<8)& 0xFF00)+(tWF_Ctrl.FCfg_Buf[29] & 0x00FF);
        sb6.setProgress(temp);


        temp=((tWF_Ctrl.FCfg_Buf[30] <<8)& 0xFF00)+(tWF_Ctrl.FCfg_Buf[31] & 0x00FF);
        if  (temp>15) temp=15;
        sb2.setProgress(temp);


    }




    /**
     * Sends the first num_byte bytes of tWF_Ctrl.adata to the device over a new TCP socket, after
     * stamping the header into bytes 0 to 3. With read_package true it waits for one reply, checks
     * its header and acts on its command byte. It blocks the caller until the connect, write and
     * read finish or the read times out.
     */
    void Pack_FuncSendPackage(byte num_byte,boolean read_package)
    {
        final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi not enabled nothing is sent, no message is shown and Reply_len is left
        // unchanged.
        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {

            try{Remote_InetAddr = InetAddress.getByAddress(tWF_Ctrl.Remote_IP_Addr); }

            catch (UnknownHostException e) {et_debug.append("Err 1");e.printStackTrace();}

            // The socket connects to Remote_IP on port 13577; Remote_InetAddr is not used for the
            // connection, so a failure above does not stop the send.
            try {tWF_Ctrl.tcpsocket=new Socket(tWF_Ctrl.Remote_IP,tWF_Ctrl.TCP_SERVER_PORT);}  // Open Socket
            catch(IOException e){
                // A failed connect returns before anything is written; Reply_len keeps its earlier
                // value.
                et_debug.append("Busy, Open  Socket Err\n");return;}


                try {
                    // 5000 ms limit on each blocking read, so a silent device ends the wait with
                    // SocketTimeoutException.
                    tWF_Ctrl.tcpsocket.setSoTimeout(5000);
                    OutputStream out = tWF_Ctrl.tcpsocket.getOutputStream();

                    // Callers fill bytes 4 onward; the header is always written here so they need
                    // not.
                    tWF_Ctrl.adata[0]=tWF_Ctrl.ePD_Header[0];
                    tWF_Ctrl.adata[1]=tWF_Ctrl.ePD_Header[1];
                    tWF_Ctrl.adata[2]=tWF_Ctrl.ePD_Header[2];
                    tWF_Ctrl.adata[3]=tWF_Ctrl.ePD_Header[3];

                   // E.g. 0x05 sends the header plus the command byte at adata[4].
                   out.write(tWF_Ctrl.adata, 0, num_byte);

                    out.flush();

                } catch (IOException e) {
                    et_debug.append("Out TCP package Err\n");
                    e.printStackTrace();
                    try { tWF_Ctrl.tcpsocket.close();
                    } catch (IOException e1) {e1.printStackTrace();   et_debug.append("Close TCP Socket Err\n"); }
                    return;
                }

                if (read_package==true) {  // Read back and wait for reply

                    try {

                        InputStream in = tWF_Ctrl.tcpsocket.getInputStream();

                        // One read call fills Rxbuf from its start; the count, or -1 at end of
                        // stream, goes to Reply_len.
                        Reply_len = new BufferedInputStream(in).read(tWF_Ctrl.Rxbuf);

                        tWF_Ctrl.tcpsocket.close();

                        byte Header_Error_flag = 0;

                        // The reply's first four bytes must equal the header sent; any difference
                        // skips the command handling.
                        for (int i = 0; i < 4; i++) {
                            if (tWF_Ctrl.ePD_Header[i] != tWF_Ctrl.Rxbuf[i]) { Header_Error_flag = 1;break; }} // Header check
                        if (Header_Error_flag == 0) { // If Header match

                            // The command byte picks the action; a command other than these two is
                            // ignored.
                            switch (tWF_Ctrl.Rxbuf[tWF_Ctrl.Payload_offset]) {


                                case tWF_Ctrl.Set_Func_Cfg:
                                    // Rxbuf[5] must be the ACK value; without it no message is
                                    // shown.
                                    if (tWF_Ctrl.Rxbuf[5] == tWF_Ctrl.TCP_Pro_ACK) {
                                        Toast.makeText(this,"Write Device config Done!",Toast.LENGTH_LONG).show();
                                    }

                                    break;

                                case tWF_Ctrl.Get_Func_Cfg:
                                    if (tWF_Ctrl.Rxbuf[5] == tWF_Ctrl.TCP_Pro_ACK) {
                                        // Copies the 32 config bytes that start at Rxbuf[7] into
                                        // FCfg_Buf, which bt2 then shows through UnPack_Cfg.
                                        System.arraycopy(tWF_Ctrl.Rxbuf, 7, tWF_Ctrl.FCfg_Buf, 0, 32);
                                        Toast.makeText(this,"Read Device config Done!",Toast.LENGTH_LONG).show();
                                    }
                                    break;


                            }

                        } else et_debug.append("TCP Header Error!!\n ");


                    } catch (UnknownHostException e) {
                        e.printStackTrace();

                    } catch (SocketTimeoutException e) {
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Also closes the socket when the read failed or timed out.
                        try { tWF_Ctrl.tcpsocket.close(); } catch (IOException e) { e.printStackTrace(); }
                    }

                } else {
                    // Write-only sends close right after the flush without waiting for a reply.
                    try {tWF_Ctrl.tcpsocket.close();}
                        catch (IOException e1) {e1.printStackTrace(); et_debug.append("Close TCP Socket Err\n");}
                }
            }
    }



    /**
     * Records in tWF_Ctrl.Sel_From which file request is open before showing the open dialog; the
     * listener only stores the chosen path in m_chosen.
     */
    void OpenDilog() {
        tWF_Ctrl.Sel_From=setup.Func_Select_File_Done;
        SimpleFileDialog FileOpenDialog = new SimpleFileDialog(this, "FileOpen",
                        new SimpleFileDialog.SimpleFileDialogListener()
                        {
                            @Override
                            public void onChosenDir(String chosenDir)
                            {m_chosen = chosenDir;
                            }

                        });
        // Empty default name, since opening picks an existing file.
        FileOpenDialog.Default_File_Name = "";
        FileOpenDialog.chooseFile_or_Dir();
    }

    /**
     * Same as OpenDilog but for saving, with its own Sel_From value and a suggested file name.
     */
    void OpenSaveDilog() {
        tWF_Ctrl.Sel_From=setup.Func_Select_File_Write;
        SimpleFileDialog FileSaveDialog = new SimpleFileDialog(this, "FileSave",
                new SimpleFileDialog.SimpleFileDialogListener()
                {
                    @Override
                    public void onChosenDir(String chosenDir)
                    {m_chosen = chosenDir;
                    }
                });
        FileSaveDialog.Default_File_Name = "DACFunc.tcf";
        FileSaveDialog.chooseFile_or_Dir();
    }

    /**
     * Reads the file at tWF_Ctrl.OpenFileName into txtcfg and loads it into the widgets; on an I/O
     * error txtcfg stays null, a Toast is shown and the widgets are left as they were.
     */
    static void ReadOpenTxTFile() {

        et_debug.append("get read open==>"+tWF_Ctrl.OpenFileName+" \n");

        File file = new File(tWF_Ctrl.OpenFileName);
        StringBuilder text = new StringBuilder();

        txtcfg=null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                // readLine drops line ends, so each line gets a '\n' back; UnPack_Text_Cfg ignores
                // anything after the first 38 characters.
                text.append('\n');
            }
            br.close();
            txtcfg=text.toString();
        }
        catch (IOException e) {
            Toast.makeText(context1, "Open File Error!", Toast.LENGTH_LONG).show();
        }

        if (txtcfg!=null) {
            et_debug.append(txtcfg);
            UnPack_Text_Cfg(txtcfg); }

    }

    /**
     * Overwrites the file at tWF_Ctrl.OpenFileName with the first 38 characters of txtcfg, so
     * txtcfg must be non-null and at least 38 long, as after a successful Packing_Text_Cfg; a
     * trailing newline from a read is dropped.
     */
    static  void WriteSaveTxTFile() {

        et_debug.append("get write open==>"+tWF_Ctrl.OpenFileName+" \n");

        File file = new File(tWF_Ctrl.OpenFileName);

        try {

            // false opens the file for overwriting, not appending.
            FileWriter fstream = new FileWriter(file, false);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(txtcfg,0,38);
            out.close();

        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as ReadOpenTxTFile but takes the path from fName.
     */
    void ReadOpenTxTFile1() {

        et_debug.append("get read open 1"+" \n");

        File file = new File(fName);
        StringBuilder text = new StringBuilder();

        txtcfg=null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            txtcfg=text.toString();
        }
        catch (IOException e) {
            Toast.makeText(context1, "Open File Error!", Toast.LENGTH_LONG).show();
        }

        if (txtcfg!=null) {
            et_debug.append(txtcfg);
            UnPack_Text_Cfg(txtcfg); }

    }

    /**
     * Same as ReadOpenTxTFile but opens the picked uri through the content resolver, so it needs
     * no file path.
     */
    void ReadOpenTxTFile2(Uri fmUri) {

        et_debug.append("get read open 2"+" \n");

        StringBuilder text = new StringBuilder();

        txtcfg=null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(fmUri)));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            txtcfg=text.toString();
        }
        catch (IOException e) {
            Toast.makeText(context1, "Open File Error!", Toast.LENGTH_LONG).show();
        }

        if (txtcfg!=null) {
            et_debug.append(txtcfg);
            UnPack_Text_Cfg(txtcfg); }

    }






}
