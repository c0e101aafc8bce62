/*
 * Stand-in for the Wi-Fi analog/digital I/O device (tWF-DA1PD2R1), which cannot be had here.
 * It listens on 127.0.0.1:13577, takes one frame per connection and answers in the layout the
 * app reads (tWF_Ctrl.Pack_SendPackage, function.Pack_FuncSendPackage, setup), keeping its own
 * state: the 256-byte config block, DO/DI (DI0 follows DO0), DI counters, analog output, range,
 * calibration, function config and web key. It prints one line per command.
 * Run alone: java stubs/DeviceStandIn.java
 */
package com.dralarel.twf_da_multi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Serves accepted connections one at a time on a daemon thread, reading each frame once, up to 512
 * bytes; a read shorter than 5 bytes or not starting with HEADER is dropped unanswered. Answers
 * start with HEADER, the command and 0x06. Wi-Fi mode, web key, reset, reboot, Modbus reload, file
 * announce (0x5F) and unknown commands send no answer. After 0x5F, the next connection is read as
 * that file and kept only if its length and byte sum match. /local/syscfg.cfg then replaces cfg,
 * and /sys/mcuimg.bin goes into image.
 */
public class DeviceStandIn {
    static final byte[] HEADER = {'Z', '5', 'w', (byte) 0xA5};
    static final int RSSI = -60;

    public static byte[] mac = {0x00, 0x0D, (byte) 0xE0, (byte) 0xA4, 0x5A, 0x01};
    public static final byte[] cfg = new byte[256];
    public static final byte[] fcfg = new byte[32];
    public static final long[] counters = new long[8];
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public static int DO, DI, aoValue, range;
    public static String webKey = "";
    public static byte[] image = new byte[0];

    private static ServerSocket server;
    private static String pendingName;
    private static long pendingLength, pendingSum;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("device stand-in listening on 127.0.0.1:13577");
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts the listener once per JVM; later calls keep the running one. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        defaults();
        server = new ServerSocket(13577, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (IOException e) {
                    System.out.println("device: " + e);
                }
            }
        }, "device-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Factory defaults: AP SSID, open keys, Station mode, Modbus port 502, idle timeout 30. */
    public static synchronized void defaults() {
        Arrays.fill(cfg, (byte) 0);
        putString(0x00, "tWF-DA1PD2R1");
        cfg[0xA0] = 1;               // mode flag, mode 0 = Station
        cfg[0xA4] = 1;
        cfg[0xA5] = (byte) (502 >> 8);
        cfg[0xA6] = (byte) 502;
        cfg[0xA8] = 1;               // STA key type flag, type 0 = OPEN
        cfg[0xAC] = 1;
        cfg[0xAE] = 30;
    }

    private static void putString(int at, String s) {
        cfg[at] = (byte) s.length();
        for (int i = 0; i < s.length(); i++)
            cfg[at + 1 + i] = (byte) s.charAt(i);
    }

    private static synchronized void say(String line) {
        log.add(line);
        System.out.println("device: " + line);
    }

    private static synchronized void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        if (pendingName != null) {
            receiveFile(in);
            return;
        }
        byte[] f = new byte[512];
        int n = in.read(f);
        if (n < 5 || !Arrays.equals(Arrays.copyOf(f, 4), HEADER))
            return;
        byte[] r = null;
        int cmd = f[4] & 0xFF;
        switch (cmd) {
            case 0x21:
                r = getLink(s.getLocalAddress().getAddress());
                say("GetLink");
                break;
            case 0xD8:
                r = reply(cmd, 13);
                r[6] = (byte) DO;
                r[7] = (byte) DI;
                put16(r, 8, RSSI);
                put16(r, 10, aoValue);
                r[12] = (byte) range;
                say("loop status");
                break;
            case 0xD0:
                int bit = 1 << ((f[5] & 0xFF) - 1);
                setDO(f[6] != 0 ? DO | bit : DO & ~bit);
                r = reply(cmd, 8);
                r[6] = (byte) DO;
                r[7] = (byte) DI;
                say("DO " + (f[5] & 0xFF) + (f[6] != 0 ? " on" : " off"));
                break;
            case 0xD4:
                aoValue = get16(f, 6);
                r = reply(cmd, 6);
                say("AO value " + aoValue + " chip " + f[5]);
                break;
            case 0xD5:
                int at = f[5] == 0 ? 0xC0 : 0xC8;
                cfg[at] = 1;
                cfg[at + 1] = f[6];
                cfg[at + 2] = f[7];
                r = reply(cmd, 6);
                say((f[5] == 0 ? "10V" : "4mA") + " calibration " + get16(f, 6));
                break;
            case 0xD6:
                range = f[5];
                r = reply(cmd, 6);
                say("range " + (range != 0 ? "4-20mA" : "0-20mA"));
                break;
            case 0x60:
                r = reply(cmd, 38);
                for (int j = 0; j < 8; j++) {
                    put16(r, 6 + 4 * j, (int) (counters[j] >> 16));
                    put16(r, 8 + 4 * j, (int) counters[j]);
                }
                say("counters " + counters[0] + " " + counters[1]);
                break;
            case 0x61:
                counters[f[5] & 7] = 0;
                r = reply(cmd, 6);
                say("clear counter " + f[5]);
                break;
            case 0x1D:
                r = reply(cmd, 6);
                say("locate");
                break;
            case 0xDF:
                r = reply(cmd, 39);
                r[6] = 32;
                System.arraycopy(fcfg, 0, r, 7, 32);
                say("read function config");
                break;
            case 0xD7:
                System.arraycopy(f, 6, fcfg, 0, 32);
                r = reply(cmd, 6);
                say("write function config");
                break;
            case 0x30:
                cfg[0xA0] = 1;
                cfg[0xA1] = f[5];
                say("Wi-Fi mode " + f[5]);
                break;
            case 0x32:
                webKey = new String(f, 6, f[5]);
                say("web key " + webKey);
                break;
            case 0x5E:
                defaults();
                say("reset to default");
                break;
            case 0x2D:
                say("reboot");
                break;
            case 0xDC:
                say("reload Modbus port " + get16(cfg, 0xA5));
                break;
            case 0x5F:
                pendingLength = ((long) get16(f, 5) << 16) | get16(f, 7);
                pendingSum = ((long) get16(f, 9) << 16) | get16(f, 11);
                pendingName = new String(f, 17, f[16]);
                say("file " + pendingName + " announced, " + pendingLength + " bytes");
                break;
            default:
                say("unknown command 0x" + Integer.toHexString(cmd));
        }
        if (r != null) {
            OutputStream out = s.getOutputStream();
            out.write(r);
            out.flush();
        }
    }

    private static void receiveFile(InputStream in) throws IOException {
        byte[] data = in.readNBytes((int) pendingLength);
        long sum = 0;
        for (byte b : data)
            sum += b & 0xFF;
        String name = pendingName;
        pendingName = null;
        if (data.length != pendingLength || sum != pendingSum) {
            say("file " + name + " rejected: " + data.length + " bytes, checksum " + sum);
            return;
        }
        if (name.equals("/local/syscfg.cfg") && data.length == 256)
            System.arraycopy(data, 0, cfg, 0, 256);
        else if (name.equals("/sys/mcuimg.bin"))
            image = data;
        say("file " + name + " stored: " + data.length + " bytes, checksum " + sum);
    }

    private static void setDO(int value) {
        if ((value & 1) != 0 && (DI & 1) == 0)
            counters[0]++;          // rising edge on DI0, wired to DO0
        DO = value;
        DI = (DI & ~1) | (DO & 1);
    }

    private static byte[] getLink(byte[] ip) {
        byte[] r = reply(0x21, 506);
        r[6] = (byte) 0xB8;
        for (int i = 0; i < 4; i++)
            r[7 + i] = ip[3 - i];
        System.arraycopy(mac, 0, r, 11, 6);
        r[24] = 0x01;
        r[25] = 0x0A;
        r[36] = cfg[0xAD];
        r[37] = cfg[0xAE];
        System.arraycopy(cfg, 0x81, r, 40, cfg[0x80]);
        System.arraycopy(cfg, 0x01, r, 80, cfg[0x00]);
        r[112] = (byte) (cfg[0x20] != 0 ? 2 : 0);
        System.arraycopy(cfg, 0x21, r, 113, cfg[0x20]);
        System.arraycopy(cfg, 0x31, r, 128, cfg[0x30]);
        r[160] = cfg[0xA9];
        System.arraycopy(cfg, 0x51, r, 161, cfg[0x50]);
        r[176] = cfg[0xA1];
        r[177] = (byte) DO;
        r[178] = (byte) DI;
        r[179] = cfg[0xA5];
        r[180] = cfg[0xA6];
        System.arraycopy(cfg, 0x60, r, 181, 13);
        put16(r, 194, RSSI);
        put16(r, 196, aoValue);
        r[199] = (byte) range;
        System.arraycopy(fcfg, 0, r, 200, 32);
        System.arraycopy(cfg, 0, r, 250, 256);
        return r;
    }

    private static byte[] reply(int cmd, int length) {
        byte[] r = Arrays.copyOf(HEADER, length);
        r[4] = (byte) cmd;
        r[5] = 0x06;
        return r;
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private static int get16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }
}
