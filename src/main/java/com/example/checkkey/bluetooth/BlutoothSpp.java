/*
 * Reassembles framed packets from a Bluetooth serial byte stream and forwards their contents as
 * Android Messages. checkHead remembers the previous bytes. While idle, it starts a frame in
 * CTRLBUFF when the two bytes before the current one were 0xaa followed by 0x55, 0xed or 0xe5. It
 * then copies bytes until that frame type is complete. A complete frame ending in 0xbb is
 * dispatched: the 0xe5 type posts what 100 to BleService.RecExHandler, and the 0x55 type is
 * decoded and passed to sendMessage for MainActivity.handler. All parser state is static, so a
 * frame split across calls is finished on the next call.
 */
package com.example.checkkey.bluetooth;

import android.os.Message;
import android.util.Log;

import com.example.checkkey.MainActivity;

public class BlutoothSpp {

    /**
     * Parser mode: 0 waits for a header, 1 collects a nine-byte frame started by aa 55, 5 a
     * five-byte frame started by aa e5, and 3 takes one byte after aa ed.
     */
    public static int state = 0;
    /**
     * Next write index into CTRLBUFF; a header sets it to 2 because both header bytes are stored
     * first.
     */
    public static int length = 0;
    /**
     * The byte before the current one, with head2 the byte before that; both are shifted only at
     * the end of each pass.
     */
    public static byte head1;
    public static byte head2;
    public static byte head3;
    public static byte head4;
    public static byte headTmp;

    public static byte[] headData = new byte[62];
    public static int headIndex;

    /**
     * Frame being built: header at 0 and 1, command code at 2 in nine-byte frames, payload at 3 to
     * 6, and the 0xbb end marker last.
     */
    public static byte[] CTRLBUFF = new byte[62];
    public static short ip1, ip2, ip3, ip4;
    public static byte[] ID = new byte[4];
    public static short UPH;
    public static short UPM;
    public static int port = 0;
    public static int cLength = 0;

    /**
     * The header is recognised on the pass of the byte after it, and that same pass stores the
     * byte at index 2.
     */
    public static void checkHead(final byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            headTmp = data[i];
            // Headers are matched only while idle, so aa 55 inside a payload is stored as data and
            // does not restart the frame.
            if (state == 0) {
                if ((head2 == (byte) 0xaa) && (head1 == (byte) 0x55)) {
                    CTRLBUFF[0] = (byte) 0xaa;
                    CTRLBUFF[1] = 0x55;
                    BlutoothSpp.length = 2;
                    state = 1;
                } else if ((head2 == (byte) 0xaa) && (head1 == (byte) 0xed)) {
                    CTRLBUFF[0] = (byte) 0xaa;
                    CTRLBUFF[1] = (byte) 0xed;
                    BlutoothSpp.length = 2;
                    state = 3;
                } else if ((head2 == (byte) 0xaa) && (head1 == (byte) 0xe5)) {
                    CTRLBUFF[0] = (byte) 0xaa;
                    CTRLBUFF[1] = (byte) 0xe5;
                    BlutoothSpp.length = 2;
                    state = 5;
                }
            }
            switch (state) {
//              灯
                case 5:
                    CTRLBUFF[BlutoothSpp.length++] = data[i];
                    // Indices 2 to 4 are filled and index 4 must be 0xbb; for example, aa e5 01 02
                    // bb is accepted.
                    if (BlutoothSpp.length >= 5) {
                        state = 0;
                        if ((CTRLBUFF[4] == (byte) 0xbb)) {
                            Message message = new Message();
                            message.what = 100;
                            BleService.RecExHandler.sendMessage(message);
                            Log.i("YYYY", "灯状态");
                        } else {
                            state = 0;
                            Log.i("YYYYYYYYY", "灯状态协议异常");
                        }
                    }
                    break;
//                电压
                case 1:
                    CTRLBUFF[BlutoothSpp.length++] = data[i];
                    // Index 7 is not checked and index 8 must be 0xbb; a frame with a wrong marker
                    // is dropped without sending anything.
                    if (BlutoothSpp.length >= 9) {
                        state = 0;
                        if ((CTRLBUFF[8] == (byte) 0xbb)) {
                            if (CTRLBUFF[2] == 7) {
                                ID[0] = CTRLBUFF[3];
                                ID[1] = CTRLBUFF[4];
                                ID[2] = CTRLBUFF[5];
                                ID[3] = CTRLBUFF[6];
                            }
                            if (CTRLBUFF[2] == 10) {
                                UPH = CTRLBUFF[5];
                                UPM = CTRLBUFF[6];
                            }
                            if (CTRLBUFF[2] == 11) {
                                port = 0;
                                // Big-endian from payload bytes 5 and 6, masked so the high bit
                                // does not sign-extend; for example, 0x1f 0x90 gives 8080.
                                port |= (CTRLBUFF[5] & 0xff);
                                port <<= 8;
                                port |= (CTRLBUFF[6] & 0xff);
                            }
                            if (CTRLBUFF[2] == 12) {
                                ip1 = (short) (CTRLBUFF[3] & 0xff);
                                ip2 = (short) (CTRLBUFF[4] & 0xff);
                                ip3 = (short) (CTRLBUFF[5] & 0xff);
                                ip4 = (short) (CTRLBUFF[6] & 0xff);
                            }
                            // Big-endian int from payload bytes 3 to 6, sent for every command;
                            // for example, 00 00 0c e4 gives 3300.
                            int dian = ((CTRLBUFF[3] & 0xff) << 24) | ((CTRLBUFF[4] & 0xff) << 16) | ((CTRLBUFF[5] & 0xff) << 8)
                                    | ((CTRLBUFF[6] & 0xff));
                            Log.i("YYYY", "电压=" + dian + "code=" + CTRLBUFF[2] + "data=" + CTRLBUFF[3] + "," + CTRLBUFF[4] + "," + CTRLBUFF[5] + "," + CTRLBUFF[6] + ",");
                            sendMessage(CTRLBUFF[2], dian);
                        } else {
                            state = 0;
                            Log.i("YYYYYYYYY", "电压协议异常");
                        }
                    }
                    break;

                case 3:
                    // Stores only the byte after aa ed and returns to idle without dispatching
                    // anything.
                    CTRLBUFF[BlutoothSpp.length++] = data[i];
                    state = 0;
                    break;
                case 4:
                    CTRLBUFF[BlutoothSpp.length++] = data[i];
                    state = 0;
                    break;
            }
            // The current byte becomes head1 on the next pass, so it can begin a new header.
            head4 = head3;
            head3 = head2;
            head2 = head1;
            head1 = headTmp;
        }
    }

    /**
     * Codes 0 to 10 map to 30 to 40 and codes 13 to 33 map to 41 to 61, while 11, 12, 34 to 36 and
     * 80 have their own values. Any other code leaves what at 0, and a code byte above 0x7f
     * arrives negative. The value is boxed as a Long in obj.
     */
    public static void sendMessage(Byte code, long voltages) {
        Message message = new Message();
        switch (code) {
            case 0:
                message.what = 30;
                break;
            case 1:
                message.what = 31;
                break;
            case 2:
                message.what = 32;
                break;
            case 3:
                message.what = 33;
                break;
            case 4:
                message.what = 34;
                break;
            case 5:
                message.what = 35;
                break;
            case 6:
                message.what = 36;
                break;
            case 7:
                message.what = 37;
                break;
            case 8:
                message.what = 38;
                break;
            case 9:
                message.what = 39;
                break;
            case 10:
                message.what = 40;
                break;
            case 11:
                message.what = 63;
                break;
            case 12:
                message.what = 62;
                break;
            case 13:
                message.what = 41;
                break;
            case 14:
                message.what = 42;
                break;
            case 15:
                message.what = 43;
                break;
            case 16:
                message.what = 44;
                break;
            case 17:
                message.what = 45;
                break;
            case 18:
                message.what = 46;
                break;
            case 19:
                message.what = 47;
                break;
            case 20:
                message.what = 48;
                break;
            case 21:
                message.what = 49;
                break;
            case 22:
                message.what = 50;
                break;
            case 23:
                message.what = 51;
                break;
            case 24:
                message.what = 52;
                break;
            case 25:
                message.what = 53;
                break;
            case 26:
                message.what = 54;
                break;
            case 27:
                message.what = 55;
                break;
            case 28:
                message.what = 56;
                break;
            case 29:
                message.what = 57;
                break;
            case 30:
                message.what = 58;
                break;
            case 31:
                message.what = 59;
                break;
            case 32:
                message.what = 60;
                break;
            case 33:
                message.what = 61;
                break;
            case 34:
                message.what = 74;
                break;
            case 35:
                message.what = 76;
                break;
            case 36:
                message.what = 75;
                break;
            case 80:
                message.what = 64;
                break;
        }
        message.obj = voltages;
        MainActivity.handler.sendMessage(message);
    }
}
