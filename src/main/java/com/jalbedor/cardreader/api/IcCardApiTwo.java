/*
 * Mirrors the first-slot wrapper for the second IC card slot. It loads its own native library and
 * reads presence from a separate sysfs file. One eager singleton owns a 512-byte receive buffer
 * and a length field that powerUpICCard and sendICCardApdu reset and refill on each call.
 */
package com.jalbedor.cardreader.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class IcCardApiTwo {
    static {
        // Loads at class initialization, before the static instance below is created, so native
        // calls made through getInstance find their library.
        System.loadLibrary("iccardtwo");
    }

    private static IcCardApiTwo instance = new IcCardApiTwo();
    private IcCardApiTwo() {}

    public static IcCardApiTwo getInstance() {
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
     * Receives reset responses and APDU replies alike, so each call overwrites the previous
     * result.
     */
    private byte[] recv_iccard_data = new byte[max_recv_buf];
    private byte[] recv_ic_atr_len = new byte[1];
    private int recv_iccard_len = 0;


    public int openICCard() {
        return NativeIccOpen();
    }

    public int closeICCard() {
        return NativeIccClose();
    }

    public boolean detectICCard() {
        return getIC2Present();
    }

    public String powerUpICCard() {
        // The open result is not checked, and power-up proceeds whatever the driver returned.
        openICCard();	//初始复位前 打开

        cleanBuffer();
        // The native return value is kept as the response length and used to cut the hex output.
        recv_iccard_len = NativeIccPowerUp(recv_iccard_data,recv_ic_atr_len,0,0,0,0,1);

        return StringUtil.byte2hex(recv_iccard_data,recv_iccard_len);
    }

    //  powerdownICCard   下电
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


    //  sendICCardApdu
    //  参数：s_data_str =需要传输的apdu指令
    //  返回值：recv_iccard_data 刷卡返回数据的十六进制字符串

    public String sendICCardApdu(String s_data_str) {
        // Zeroes the buffer and length first, so only bytes written by this exchange are encoded.
        cleanBuffer();
        String s = null;

        byte[] s_data_byte = StringUtil.hexStringToBytes(s_data_str);
        recv_iccard_len = NativeIccApdu(s_data_byte , s_data_byte.length, recv_iccard_data);

        // A negative length from the driver makes the method return null instead of a hex string.
        if (recv_iccard_len >= 0 && recv_iccard_data != null) {
            s = StringUtil.byte2hex(recv_iccard_data, recv_iccard_len);
        }

        return s;

    }



    public boolean getIC2Present(){
        Process proc = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            // Reads the second slot's own sysfs file, and only its first output line decides the
            // result.
            proc = runtime.exec("cat /sys/dy_control/gpio_smartcard2_irq_ctrl");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            if ((line = br.readLine()) == null) {
                return false;
            } else {
                // "0" means a card is present; any other text, empty output or an IOException
                // returns false.
                if(line.equals("0"))
                {
                    return true;
                }
                else
                    return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (proc != null) {
                // The finally block kills the child process even after an early return.
                proc.destroy();
            }
        }
    }
}
