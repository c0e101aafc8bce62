/*
 * Lets the user edit a networked device's configuration and pushes it to the device over TCP.
 * onCreate loads the device's current values from the tWF_Ctrl *_RB fields into the form. Each
 * image button checks one group of fields and shows a confirm dialog. On YES it either patches the
 * 256-byte tWF_Ctrl.SysCfg image at fixed offsets and uploads the whole image with
 * TCP_SendCfg2Flash, or sends a short command packet built in tWF_Ctrl.adata through
 * Pack_SetupSendPackage. Checked text waits in covbuff, covbuff1, issid, ikey and the static
 * fileData buffer between the check and the YES click, so those values must stay untouched until
 * the dialog is answered.
 */
package com.dralarel.twf_da_multi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Several static members (pb1, tvdebug, mContext) point at this activity's views and context and
 * are assigned only in onCreate, so the static transfer helpers work only after the activity has
 * been created.
 */
public class setup extends AppCompatActivity {
    public static Context context1;
    /**
     * issid and ikey hold the SSID and key lengths returned by Get_Str_Len; the AP and STA YES
     * handlers read them later, when the user confirms, not when the check runs.
     */
    private int   issid,ikey;
    /**
     * covbuff is replaced by every Get_Str_Len call and holds the most recently counted text;
     * covbuff1 keeps the SSID characters because counting the key right afterwards replaces
     * covbuff.
     */
    private char[] covbuff;
    private char[] covbuff1;
	/**
	 * MCUIMG_CS is the checksum last announced by TCP_SendCfg2Flash or TCP_SendFile2Flash, and
	 * Get_SFS_CheckSum sends it back to the device; Open_file_len is set by ReadOpenFile and is -1
	 * when the file could not be opened.
	 */
	private static long MCUIMG_CS;
	private static long Open_file_len;
    /**
     * Security codes stored in tWF_Ctrl.AP_KEY_TYPE and STA_KEY_TYPE; only OPEN lets a
     * configuration pass without a valid key, and the STA code is also written into SysCfg.
     */
    private static final byte SL_SEC_TYPE_OPEN 		= (byte)0x00;
    private static final byte SL_SEC_TYPE_WEP 		= (byte)0x01;
    private static final byte SL_SEC_TYPE_WPA_WPA2 	= (byte)0x02;
    String m_chosen;
    /**
     * Byte offsets into tWF_Ctrl.SysCfg. Text fields start with a length byte followed by the
     * characters, so the SSID at 0x00 has room for 31 characters before 0x20, and a key at 0x20
     * has room for 15 before 0x30 (0x20 + 1 + 15 = 0x30).
     */
    public static final int SysCfg_APSSID   = 0x00;
    public static final int SysCfg_APKEY    = 0x20;
    public static final int SysCfg_STASSID  = 0x30;
    public static final int SysCfg_STAKEY   = 0x50;
    public static final int SysCfg_FixedIP  = 0x60; // Fixed IP:4, Maks:4,Gate:4  = 12
    public static final int SysCfg_LOCATE   = 0x80; // length:1 + index:31 = 32
    /**
     * SysCfg_MODE, SysCfg_MODBUS_PORT, SysCfg_STAKEYTYPE and SysCfg_MODBUS_Tout each start with a
     * 0x01 marker byte, followed by the value; port and timeout are stored as two bytes, high byte
     * first.
     */
    public static final int SysCfg_MODE     = 0xA0;
    public static final int SysCfg_MODBUS_PORT   = 0xA4;
    public static final int SysCfg_STAKEYTYPE = 0xA8;
    public static final int SysCfg_MODBUS_Tout = 0xAC;
	/**
	 * Set by Write_AP_SSID_CFG and Write_STA_SSID_CFG, then combined with the selected security
	 * type to choose between the confirm dialog and the error dialog.
	 */
	boolean keygood;
	boolean ssidgood;
    /**
     * By their use below: sed1/sed2 AP SSID and key, sed3/sed4 STA SSID and key, sed5 web key,
     * sed6 location, sed7 Modbus port, sed11 idle timeout, sed8/sed9/sed10 static IP, mask and
     * gateway.
     */
    public EditText sed9,sed10,sed11,sed8,sed7,sed6,sed5,sed4,sed3,sed2,sed1;
    /**
     * srb1/srb2 pick AP OPEN or WPA/WPA2; srb3/srb4/srb5 pick STA OPEN, WEP or WPA/WPA2; srb6/srb7
     * pick AP or Station Wi-Fi mode.
     */
    public RadioButton	srb7,srb6,srb5,srb4,srb3,srb2,srb1;
    /**
     * pb1 and tvdebug are static so the static upload helpers can show progress and error text on
     * this activity's views.
     */
    public static ProgressBar pb1;
    public CheckBox		cb1;
    public ImageButton sib10,sib9,sib8,sib7,sib6,sib5,sib4,sib3,sib2,sib1;
    public static TextView tvdebug;
	/**
	 * Assigned only in startTimer; TimerStop needs that call first.
	 */
	private static Timer myTimer;
    /**
     * Device flash paths; the one passed to TCP_SendFile2Flash, TCP_SendCfg2Flash or DelFlashFile
     * travels as the length-prefixed name field starting at adata[16].
     */
    private static final String MCU_IMG_File 		=	    "/sys/mcuimg.bin";
    private static final String System_CFG 			=		"/local/syscfg.cfg";
    private static final String AP_SSID_FILE 		= 		"/local/ap_ssid.cfg";
    private static final String AP_KEY_FILE 		= 		"/local/ap_key.cfg";
    private static final String STA_SSID_FILE 		= 		"/local/sta_ssid.cfg";
    private static final String STA_KEY_FILE 		= 		"/local/sta_key.cfg";
    private static final String STA_FixedIP_FILE 	= 		"/local/sta_ip.cfg";
    private static final String LOCATE_FILE 		= 		"/local/locate.cfg";
    private static final String STA_KEY_TYPE_FILE 	= 		"/local/sta_keyT.cfg";
    private static final String MODBUS_PORT_FILE	= 		"/local/mbport.cfg";
    /**
     * OpenDilog stores Setup_Select_File_Done in tWF_Ctrl.Sel_From before it opens the file
     * chooser.
     */
    public static final byte Setup_Select_File_Done       = 0x10;
    public static final byte Func_Select_File_Done  	  = 0x20;
    public static final byte Func_Select_File_Write = 0x28;
    /**
     * A 2 MiB shared staging buffer: Get_Str_Len copies counted text into it, Send_STA_Static_IP
     * packs address bytes into it, and ReadOpenFile loads a whole file into it for
     * TCP_SendFile2Flash.
     */
    static public byte[]  fileData = new byte[2*1024*1024];
    /**
     * Application context used by the static helpers that cannot use this; assigned at the end of
     * onCreate.
     */
    private static Context mContext;
    Toolbar ActionBarToolbar1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
        cb1=findViewById(R.id.checkBox1);

		sib1=findViewById(R.id.imageButton1);
		sib2=findViewById(R.id.imageButton2);
		sib3=findViewById(R.id.imageButton3);
		sib4=findViewById(R.id.imageButton4);
		sib5=findViewById(R.id.imageButton5);
		sib6=findViewById(R.id.imageButton6);
		sib7=findViewById(R.id.imageButton7);
		sib8=findViewById(R.id.imageButton8);
		sib9=findViewById(R.id.imageButton9);
		sib10=findViewById(R.id.imageButton10);

		sed1=findViewById(R.id.editText1);
		sed2=findViewById(R.id.editText2);
		sed3=findViewById(R.id.editText3);
		sed4=findViewById(R.id.editText4);
		sed5=findViewById(R.id.editText5);       
		sed6=findViewById(R.id.editText6);
		sed7=findViewById(R.id.editText7);
		sed8=findViewById(R.id.editText8);
		sed9=findViewById(R.id.editText9);
		sed10=findViewById(R.id.editText10);
		sed11=findViewById(R.id.editText11);
        
		srb1=findViewById(R.id.radioButton1);
		srb2=findViewById(R.id.radioButton2);
		srb3=findViewById(R.id.radioButton3);		
		srb4=findViewById(R.id.radioButton4);
		srb5=findViewById(R.id.radioButton5);
		srb6=findViewById(R.id.radioButton6);
		srb7=findViewById(R.id.radioButton7);		
		pb1 = findViewById(R.id.progressBar);
		tvdebug = findViewById(R.id.textView28);
        ActionBarToolbar1 = findViewById(R.id.toolbar1);
        setSupportActionBar(ActionBarToolbar1);

        // The toolbar's up arrow starts the tWF_Ctrl activity with a new Intent instead of
        // finishing this one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarToolbar1.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), tWF_Ctrl.class);
                startActivity(intent);
            }
        });

		// This default range of 100 holds only until an upload helper resets the maximum to a byte
		// count.
		pb1.setMax(100);
		pb1.setProgress(0);
		// Fillsetup must run after every findViewById above, because it writes into these views
		// and radio buttons.
		Fillsetup();

		// Each button only starts a check-and-confirm flow; nothing is sent until the user presses
		// YES in the dialog that follows.
		sib1.setOnClickListener(new View.OnClickListener() { //AP SSID modify
				@Override
				public void onClick(View view) {
					Write_AP_SSID_CFG();
				}
		});

		sib2.setOnClickListener(new View.OnClickListener() { //STA SSID modify
			@Override
			public void onClick(View view) {
				Write_STA_SSID_CFG();
			}
		});

		sib3.setOnClickListener(new View.OnClickListener() {   //  Wi-Fi Mode modify and reset
            @Override
            public void onClick(View view) {
                Send_WIFI_Mode();
            }
        });

		sib4.setOnClickListener(new View.OnClickListener() { //WEB KEY modify
			@Override
			public void onClick(View view) {
				Write_HTML_KEY();
            }
		});

		sib5.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				Write_Location_String();
			}
		});

		sib6.setOnClickListener(new View.OnClickListener() { //Reset
			@Override
			public void onClick(View view) {
				// The 1 is passed unchanged as the payload byte of the KillFlashCFG command.
				Reset2D4((byte)1);
			}
		});

		sib7.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
                        	    OpenDilog();
	        }
		});

        sib8.setOnClickListener(new View.OnClickListener() {      //Reboot
            @Override
            public void onClick(View view) {
                Reboot();
            }
        });

    sib9.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Send_Modbus_Port();
      }
    });

    sib10.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Send_STA_Static_IP();
        }
    });

      // Any static helper that uses mContext before this line runs would get a null context.
      mContext = getApplication().getApplicationContext();
	}	
	@Override
	protected void onStop() {
		super.onStop();
	}

    /*****************************************************************/

	
	
	static void startTimer(){

		// Schedules an empty task every 10 ms starting at once; the timer thread keeps running
		// until TimerStop cancels it.
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			public void run() {
				return;
			}
		},0,10);

	}
	
	public static void TimerStop(){
		myTimer.cancel();
	}
 
	
	/*****************************************************************/

    static void Start_Update_MCUIMG(){

        // Loads tWF_Ctrl.OpenFileName into fileData, checks the length, streams it to the device
        // as /sys/mcuimg.bin, then pauses 500 ms before the toast; all of this blocks the calling
        // thread.
        pb1.setProgress(0);
        ReadOpenFile();                       //Read  MCUIMG into buffer
        // A file that could not be opened, or that is larger than fileData, is not sent.
        if(Open_file_len<0 || Open_file_len>fileData.length){
            tvdebug.append("Open File Err\n");
            return;
        }
        TCP_SendFile2Flash(MCU_IMG_File,Open_file_len);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		// Uses the static mContext because this method is static and has no activity instance.
		Toast toast = Toast.makeText (mContext, "Update complete, Manual Reboot to take effect!", Toast.LENGTH_LONG);
		toast.show();
    }
	/*****************************************************************/
    void Fillsetup(){
		// Fills the form from the values last read back from the device; key fields (sed2, sed4,
		// sed5) are always left blank, so a key has to be retyped before it can be written.
		sed1.setText(tWF_Ctrl.AP_SSID_RB);
		sed2.setText("");
		// AP type 0x00 (OPEN) checks srb1; any other value is shown as WPA/WPA2.
		if(tWF_Ctrl.AP_KEY_TYPE_RB==(byte)0x00)
			srb1.setChecked(true);
		else
			srb2.setChecked(true);
		sed2.setText("");
		sed3.setText(tWF_Ctrl.STA_SSID_RB);
		// STA type 0x00 checks srb3 and 0x01 checks srb4; every other value falls through to srb5.
		if(tWF_Ctrl.STA_KEY_TYPE_RB==(byte)0x00)
			srb3.setChecked(true);
		else if(tWF_Ctrl.STA_KEY_TYPE_RB==(byte)0x01)
			srb4.setChecked(true);
		else
			srb5.setChecked(true);
		sed4.setText("");
		// Mode 0x00 checks srb7 (Station); any other mode value checks srb6 (AP), matching the
		// 0x00/0x02 values Send_WIFI_Mode writes.
		if(tWF_Ctrl.WIFI_MODE_RB==(byte)0x00)
			srb7.setChecked(true);
		else
			srb6.setChecked(true);
		sed5.setText("");
		sed6.setText(tWF_Ctrl.Locate_Str_RB);
		sed7.setText(Integer.toString(tWF_Ctrl.Modbus_Port_RB));
		sed11.setText(Integer.toString(tWF_Ctrl.Modbus_TOut_RB));
    if(tWF_Ctrl.STA_Static_IP_ENA_RB){
      cb1.setChecked(true);
      sed8.setText(tWF_Ctrl.STA_Static_IP_RB);
      sed9.setText(tWF_Ctrl.STA_Static_Mask_RB);
      sed10.setText(tWF_Ctrl.STA_Static_Gateway_RB);
    }
    else{
      cb1.setChecked(false);
      sed8.setText("");
      sed9.setText("255.255.255.0");
      sed10.setText("");
    }
	}
	/*****************************************************************/
 
    void DelaymS(int ms){
       // Blocks the calling thread; from a dialog click this is the UI thread.
       try {
           Thread.sleep(ms);
       } catch (InterruptedException e) {
           e.printStackTrace();
       }
    }
    /**
     * Builds the dialog on the application context, with an info icon, the message text, and a
     * TextView holding txtvmsg as its custom view.
     */
    private static void ShowAlertDialog(String title , String msg,String txtvmsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        TextView tvmsg2 =new TextView(mContext);
		tvmsg2.setText(txtvmsg);
        builder.setView(tvmsg2);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
    }

    /*****************************************************************/
    int Get_Str_Len(String ebuf){
        int ii = 0;
        char[] cbuf = ebuf.toCharArray();
        covbuff = new char[40];
        // Counts at most 40 chars, the size of covbuff; every field's limit is below that.
        for(char x : cbuf) {
            if((byte)x!=0 && ii<covbuff.length){
                covbuff[ii] = x;
                fileData[ii] =(byte) x;
                ii++;
            }
        }
        return ii;
    }
    /*****************************************************************/
	void Write_AP_SSID_CFG(){
		// Checks the AP fields, shows a summary, and on YES writes the SSID at SysCfg_APSSID and
		// the key at SysCfg_APKEY, then uploads the full 256-byte image.
		boolean er = sed1.getText().toString().equals("");//ssid string empty!!		
		if(!er){
			tWF_Ctrl.AP_SSID = sed1.getText().toString();
			issid = Get_Str_Len(tWF_Ctrl.AP_SSID);
			// new String(covbuff) is always 40 chars long, with '\0' after the counted characters,
			// and that is the text shown in the confirm dialog.
			tWF_Ctrl.AP_SSID = new String(covbuff);
            // Saves the SSID characters now, because Get_Str_Len on the key replaces covbuff
            // before the YES handler runs.
            covbuff1 = new char[40];
			for(int i=0;i<issid;i++) {covbuff1[i] = covbuff[i];}
			// 31 is the most that fits after the length byte in the 32 bytes from 0x00 to 0x1F.
			if(issid>31)
				ssidgood = false;
			else
				ssidgood = true;
		}
		else
			ssidgood = false;

		boolean er1 = sed2.getText().toString().equals("");//key string empty!!
		if(!er1){
			tWF_Ctrl.AP_KEY = sed2.getText().toString();
			ikey = Get_Str_Len(tWF_Ctrl.AP_KEY);
			tWF_Ctrl.AP_KEY = new String(covbuff);
			// Keys of 8 to 15 characters pass; 15 is the most that fits after the length byte
			// before 0x30. "abcd1234" (8) passes and "abcd123" (7) fails.
			if(((ikey<8) | (ikey>15)))
				keygood = false;
			else
				keygood = true;
		}
		else{
			keygood = false;
			tWF_Ctrl.AP_KEY ="";
		}

		String sec;
		// Any state other than srb1 checked is normalised to srb2, so exactly one AP type is
		// selected when the dialog opens.
		if(!srb1 .isChecked() ){	
			srb2 .setChecked(true);
		    tWF_Ctrl.AP_KEY_TYPE = SL_SEC_TYPE_WPA_WPA2;
		    sec="WPA/WPA2";
	    }
		else {
			srb1 .setChecked(true);
			tWF_Ctrl.AP_KEY_TYPE = SL_SEC_TYPE_OPEN;
		    sec="OPEN";
		}
		// OPEN needs only a valid SSID; WPA/WPA2 needs both a valid SSID and a valid key. For
		// example, an empty key with OPEN selected still reaches the confirm dialog.
		boolean cfggood=((ssidgood & keygood) & (tWF_Ctrl.AP_KEY_TYPE==SL_SEC_TYPE_WPA_WPA2)) | (ssidgood & (tWF_Ctrl.AP_KEY_TYPE==SL_SEC_TYPE_OPEN))   ;
		if(cfggood){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView tvmsg =new TextView(this);
			builder.setTitle("Confirm");
			builder.setMessage("Modify AP configure, execute?");
			tvmsg.setText("       . AP SSID: "+tWF_Ctrl.AP_SSID+"\n");
			tvmsg.append("       . Type: ["+tWF_Ctrl.AP_KEY_TYPE+"] "+sec+"\n");
			tvmsg.append("       . Key: "+tWF_Ctrl.AP_KEY);
		    builder.setView(tvmsg);
			builder.setPositiveButton("YES",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {

						// For OPEN the key length byte and the bytes after it are zeroed, so the
						// device reads an empty key.
						if(tWF_Ctrl.AP_KEY_TYPE==SL_SEC_TYPE_OPEN){
							Arrays.fill(tWF_Ctrl.SysCfg, SysCfg_APKEY, SysCfg_APKEY+15, (byte) 0x00 );
						}
						else{
							// Key bytes come from covbuff, which still holds the key counted
							// second in the check above.
							tWF_Ctrl.SysCfg[SysCfg_APKEY] =(byte) ikey;
							for(int u=0;u<ikey;u++)
								tWF_Ctrl.SysCfg[SysCfg_APKEY+u+1] = (byte)covbuff[u];
						}

						// SSID bytes come from covbuff1, the copy taken before the key was
						// counted.
						tWF_Ctrl.SysCfg[SysCfg_APSSID] = (byte)issid;
						for(int u=0;u<issid;u++)
							tWF_Ctrl.SysCfg[SysCfg_APSSID+u+1] = (byte)covbuff1[u];
						// Sends the whole SysCfg image, so every setting currently held in it is
						// written again, not only the AP fields.
						TCP_SendCfg2Flash();
						dialog.dismiss();                                     
						Toast toast = Toast.makeText (setup.this, "AP SSID write complete,\nManual Reboot to take effect!", Toast.LENGTH_LONG);
						toast.show();
					}

				});

			builder.setNegativeButton("NO",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
							
				});
			builder.create().show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView tvmsg =new TextView(this);
			builder.setTitle("Error!");
			builder.setMessage("Error found! need modify.");
			tvmsg.setText("       . SSID must less then 31 chars\n");
			tvmsg.append("       . Key must around chars  8~14\n");
			tvmsg.append("       . If Open type selected, Key can be ignore");
			builder.setView(tvmsg);
			builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					}

			});
			builder.create().show();
		}

    }
    /*****************************************************************/
	void Write_STA_SSID_CFG(){
		// Same flow as Write_AP_SSID_CFG but for the STA fields, with a third security choice
		// (WEP) and the chosen type also stored in SysCfg.
		boolean er = sed3.getText().toString().equals("");//ssid string empty!!		
		if(!er){
			tWF_Ctrl.STA_SSID = sed3.getText().toString();
			issid = Get_Str_Len(tWF_Ctrl.STA_SSID);
			tWF_Ctrl.STA_SSID = new String(covbuff);
            covbuff1 = new char[40];
            for(int i=0;i<issid;i++) {covbuff1[i] = covbuff[i];}
			if(issid>31)
				ssidgood = false;
			else
				ssidgood = true;
		}
		else
			ssidgood = false;

		boolean er1 = sed4.getText().toString().equals("");//key string empty!!
		if(!er1){
			tWF_Ctrl.STA_KEY = sed4.getText().toString();

			ikey = Get_Str_Len(tWF_Ctrl.STA_KEY);
			// As for the SSID, this replaces covbuff, which is why the SSID characters were copied
			// into covbuff1 first.
			tWF_Ctrl.STA_KEY = new String(covbuff);
			if(((ikey<8) | (ikey>15)))
				keygood = false;
			else
				keygood = true;
		}
		else{
			keygood = false;
			tWF_Ctrl.STA_KEY ="";
		}

		String sec;
		// srb3 means OPEN, srb4 means WEP, and anything else is normalised to srb5 (WPA/WPA2).
		if(!srb3 .isChecked() ){
      if(srb4 .isChecked()){
          tWF_Ctrl.STA_KEY_TYPE = SL_SEC_TYPE_WEP;
          sec="WEP";
          srb4 .setChecked(true);
      }
      else{
          srb5 .setChecked(true);
          tWF_Ctrl.STA_KEY_TYPE = SL_SEC_TYPE_WPA_WPA2;
          sec="WPA/WPA2";
      }
	  }
		else {
			srb3 .setChecked(true);
			tWF_Ctrl.STA_KEY_TYPE = SL_SEC_TYPE_OPEN;
		    sec="OPEN";
		}
		// WEP and WPA/WPA2 both require a valid key of 8 to 15 characters; OPEN requires only a
		// valid SSID.
		boolean cfggood=( (ssidgood & keygood) & (tWF_Ctrl.STA_KEY_TYPE==SL_SEC_TYPE_WEP))
           | ((ssidgood & keygood) & (tWF_Ctrl.STA_KEY_TYPE==SL_SEC_TYPE_WPA_WPA2)) | (ssidgood & (tWF_Ctrl.STA_KEY_TYPE==SL_SEC_TYPE_OPEN))   ;
		if(cfggood){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView tvmsg =new TextView(this);
			builder.setTitle("Confirm");
			builder.setMessage("Modify STA configure, execute?");
			tvmsg.setText("       . STA SSID: "+tWF_Ctrl.STA_SSID+"\n");
			tvmsg.append("       . Type: ["+tWF_Ctrl.STA_KEY_TYPE+"] "+sec+"\n");
			tvmsg.append("       . Key: "+tWF_Ctrl.STA_KEY);
		    builder.setView(tvmsg);
			builder.setPositiveButton("YES",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						
						if(tWF_Ctrl.STA_KEY_TYPE==SL_SEC_TYPE_OPEN){						
							Arrays.fill(tWF_Ctrl.SysCfg, SysCfg_STAKEY, SysCfg_STAKEY+15, (byte) 0x00 );
						}
						else{
							tWF_Ctrl.SysCfg[SysCfg_STAKEY] =(byte) ikey;
							for(int u=0;u<ikey;u++)
								tWF_Ctrl.SysCfg[SysCfg_STAKEY+u+1] = (byte)covbuff[u];
						}
            // Marker 0x01 then the type code, so the device can tell a stored type apart from an
            // unset one.
            tWF_Ctrl.SysCfg[SysCfg_STAKEYTYPE] = 	(byte)0x01;
            tWF_Ctrl.SysCfg[SysCfg_STAKEYTYPE+1] = tWF_Ctrl.STA_KEY_TYPE;
            tWF_Ctrl.SysCfg[SysCfg_STASSID] = (byte)issid;
            for(int u=0;u<issid;u++)
              tWF_Ctrl.SysCfg[SysCfg_STASSID+u+1] = (byte)covbuff1[u];
            TCP_SendCfg2Flash();
						
						dialog.dismiss();
						Toast toast = Toast.makeText (setup.this, "STA SSID write complete,\nManual Reboot to take effect!", Toast.LENGTH_LONG);
						toast.show();
					}

				}).setNegativeButton("NO",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}

				});
			builder.create().show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView tvmsg =new TextView(this);
			builder.setTitle("Error!");
			builder.setMessage("Error found! need modify.");
			tvmsg.setText("       . SSID must less then 31 chars.\n");
			tvmsg.append("       . Key must around chars  8~14.\n");
			tvmsg.append("       . If Open type selected, Key can be ignore.");
			builder.setView(tvmsg);
			builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}

			});
			builder.create().show();
		}

    }
    /*****************************************************************/
    void Send_WIFI_Mode(){
        String Sec;
        // srb6 selects AP mode (0x02); otherwise Station mode (0x00) is used.
        if(srb6.isChecked()){
            tWF_Ctrl.WIFI_MODE = 0x02;
            Sec = "AP";
        }
        else {
            tWF_Ctrl.WIFI_MODE = 0x00;
            Sec = "Station";
        }
        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        TextView tvmsg2 =new TextView(this);
        builder3.setTitle("Confirm");
        builder3.setMessage("Modify Wi-Fi mode, execute?");
        tvmsg2.setText("       . Mode:["+tWF_Ctrl.WIFI_MODE+"] "+Sec+"\n" );
		tvmsg2.append("       . This program will close immediately");
        builder3.setView(tvmsg2);
        builder3.setPositiveButton("YES",
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
									// SysCfg is updated only in memory here; the device receives
									// the mode through the SetWiFiMode packet, and the image goes
									// out with the next TCP_SendCfg2Flash.
									tWF_Ctrl.SysCfg[SysCfg_MODE] =(byte) 0x01;
									tWF_Ctrl.SysCfg[SysCfg_MODE+1] = tWF_Ctrl.WIFI_MODE;
                    // Packet is 6 bytes: the 4 header bytes, the command at index 4, and the mode
                    // at index 5.
                    tWF_Ctrl.adata[4]= tWF_Ctrl.SetWiFiMode;
                    tWF_Ctrl.adata[5]=tWF_Ctrl.WIFI_MODE;
                    Pack_SetupSendPackage((byte) 6);
									 	// The app exits right after sending, as the dialog text
									 	// warns.
									 	Forced_SystemDown();
                    dialog.dismiss();
										
                }
            });
        builder3.setNegativeButton("NO",
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                }
            });

				builder3.create().show();
				
		}
    /*****************************************************************/ 
    void Write_HTML_KEY(){
		// Accepts a web key of 1 to 5 characters and sends it at once as a SetHTTPKEY packet;
		// SysCfg is not involved.
		tWF_Ctrl.HTML_KEY = sed5.getText().toString();
		int iss = Get_Str_Len(tWF_Ctrl.HTML_KEY);
		tWF_Ctrl.HTML_KEY = new String(covbuff);
		// Both checks are evaluated with non-short-circuit &: the raw field must be non-empty and
		// the counted length must be at most 5.
		if((!(sed5.getText().toString().equals(""))) & (iss<=5)){
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			TextView tvmsg2 =new TextView(this);
			builder3.setTitle("Confirm");
			builder3.setMessage("Modify WEB Key, execute?");
			tvmsg2.setText("       . WEB Key: "+tWF_Ctrl.HTML_KEY );
			builder3.setView(tvmsg2);
			builder3.setPositiveButton("YES",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Payload is a length byte at adata[5] and the characters from adata[6];
						// for "abcde" the packet is 4 + 1 + 1 + 5 = 11 bytes.
						tWF_Ctrl.adata[4]= tWF_Ctrl.SetHTTPKEY;
						tWF_Ctrl.adata[5]=(byte)iss;
						for(int u=1;u<=iss;u++)
							tWF_Ctrl.adata[u+5]=(byte)covbuff[u-1];
						Pack_SetupSendPackage((byte) (6+iss));
						Toast toast = Toast.makeText (setup.this, "WEB Key write complete,\nTake effect immediately.", Toast.LENGTH_LONG);
						toast.show();
					}

				});
			builder3.setNegativeButton("NO",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}

				});

		builder3.create().show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView tvmsg =new TextView(this);
			builder.setTitle("Error!");
			builder.setMessage("Error found! need modify.");
			tvmsg.setText("       . Key must be 5 chars.");
			builder.setView(tvmsg);
			builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}

			});
			builder.create().show();
		}
	}      
	/*****************************************************************/
	void Write_Location_String(){
		// Three outcomes follow from the counted length: 0 offers to delete the stored location, 1
		// to 31 offers to write it, and more than 31 shows an error.
		tWF_Ctrl.Locate_Str = sed6.getText().toString();
		int iss = Get_Str_Len(tWF_Ctrl.Locate_Str);
		tWF_Ctrl.Locate_Str = new String(covbuff);
		AlertDialog.Builder builder3 ;
		TextView tvmsg2,tvmsg;
		// A field holding only zero-low-byte characters also counts as 0 and leads to the delete
		// dialog.
		if((iss==0)){
			builder3 = new AlertDialog.Builder(this);
			tvmsg2 =new TextView(this);
			builder3.setTitle("Confirm");
			builder3.setMessage("Delete Location string, execute?");
			builder3.setPositiveButton("YES",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // Zeroing from SysCfg_LOCATE clears the length byte, so the device reads
                        // an empty location.
                        Arrays.fill(tWF_Ctrl.SysCfg, SysCfg_LOCATE, SysCfg_LOCATE+31, (byte) 0x00 );
                        TCP_SendCfg2Flash();
                        dialog.dismiss();
                        Toast toast = Toast.makeText (setup.this, "Location string write complete,\nManual Reboot to take effect!", Toast.LENGTH_LONG);
                        toast.show();
                    }

                });
			builder3.setNegativeButton("NO",
				new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

				});

			builder3.create().show();
		}
		else if(((iss<=31) & (iss>0))){
				builder3 = new AlertDialog.Builder(this);
				tvmsg2 =new TextView(this);
				builder3.setTitle("Confirm");
				builder3.setMessage("Modify Location string, execute?");
				tvmsg2.setText("       . Location: "+tWF_Ctrl.Locate_Str);
				builder3.setView(tvmsg2);
				builder3.setPositiveButton("YES",
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// Length byte at 0x80 and characters from 0x81; 31 characters end at
							// 0x9F, the last byte of the 32-byte location area.
							tWF_Ctrl.SysCfg[SysCfg_LOCATE] = (byte)iss;
							for(int u=0;u<iss;u++)
								tWF_Ctrl.SysCfg[SysCfg_LOCATE+u+1] = (byte)covbuff[u];
							TCP_SendCfg2Flash();
							dialog.dismiss();
							Toast toast = Toast.makeText (setup.this, "Location string write complete,\nManual Reboot to take effect!", Toast.LENGTH_LONG);
							toast.show();
						}

					});
				builder3.setNegativeButton("NO",
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}

					});
					builder3.create().show();
		}
		else{
				builder3 = new AlertDialog.Builder(this);
				tvmsg =new TextView(this);
				builder3.setTitle("Error!");
				builder3.setMessage("Error found! please modify.");
				tvmsg.setText("       . Location string must less then 31 chars.");
				builder3.setView(tvmsg);
				builder3.setPositiveButton("OK",
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}

				});
				builder3.create().show();
		}			
	}
	/*****************************************************************/

	void Send_STA_Static_IP(){
    // With the box checked, parses address, mask and gateway into 12 bytes and offers to store
    // them; unchecked, offers to clear the stored static configuration.
    int[] ip=new int[4];
    if(cb1.isChecked()){
  		// bb is the shared fileData buffer, not a copy, so the 12 bytes must still be there when
  		// YES is pressed; Get_Str_Len and ReadOpenFile also write to fileData.
  		byte [] bb = fileData;
  		String ipAddress = sed8.getText().toString();
  		// Fewer than four dot-separated parts or a non-number raises an exception, which shows a
  		// toast and stops before anything is stored; parts after the fourth are ignored.
  		try {String[] ip_arr = ipAddress .split("\\.");
  			for (int i = 0; i < 4; i++) {
  			ip[i] = Integer.parseInt(ip_arr[i]);      // String IP transfer to int IP
  			}
  		}
  		catch (Exception e) {
      				Toast toast = Toast.makeText (setup.this, "Static IP error!!", Toast.LENGTH_LONG);
      				toast.show();
  		            return;
  		}
  		// The cast keeps the low 8 bits, so "192" becomes byte 0xC0.
  		bb[0] = (byte) ip[0];
  		bb[1] = (byte) ip[1];
          bb[2] = (byte) ip[2];
          bb[3] = (byte) ip[3];

  		ipAddress = sed9.getText().toString();
  		try {String[] ip_arr = ipAddress .split("\\.");
  			for (int i = 0; i < 4; i++) {
  			ip[i] = Integer.parseInt(ip_arr[i]);      // String IP transfer to int IP
  			}
  		}
  		catch (Exception e) {
      				Toast toast = Toast.makeText (setup.this, "Subnet Mask  error!!", Toast.LENGTH_LONG);
      				toast.show();
  		            return;
  		}
  		// Mask bytes follow the address at bb[4..7], and the gateway goes at bb[8..11], giving the
  		// 4+4+4 layout of SysCfg_FixedIP.
  		bb[4] = (byte) ip[0];
  		bb[5] = (byte) ip[1];
    bb[6] = (byte) ip[2];
    bb[7] = (byte) ip[3];

  		ipAddress = sed10.getText().toString();
  		try {String[] ip_arr = ipAddress .split("\\.");
  			for (int i = 0; i < 4; i++) {
  			ip[i] = Integer.parseInt(ip_arr[i]);      // String IP transfer to int IP
  			}
  		}
  		catch (Exception e) {
      				Toast toast = Toast.makeText (setup.this, "Gateway error!!", Toast.LENGTH_LONG);
      				toast.show();
  		    return;
  		}
  		bb[8] = (byte) ip[0];
  		bb[9] = (byte) ip[1];
    	bb[10] = (byte) ip[2];
    	bb[11] = (byte) ip[3];

    AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
    TextView tvmsg2 =new TextView(this);
    builder3.setTitle("Confirm");
    builder3.setMessage("Create/Modify Station Static IP, Mask, Gateway config, execute?");
    tvmsg2.setText("       . Static IP: "+sed8.getText().toString()+"\n" );
    tvmsg2.append("       . Subnet Mask: "+sed9.getText().toString()+"\n" );
    tvmsg2.append("       . Gateway: "+sed10.getText().toString()+"\n" );

    builder3.setView(tvmsg2);
    builder3.setPositiveButton("YES",
        new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
              // Marker 0x01 at 0x60, then address, mask and gateway at 0x61 to 0x6C.
              tWF_Ctrl.SysCfg[SysCfg_FixedIP] = 0x01;
              for(int u=0;u<12;u++)
                tWF_Ctrl.SysCfg[SysCfg_FixedIP+u+1] = bb[u];
              TCP_SendCfg2Flash();
              dialog.dismiss();
              Toast toast = Toast.makeText (setup.this, "Station Static config write complete,\nManual Reboot to take effect!", Toast.LENGTH_LONG);
              toast.show();
            }

        });
    builder3.setNegativeButton("NO",
        new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            }

        });
    builder3.create().show();
    }
    else{

      AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
      TextView tvmsg2 =new TextView(this);
      builder3.setTitle("Confirm");
      builder3.setMessage("Delete Station Static config, execute?");
      tvmsg2.setText("       . Static IP, Subnet Mask, Gateway will be\n          delete.");
      builder3.setView(tvmsg2);
      builder3.setPositiveButton("YES",
          new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which) {
								// Zeroing from SysCfg_FixedIP clears the marker, so the stored
								// addresses count as not set.
								Arrays.fill(tWF_Ctrl.SysCfg, SysCfg_FixedIP, SysCfg_FixedIP+15, (byte) 0x00 );
		            TCP_SendCfg2Flash();
            		dialog.dismiss();
            		Toast toast = Toast.makeText (setup.this, "Station Static IP config deleted complete,\nManual Reboot to take effect!", Toast.LENGTH_LONG);
            		toast.show();
              }

          });
      builder3.setNegativeButton("NO",
          new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              }

          });
      builder3.create().show();
    }
	}


	/*****************************************************************/
  void Send_Modbus_Port(){
		// Either field failing to parse as an integer shows a toast and returns before any check
		// or write.
		try {tWF_Ctrl.Modbus_Port = Integer.parseInt(sed7.getText().toString());}	
		catch (Exception e) {
		    		Toast toast = Toast.makeText (setup.this, "Port number Error. ", Toast.LENGTH_LONG);
		    		toast.show();
		            return;
		}
    try {tWF_Ctrl.Modbus_TOut = Integer.parseInt(sed11.getText().toString());}
    catch (Exception e) {
          Toast toast = Toast.makeText (setup.this, "Timeout value Error. ", Toast.LENGTH_LONG);
          toast.show();
            return;
    }

    // Valid ports are 2 to 65534, excluding 80 and the app's own TCP_SERVER_PORT; for example 502
    // passes and 80 fails.
    boolean portgood = (tWF_Ctrl.Modbus_Port>1) & (tWF_Ctrl.Modbus_Port<65535) & (tWF_Ctrl.Modbus_Port!=80)
               & (tWF_Ctrl.Modbus_Port!=tWF_Ctrl.TCP_SERVER_PORT) ;
    // Valid timeouts are 2 to 64999.
    boolean toutgood = (tWF_Ctrl.Modbus_TOut>1) & (tWF_Ctrl.Modbus_TOut<65000);
		if(portgood){
      if(toutgood){
        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        TextView tvmsg2 =new TextView(this);
        builder3.setTitle("Confirm");
        builder3.setMessage("Modify Modbus Port & Idle Timeout, execute?");
        tvmsg2.setText("       . Port: "+tWF_Ctrl.Modbus_Port+", Idle Timeout: "+tWF_Ctrl.Modbus_TOut);
        builder3.setView(tvmsg2);
        builder3.setPositiveButton("YES",
          new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // Port 502 is stored as 0x01, 0x01, 0xF6, and a timeout of 30 as 0x01, 0x00, 0x1E.
                tWF_Ctrl.SysCfg[SysCfg_MODBUS_PORT] = 0x01;
                tWF_Ctrl.SysCfg[SysCfg_MODBUS_PORT+1] = (byte)((tWF_Ctrl.Modbus_Port>>8)&0xFF);
                tWF_Ctrl.SysCfg[SysCfg_MODBUS_PORT+2] = (byte)(tWF_Ctrl.Modbus_Port&0xFF);

				        tWF_Ctrl.SysCfg[SysCfg_MODBUS_Tout] = 0x01;
				        tWF_Ctrl.SysCfg[SysCfg_MODBUS_Tout+1] = (byte)((tWF_Ctrl.Modbus_TOut>>8)&0xFF);
				        tWF_Ctrl.SysCfg[SysCfg_MODBUS_Tout+2] = (byte)(tWF_Ctrl.Modbus_TOut&0xFF);

              // The image is uploaded first, then after a 400 ms pause a 5-byte Reload_MB_PORT
              // command follows on a new connection.
              TCP_SendCfg2Flash();
              DelaymS(400);
              tWF_Ctrl.adata[4] = tWF_Ctrl.Reload_MB_PORT;
              Pack_SetupSendPackage((byte) 5);
              dialog.dismiss();
              Toast toast = Toast.makeText(setup.this, "Modbus Port, Idle Timeout write complete,\nManual Reboot to take effect!", Toast.LENGTH_LONG);
              toast.show();
            }

          });
        builder3.setNegativeButton("NO",
          new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

          });
          builder3.create().show();
      }
      else{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tvmsg =new TextView(this);
        builder.setTitle("Error!");
        builder.setMessage("Error found!");
        tvmsg.setText("       . Timeout range must be 1 ~ 65000 Sec.\n");
        tvmsg.append("       . Recommend 30 Sec.\n");
        builder.setView(tvmsg);
        builder.setPositiveButton("OK",
    			new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    				}
    		});
    		builder.create().show();
      }
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView tvmsg =new TextView(this);
			builder.setTitle("Error!");
			builder.setMessage("Error found!");
			tvmsg.setText("       . Port range must be 1 ~ 65535.\n");
			tvmsg.append("       . Must not be 80 or 13577.\n");
			builder.setView(tvmsg);
			builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					}

			});
			builder.create().show();
		}

    }

    /*****************************************************************/
    void Reset2D4(byte fg){
      // Sends KillFlashCFG with fg as its single payload byte, then ends the app.
      AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
      TextView tvmsg2 =new TextView(this);
      tvmsg2.setText("     . Device will reboot.\n" );
      tvmsg2.append("     . This program will close immediately");
      builder3.setView(tvmsg2);
      builder3.setTitle("Confirm");
      builder3.setMessage("Reset to Default, execute?");
      builder3.setPositiveButton("YES",
          new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which) {
                  tWF_Ctrl.adata[4] = tWF_Ctrl.KillFlashCFG;
				  				tWF_Ctrl.adata[5] = fg;
                  Pack_SetupSendPackage((byte) 6);
				 				 	Forced_SystemDown();
                  dialog.dismiss();
              }
          });
      builder3.setNegativeButton("NO",
          new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              }

          });
          builder3.create().show();
    }

    /*****************************************************************/
    void Reboot(){
        // Sends the 5-byte SetM4Reset command (header plus command, no payload), then ends the
        // app.
        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        TextView tvmsg2 =new TextView(this);
        tvmsg2.setText("     . Device will reboot.\n" );
        tvmsg2.append("     . This program will close immediately");
        builder3.setView(tvmsg2);
        builder3.setTitle("Confirm");
        builder3.setMessage("Reboot Device, execute?");
        builder3.setPositiveButton("YES",
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    tWF_Ctrl.adata[4] = tWF_Ctrl.SetM4Reset;
                    Pack_SetupSendPackage((byte) 5);
								 	Forced_SystemDown();
                    dialog.dismiss();
                }
            });
        builder3.setNegativeButton("NO",
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                }

            });
            builder3.create().show();
    }
	/*****************************************************************/
	void Forced_SystemDown(){
		// Counts to 4096 in a busy loop, sends the task to the background, and ends the process
		// with System.exit(0).
		int kk=4096;
		long xd=0;
		do{
			xd++;
		}while(xd<kk);
		moveTaskToBack(true);
		System.exit(0);

	}

//***************************************************************
	static void Pack_SetupSendPackage(byte tx_size) {
		// The resolved address is kept in tWF_Ctrl.Remote_InetAddr. The socket itself is opened on
		// tWF_Ctrl.Remote_IP.
		try {tWF_Ctrl.Remote_InetAddr = InetAddress.getByAddress(tWF_Ctrl.Remote_IP_Addr);	}
        catch (UnknownHostException e3) {
			tvdebug.append("Err 1");
            e3.printStackTrace();
            return;
        }
        
		// Each packet opens its own socket to tWF_Ctrl.Remote_IP on TCP_SERVER_PORT and closes it
		// afterwards; the socket is kept in the shared tWF_Ctrl.tcpsocket.
		try {tWF_Ctrl.tcpsocket = new Socket(tWF_Ctrl.Remote_IP,tWF_Ctrl.TCP_SERVER_PORT);
				tWF_Ctrl.tcpsocket.setTcpNoDelay(true);
				tWF_Ctrl.tcpsocket.setReuseAddress(true);		}		
		catch (IOException e2) {            
			e2.printStackTrace();            
			try {tWF_Ctrl.tcpsocket.shutdownOutput();}			
			catch (IOException e) {
				e.printStackTrace();
			}
			return;        
		}
      
		try {
			// 3-second read timeout; nothing is read back here, and the packet is only written.
			tWF_Ctrl.tcpsocket.setSoTimeout(3000);
			OutputStream outstream = tWF_Ctrl.tcpsocket.getOutputStream();
			// The four header bytes are written into adata here, so callers fill only index 4
			// onward before calling.
			tWF_Ctrl.adata[0]=tWF_Ctrl.ePD_Header[0];
			tWF_Ctrl.adata[1]=tWF_Ctrl.ePD_Header[1];
			tWF_Ctrl.adata[2]=tWF_Ctrl.ePD_Header[2];
			tWF_Ctrl.adata[3]=tWF_Ctrl.ePD_Header[3];          
			// tx_size is a byte, so a packet can be at most 127 bytes; callers use 5, 6, 9, 11 or
			// more for the web key, 40 and 60.
			outstream.write(tWF_Ctrl.adata,0,tx_size);   
			outstream.flush();                    		   
		} catch (IOException e1) { 		
			e1.printStackTrace();
			try {tWF_Ctrl.tcpsocket.close();}
			catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		try {tWF_Ctrl.tcpsocket.close();}			
		catch (IOException e) {
			e.printStackTrace();
			tvdebug.append("Close TCP Socket Err\n");
		}

	}

	/*****************************************************************/
	static void TCP_SendCfg2Flash(){
		// Uploads the full 256-byte SysCfg image in two steps: a 40-byte SetFSendFile announcement
		// with length, checksum and name, then the raw bytes on a second connection.
		final long MAX_FileSize =256;		
		long checksum =0;
		long file_len = MAX_FileSize;    
		// The checksum is the plain sum of unsigned bytes; an image holding only 3, 'a', 'b', 'c'
		// and zeros gives 3+97+98+99 = 297 = 0x129.
		for(int stcpx=0;stcpx<file_len;stcpx++){
			 checksum =checksum +(0xFF & tWF_Ctrl.SysCfg[stcpx]);
		}

		tvdebug.setText("file_len: " + Integer.toHexString((int) file_len)+", FILE CS: " + Long.toHexString(checksum));
		MCUIMG_CS=checksum;
		// Length and checksum go into adata[5..8] and adata[9..12], high byte first; 256 becomes
		// 00 00 01 00.
		tWF_Ctrl.adata[5]=(byte)(file_len>>24);tWF_Ctrl.adata[6]=(byte)(file_len>>16);
		tWF_Ctrl.adata[7]=(byte)(file_len>>8);tWF_Ctrl.adata[8]=(byte)(file_len);
		tWF_Ctrl.adata[9]=(byte)(checksum>>24);tWF_Ctrl.adata[10]=(byte)(checksum>>16);
		tWF_Ctrl.adata[11]=(byte)(checksum>>8);tWF_Ctrl.adata[12]=(byte)(checksum);

	    // The name is length-prefixed at adata[16]; "/local/syscfg.cfg" is 17 characters, taking
	    // adata[17..33], inside the 40 bytes sent.
	    byte iss = (byte) System_CFG.length();    
		tWF_Ctrl.adata[16] =iss;
	    char[] cbuf = System_CFG.toCharArray();
	    for(byte x=1;x<=iss;x++) tWF_Ctrl.adata[x+16]=(byte)cbuf[x-1];

		tWF_Ctrl.RXD_Flow=0;
		tWF_Ctrl.adata[4]= tWF_Ctrl.SetFSendFile;
		Pack_SetupSendPackage((byte) 40);
		pb1.setProgress(0);
		pb1.setMax((int) MAX_FileSize);
		// The 800 ms pause comes between the announcement and opening the data connection.
		try {Thread.sleep(800);} catch (InterruptedException e2) {            
			e2.printStackTrace();
		}       
		try {
			tvdebug.append("Open TCP Socket...\n");
			tWF_Ctrl.tcpsocket = new Socket(tWF_Ctrl.Remote_IP,tWF_Ctrl.TCP_SERVER_PORT);
		} catch (IOException e2) {
			tvdebug.append("Open TCP Socket Err\n");
			e2.printStackTrace();

			try {tWF_Ctrl.tcpsocket.shutdownOutput();}			
			catch (IOException e) {
				e.printStackTrace();
				tvdebug.append("Close TCP Socket Err\n");
			}
			return;
		}
		try {                    
			tWF_Ctrl.tcpsocket.setSoTimeout(1000);                    
			OutputStream outstream = tWF_Ctrl.tcpsocket.getOutputStream();  
			// The whole image goes out in one write, with no chunking and no reply read.
			outstream.write(tWF_Ctrl.SysCfg, 0, (int) MAX_FileSize);
			outstream.flush();		                   		   
		} 
		catch (IOException e1) {
			tvdebug.append("Out TCP package Err\n");
			e1.printStackTrace();
			try {tWF_Ctrl.tcpsocket.close();}			
			catch (IOException e) {
				e.printStackTrace();
				tvdebug.append("Close TCP Socket Err\n");
			}
			return;
		}
		// The bar is set from the shared tWF_Ctrl.stcpx counter, which this method does not
		// update.
		pb1.setProgress(tWF_Ctrl.stcpx);
		try {tWF_Ctrl.tcpsocket.close();} catch (IOException e1) {
			e1.printStackTrace();
		}	
	}
	/*****************************************************************/
	static void TCP_SendFile2Flash(String filename,long filesize){
		// Same announce-then-stream sequence as TCP_SendCfg2Flash, but for the first filesize
		// bytes of fileData, sent in chunks.
		long MAX_FileSize =filesize;		
		long checksum =0;
		long file_len =MAX_FileSize;
		// Callers must make sure filesize does not exceed fileData.length; Start_Update_MCUIMG
		// checks this before calling.
		for(int stcpx=0;stcpx<filesize;stcpx++){
			 checksum =checksum +(0xFF & fileData[stcpx]);      
		}

		tvdebug.setText("file_len: " + Integer.toHexString((int) file_len)+", FILE CS: " + Long.toHexString(checksum));
		MCUIMG_CS=checksum;
		tWF_Ctrl.adata[5]=(byte)(file_len>>24);tWF_Ctrl.adata[6]=(byte)(file_len>>16);
		tWF_Ctrl.adata[7]=(byte)(file_len>>8);tWF_Ctrl.adata[8]=(byte)(file_len);
		tWF_Ctrl.adata[9]=(byte)(checksum>>24);tWF_Ctrl.adata[10]=(byte)(checksum>>16);
		tWF_Ctrl.adata[11]=(byte)(checksum>>8);tWF_Ctrl.adata[12]=(byte)(checksum);

	    // "/sys/mcuimg.bin" is 15 characters and fits in the 40-byte announcement, as any name up
	    // to 23 characters does.
	    byte iss = (byte) filename.length();    
		tWF_Ctrl.adata[16] =iss;
	    char[] cbuf = filename.toCharArray();
	    for(byte x=1;x<=iss;x++) tWF_Ctrl.adata[x+16]=(byte)cbuf[x-1];

		tWF_Ctrl.RXD_Flow=0;
		tWF_Ctrl.adata[4]= tWF_Ctrl.SetFSendFile;
		Pack_SetupSendPackage((byte) 40);
		pb1.setProgress(0);
		// For files over 1024 bytes the bar's maximum is set to 1024 less than the length.
		if(MAX_FileSize>1024)
			MAX_FileSize=MAX_FileSize-1024;
		pb1.setMax((int) MAX_FileSize);
		try {Thread.sleep(800);} catch (InterruptedException e2) {            
			e2.printStackTrace();
		}       
		try {
			tvdebug.append("Open TCP Socket...\n");
			tWF_Ctrl.tcpsocket = new Socket(tWF_Ctrl.Remote_IP,tWF_Ctrl.TCP_SERVER_PORT);
		} catch (IOException e2) {
			tvdebug.append("Open TCP Socket Err\n");
			e2.printStackTrace();

			try {tWF_Ctrl.tcpsocket.shutdownOutput();}			
			catch (IOException e) {
				e.printStackTrace();
				tvdebug.append("Close TCP Socket Err\n");
			}
			return;
		}
		// send the buffered file in chunks of at most 1024 bytes
		tWF_Ctrl.stcpx = 0;
		// tWF_Ctrl.stcpx is the shared write position; a 2500-byte file goes out as 1024, 1024 and
		// 452 bytes, leaving stcpx at 2500.
		while(tWF_Ctrl.stcpx<file_len){
				int dd;
				if((file_len-tWF_Ctrl.stcpx)>=1024)dd=1024;
				else dd=(int)(file_len-tWF_Ctrl.stcpx);
				try {                    
					tWF_Ctrl.tcpsocket.setSoTimeout(1000);                    
					OutputStream outstream = tWF_Ctrl.tcpsocket.getOutputStream();  
					outstream.write(fileData, tWF_Ctrl.stcpx, dd);
					outstream.flush();		                   		   
				} 
				catch (IOException e1) {
					tvdebug.append("Out TCP package Err\n");
					e1.printStackTrace();
					try {tWF_Ctrl.tcpsocket.close();}			
					catch (IOException e) {
						e.printStackTrace();
						tvdebug.append("Close TCP Socket Err\n");
					}
					return;
				}			

				// The position advances only after a successful write; on a failed write the
				// method returns with stcpx at the start of the failed chunk.
				tWF_Ctrl.stcpx = tWF_Ctrl.stcpx + dd;
				pb1.setProgress(tWF_Ctrl.stcpx);		                   		         	
		}
		try {tWF_Ctrl.tcpsocket.close();} catch (IOException e1) {
			e1.printStackTrace();
		}	
	}

	/*****************************************************************/
	void DelFlashFile(String filename){

	    // Sends a 60-byte KillFlashFile packet with the length-prefixed name at adata[16]; names
	    // up to 43 characters fit (17 + 43 = 60).
	    byte iss = (byte) filename.length();
	    tvdebug.append("Del File: " + filename +"\n");
		tWF_Ctrl.adata[16] =iss;
	    char[] cbuf = filename.toCharArray();
	    for(byte x=1;x<=iss;x++) tWF_Ctrl.adata[x+16]=(byte)cbuf[x-1];

		tvdebug.append("TCP Delect File from Flash\n");
		tWF_Ctrl.RXD_Flow=0;
		tWF_Ctrl.adata[4]= tWF_Ctrl.KillFlashFile;
		Pack_SetupSendPackage((byte) 60);	
	}
	
	/*****************************************************************/
    void OpenDilog(){
		// Marks the file chooser as opened from setup before it is shown; the path the user picks
		// is stored in m_chosen.
		tWF_Ctrl.Sel_From = Setup_Select_File_Done;
        SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(this, "FileOpen",
				new SimpleFileDialog.SimpleFileDialogListener()
				{
		        @Override
				public void onChosenDir(String chosenDir) {
				// The code in this function will be executed when the dialog OK button is pushed
				m_chosen = chosenDir;                        
				}
		});
		FileOpenDialog.Default_File_Name = "";

		FileOpenDialog.chooseFile_or_Dir();            

	}

	/*****************************************************************/
	static void ReadOpenFile(){
		FileInputStream fis = null;
		DataInputStream dis = null;

		// Reads the file named in tWF_Ctrl.OpenFileName into fileData and records its length in
		// Open_file_len.
		File file = new File(tWF_Ctrl.OpenFileName);
	    // File.length() is taken before opening and gives 0 for a missing file, which the
	    // FileNotFoundException branch then replaces with -1.
	    Open_file_len = file.length();
		try{
            fis = new FileInputStream(file);
			dis = new DataInputStream(fis);
            // readFully asks to fill all 2 MiB, so a shorter file ends in EOFException, which the
            // IOException branch catches; the bytes read before it remain in fileData, and
            // Open_file_len keeps the file length.
            dis.readFully(fileData);
		} catch(FileNotFoundException ex) {
			ex.printStackTrace();
			Open_file_len = -1;
		} catch(IOException ex) {
			ex.printStackTrace();
		}
			if (dis != null) try { dis.close(); } catch (IOException e) { e.printStackTrace(); }
	        // close the streams using close method
	}
	/*****************************************************************/
	static void Get_SFS_CheckSum(){
		// Sends the checksum from the most recent TCP_SendCfg2Flash or TCP_SendFile2Flash, and
		// sets RXD_Flow to the same command code before sending.
		tWF_Ctrl.RXD_Flow = tWF_Ctrl.Get_SFS_SOURCE_CS;
		tWF_Ctrl.adata[4]= tWF_Ctrl.Get_SFS_SOURCE_CS;
		// The 32-bit checksum goes into adata[5..8], high byte first, making a 9-byte packet.
		tWF_Ctrl.adata[5]= (byte)(MCUIMG_CS>>24);tWF_Ctrl.adata[6]=(byte)(MCUIMG_CS>>16);
		tWF_Ctrl.adata[7]=(byte)(MCUIMG_CS>>8);tWF_Ctrl.adata[8]=(byte)(MCUIMG_CS);
		Pack_SetupSendPackage((byte) 9);
	}
}
