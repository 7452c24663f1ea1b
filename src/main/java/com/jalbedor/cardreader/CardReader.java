/*
 * Routes card operations for two contact IC slots and one PSAM slot to per-slot singleton driver
 * wrappers by switching on a Device value. Static powerOn and powerOff open and close a slot's
 * native driver. An instance bound to one slot powers the card up with open, which returns the
 * reset response as hex, then exchanges hex APDUs through transmit and powers down with close.
 * Every CardReader for the same slot shares that wrapper's receive state.
 */
package com.jalbedor.cardreader;

import android.util.Log;

import com.jalbedor.cardreader.api.IcCardApiOne;
import com.jalbedor.cardreader.api.IcCardApiTwo;
import com.jalbedor.cardreader.api.PsamCardApi;

/**
 *
 * 应用实现类，也可理解为业务逻辑
 * 调用底层的cardReader驱动，
 *
 *
 *
 * 主要流程：
 *  01 调用open卡片，
 *  02 调用transmit卡片传输数据
 *  03 调用close卡片关闭电源
 *
 */
public class CardReader {

    /**
     * 定义三个需要刷卡的插口
     */
    public enum Device {
        IC1, IC2, PSAM1
    }

    private static final String TAG = "CardReader";

    // 单例引入
    private static PsamCardApi psamCardApi = PsamCardApi.getInstance();
    /**
     * Each getInstance call initializes its wrapper class and loads that class's native library,
     * so a library that fails to load makes CardReader's own initialization fail.
     */
    private static IcCardApiOne icCardApiOne = IcCardApiOne.getInstance();
    private static IcCardApiTwo icCardApiTwo = IcCardApiTwo.getInstance();


    /**
     * 所有卡的上下电处理
     */
    public static void powerOn(Device device) {
        // A null device throws NullPointerException from the switch, and the native open's return
        // code is discarded.
        switch (device) {
            case IC1:
                icCardApiOne.openICCard();
                break;
            case IC2:
                icCardApiTwo.openICCard();
                break;
            case PSAM1:
                psamCardApi.openPsam();
                break;
        }
    }


    public static void powerOff(Device device) {
        switch (device) {
            case IC1:
                icCardApiOne.closeICCard();
                break;
            case IC2:
                icCardApiTwo.closeICCard();
                break;
            case PSAM1:
                psamCardApi.closePsam();
                break;
        }
    }

    /**
     * 每个实例对应的设备
     */
    private final Device device;

    /**
     * 卡处理流程开始
     */
    public CardReader(Device device) {
        this.device = device;
    }



    /**
     * 激活、初始化卡
     */
    public String open() {
        // The wrapper reopens the driver before powering up, so open works even if powerOn was not
        // called first.
        String result = null;
        switch (device) {
            case IC1:
                result = icCardApiOne.powerUpICCard();
                break;
            case IC2:
                result = icCardApiTwo.powerUpICCard();
                break;
            case PSAM1:
                result = psamCardApi.powerUpPsam();
                break;
        }
        return result;
    }



    /**
     * 卡行为，传输apdu指令
     */
    public String transmit(String apdu) {
        // Takes the APDU as a hex string and returns the reply in hex, or null when the native
        // call reports a negative length.
        String result = null;
        switch (device) {
            case IC1:
                result = icCardApiOne.sendICCardApdu(apdu);
                break;
            case IC2:
                result = icCardApiTwo.sendICCardApdu(apdu);
                break;
            case PSAM1:
                result = psamCardApi.sendPsamApdu(apdu);
                break;
        }
        return result;
    }


    /**
     * 卡处理流程结束
     */
    public void close(Device device) {

        // Switches on the argument, not the field set by the constructor, so it powers down
        // whichever slot the caller names.
        switch (device) {
            case IC1:
                icCardApiOne.powerdownICCard();
                break;
            case IC2:
                icCardApiTwo.powerdownICCard();
                break;
            case PSAM1:
                psamCardApi.powerdownPsam();
                break;
        }
    }


    /**
     * 检测卡是否插入
     */

    public boolean isCardPresent(Device device) {

        // IC slots are checked through a sysfs file, and the PSAM slot through a native detect
        // call.
        boolean hadCard = false;
        switch (device) {
            case IC1:
                hadCard = icCardApiOne.detectICCard();

                break;
            case IC2:
                hadCard = icCardApiTwo.detectICCard();

                break;
            case PSAM1:
                hadCard = psamCardApi.detectPsam();
                break;
        }
        Log.i(TAG, "isCardPresent which device = [" + device + "]\r\n" + "had card -->[" + hadCard + "]<--\r\n");

        return hadCard;
    }
}
