/*
 * Wraps the native library for the first IC card slot as an eagerly created singleton. openICCard
 * and closeICCard open and close the driver. powerUpICCard reopens it, clears the receive state
 * and returns the reset data as hex. sendICCardApdu turns a hex command into bytes, sends it and
 * returns the reply as hex. Presence comes from reading a sysfs file through a shell command, not
 * from the native detect method.
 */
package com.jalbedor.cardreader.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class IcCardApiOne {

    static {
        // Runs at class initialization, so the library is loaded before getInstance can return and
        // before any native method runs.
        System.loadLibrary("iccardone");
    }

    private static IcCardApiOne instance = new IcCardApiOne();
    private IcCardApiOne() {}

    public static IcCardApiOne getInstance() {
        return instance;
    }

    private native int NativeIccOpen();
    private native int NativeIccDetect();
    private native int NativeIccPowerUp(byte[] atr_data, byte[] atr_len,
                                        int op_voltage, int emv_flag,
                                        int baudrate_fd, int baudrate_di,
                                        int timeout);
    private native int NativeIccApdu(byte[] send_apdu, int apdu_len, byte[] recv_data);
    private native int NativeIccPowerDown();

    private native int NativeIccClose();

    private final int max_recv_buf = 512;
    /**
     * Receives both reset responses and APDU replies, and it is shared by every call on the single
     * instance.
     */
    private byte[] recv_iccard_data = new byte[max_recv_buf];
    private byte[] recv_ic_atr_len = new byte[1];
    /**
     * Holds the byte count returned by the last native call, which tells byte2hex how many buffer
     * bytes to encode.
     */
    private int recv_iccard_len = 0;


    /**
     * 打开ic卡 ，未上电
     */
    public int openICCard() {
        return NativeIccOpen();
    }

    /**
     * 关闭ic卡
     */
    public int closeICCard() {
        return NativeIccClose();
    }


    /**
     * 检测是否存在ic卡
     */
    public boolean detectICCard() {
        return getIC1Present();
    }


    /**
     * 上电并读取复位信息
     */
    public String powerUpICCard() {
        openICCard();	//初始复位前 打开

        //保证每次RecieveData的长度，及内容能够完美匹配数据
        cleanBuffer();
        // Takes the native return value as the reset-response length and passes it straight to
        // byte2hex without a sign check.
        recv_iccard_len = NativeIccPowerUp(recv_iccard_data,recv_ic_atr_len,0,0,0,0,1);
        return StringUtil.byte2hex(recv_iccard_data,recv_iccard_len);
    }


    /**
     * 下电
     */
    public int powerdownICCard() {
        return NativeIccPowerDown();
    }


    /**
     * 在每次卡传输数据后，清空之前的缓存数据
     */
    private void cleanBuffer() {
        Arrays.fill(recv_iccard_data, (byte) 0);
        Arrays.fill(recv_ic_atr_len, (byte) 0);
        recv_iccard_len = 0;
    }


    /**
     * 传输apdu信息
     */
    public String sendICCardApdu(String s_data_str) {

        //保证每次RecieveData的长度，及内容能够完美匹配数据
        cleanBuffer();

        String s = null;

        byte[] s_data_byte = StringUtil.hexStringToBytes(s_data_str);

        recv_iccard_len = NativeIccApdu(s_data_byte , s_data_byte.length, recv_iccard_data);

        // 为了保证保证s和recv_iccard_data有一样的长度携带数据
        if (recv_iccard_len >= 0 && recv_iccard_data != null) {
            s = StringUtil.byte2hex(recv_iccard_data, recv_iccard_len);
        }
        return s;


    }


    /**
     * 检测是否存在卡
     */
    public boolean getIC1Present() {
        Process proc = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            // Runs cat in a child process and reads only the first line of its output.
            proc = runtime.exec("cat /sys/dy_control/gpio_smartcard_irq_ctrl");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line = null;
            if ((line = br.readLine()) == null) {
                return false;
            } else {
                // A first line of exactly "0" counts as a card present; "1", no output or an
                // IOException all give false.
                if (line.equals("0")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (proc != null) {
                // Kills the child process on every return path, including the early returns above.
                proc.destroy();
            }
        }
    }
}
