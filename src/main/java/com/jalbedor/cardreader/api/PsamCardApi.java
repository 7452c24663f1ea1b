/*
 * Wraps the native PSAM library as an eagerly created singleton with the same open, power-up,
 * APDU, power-down and close sequence as the IC wrappers. Unlike those, presence is read through
 * the native detect call. powerUpPsam and sendPsamApdu clear and refill one shared 512-byte buffer
 * and return its first recv_psam_len bytes as hex.
 */
package com.jalbedor.cardreader.api;

import java.util.Arrays;

public class PsamCardApi {

    static {
        // Runs at class initialization, so the native methods are bound before the instance is
        // used.
        System.loadLibrary("psam");
    }

    private static PsamCardApi instance = new PsamCardApi();
    private PsamCardApi() {}

    public static PsamCardApi getInstance() {
        return instance;
    }



    private native int NativePsamOpen();	//打开PSAM
    private native int NativePsamDetect();	//检测PSAM是否在位
    private native int NativePsamPowerUp(byte[] atr_data, byte[] atr_len,
                                         int op_voltage, int emv_flag,
                                         int baudrate_fd, int baudrate_di,
                                         int timeout);
    private native int NativePsamApdu(byte[] send_apdu, int apdu_len, byte[] recv_data);
    private native int NativePsamPowerDown();
    private native int NativePsamClose();

    /**
     * Byte count from the last native power-up or APDU call, used as the length passed to
     * byte2hex.
     */
    private int recv_psam_len = 0;
    private final int max_recv_buf = 512;
    private byte[] recv_psam_data = new byte[max_recv_buf];
    private byte[] recv_psam_atr_len = new byte[1];

    //      openPsam   打开PSAM  未上电

    public int openPsam() {

        return NativePsamOpen();
    }

    // closePsam
    // 关闭卡片。
    public int closePsam() {

        return NativePsamClose();
    }

//  detectPsam  检测psam  是否在卡槽中
//  返回值：true 存在 ；false 不存在

    public boolean detectPsam() {
        int result = NativePsamDetect();
        // The native detect result 0 maps to true; any other value, negative included, maps to
        // false.
        if (result == 0) {
            return true;
        }else {
            return false;
        }
    }

//  powerUpPsam 卡上电
//  接受参数：无
//  返回值：卡片复位返回信息

    public String powerUpPsam() {

        // 放置open
        openPsam();	//初始复位前 开电源

        // Clears data left by an earlier exchange so the returned hex holds only this reset
        // response.
        cleanBuffer();

        recv_psam_len =NativePsamPowerUp(recv_psam_data,recv_psam_atr_len,0,0,0,0,1);

        return StringUtil.byte2hex(recv_psam_data,recv_psam_len);
    }

    //  powerdownPsam 卡片下电
    //  接受参数：无

    public int powerdownPsam() {
        return NativePsamPowerDown();
    }


    /**
     * 在每次卡传输数据后，清空之前的缓存数据
     */
    private void cleanBuffer() {
        Arrays.fill(recv_psam_data, (byte) 0);
        Arrays.fill(recv_psam_atr_len, (byte) 0);
        recv_psam_len = 0;
    }


    //  sendPsamApdu     send_apdu   刷卡的指令组
    //  返回值：recv_psam_data 刷卡返回数据的十六进制字符串

    public String sendPsamApdu(String s_data_str) {

        //保证每次RecieveData的长度，及内容能够完美匹配数据
        cleanBuffer();

        String s = null;

        byte[] s_data_byte = StringUtil.hexStringToBytes(s_data_str);
        // The native call writes into the shared buffer and returns the reply length.
        recv_psam_len = NativePsamApdu(s_data_byte , s_data_byte.length, recv_psam_data);

        // A negative length leaves s null, so callers get null instead of a hex string.
        if (recv_psam_len >= 0 && recv_psam_data != null) {
            s = StringUtil.byte2hex(recv_psam_data, recv_psam_len);
        }

        return s;
    }
}
