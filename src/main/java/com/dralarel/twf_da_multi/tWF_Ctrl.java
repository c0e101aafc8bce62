/*
 * Controls a single device over TCP on port 13577 from one screen: each request writes a command
 * at adata[4] onward after a four-byte header, opens a new socket, sends, waits up to 5 s for one
 * reply in Rxbuf, and dispatches on the reply's command byte. Get_WIFI_LOCATE_IP must succeed
 * before each send, because it checks Wi-Fi, requires the phone's first three IP octets to equal
 * Default_IP_Segment, and refreshes the address fields. A timer posts to handler every 4 s, which
 * sends GetLink until a device is identified (LinkedDown false) and the loop-status request after
 * that. The GetLink reply sets TypeID, enables the controls, and fills the static _RB fields,
 * SysCfg and FCfg_Buf.
 */
package com.dralarel.twf_da_multi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class tWF_Ctrl extends AppCompatActivity {

    private final static int[] MagicKey={0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00};

    private final static int[] SerialKey={0x00,0x00,0x00,0x00,
            0x00,0x00,0x00};

    /**
     * The GetLink reply's bytes 11 to 14, formatted as "%02X:%02X:%02X:%02X", must equal this
     * string exactly, or the device is reported as unknown with the "[MAC.r]" suffix.
     */
    public  static  final String Default_MAC_Region="00:0D:E0:A4";

    private static final int UDP_SERVER_PORT =13577 ;
    /**
     * Pack_SendPackage connects every request to Remote_IP on this port, and each request uses its
     * own short-lived connection.
     */
    public static final int TCP_SERVER_PORT =13577 ;

    //-------------------- Command Define -------------------------------------------------------
    public static final byte CMD_Discovery       = (byte)0x01;   //1
    public static final byte CMD_Discovery_Reply = (byte)0x02;   //2

    public  static final byte CMD_CTRL_Read      = (byte)0x04;    //4
    public  static final byte CMD_CTRL_Write     = (byte)0x05;    //5
    public  static final byte CMD_CTRL_Reply     = (byte)0x06;    //6

    /**
     * Reply handlers compare Rxbuf[5] (Payload_offset+1) with this byte before they read any
     * further field, so a NAK or any other value leaves all state unchanged.
     */
    public  static final byte  TCP_Pro_ACK  = 0x06;
    public  static final byte  TCP_Pro_NAK  = 0x15;

    static int TTLTime=4;
    private  String APP_Version="1.10" ;
    private  String APP_Date="(20200213)";

    public final static byte GetStatus      = (byte)0xA9;

    // ----------------- RangeList define -----------------------------
    public final static byte SetHTTPKEY     = (byte)0x32;
    public final static byte SetWiFiMode    = (byte)0x30;
    /**
     * These are indexes into SysCfg. Send_DAC_Cal_Set writes a flag byte of 1 at 0xC0 (192) and
     * the value's high and low bytes at 193 and 194; the 4 mA slot uses 200 to 202.
     */
    public final static int SysCfg_DAC_10V_CAL = 0xC0;
    public final static int SysCfg_DAC_4mA_CAL = 0xC8;
    //--------------------------------------------------------------
    public final static byte SetPWROff      = (byte)0x2F;
    public final static byte SetFSendFile   = (byte)0x5F;
    public final static byte KillFlashFile    = (byte)0x5D;
    public final static byte KillFlashCFG   = (byte)0x5E;

    public final static byte SetM4Reset     = (byte)0x2D;
    public final static byte SetDevRecord   = (byte)0x61;
    public final static byte GetDevRecord   = (byte)0x60;

    /**
     * Each code is written at adata[4] and is also a case label for the reply's command byte.
     * Codes of 0x80 and above are negative as bytes, for example 0xD8 is -40, and the
     * sign-extended int from Rxbuf[4] matches them.
     */
    public  final static byte Reload_MB_PORT   =(byte)0xDC;
    public  final static byte Get_Func_Cfg     =(byte)0xDF;
    public  final static byte Get_Range_Cfg    =(byte)0xDE;
    public  final static byte Set_Range_Cfg    =(byte)0xD6;
    public  final static byte Set_Func_Cfg     =(byte)0xD7;
    public  final static byte Set_Analog_Cal   =(byte)0xD5;
    public  final static byte Set_Analog_val   =(byte)0xD4;
    public  final static byte Get_Loop_Status   =(byte)0xD8;
    public  final static byte Set_Loop_Enable   =(byte)0xD1;
    public  final static byte Set_Power_Loop    =(byte)0xD0;


    public static final byte TCPGetLink  = 0x21;
    public  final static byte tWF_DA1PD2R1    = (byte)0xB8; //184

    public final static byte SetLocator     = (byte)0x1D;
    /**
     * Indexes 0 to 3 of every packet hold ePD_Header, so the command sits at index 4 and its
     * arguments follow. Every TxLength passed to Pack_SendPackage is the number of payload bytes
     * plus this 4.
     */
    public static final byte Payload_offset = (byte)4;

    public static final byte ROLE_STA   = 0;
    public static final byte ROLE_UNKNOWN  = 1;
    public static final byte ROLE_AP       = 2;
    public static final byte ROLE_P2P      = 3;

    public  static final byte TCPSetImage1     = (byte)0x00;
    public  static final byte TCPSetImage2     = (byte)0x01;
    public  static final byte TCPSetImage3     = (byte)0x02;
    public  static final byte TCPSetImage4     = (byte)0x03;
    public  static final byte TCPSetImage5     = (byte)0x04;
    public  static final byte TCPSetImage6     = (byte)0x05;
    public  static final byte TCPSetImage7     = (byte)0x06;
    public  static final byte TCPSetImage8     = (byte)0x07;
    public  static final byte TCPSetImage9     = (byte)0x08;
    public  static final byte TCPSetImage10    = (byte)0x09;
    public  static final byte TCPSetImage11    = (byte)0x0a;
    public  static final byte TCPSetImage12    = (byte)0x0b;
    public  static final byte TCPSetImage13    = (byte)0x0c;
    public  static final byte TCPSetImage14    = (byte)0x0d;
    public  static final byte TCPSetImage15    = (byte)0x0e;
    public  static final byte TCPSetImage16    = (byte)0x0f;


    public  static final byte TCPSetSendeInk     = (byte)0xBA;
    public  static final byte TCPSetSendFile     = (byte)0x5A;
    public   static final byte SendeInk     = (byte)0x01;
    public   static final byte SendFile     = (byte)0x02;

    public  final static byte TCPGetRoot     = (byte)0xAD;
    public  final static byte TCPSetImage     = (byte)0xE0;

    public  final static  byte  Get_SFS_SOURCE_CS  =(byte)0x25;

    /**
     * Pack_SendPackage copies these four bytes into adata[0..3] before each write. A reply whose
     * first four bytes differ is shown as "Device Error!", and TCPGetReply returns -1 for it.
     */
    public  final static  byte  ePD_Header[]={'Z','5','w',(byte)0xA5,};


    /**
     * Sizes both packet buffers. One read fills at most 512 bytes of Rxbuf, and the GetLink
     * handler reads from it up to index 505 (250 + 256 - 1).
     */
    static int PKT_LEN=512;
    public static  byte RXD_Flow;
    /**
     * Shared by Pack_SendPackage and the static TCPGetReply. Each reply overwrites it from index
     * 0, and bytes past the newly received ones keep their earlier contents.
     */
    public static byte Rxbuf[]=new byte[PKT_LEN];
    /**
     * All send methods share this buffer. Each one fills only indexes 4 to TxLength-1, and only
     * the first TxLength bytes are written to the socket, so leftovers from longer packets are
     * never sent.
     */
    public static byte adata[]=new byte[PKT_LEN];

    // Start Control Components
    public  static TextView tv1,tv2,tv3,tv4,tv6,tv7,tv8,tv9,tv10,tv16,tv17;
    public  static TextView tv23,tv25,tv26,tv27,tv28,tv30,tv31;
    public  static Button bt0,bt1;
    public  static SeekBar sb;
    public  static ToggleButton tb0;
    public  static ImageView iv0,iv1;
    public  static  EditText tv_debug;
    public  CheckBox ckb1,ckb2,ckb3;
    public  ImageButton ib1,ib2;
    /**
     * Only bit 0 is used, and it drives tb0 in refrash_DIO. The value comes from reply byte 6
     * (loop status or DO set) or byte 177 (GetLink).
     */
    public  static byte DO_status=0;

    /**
     * Bits 0 and 1 select the on/off images of iv0 and iv1. The value comes from reply byte 7, or
     * byte 178 in a GetLink reply.
     */
    public  static byte DI_status=0;
    /**
     * Copied from the reply argument of Pack_SendPackage. Every call in this class passes true, so
     * every send blocks until a reply arrives, the read times out, or an error occurs.
     */
    public static boolean tcp_reply=false;

    private boolean STA_Connect = false;


    /**
     * Dispatches three message codes declared on setup to static methods of setup and function.
     * Because it is built with no Looper argument, it runs on the looper of the thread that first
     * initialises this class.
     */
    public static Handler setup_handle=new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
                case setup.Setup_Select_File_Done:
                    setup.Start_Update_MCUIMG();
                    break;
                case setup.Func_Select_File_Done:
                    function.ReadOpenTxTFile();
                    break;
                case setup.Func_Select_File_Write:
                    function.WriteSaveTxTFile();
                    break;
            }
        }
    };

    private boolean key_even;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_t_wf__ctrl, menu);

        return true;
    }

    // Add menu item Action
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every device action first calls Get_WIFI_LOCATE_IP, which disables the controls and
        // returns false when Wi-Fi is off or the phone is on another segment. Most actions also
        // need TypeID to equal the device code that only an accepted GetLink reply sets.
        switch (item.getItemId()) {
           case R.id.action_version:
               // tWF_DA1PD2R1 is the byte 0xB8, which is -72 when signed. Masking it with 0xFF
               // gives 184, the form TypeID is stored in (Rxbuf[6] & 0xFF).
               if(TypeID==(tWF_DA1PD2R1&0xFF))
                 ShowAlertDialog("Versions", "App Version: V"+APP_Version+APP_Date+"\n"+
                          "tWF Device F/W Version: V"+FW_Version,"",false);
               else
                 ShowAlertDialog("Versions", "App Version: V"+APP_Version+APP_Date,"",false);
               return true;
           case R.id.action_locate:
               if(Get_WIFI_LOCATE_IP()) {
                   if(TypeID==(tWF_DA1PD2R1&0xFF)) {
                       Set_Locator();
                   }
               }
                return true;
            case R.id.action_refresh:
                // Refresh does not check TypeID, so it can identify a device again after
                // DisableAll has reset TypeID to 0.
                if(Get_WIFI_LOCATE_IP()) {
                    Send_TCP_GetLink();
                }
                return true;
            case R.id.action_about:
                ShowAlertDialog("About", "ICP DAS CO., LTD.","       Please contact   www.dralarel.com",false);
                return true;
            case R.id.action_CNT:
                if(TypeID==(tWF_DA1PD2R1&0xFF)) {
                    if (Get_WIFI_LOCATE_IP()) {
                        // Get_Counter blocks until its reply has updated DI_CNT, so the dialog
                        // then formats the new counts. If the request fails, the dialog shows the
                        // previous values.
                        Get_Counter();
                        alertCounterShown();
                    }
                }
                return true;
            case R.id.action_IP:
                alertEditTextKeyboardShown();
                return true;
            case R.id.action_function:
                if(Get_WIFI_LOCATE_IP()) {
                    if(TypeID==(tWF_DA1PD2R1&0xFF)) {
                        // Cancels the poll before the next screen opens. onStop cancels the same
                        // Timer again, which has no effect, and onRestart starts a new one on
                        // return.
                        Timer1Stop();
                        Intent intent = new Intent(this, function.class);
                        startActivity(intent);
                    }
                }
                return true;
            case R.id.action_settings:
                if(Get_WIFI_LOCATE_IP()) {
                    if(TypeID==(tWF_DA1PD2R1&0xFF)) {
                        Timer1Stop();
                        Intent intent = new Intent(this, setup.class);
                        startActivity(intent);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private Timer myTimer1;
    /**
     * Runs Ttask1 after 1 s, then every 4 s. java.util.Timer rejects a task that was already
     * scheduled or cancelled, so each start schedules a new task that runs Ttask1.
     */
    public  void StartTimer1()
    {
        // A cancelled Timer accepts no more tasks, so each start makes a new Timer. myTimer1 keeps
        // only the latest one, and that is the one Timer1Stop cancels.
        myTimer1 = new Timer();
        myTimer1.schedule(new TimerTask(){ public void run(){ Ttask1.run(); } },1000,4000);
    }

    /**
     * The poll stops while this screen is stopped, and starts again when it comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Timer1Stop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        StartTimer1();
    }

    public  void Timer1Stop()
    {
        // Stops later runs only. A message that Ttask1 has already posted to handler is still
        // handled.
        myTimer1.cancel();
    }

    Toolbar mActionBarToolbar ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twf_ctrl);

        mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);

        tb0= findViewById(R.id.toggleButton1);
        iv0=findViewById(R.id.imageView1);
        iv1=findViewById(R.id.imageView2);

        tv_debug=findViewById(R.id.editText);
        tv1=findViewById(R.id.textView1);
        tv2=findViewById(R.id.textView2);
        tv3=findViewById(R.id.textView3);
        tv4=findViewById(R.id.textView4);

        tv6=findViewById(R.id.textView6);
        tv7=findViewById(R.id.textView7);
        tv8=findViewById(R.id.textView8);

        tv9=findViewById(R.id.textView9);
        tv10=findViewById(R.id.textView10);

        tv16=findViewById(R.id.textView16);
        tv17=findViewById(R.id.textView17);

        tv23=findViewById(R.id.textView23);
        tv25=findViewById(R.id.textView25);

        tv26=findViewById(R.id.textView26);  // Link Message
        tv27=findViewById(R.id.textView27);  // Location Message
        tv28=findViewById(R.id.textView28);  // Link status

        tv30=findViewById(R.id.textView30);
        tv31=findViewById(R.id.textView31);
        bt0=findViewById(R.id.button);
        bt1=findViewById(R.id.button4);

        sb=findViewById(R.id.seekBar);

        ckb1=findViewById(R.id.checkBox5);  //AO
        ckb2=findViewById(R.id.checkBox6); //4~20ma
        ckb3=findViewById(R.id.checkBox7); //Realtime

        ib1=findViewById(R.id.imageButton);
        ib2=findViewById(R.id.imageButton11);

        // Sends loop 1 on or off. The Set_Power_Loop reply runs refrash_DIO, which sets tb0 again
        // from DO bit 0, so after an ACK the toggle shows the device's state rather than the tap.
        tb0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tb0.isChecked()) {
                    Send_DO_LP(1,1);
                }
                else{
                    Send_DO_LP(1,0);
                }
            }
        });

        bt0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current slider value (DAC_Val) as the 10 V calibration (selector 0).
                // bt1 below sends selector 1, which Send_DAC_Cal_Set records in the 4 mA slot.
                Send_DAC_Cal_Set((byte)0x00,DAC_Val);
            }
        });

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Send_DAC_Cal_Set((byte) 0x1,DAC_Val);
            }
        });


        ib1.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In 4-20 mA mode the value cannot go below 819: from 820 it goes to 819, and at
                // 819 it stays 819 and is resent. Otherwise it drops by 1, and at 0 nothing is
                // sent.
                int ss= sb.getProgress();       //4095
                if(ss>0) {
                    if (ckb2.isChecked()) {
                        if (ss>819)
                           ss= sb.getProgress()-1;
                        else
                           ss=819;
                    }
                    else
                    {
                        ss= sb.getProgress()-1;  // 4095/5=819 => 2V
                    }
                    sb.setProgress(ss);
                    Modify_Progress(ss);
                    Set_DAC_Val();
                }
            }
        }) );

        ib2.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int ss= sb.getProgress();       //4095
                // Steps up by one and sends the value, stopping at 4095. Modify_Progress runs
                // before Set_DAC_Val so that DAC_Val holds the new value when it is packed.
                if(ss <4095) {
                    sb.setProgress(ss+1);
                    Modify_Progress(ss+1);
                    Set_DAC_Val();
                }
            }
        }) );

        bt0.setEnabled(false);
        bt1.setEnabled(false);

        ckb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enables only the 10 V calibration button. The same box also chooses the channel
                // byte in Set_DAC_Val: checked sends 0, unchecked sends 1.
                if(ckb1.isChecked()){
                    bt0.setEnabled(true);
                }
                else
                    bt0.setEnabled(false);
            }
        });

        ckb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the mode on first raises the slider to the 4 mA point (819) and sends
                // that value, then relabels the ranges and sends Set_Range_Cfg with 1. Turning it
                // off sends 0 and leaves the value unchanged. The poll's setChecked calls do not
                // fire this click listener, so they never resend the range.
                if(ckb2.isChecked()){
                    if(sb.getProgress()<819){
                        sb.setProgress(819);
                        Modify_Progress(819);
                        Set_DAC_Val();
                    }//init DAC => 4mA
                    tv6.setText("[DEC 819~4095]:");
                    tv7.setText("[2~10V]:");   // 10V Max site
                    tv16.setText("[4~20mA]:");
                    tv9.setText("[20~100%]:");

                    set_Range4_20mA((byte) 1);
                }
                else {
                    tv6.setText("[DEC 0~4095]:");
                    tv7.setText("[0~10V]:");   // 10V Max site
                    tv16.setText("[0~20mA]:");
                    tv9.setText("[0~100%]:");

                    set_Range4_20mA((byte) 0);
                }
            }
        });

        // Underlines the four readouts that show the slider value in counts, volts, percent and
        // milliamps.
        tv31.setPaintFlags(tv31.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv8.setPaintFlags(tv8.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv10.setPaintFlags(tv10.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv17.setPaintFlags(tv17.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv31.setText(String.valueOf(sb.getProgress()));

        // Also fires for setProgress calls made in code, such as the poll's Update_All_Progress or
        // DisableAll. Those calls arrive while Sb_Touch is false, so they only update the readouts
        // and DAC_Val and send nothing.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(ckb2.isChecked()){
                  // Clamps in 4-20 mA mode. A drag to 500 calls setProgress(819), which re-enters
                  // this listener with 819, and the outer call then also carries on with 819.
                  if(progress<819){
                      progress=819;
                      sb.setProgress(819);
                  }
                }
                tv31.setText(String.valueOf(progress));
                Modify_Progress(progress);
                // Only a finger drag with the real-time box checked sends each new value. The 30
                // ms pause after each send spaces out consecutive sends during a drag.
                if( Sb_Touch) {
                    if (ckb3.isChecked()) {
                        Set_DAC_Val();
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
               Sb_Touch=true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Without real-time mode, only the position at release is sent. With it, the
                // values were already sent during the drag, so nothing more is sent here.
                Sb_Touch=false;
                if(ckb3.isChecked())
                {
                }
                else {
                    int ss= sb.getProgress();
                    Modify_Progress(ss);
                    Set_DAC_Val();
                }
            }
        });

        tv28.setText("");
        // DisableAll leaves TypeID at 0 and LinkedDown true, so the first request and the timer's
        // first tick (after 1 s) both send GetLink.
        DisableAll();
        // Every send runs on this main thread and waits there for its reply, so the network is
        // allowed on it.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
        if( Get_WIFI_LOCATE_IP()) {
            Send_TCP_GetLink();
        }
        StartTimer1();
    }
    public DatagramSocket socket ;
    /**
     * Sends a 6-byte packet: header, Set_Range_Cfg, then 1 for 4-20 mA or 0 for 0-20 mA. The reply
     * is read, but its command case is not among those handled, so no state changes.
     */
    void set_Range4_20mA(byte dat){
        RXD_Flow=Set_Range_Cfg;
        adata[Payload_offset+0]=Set_Range_Cfg;
        adata[Payload_offset+1]=dat;
        Pack_SendPackage((byte)(2+Payload_offset),true);
    }

    /**
     * Packs the value big-endian: 819 (0x0333) becomes 0x03 and 0x33. After the send returns, the
     * flag and the same two bytes are written into the local SysCfg slot chosen by Cdat, whatever
     * the reply held.
     */
    void Send_DAC_Cal_Set(byte Cdat,  int D_Val){
      byte[] Val=new byte[2];
        RXD_Flow=Set_Analog_Cal;
        adata[Payload_offset+0]=Set_Analog_Cal;
        adata[Payload_offset+1]=Cdat;
        adata[Payload_offset+2]=(byte)((D_Val>>8)&0xff);   //DAC val
        Val[0]=adata[Payload_offset+2];
        adata[Payload_offset+3]=(byte)(D_Val&0xff);
        Val[1]=adata[Payload_offset+3];
        Pack_SendPackage((byte)(4+Payload_offset),true);
     // Write Cal data to SYSCFG Buffer
        if(Cdat==0x00){
            SysCfg[SysCfg_DAC_10V_CAL]=(byte)0x01;
            SysCfg[SysCfg_DAC_10V_CAL+1]=Val[0];
            SysCfg[SysCfg_DAC_10V_CAL+2]=Val[1];
        }
        else{
            SysCfg[SysCfg_DAC_4mA_CAL]=(byte)0x01;
            SysCfg[SysCfg_DAC_4mA_CAL+1]=Val[0];
            SysCfg[SysCfg_DAC_4mA_CAL+2]=Val[1];
        }

    }


    /**
     * Sends a 7-byte request: command plus two zero bytes. Its reply is the one that identifies
     * the device and fills most of the static status fields.
     */
    void Send_TCP_GetLink(){
        adata[Payload_offset+0]=TCPGetLink;
        adata[Payload_offset+1]=0x00;
        adata[Payload_offset+2]=0x00;
        Pack_SendPackage((byte)(3+Payload_offset),true);
        return;
    }

    /**
     * Sends a 5-byte request. The Get_Loop_Status reply case updates DO/DI, RSSI, the slider
     * position and the 4-20 mA box.
     */
    void Get_DIO_Status(){
        adata[Payload_offset+0]=Get_Loop_Status;
        Pack_SendPackage((byte)(1+Payload_offset),true);
        return;
    }

    /**
     * bitt selects the loop and onoff is 1 or 0. Each value is cast to a single byte, so only its
     * low 8 bits are sent.
     */
    void Send_DO_LP(int bitt,int onoff){
        adata[Payload_offset+0]=Set_Power_Loop;
        adata[Payload_offset+1]=(byte)bitt;
        adata[Payload_offset+2]=(byte)onoff;
        Pack_SendPackage((byte)(3+Payload_offset),true);
        return;
    }

    void Set_Locator(){
        adata[Payload_offset+0]=SetLocator;
        Pack_SendPackage((byte)(1+Payload_offset),true);
        return;
    }

    /**
     * Sends channel 0 when ckb1 is checked, otherwise 1, then DAC_Val big-endian, so 4095 goes as
     * 0x0F 0xFF. The Set_Analog_val reply case does nothing.
     */
    void Set_DAC_Val(){
        int chip=0;
        adata[Payload_offset+0]=Set_Analog_val;
        if(ckb1.isChecked())
            chip=0;
        else
            chip=1;

        adata[Payload_offset+1]=(byte)chip;
        adata[Payload_offset+2]=(byte)((DAC_Val>>8)&0xff);   //DAC val
        adata[Payload_offset+3]=(byte)(DAC_Val&0xff);
        Pack_SendPackage((byte)(4+Payload_offset),true);
        return ;
    }

    /**
     * The reply fills DI_CNT with eight counters. For this device type, only the first two are
     * kept.
     */
    void Get_Counter()
    {
        adata[Payload_offset+0]=GetDevRecord;
        Pack_SendPackage((byte)(1+Payload_offset),true);
        return;
    }
    /**
     * Clears channel ch, then calls Get_Counter at once, so DI_CNT holds the device's counts after
     * the clear before the dialog buttons format them.
     */
    void Clr_Counter(byte ch){
        adata[Payload_offset+0]=SetDevRecord;
        adata[Payload_offset+1]=ch;
        Pack_SendPackage((byte)(2+Payload_offset),true);
        Get_Counter();
        return;
    }

    /**
     * Logs both status bytes in hex, then sets the two input images and the output toggle from
     * their low bits.
     */
    void refrash_DIO()
    {
        tv_debug.append("DI_status:"+String.format("%2X",DI_status)+", DO_status:"+String.format("%2X",DO_status)+"\n");

        if((DI_status & 0x01) !=0)
            iv0.setImageResource(R.drawable.button_onoff_indicator_on);
        else
            iv0.setImageResource(R.drawable.button_onoff_indicator_off);

        if((DI_status & 0x02) !=0)
            iv1.setImageResource(R.drawable.button_onoff_indicator_on);
        else
            iv1.setImageResource(R.drawable.button_onoff_indicator_off);

        if((DO_status  & 0x01) !=0)
            tb0.setChecked(true);
        else
            tb0.setChecked(false);

    }

    /**
     * Callers pass (byte)TypeID, and (byte)184 is -72, which matches this case label. Any other
     * ID, including 0, falls through to DisableAll.
     */
    void EnaDIO(byte TID){
        switch (TID){
            case tWF_DA1PD2R1:
                tv3.setEnabled(true);
                tv4.setEnabled(true);
                iv0.setEnabled(true);
                iv1.setEnabled(true);
                tb0.setEnabled(true);
                sb.setEnabled(true);
                ib1.setEnabled(true);
                ib2.setEnabled(true);
                ckb1.setEnabled(true);
                break;
            default: // Unknow
                DisableAll();
                break;
        }
    }
    /**
     * Puts the screen into the not-linked state. TypeID 0 blocks the TypeID-gated menu actions,
     * and LinkedDown true makes the next poll send GetLink. setProgress(0) runs the seek-bar
     * listener, which sets DAC_Val to 0, or to 819 if the 4-20 mA box is checked.
     */
    void DisableAll() {
         tv27.setText("");
         tv2.setEnabled(false);
         tb0.setEnabled(false);
         tv1.setEnabled(false);
         tv3.setEnabled(false);
         tv4.setEnabled(false);
         iv0.setEnabled(false);
         iv1.setEnabled(false);
         LinkedDown=true;
        tv28.setTextColor(0xFFC01010);
         sb.setEnabled(false);
         ib1.setEnabled(false);
         ib2.setEnabled(false);
         ckb1.setEnabled(false);

         Update_Progress_val(0);
         sb.setProgress(0x0);
         TypeID=0;
    }
    private  byte WiFiUpDelayCNT;
    public  byte flowcnt=0;
    /**
     * Returns true only when Wi-Fi is enabled and connected, the phone has a nonzero IP, its first
     * three octets equal Default_IP_Segment, and Remote_IP parses into four numbers. Every false
     * return sets the status text or shows a toast, and most of them also call DisableAll.
     */
    boolean Get_WIFI_LOCATE_IP()
    {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If WF is actived.
        if(!wm.isWifiEnabled()){
            DisableAll();
            tv28.setText("Wi-Fi not Active!");
            return false;
        }
        //If Wi-Fi can be conneted successfully.
        boolean wf_linked=false;
        // wcnt is tested before the loop condition. A connection seen on any of the first 50
        // checks ends the loop, but the 51st check returns false even if it sees one. The empty
        // loop only spends time between checks.
        int wcnt=50;
        while (!wf_linked) {
            for (int i = 0; i < 10000000; i++) {
            }
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            wf_linked=mWifi.isConnected();
            if(wcnt<=0){
                DisableAll();
                tv28.setText("Connection timeout");
                tv26.setText("");
                return false;
            }
            wcnt--;
        }

        // Check Wi-Fi connected status and get IP
        byte[]ipArr=new byte[4];
        int wifistatus2=wm.getWifiState();
        // States other than enabled or disabled, such as enabling or unknown, go to the default
        // branch: the controls are disabled and false is returned with no new status text.
        switch(wifistatus2) {
            case WifiManager.WIFI_STATE_DISABLED:
                tv28.setText("Wi-Fi Inactive");
                tv26.setText("");
                DisableAll();
                return  false;

            case WifiManager.WIFI_STATE_ENABLED:

                WifiInfo wifiInfo = wm.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                if(ipAddress==0x0){
                    DisableAll();
                    tv28.setText("Connection Error!");
                    tv26.setText("");
                    return  false;
                }
                else {
                    // getIpAddress keeps the first octet in the lowest byte. For example,
                    // 0x0A4DA8C0 gives the octets 192, 168, 77 and 10 in that order.
                    ipArr[0] = (byte) (ipAddress & 0xff);
                    ipArr[1] = (byte) ((ipAddress >> 8) & 0xff);
                    ipArr[2] = (byte) ((ipAddress >> 16) & 0xff);
                    ipArr[3] = (byte) ((ipAddress >> 24) & 0xff);
                    Local_IP= String.format("%d.%d.%d.%d",ipArr[0]&0xff,ipArr[1]&0xff,ipArr[2]&0xff,ipArr[3]&0xff);
                    // Holds the first three octets, which are compared as text with
                    // Default_IP_Segment below, and which seed the IP dialog's input.
                    IP_segment= String.format("%d.%d.%d",ipArr[0]&0xff,ipArr[1]&0xff,ipArr[2]&0xff);

                    for(int ipk=0;ipk<4;ipk++)
                        Local_IP_Addr[ipk]=ipArr[ipk];
                }
                if(IP_segment.equals(Default_IP_Segment)) {

                    int []ipint=new int[4];
                    try {
                        // Only the first four dot-separated parts are read. Fewer than four parts,
                        // or a part that is not a number, causes a toast and a false return.
                        String[] ipstr = Remote_IP.split("\\.");
                        for (int s = 0; s < 4; s++) {
                            ipint[s] = Integer.parseInt(ipstr[s]);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(tWF_Ctrl.this, "Remote IP  error!!",  Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // assumed correct
                    Remote_IP_Addr[0] = (byte) ipint[0];
                    Remote_IP_Addr[1] = (byte) ipint[1];
                    Remote_IP_Addr[2] = (byte) ipint[2];
                    Remote_IP_Addr[3] = (byte) ipint[3];

                    // The MAC text is split on ':' and its six parts are parsed as hex into
                    // Local_MAC_Addr.
                    Locate_MAC = wifiInfo.getMacAddress();
                    String[] ipmac = Locate_MAC.split(":");
                    for (int ci = 0; ci < 6; ci++) {
                        Local_MAC_Addr[ci] = (byte) Integer.parseInt(ipmac[ci], 16);
                    }
                    HOST_SSID = wifiInfo.getSSID();
                    Device_Leased=true;
                }
                else{
                    tv28.setTextColor(0xFFC01010);
                    tv28.setText("Device not found![IP]");
                    tv26.setText("Error IP Segment: "+IP_segment);
                    tv27.setText("");
                    DisableAll();
                    return false;
                }
                break;

            default:
                DisableAll();
                return false;
        }
        return true;
    }
    public byte[] Remote_MAC_Addr=new byte[6];
    public byte TCP_Retry_count=3;
    public static Socket tcpsocket;
    public static ServerSocket serverSocket;
//==========================Pack  and send Pakage============================
    void Pack_SendPackage(byte TxLength,boolean reply){
        tcp_reply=reply;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifistatus2=wm.getWifiState();
        if(wifistatus2==WifiManager.WIFI_STATE_ENABLED) {
                try {
                    // getByAddress only checks the array length, and Remote_IP_Addr always has
                    // four bytes.
                    Remote_InetAddr=InetAddress.getByAddress(Remote_IP_Addr);
                } catch (UnknownHostException e) {
                    tv_debug.append("Err 1");
                    e.printStackTrace();
               }

            try {
                // The socket is opened from the Remote_IP string. Remote_InetAddr above is only
                // filled.
                tcpsocket=new Socket(Remote_IP,TCP_SERVER_PORT);
            }catch (IOException e){
                tv_debug.append("Busy, Open  Socket Err\n");
                tv28.setTextColor(0xFFC01010);
                tv28.setText("Device not found![IP]");
                tv26.setText("");
                tv27.setText("");
              return;
            }

                try {
                    tcpsocket.setSoTimeout(5000);
                    OutputStream os=tcpsocket.getOutputStream();

                    // The header is written on every send because callers fill only index 4
                    // onward.
                    adata[0]=ePD_Header[0];
                    adata[1]=ePD_Header[1];
                    adata[2]=ePD_Header[2];
                    adata[3]=ePD_Header[3];

                    os.write(adata,0,TxLength);
                    os.flush();
                } catch (IOException e) {
                    tv_debug.append("Out TCP package Err\n");
                    e.printStackTrace();
                    try {
                        tcpsocket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        tv_debug.append("Close TCP Socket Err\n");
                    }
                    return;
                }

            boolean status=false;
            if(tcp_reply) {
                try {
                    InputStream is = tcpsocket.getInputStream();
                    BufferedInputStream br = new BufferedInputStream(is);
                    // One read call takes whatever bytes are available, up to 512. nb is not
                    // checked against any length, so fields beyond the received bytes keep their
                    // values from earlier replies.
                    int nb = br.read(Rxbuf);

                    tcpsocket.close();
                    status = false;
                    // status becomes true on the first mismatching header byte, so !status below
                    // means all four bytes matched.
                    for (int h1 = 0; h1 < 4; h1++) {
                        if (ePD_Header[h1] != Rxbuf[h1]) {
                            status = true;
                            break;
                        }
                    }

                    if (!status) {
                        int command_code = Rxbuf[Payload_offset];
                        switch (command_code) {
                            case SetLocator:
                                if (Rxbuf[Payload_offset + 1] == TCP_Pro_ACK) {
                                    tv_debug.append("Locator setted\n");
                                }
                                break;
                            case Set_Power_Loop:

                                if (Rxbuf[Payload_offset + 1] == TCP_Pro_ACK) {
                                    tv_debug.append("Set DO Done!!\n");
                                    // Reply layout for a DO set: byte 5 is the ACK, byte 6 is the
                                    // output status and byte 7 is the input status.
                                    DO_status = Rxbuf[6];
                                    DI_status = Rxbuf[7];
                                    refrash_DIO();
                                }
                                break;
                            case Set_Analog_val:
                                break;

                            case GetDevRecord:
                                if (Rxbuf[Payload_offset + 1] == TCP_Pro_ACK) {
                                    long aa1;
                                    for (int j = 0; j < 8; j++) {
                                        // Eight 32-bit big-endian counters start at index 6, four
                                        // bytes each. Counter 0 is bytes 6 to 9 and counter 7 is
                                        // bytes 34 to 37.
                                        aa1 = ((Rxbuf[2 +4+ j * 4] & 0xFF) << 24) + ((Rxbuf[3 +4+ j * 4] & 0xFF) << 16) + ((Rxbuf[4 +4+ j * 4] & 0xFF) << 8) + (Rxbuf[5 +4+ j * 4] & 0xFF);
                                        DI_CNT[j] = aa1;
                                        tv_debug.append("Get DI_CNT" + Integer.toString(j) + " :" + String.valueOf(DI_CNT[j]) + "\n");
                                    }
                                    if (TypeID == (tWF_DA1PD2R1&0xFF)) {
                                        // The log line above has already printed the raw values,
                                        // and only counters 0 and 1 are kept for this device type.
                                        DI_CNT[2] = 0;
                                        DI_CNT[3] = 0;
                                        DI_CNT[4] = 0;
                                        DI_CNT[5] = 0;
                                        DI_CNT[6] = 0;
                                        DI_CNT[7] = 0;
                                    }
                                }
                                break;
                            case SetDevRecord:

                                if(Rxbuf[Payload_offset + 1]==TCP_Pro_ACK){
                                    tv_debug.append("Reset Counter Done!");
                                }
                                break;
                            case Get_Loop_Status:
                                if (Rxbuf[Payload_offset + 1] == TCP_Pro_ACK) {

                                    DO_status = Rxbuf[6];
                                    DI_status = Rxbuf[7];
                                    refrash_DIO();
                                    // RSSI is two big-endian bytes shown as value minus 65536, so
                                    // 0xFFC4 (65476) shows "-60dBm". A value of 0 leaves the
                                    // previous text.
                                    RSSI_val = (Rxbuf[8] & 0xFF) * 0x100;
                                    RSSI_val = RSSI_val + (Rxbuf[9] & 0xFF);     // RSSI Val(2Byte)
                                  if(RSSI_val>0)
                                      tv30.setText("RSSI: " + Integer.toString(RSSI_val-65536)+"dBm");

                                    // The slider position is bytes 10 and 11. It is applied only
                                    // while no drag is in progress, so the poll cannot move the
                                    // bar under the finger.
                                    int spos = (Rxbuf[10] & 0xFF) * 0x100;
                                    spos = spos + (Rxbuf[11] & 0xFF);
                                    if (!Sb_Touch)
                                        Update_All_Progress(spos);

                                    // Byte 12 nonzero checks the 4-20 mA box. setChecked does not
                                    // fire its click listener, so no range command is sent back.
                                    if ((Rxbuf[12] & 0xFF) > 0)
                                        ckb2.setChecked(true);
                                    else
                                        ckb2.setChecked(false);
                                }
                                break;

                            case TCPGetLink:
                                if (Rxbuf[Payload_offset + 1] == TCP_Pro_ACK) {
                                    // "%02X" on a byte prints it unsigned, so (byte)0xE0 prints as
                                    // "E0". That lets these strings match the hex text of
                                    // Default_MAC_Region.
                                    Remote_MAC_FB = String.format("%02X:%02X:%02X:%02X:%02X:%02X", Rxbuf[11], Rxbuf[12], Rxbuf[13], Rxbuf[14], Rxbuf[15], Rxbuf[16]);

                                    if (String.format("%02X:%02X:%02X:%02X", Rxbuf[11], Rxbuf[12], Rxbuf[13], Rxbuf[14]).equals(Default_MAC_Region)) {
                                        if ( ((Rxbuf[15] & 0xFF) >= 0x50)  &
                                                ((Rxbuf[15] & 0xFF) <= 0xBF)) {
                                            // MAC下限：Default_MAC 0x50開始
                                            // 判斷目前是哪種裝置
                                            tv26.setText("Remote IP: " + Remote_IP + " ,  MAC: " + Remote_MAC_FB);
                                            // The device type comes from byte 6. Only 184 is
                                            // accepted; any other value resets TypeID to 0 and
                                            // leaves the controls disabled.
                                            TypeID = (Rxbuf[6] & 0xFF);
                                            tv_debug.append("Device ID: "+String.format("%2X",TypeID)+"\n");
                                            String stxtt;
                                            switch (TypeID) {
                                                case (tWF_DA1PD2R1&0xFF):    //tWF-DA1PD2R1
                                                    stxtt = "tWF-DA1PD2R1 Controller";
                                                    // Copies reply bytes 250 to 505 into SysCfg[0..255].
                                                    // The calibration slots at 192 and 200 lie in this
                                                    // range, so each accepted GetLink replaces them with
                                                    // the device's values.
                                                    System.arraycopy(Rxbuf,250,SysCfg, 0, 256);
                                                    break;
                                                default:
                                                    TypeID=0;
                                                    stxtt="Unknow Device!!";
                                                    break;
                                            }
                                            EnaDIO((byte)TypeID);
                                            if(stxtt.equals("Unknow Device!!")) {
                                                tv28.setTextColor(0xFFC01010);
                                                // An unknown ID ends the handling here. The finally
                                                // block still closes the socket, and DisableAll,
                                                // called through EnaDIO, has already set LinkedDown.
                                                return;
                                            }
                                            else {
                                                tv28.setTextColor(0xFF77B1E9);
                                                LinkedDown=false;
                                                tv28.setText(stxtt);
                                            }

                                            // The reply carries its IP in bytes 7 to 10 with byte
                                            // 10 as the first octet, for example 1, 77, 168, 192.
                                            // The text must equal Remote_IP exactly, so a leading
                                            // zero typed in the IP dialog causes a mismatch.
                                            Remote_IP_FB = String.format("%d.%d.%d.%d", (Rxbuf[10] & 0xFF), (Rxbuf[9] & 0xFF), (Rxbuf[8] & 0xFF), (Rxbuf[7] & 0xFF));
                                            if (Remote_IP_FB.equals(Remote_IP)) {

                                                // The firmware version is two bytes printed in hex,
                                                // so 0x01 0x10 shows "01.10".
                                                FW_Version = String.format("%02X.%02X", Rxbuf[24], Rxbuf[25]);
                                                // The timeout is bytes 36 and 37 big-endian, and the
                                                // Modbus port below is bytes 179 and 180, so 0x01
                                                // 0xF6 gives 502.
                                                Modbus_TOut_RB = (Rxbuf[36] & 0xFF) * 0x100;
                                                Modbus_TOut_RB = Modbus_TOut_RB + (Rxbuf[37] & 0xFF);

                                                //Locator Message
                                                String st1 = "";
                                                int z = 0;
                                                char _strbuf[] = new char[32];
                                                // Reads up to 31 characters and stops at the first
                                                // byte of 0 or less; any byte of 0x80 or above is
                                                // negative and also ends the text. With "ABC" then
                                                // 0, z is 3 and substring(0,3) cuts the 32-character
                                                // buffer down to "ABC".
                                                for (z = 0; z < 31; z++) {
                                                    if (Rxbuf[40 + z] <= 0) {
                                                        _strbuf[z] = '\0';
                                                        st1 = new String(_strbuf);
                                                        break;
                                                    }
                                                    _strbuf[z] = (char) Rxbuf[40 + z];
                                                }
                                                if (z == 31) z = 0;   // no terminator found
                                                Locate_Str_RB = st1.substring(0, z);
                                                tv27.setTextColor(0xFF408476);
                                                tv27.setText(Locate_Str_RB);
                                                // The buffer is cleared between fields so the next
                                                // text never starts with characters left from the
                                                // previous one.
                                                Arrays.fill(_strbuf, (char) 0x00);
                                                //AP SSID
                                                for (z = 0; z < 31; z++) {
                                                    if (Rxbuf[80 + z] <= 0) {
                                                        _strbuf[z] = '\0';
                                                        st1 = new String(_strbuf);
                                                        break;
                                                    }
                                                    _strbuf[z] = (char) Rxbuf[80 + z];
                                                }
                                                if (z == 31) z = 0;   // no terminator found
                                                AP_SSID_RB = st1.substring(0, z);
                                                // The key is read only when the key-type byte is
                                                // nonzero, at most 14 bytes from 113. AP_KEY_RB is
                                                // assigned only when a terminator is found in those
                                                // bytes; otherwise it keeps its previous value.
                                                AP_KEY_TYPE_RB = Rxbuf[112];
                                                Arrays.fill(_strbuf, (char) 0x00);
                                                if (Rxbuf[112] != 0x00) {
                                                    for (z = 0; z < 14; z++) {
                                                        if (Rxbuf[113 + z] <= 0) {
                                                            _strbuf[z] = '\0';
                                                            AP_KEY_RB = new String(_strbuf, 0, z);
                                                            break;
                                                        }
                                                        _strbuf[z] = (char) Rxbuf[113 + z];
                                                    }
                                                }
                                                Arrays.fill(_strbuf, (char) 0x00);
                                                // STA SSID
                                                for (z = 0; z < 31; z++) {
                                                    if (Rxbuf[128 + z] <= 0) {
                                                        _strbuf[z] = '\0';
                                                        st1 = new String(_strbuf);
                                                        break;
                                                    }
                                                    _strbuf[z] = (char) Rxbuf[128 + z];
                                                }
                                                if (z == 31) z = 0;   // no terminator found
                                                STA_SSID_RB = st1.substring(0, z);
                                                // Same layout as the AP key, with the type at 160
                                                // and the key from 161.
                                                STA_KEY_TYPE_RB = Rxbuf[160];
                                                Arrays.fill(_strbuf, (char) 0x00);
                                                if (Rxbuf[160] != 0x00) {
                                                    for (z = 0; z < 14; z++) {
                                                        if (Rxbuf[161 + z] <= 0) {
                                                            _strbuf[z] = '\0';
                                                            STA_KEY_RB = new String(_strbuf, 0, z);
                                                            break;
                                                        }
                                                        _strbuf[z] = (char) Rxbuf[161 + z];
                                                    }
                                                }
                                                // Bytes 176 to 178 hold the Wi-Fi mode, the output
                                                // status and the input status. refrash_DIO shows the
                                                // two status bytes at once.
                                                WIFI_MODE_RB = Rxbuf[176];
                                                DO_status = Rxbuf[177];
                                                DI_status = Rxbuf[178];
                                                refrash_DIO();
                                                Modbus_Port_RB = (Rxbuf[179] & 0xff) * 256;
                                                Modbus_Port_RB = Modbus_Port_RB + (Rxbuf[180] & 0xFF);
                                                // Byte 181 nonzero enables the static IP. The
                                                // address, mask and gateway that follow (182 to 193)
                                                // are in normal octet order, unlike the reply IP at
                                                // bytes 7 to 10.
                                                if (Rxbuf[181] != 0)
                                                    STA_Static_IP_ENA_RB = true;
                                                else
                                                    STA_Static_IP_ENA_RB = false;
                                                //Static IP addr
                                                STA_Static_IP_RB = String.format("%d.%d.%d.%d", (Rxbuf[182] & 0xFF), (Rxbuf[183] & 0xFF), (Rxbuf[184] & 0xFF), (Rxbuf[185] & 0xFF));
                                                STA_Static_Mask_RB = String.format("%d.%d.%d.%d", (Rxbuf[186] & 0xFF), (Rxbuf[187] & 0xFF), (Rxbuf[188] & 0xFF), (Rxbuf[189] & 0xFF));
                                                STA_Static_Gateway_RB = String.format("%d.%d.%d.%d", (Rxbuf[190] & 0xFF), (Rxbuf[191] & 0xFF), (Rxbuf[192] & 0xFF), (Rxbuf[193] & 0xFF));

                                                // The GetLink reply repeats the loop-status fields
                                                // at other offsets: RSSI at 194 and 195, the slider
                                                // at 196 and 197, and the 4-20 mA flag at 199.
                                                RSSI_val = (Rxbuf[194] & 0xFF) * 0x100;
                                                RSSI_val = RSSI_val + (Rxbuf[195] & 0xFF);     // RSSI Val(2Byte)

                                                if(RSSI_val>0)
                                                   tv30.setText("RSSI: " + Integer .toString(RSSI_val-65536)+"dBm");

                                                int spos=(Rxbuf[196] & 0xFF) * 0x100;
                                                spos=spos+(Rxbuf[197] & 0xFF);

                                                if(!Sb_Touch)
                                                  Update_All_Progress(spos);
                                                if((Rxbuf[199] & 0xFF)>0)
                                                    ckb2.setChecked(true);
                                                else
                                                    ckb2.setChecked(false);
                                                // Copies reply bytes 200 to 231 into FCfg_Buf.
                                                System.arraycopy(Rxbuf, 200, FCfg_Buf, 0, 32);
                                            } else
                                                Toast.makeText(tWF_Ctrl.this, "Remote_IP feed back error!!", Toast.LENGTH_LONG).show();
                                        } else {
                                            // The fifth MAC byte is outside 0x50 to 0xBF. TypeID
                                            // is cleared, but LinkedDown and the enabled state of
                                            // the controls are left as they were.
                                            tv27.setText("");
                                            tv28.setText("Unknow Device found![MAC.p]");
                                            TypeID = 0;
                                        }
                                    } else{
                                        tv27.setText("");
                                        tv28.setText("Unknow Device found![MAC.r]");
                                        TypeID = 0;
                                    }
                                }
                                break;

                            case Set_Analog_Cal:
                                break;

                            default:
                                break;
                        }
                    } else {
                        // The header did not match. Only the status texts change.
                        tv28.setTextColor(0xFFC01010);
                        tv28.setText("Device Error!");
                        tv27.setText("");
                    }
                } catch (UnknownHostException e) {
                    tv28.setTextColor(0xFFC01010);
                    tv28.setText("Device Error!");
                    tv27.setText("");
                    e.printStackTrace();

                }catch (SocketTimeoutException ex){
                    tv28.setTextColor(0xFFC01010);
                    tv28.setText("Device Error!");
                    tv27.setText("");
                    // Timeouts count TCP_Retry_count down from 3. Once the count is 0, a further
                    // timeout stops the poll.
                    if(TCP_Retry_count!=0) {
                        TCP_Retry_count--;
                    }
                    else
                        Timer1Stop();
                } catch (IOException e) {
                    tv28.setTextColor(0xFFC01010);
                    tv28.setText("Device Error!");
                    tv27.setText("");
                    e.printStackTrace();
                } finally {
                    // Also closes the socket when the read failed or timed out.
                    try { tcpsocket.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }else{   //No Reply
                try {
                    tcpsocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    tv_debug.append("Close TCP Socket Err\n");
                }

            }
        }
    }
    public static int stcpx;
    /**
     * Blocks in accept on serverSocket, reads one message into the shared Rxbuf, closes the
     * connection, and returns the byte count from read. It returns -1 on an I/O error, a read
     * timeout, or a header mismatch. The switch on the command byte does not change the result.
     */
    static int TCPGetReply(){
        Socket reply_socket=null;
        int nn=-1;
        try {
            reply_socket=serverSocket.accept();
        } catch (IOException e) {
               e.printStackTrace();
        }

            try {

                InputStream is = reply_socket.getInputStream();
                BufferedInputStream br = new BufferedInputStream(is);
                int nb = br.read(Rxbuf);
                nn=nb;
                reply_socket.close();

                boolean status=false;
                for(int h1=0;h1<4;h1++){
                    if(ePD_Header[h1]!=Rxbuf[h1]) {
                        status = true;
                        break;
                    }
                }

                if(!status){
                    int command_code = Rxbuf[Payload_offset];
                    switch(command_code){
                        case TCPGetLink:break;
                        case TCPSetSendFile:break;
                        case TCPSetSendeInk:break;
                        default :break;
                    }
                }else{
                  nn=-1;
                }
            } catch (UnknownHostException e) {
                nn=-1;
                e.printStackTrace();
            } catch (SocketTimeoutException ex){
                nn=-1;
            } catch (IOException e) {
                nn=-1;
                e.printStackTrace();
            }
        return(nn);
    }

    /**
     * Runs on the thread that builds this activity. Each message with what 1 checks Wi-Fi and the
     * segment, then sends GetLink while LinkedDown is true, or the loop-status request once a
     * device has been identified.
     */
    public Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
              case 1:
                  if ( Get_WIFI_LOCATE_IP()) {
                    if(LinkedDown)
                       Send_TCP_GetLink();
                    else
                       Get_DIO_Status();
                  }
                  break;
            }
        }
    };
	/**
	 * True only between the start and the end of a finger drag on sb. It keeps poll replies from
	 * moving the slider and limits real-time sends to user drags.
	 */
	private boolean Sb_Touch = false;

    /**
     * Set to true by DisableAll, and set to false only when a GetLink reply identifies the device,
     * so it decides which request each poll tick sends.
     */
    public boolean LinkedDown=false;
    Timer timer=new Timer();
    /**
     * Posts what=1 to handler, which moves each poll from the Timer thread to the activity's
     * thread where the views and sockets are used.
     */
    private TimerTask Ttask1 =new TimerTask(){
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    public  static String Locate_Str;
    public  static String AP_SSID;
    public  static String AP_KEY;
    public  static String STA_SSID;
    public  static String STA_KEY;
    public  static String HTML_KEY;

    /**
     * Filled from the GetLink reply. They are static, so they keep their values after this
     * activity instance is gone.
     */
    public static String Locate_Str_RB;
    public static String AP_SSID_RB;
    public static String AP_KEY_RB;
    public static String STA_SSID_RB;
    public static String STA_KEY_RB;
    public static String HTML_KEY_RB;

    public   static byte AP_KEY_TYPE;
    public   static byte STA_KEY_TYPE;
    public   static byte AP_KEY_TYPE_RB;
    public   static byte STA_KEY_TYPE_RB;

    public   static String Remote_MAC;
    public   static String Remote_MAC_FB="";
    public   static String FW_Version="";

    //-----------------AP network setting-------
    public static byte WIFI_MODE;
    public static byte WIFI_MODE_RB;
    //-----------------Status-------------------
    public static String Remote_IP_FB="";
    public static InetAddress Remote_InetAddr=null;
    /**
     * Filled from Remote_IP in Get_WIFI_LOCATE_IP and turned into Remote_InetAddr in
     * Pack_SendPackage.
     */
    public static byte[] Remote_IP_Addr=new byte[4];

    public static byte[] FCfg_Buf=new byte[32];
    /**
     * Bytes 0 to 255 are replaced by each accepted GetLink reply, and Send_DAC_Cal_Set writes its
     * slots locally.
     */
    public static byte[] SysCfg=new byte[512];   // Get all Config to SysCfg

    public static int Modbus_TOut;
    public static int Modbus_TOut_RB;
    public static int Modbus_Port;
    public static int Modbus_Port_RB;

    /**
     * Holds 184 once the device is identified. It is 0 at start and after DisableAll, an unknown
     * ID, or a MAC mismatch.
     */
    public  static  int TypeID;

    public static boolean STA_Static_IP_ENA_RB=false;
    public static String STA_Static_IP_RB;
    public static String STA_Static_Mask_RB;
    public static String STA_Static_Gateway_RB;
    public  static String Local_IP;

    public  static String Locate_MAC;
    //-------------------Local---------------------
    public byte[] Local_IP_Addr=new byte[4];
    public byte[] Local_MAC_Addr=new byte[6];
    private int send_len=PKT_LEN;
    //----------------------------
    public  static final String Default_IP="192.168.77.1";
    /**
     * Changed together with Remote_IP by the IP dialog. Get_WIFI_LOCATE_IP requires the phone's
     * first three octets to match this text.
     */
    public  static String Default_IP_Segment="192.168.77";
    public  static String Remote_IP=Default_IP_Segment+"."+"1";
    public  static  String IP_segment;

    /**
     * Set only by Modify_Progress, so it follows the slider. It is the value packed by Set_DAC_Val
     * and by the calibration buttons.
     */
    public int DAC_Val ;
    public int RSSI_val;
    private boolean DAOutCont=false;

    public static String HOST_SSID;
    public static boolean Device_Leased=false;

    public static String OpenFileName="";
    public static String OpenShortName="";
    public static byte Sel_From=0;


    /**
     * These starting numbers are shown until a GetDevRecord reply with an ACK replaces them.
     */
    public static long DI_CNT[]={123,456,789,234,567,890,345,678};

    /**
     * Builds the counter dialog from DI_CNT as it is when called. Each button clears channel 0 or
     * 1, which re-reads the counters, then reformats both lines right-aligned in 8 characters.
     */
    public void alertCounterShown() {
        tv_debug.append("Get Counter call\n");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 設定dialog 的圖式、標題及內容
        builder.setIcon(R.drawable.counter_b512);
        builder.setTitle("Digital Input Counter");
        View view = getLayoutInflater().inflate(R.layout.counter_form, null);
        builder.setView(view);
        // 可否使用返回鍵退出
        builder.setCancelable(true);
        final TextView  cctv0= view.findViewById(R.id.ctv0);
        final TextView  cctv1= view.findViewById(R.id.ctv1);

        Button cbt0= view.findViewById(R.id.cbt0);
        cbt0.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Clr_Counter((byte)0x00);
                    String S=String.format("%8d",DI_CNT[0]);
                    cctv0.setText("DI0 Counter : "+S);
                    S=String.format("%8d",DI_CNT[1]);
                    cctv1.setText("DI1 Counter : "+S);

            }
        }) );

        Button cbt1= view.findViewById(R.id.cbt1);
        cbt1.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Clr_Counter((byte)0x01);
                    String S=String.format("%8d",DI_CNT[0]);
                    cctv0.setText("DI0 Counter : "+S);
                    S=String.format("%8d",DI_CNT[1]);
                    cctv1.setText("DI1 Counter : "+S);
            }
        }) );

        if(TypeID==(tWF_DA1PD2R1&0xFF)){
            cctv0.setEnabled(true);
            cctv1.setEnabled(true);
            cbt0.setEnabled(true);
            cbt1.setEnabled(true);
        }
        else{
            cctv0.setEnabled(false);
            cctv1.setEnabled(false);
        }
        String S=String.format("%8d",DI_CNT[0]);
        cctv0.setText("DI0 Counter : "+S);
        S=String.format("%8d",DI_CNT[1]);
        cctv1.setText("DI1 Counter : "+S);
        builder.create().show();

    }

    /**
     * Prefills the input with the current segment and a trailing dot. On OK, input that does not
     * give four numeric parts is ignored. Otherwise Remote_IP becomes the text and
     * Default_IP_Segment its first three octets, then the segment check and GetLink run.
     */
    public void alertEditTextKeyboardShown() {

        final EditText editText = new EditText(this);

        final AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage("Please input your IP address")
                        .setTitle("Static IP Address:")
                        .setView(editText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String str=editText.getText().toString();
                                int []ipint=new int[4];
                                try {
                                    String[] ipstr = str.split("\\.");
                                    for (int s = 0; s < 4; s++) {
                                        ipint[s] = Integer.parseInt(ipstr[s]);
                                    }
                                } catch (Exception ex) {
                                    return;
                                }
                                // assumed correct
                                Remote_IP=str;
                                // The device's segment now comes from the typed address. If the
                                // phone is on another segment, Get_WIFI_LOCATE_IP fails and
                                // reports "Device not found![IP]".
                                Default_IP_Segment= String.format("%d.%d.%d",ipint[0]&0xff,ipint[1]&0xff,ipint[2]&0xff);
                                if ( Get_WIFI_LOCATE_IP()) {
                                    Send_TCP_GetLink();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Asks for the soft keyboard whenever the input field gains focus inside the
                    // dialog.
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        });
        String ip_init=IP_segment+".";
        editText.setText(ip_init);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        dialog.show();

    }
    /**
     * When Msg1 is not empty, it is shown in a TextView with web URLs linked and clickable,
     * alongside the message text. Button_on adds an OK button that dismisses the dialog.
     */
    private void ShowAlertDialog(String title, String content,String Msg1, boolean Button_on)
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        if( !Msg1.equals("")) {
            TextView tx= new TextView(this);
            SpannableString ss = new SpannableString(Msg1);
            Linkify.addLinks(ss, Linkify.WEB_URLS);
            tx.setText(ss);
            tx.setMovementMethod(LinkMovementMethod.getInstance());
            ad.setView(tx);

        }
        ad.setTitle(title);
        ad.setMessage(content);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        if(Button_on) {
            ad.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface _dialog,int _which) {
                    _dialog.dismiss();
                }
            });
        }
        ad.create();
        ad.show();

    }
    public static int TCP_Send_Type;

    /**
     * Updates the readouts and DAC_Val together, so the value sent always matches the displayed
     * one.
     */
    void Modify_Progress(int prog)
    {
        Update_Progress_val(prog);
        DAC_Val=prog;
    }
    /**
     * Only moves the bar. The seek-bar listener then updates the readouts and DAC_Val, clamping to
     * 819 in 4-20 mA mode.
     */
    void Update_All_Progress(int prog){
         sb.setProgress(prog);
    }

    /**
     * Converts counts to volts, milliamps and percent. 4095 shows "10.001V", "20.001mA" and 100%,
     * and 819 shows "2.000V", "4.000mA" and 20% (19.98 + 0.5 is truncated to 20). DecimalFormat
     * uses the default locale's decimal separator.
     */
    void Update_Progress_val(int prog){
        DecimalFormat df2   = new DecimalFormat("#0.000");
        String SS;
        SS=df2.format(2.4422*prog/1000.0)+"V";
        tv8.setText(SS);
        SS=df2.format(4.8842*prog/1000.0)+"mA";
        tv17.setText(SS);

        int ddd=(int)(prog*0.0244+0.5);
        SS=Integer.toString(ddd)+"%";
        tv10.setText(SS);
    }
//--------------------------------------------------------------------------------------------
}
