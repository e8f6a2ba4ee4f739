/*
 * Drives a fingerprint sensor through SmartPosJni: it builds hex command frames, sends each one,
 * reads its reply, and turns the reply into a Result or a FingerprintListener callback. Public
 * methods pass a command code and parameters to buildCommand, which calls buildFrameWithId and
 * then buildFrame to add the header, length and checksum. Queries run on the caller's thread
 * through sendSync and return a Result. Other commands are queued on the executor through
 * submitAsync and report back only through the listener. The synchronized sendAndReceive sends and
 * receives frame by frame, and handleResponse dispatches on the command byte of the first frame
 * sent. State taken from an outgoing frame (slotIndex, enrollCount) and the image chunk buffer
 * persist in fields between calls.
 */
package fingerprint;

import android.util.Log;

import com.zcs.base.SmartPosJni;
import com.zcs.sdk.DriverManager;
import com.zcs.sdk.fingerprint.FingerprintListener;
import com.zcs.sdk.fingerprint.Result;
import com.zcs.sdk.util.LogUtils;
import com.zcs.sdk.util.PowerHelper;
import com.zcs.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 指纹接口
 *
 */
public class FingerprintDevice {
    /**
     * Set once by getInstance and then shared by all callers.
     */
    public static FingerprintDevice instance;
    /**
     * Assigned only when the first instance is created; later getInstance arguments do not replace
     * it.
     */
    public static SmartPosJni jni;
    /**
     * Receives every asynchronous outcome; while it is null, the notify methods drop results
     * without error.
     */
    public FingerprintListener listener;
    /**
     * Each submitAsync call becomes one task here, and that task runs one whole sendAndReceive
     * batch.
     */
    public final ExecutorService executor;
    /**
     * Per-frame receive wait, multiplied by 1000 to give the millisecond timeout passed to
     * receiveRaw.
     */
    public int timeoutSeconds = 3;
    /**
     * Number of image chunk requests sent by startImageUpload; each reply adds 2304 bytes, so 40
     * chunks give 92160 bytes.
     */
    public int frameCount = 40;
    /**
     * Chunk replies handled since the last startImageUpload, which resets it; reaching frameCount
     * completes the image.
     */
    public int receivedCount = 0;
    /**
     * Hex text of the chunks in arrival order, converted to bytes when the last chunk arrives.
     */
    public StringBuffer imageBuffer = new StringBuffer();
    /**
     * Written from the outgoing 0x73/0x74 frame or from a 0x65/0x75/0x7c reply, and read when
     * later replies report a fingerprint number.
     */
    public int slotIndex = 0;
    /**
     * Count byte of the last 0x73 request; the enrollment progress reports 3 minus this value.
     */
    public int enrollCount = 0;

    public FingerprintDevice() {
        // The executor is taken from DriverManager, so async commands from this device queue where
        // DriverManager's executor runs them.
        this.executor = DriverManager.getInstance().getSingleThreadExecutor();
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists.
     */
    public static FingerprintDevice getInstance(SmartPosJni _jni) {
        if (instance == null) {
            synchronized (FingerprintDevice.class) {
                if (instance == null) {
                    jni = _jni;
                    instance = new FingerprintDevice();
                }
            }
        }
        return instance;
    }

    /**
     * 释放接口
     */
    public void releaseListener() {
        // Queued commands still run, but their results no longer reach any listener.
        this.listener = null;
    }

    /**
     * 关闭指纹设备
     */
    public int closeDevice() {
        return jni.sdkFingerClose();
    }

    /**
     * 下载模板，结果通过 onGetImageFeature 回调
     *
     * @param index 模板序号
     */
    public void downloadTemplate(int index) {
        // The template index is multiplied by 5 in the frame, so index 4 is sent as "14". Response
        // type -1 selects a 500-byte buffer that is trimmed to the last frame.
        String pkg = buildCommand("72" + toHex2(index * 5));
        submitAsync(new String[]{pkg}, -1);
    }

    /**
     * 获取ISO特征，结果通过 onGetImageISOFeature 回调
     *
     * @param index 模板序号
     */
    public void downloadISOFeature(int index) {
        // Same scaling and buffer choice as downloadTemplate; the reply's data goes to
        // onGetImageISOFeature.
        String pkg = buildCommand("62" + toHex2(index * 5));
        submitAsync(new String[]{pkg}, -1);
    }

    /**
     * 查询模板数
     */
    public Result queryTemplateCount() {
        // Blocking call; handleResponse puts the reply's two-byte result in arg1 and sets arg2 to
        // -1.
        return sendSync(new String[]{buildCommand("76")});
    }

    /**
     * 删除模板
     *
     * @param index 模板序号
     */
    public void deleteTemplate(int index) {
        // The reply carries a slot and a total, which reach the listener through notifyAuthResult.
        sendAsync(new String[]{buildCommand("75" + toHex2(index * 5))});
    }

    /**
     * 查询模板序号
     *
     * @param index 模板序号
     */
    public Result queryTemplateIndex(int index) {
        // Unlike the other index commands, the index is not scaled and comes after a zero byte; 3
        // becomes "79" "00" "03".
        return sendSync(new String[]{buildCommand("79" + "00" + toHex2(index))});
    }

    /**
     * 查询当前状态
     */
    public Result queryState() {
        // Only the status byte of the reply is used.
        return sendSync(new String[]{buildCommand("78")});
    }
    /**
     * 清空指纹库，成功后开始上传图像
     *
     */
    public void clearTemplate(int index) {
        // A 0x71 reply with status 0 starts the chunked image upload; any other status reaches the
        // listener as a failed image.
        String pkg = buildCommand("71" + "00" + toHex2(index * 5));
        sendAsync(new String[]{pkg});
    }
    /**
     * 创建模板，进度通过 onEnrollmentProgress 回调
     *
     * @param bufferID        指纹编号
     * @param targetbufferIdA 计数
     * @param targetbufferIdB 模板序号
     */
    public void storeTemplate(int bufferID, int targetbufferIdA, int targetbufferIdB) {
        // After 0x73 the frame holds targetbufferIdB*5, targetbufferIdA and bufferID;
        // sendAndReceive reads them back, bufferID into slotIndex and targetbufferIdA into
        // enrollCount. For example (3, 1, 2) gives "730a0103".
        String pkg = buildCommand("73" + toHex2(targetbufferIdB * 5) + toHex2(targetbufferIdA) + toHex2(bufferID));
        sendAsync(new String[]{pkg});
    }

    /**
     * 验证模板
     *
     * @param targetbufferId 指纹编号
     * @param buffnum        模板序号
     */
    public void searchTemplate(int targetbufferId, int buffnum) {
        // The fingerprint number, sent as byte 10, is stored as slotIndex and returned as arg1 of
        // the authentication result.
        String pkg = buildCommand("74" + toHex2(targetbufferId) + toHex2(buffnum * 5));
        sendAsync(new String[]{pkg});
    }

    /**
     * 采集指纹图像
     */
    public Result captureImage() {
        // Blocking call; the reply's data is decoded as a bitmap into a list of indexes.
        String pkg = buildCommand("1e" + "00");
        return sendSync(new String[]{pkg});
    }

    /**
     * 上传模板
     */
    public void sendUploadTemplate(byte[] isoTemplate) {
        // The null check throws on the caller's thread before anything is queued.
        if (isoTemplate == null) {
            throw new RuntimeException("Error feature data");
        }
        // The command frame and the data frame are sent as one batch; only the reply to the data
        // frame is parsed, under the first frame's code.
        String cmd = buildCommand("65");
        String data = buildCommand(StringUtils.convertBytesToHex(isoTemplate));
        sendAsync(new String[]{cmd, data});
    }

    /**
     * 下传模板
     *
     * @param isoTemplate byte[]
     */
    public void sendEnrollTemplate(byte[] isoTemplate) {
        if (isoTemplate == null) {
            throw new RuntimeException("Error feature data");
        }
        // Same two-frame pattern as sendUploadTemplate, here with code 0x64.
        String cmd = buildCommand("64");
        String data = buildCommand(StringUtils.convertBytesToHex(isoTemplate));
        sendAsync(new String[]{cmd, data});
    }

    /**
     * 下传匹配模板
     *
     * @param isoTemplate byte[]
     */
    public void sendMatchTemplate(byte[] isoTemplate) {
        if (isoTemplate == null) {
            throw new RuntimeException("Error feature data");
        }
        String cmd = buildCommand("7c");
        String data = buildCommand(StringUtils.convertBytesToHex(isoTemplate));
        sendAsync(new String[]{cmd, data});
    }

    /**
     * 下传验证特征
     *
     * @param feature byte[]
     */
    public void sendVerifyTemplate(byte[] feature) {
        if (feature == null) {
            throw new RuntimeException("Error feature data");
        }
        String cmd = buildCommand("7b");
        String data = buildCommand(StringUtils.convertBytesToHex(feature));
        sendAsync(new String[]{cmd, data});
    }

    /**
     * 建立连接
     */
    public int openDevice() {
        // PowerHelper's model check selects the JNI open variant: one takes an explicit device
        // node path, the other takes no argument.
        if (PowerHelper.isZ91()) {
            return jni.sdkFingerOpenNew("/dev/arafp0");
        } else {
            return jni.sdkFingerOpen();
        }
    }

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    /**
     * The argument is ignored; the listener is always cleared.
     */
    public void resetListener(FingerprintListener listener) {
        this.listener = null;
    }

    public void setTimeoutSeconds(int sec) {
        this.timeoutSeconds = sec;
    }

    public int sendRaw(byte[] output, int length) {

        return jni.sdkFingerSend(output, length);
    }

    public int receiveRaw(byte[] buffer, int length, int timeout) {
        return jni.sdkFingerRecv(buffer, length, timeout);
    }

    /**
     * Response type 0 uses a 20-byte receive buffer. Because sendAndReceive is synchronized, this
     * call waits behind any exchange already running.
     */
    private Result sendSync(String[] pkg) {
        return this.sendWithMode(pkg, 0);
    }

    // 图像数据分包请求
    private String buildPacket(String chunk) {
        // A chunk request is command 0x0a, byte 0x04, then the chunk number; chunk 3 gives
        // "0a0403".
        return this.buildCommand(toHex2(10) + "04" + chunk);
    }

    private String buildCommand(String hex) {
        // Every frame, including template data frames, uses packet type "01".
        return this.buildFrameWithId("01", hex);
    }

    private void sendAsync(String[] pkg) {
        this.submitAsync(pkg, 0);
    }

    public void notifyAuthResult(Result result) {
        // Reading the field once means a concurrent release cannot null it between the check and
        // the call.
        FingerprintListener listener = this.listener;
        if (listener != null) {
            // Error 0 is success; arg1 and arg2 carry the slot and value that handleResponse
            // placed in them.
            if (result.error == 0) {
                listener.onAuthenticationSucceeded(result.arg1, result.arg2);
            } else {
                listener.onAuthenticationFailed(result.error);
            }
        }

    }

    private void notifyEnrollmentProgress(int fingerprintId, int count, int error) {
        FingerprintListener listener = this.listener;
        if (listener != null) {
            listener.onEnrollmentProgress(fingerprintId, count, error);
        }

    }

    public void notifyFeatureReceived(int error, byte[] feature) {
        FingerprintListener listener = this.listener;
        if (listener != null) {
            listener.onGetImageFeature(error, feature);
        }

    }

    public void notifyImageComplete(int error, byte[] image) {
        FingerprintListener listener = this.listener;
        if (listener != null) {
            listener.onGetImageComplete(error, image);
        }

    }

    public void notifyImageISOFeature(int error, byte[] feature) {
        FingerprintListener listener = this.listener;
        if (listener != null) {
            listener.onGetImageISOFeature(error, feature);
        }

    }

    /**
     * resultLen is the receive return value, so a negative value is returned unchanged. A reply of
     * 22 hex characters or fewer gives 1.
     */
    private int parseStatusCode(int resultLen, String orignData) {
        if (resultLen < 0) {
            return resultLen;
        } else if (orignData != null && orignData.length() > 22) {
            // The confirmation byte is byte 9, which is right after the 2-byte length field.
            String ack = orignData.substring(18, 20);
            return Integer.parseInt(ack, 16);
        } else {
            return 1;
        }
    }

    private int parseResultCode(String orignData) {
        if (orignData != null && orignData.length() > 22) {
            String resultStr = orignData.substring(20, 24);
            return Integer.parseInt(resultStr, 16);
        } else {
            return 0;
        }
    }

    private String parseFeature(String orignData) {
        if (orignData != null && orignData.length() > 22) {
            // The length field (chars 14-17) counts the status, the data and the 2 checksum bytes, so
            // the data after the status (char 20) is 3 bytes less. For example, length 0x0005 yields
            // 4 hex chars.
            int doubleDataLen = (Integer.parseInt(orignData.substring(14, 18), 16) - 3) * 2;
            return orignData.substring(20, doubleDataLen + 20);
        } else {
            return null;
        }
    }

    private List parseFeatureIndexes(String orignData) {
        List indexList = new ArrayList();
        byte[] buffer = StringUtils.convertHexToBytes(parseFeature(orignData));
        if (buffer != null) {
            int i = 0;

            for (int len = buffer.length; i < len; ++i) {

                // Bit j of byte i maps to index 8*i+j. For example, byte 1 = 0x05 gives 8 and 10.
                for (int j = 0; j < 8; ++j) {
                    if (((buffer[i] >> j) & 1) == 1) {
                        int index = 8 * i + j;
                        indexList.add(index);
                    }
                }
            }
        }
        return indexList;
    }

    /**
     * Requires more than 24 characters, so a reply that ends right after the two value bytes gives
     * 0.
     */
    private int parseResultValue(String orignData) {
        if (orignData != null && orignData.length() > 24) {
            String resultStr = orignData.substring(20, 24);
            return Integer.parseInt(resultStr, 16);
        } else {
            return 0;
        }
    }

    /**
     * -1 marks a missing reply, and callers then store it in slotIndex.
     */
    private int parseSlotIndex(String orignData) {
        if (orignData != null && orignData.length() > 22) {
            String resultStr = orignData.substring(20, 24);
            return Integer.parseInt(resultStr, 16);
        } else {
            return -1;
        }
    }

    /**
     * Reads the second two-byte value after the status, at bytes 12-13.
     */
    private int parseTotalField(String orignData) {
        if (orignData != null && orignData.length() > 22) {
            String resultStr = orignData.substring(24, 28);
            return Integer.parseInt(resultStr, 16);
        } else {
            return 0;
        }
    }

    /**
     * Finds the last frame header and returns the byte count up to that frame's end: the length
     * field's byte offset, plus 2, plus the length value. A header at 0 with length 0x0003 gives 7
     * + 2 + 3 = 12.
     */
    private int getResponseLength(byte[] rcv) {
        String resultStr = StringUtils.convertBytesToHex(rcv);
        String pattern = "ef01ffffffff";
        if (resultStr.contains(pattern)) {
            int index = resultStr.lastIndexOf(pattern);
            String pkgLen = resultStr.substring(index + 14, index + 18);
            int packageLen = Integer.parseInt(pkgLen, 16);
            return (index + 14) / 2 + 2 + packageLen;
        } else {
            return 0;
        }
    }

    /**
     * Clearing the buffer and count first keeps chunks from an earlier upload out of the new
     * image.
     */
    private void startImageUpload() {
        this.imageBuffer.setLength(0);
        this.receivedCount = 0;
        String[] commands = new String[this.frameCount];

        for (int i = 0; i < this.frameCount; ++i) {
            commands[i] = this.buildPacket(toHex2(i));
        }

        // Type 1 selects the 2350-byte buffer that one chunk reply needs.
        this.submitAsync(commands, 1);
    }

    public static Result dispatchSend(FingerprintDevice device, String[] pkg, int responseType) {
        return device.sendAndReceive(pkg, responseType);
    }

    private String buildFrameWithId(String id, String cmd) {
        return this.buildFrame("ffffffff", id, cmd);
    }

    /**
     * The Result of the task is discarded, so the outcome of an async command is seen only through
     * listener callbacks.
     */
    private void submitAsync(final String[] pkg, final int responseType) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                FingerprintDevice.dispatchSend(FingerprintDevice.this, pkg, responseType);
            }
        });
    }

    /**
     * Pads to two hex digits for 0-255; 15 gives "0f" and 20 gives "14".
     */
    private String toHex2(int i) {
        String strHex = "0";
        if (i < 16) {
            strHex = strHex + Integer.toHexString(i);
        } else {
            strHex = Integer.toHexString(i);
        }
        return strHex;
    }

    /**
     * Pads to four hex digits, so 3 gives "0003".
     */
    private String toHex4(int i) {
        String strHex = Integer.toHexString(i);
        int len = strHex.length();
        StringBuilder sb = new StringBuilder();
        if (len > 4) {
            return strHex.substring(0, 4);
        }
        for (int j = 0; j < 4 - len; j++) {
            sb.append("0");
        }
        sb.append(strHex);

        return sb.toString();
    }

    private Result sendWithMode(String[] pkg, int responseType) {
        return this.sendAndReceive(pkg, responseType);
    }

    // One exchange at a time: the executor's tasks and a caller's queries share the sensor and fields.
    private final synchronized Result sendAndReceive(String[] pkgs, final int type) {

        int iRet = 0;
        // Returned unchanged if no reply is handled or an exception occurs before one is.
        Result resultErr = new Result(25, (byte[]) null);
        byte[] receiveBuffer = null;
        StringBuffer strReceivedata = new StringBuffer();

        try {
            int resultLen;
            byte currentType = 0;
            int count = 0;
            byte[] send = null;

            // Buffer size follows the response type: 2350 bytes for image chunks, 20 for sync
            // queries, 500 for anything else.
            if (type == 1) {
                receiveBuffer = new byte[2350];
            } else if (type == 0) {
                receiveBuffer = new byte[20];
            } else {
                receiveBuffer = new byte[500];
            }

            int total = pkgs.length;

            for (int index = 0; index < total; ++index) {
                String pkg = pkgs[index];
                ++count;
                LogUtils.d("Fingerprint", "Fingerprint send cmd => " + pkg);
                send = StringUtils.convertHexToBytes(pkg);
                // Only the first frame of a batch sets the command type, so data frames that
                // follow are parsed under their command's code.
                if (count == 1) {
                    currentType = send[9];
                    // 115 is 0x73 (create template) and 116 below is 0x74 (search); their
                    // parameters are kept for the reply handler.
                    if (currentType == 115) {
                        this.slotIndex = send[12];
                        this.enrollCount = send[11];
                    }
                    if (currentType == 116) {
                        this.slotIndex = send[10];
                    }
                }
                iRet = this.sendRaw(send, send.length);
                LogUtils.d("Fingerprint", "Fingerprint send iRet = " + iRet);

                strReceivedata.setLength(0);
                iRet = this.receiveRaw(receiveBuffer, receiveBuffer.length, this.timeoutSeconds * 1000);
                LogUtils.d("Fingerprint", "Fingerprint recv iRet[" + count + "] = " + iRet);
                LogUtils.d("Fingerprint", "Fingerprint recv <= " + StringUtils.convertBytesToHex(receiveBuffer));
                // On a failed or empty receive, the reply string stays empty and parsers fall back
                // to their defaults.
                if (iRet > 0) {
                    resultLen = receiveBuffer.length;
                    // Only the 500-byte buffer is trimmed; the smaller buffers are converted
                    // whole, including trailing bytes.
                    if (resultLen == 500) { // 取有效数据长度
                        resultLen = getResponseLength(receiveBuffer);
                    }
                    byte[] reply = new byte[resultLen];
                    System.arraycopy(receiveBuffer, 0, reply, 0, reply.length);
                    strReceivedata.append(StringUtils.convertBytesToHex(reply));
                }

                // Every image chunk reply is handled as it arrives; for other commands only the
                // reply to the last frame counts.
                if (currentType == 10) {
                    resultErr = this.handleResponse(iRet, currentType, strReceivedata.toString());
                } else if (count == pkgs.length) {
                    resultErr = this.handleResponse(iRet, currentType, strReceivedata.toString());
                }
            }
        } catch (Exception e) {
            // Any exception ends the batch, so no further chunks or frames are sent.
            e.printStackTrace();
            Log.e("Fingerprint", "Send data fail: " + e.getMessage());
            if (type == 1) {
                // A chunk that failed ends the image upload: the listener hears of it.
                this.notifyImageComplete(resultErr.error, null);
            }
        }

        return resultErr;
    }

    /**
     * A command code not listed below yields the Result(25) created here.
     */
    private Result handleResponse(int resultLen, byte type, String orignData) {
        byte[] responseByte = new byte[0];
        List responseList;
        Result result = new Result(25);
        int error;
        byte[] feature;
        switch (type) {

            // No slot applies here, so arg1 is -1 and arg2 holds the two-byte result value.
            case 0x64:
            case 0x7b: {
                error = this.parseStatusCode(resultLen, orignData);
                int resultValue = this.parseResultValue(orignData);
                result = new Result(error, -1, resultValue, responseByte);
                this.notifyAuthResult(result);
                break;
            }
            case 0x65:
            case 0x75:
            case 0x7c: {
                // The slot from the reply replaces the one captured from the request.
                this.slotIndex = this.parseSlotIndex(orignData);
                error = this.parseStatusCode(resultLen, orignData);
                int totalValue = this.parseTotalField(orignData);
                result = new Result(error, this.slotIndex, totalValue, responseByte);
                this.notifyAuthResult(result);
                break;
            }
            // The slot is the fingerprint number taken from the 0x74 request before sending.
            case 0x74: {
                error = this.parseStatusCode(resultLen, orignData);
                int resultValue = this.parseResultValue(orignData);
                result = new Result(error, this.slotIndex, resultValue, responseByte);
                this.notifyAuthResult(result);
                break;
            }
            case 0x1e: {
                error = this.parseStatusCode(resultLen, orignData);
                responseList = this.parseFeatureIndexes(orignData);
                result = new Result(error, responseList);
                break;
            }
            case 0x62: {
                error = this.parseStatusCode(resultLen, orignData);
                // The data is everything after the status byte of the last frame, with the
                // checksum removed.
                feature = StringUtils.convertHexToBytes(this.extractData(orignData));
                result = new Result(error, feature);
                this.notifyImageISOFeature(error, feature);
                break;
            }
            case 0x76: {
                error = this.parseStatusCode(resultLen, orignData);
                int resultCode = this.parseResultCode(orignData);
                result = new Result(error, resultCode, -1, responseByte);
                break;
            }
            case 0x72: {
                error = this.parseStatusCode(resultLen, orignData);
                feature = StringUtils.convertHexToBytes(this.extractData(orignData));
                result = new Result(error, feature);
                this.notifyFeatureReceived(error, feature);
                break;
            }
            // On success the upload is queued on the executor; because this method holds the lock,
            // it cannot start before the current exchange ends.
            case 0x71: {
                error = this.parseStatusCode(resultLen, orignData);
                if (error == 0) {
                    this.startImageUpload();
                } else {
                    this.notifyImageComplete(error, null);
                }

                result = new Result(error);
                break;
            }
            case 0x78:
            case 0x79: {
                error = this.parseStatusCode(resultLen, orignData);
                result = new Result(error);
                break;
            }
            case 0x0a: {
                // 图像数据分包，收齐后回调完整图像
                ++this.receivedCount;
                // Takes 4608 hex characters (2304 bytes) from byte 9 on. A shorter reply throws
                // here, and the catch in sendAndReceive reports the failed image.
                String frame = orignData.substring(18, 4626);
                LogUtils.d("Fingerprint", "fpCount: " + this.receivedCount);
                if (this.receivedCount == this.frameCount) {
                    this.imageBuffer.append(frame);
                    byte[] completeImage = StringUtils.convertHexToBytes(this.imageBuffer.toString());
                    result = new Result(0, completeImage);
                    this.notifyImageComplete(0, completeImage);
                } else {
                    this.imageBuffer.append(frame);
                }
                break;
            }
            case 0x73: {
                error = this.parseStatusCode(resultLen, orignData);
                // Progress counts down from 3; an enrollCount of 1 reports 2.
                result = new Result(error, this.slotIndex, 3 - this.enrollCount, responseByte);
                this.notifyEnrollmentProgress(this.slotIndex, 3 - this.enrollCount, error);
                break;
            }
        }

        return result;
    }

    /**
     * Returns null when no frame header is found, and the caller converts that null.
     */
    private String extractData(String orignData) {
        String pattern = "ef01ffffffff";
        if (orignData.contains(pattern)) {
            int index = orignData.lastIndexOf(pattern);
            // Skips the 18-char header, type and length and the status byte, and drops the 4-char
            // checksum, so only the data remains.
            return orignData.substring(index + 20, orignData.length() - 4);
        } else {
            return null;
        }
    }

    /**
     * The frame is "ef01", the system id, the packet type, the length, the content, then the
     * checksum. Content "76" gives "ef01ffffffff01000376007a".
     */
    private String buildFrame(String systemId, String packetType, String content) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ef01").append(systemId).append(packetType);
        // The length counts the content bytes plus the 2 checksum bytes; "76" gives 1 + 2 = 3.
        String lengthHex = this.toHex4(content.length() / 2 + 2);
        buffer.append(lengthHex).append(content).append(this.computeChecksum(packetType, lengthHex, content));
        return buffer.toString();
    }


    /**
     * Adds the packet type, length and content byte by byte; for "01", "0003", "76" the sum is
     * 0x7a.
     */
    private String computeChecksum(String packetType, String lengthHex, String content) {
        String sum = packetType + lengthHex + content;
        int tmp = 0;

        for (int i = 0; i < sum.length(); i += 2) {
            tmp += Integer.parseInt(sum.substring(i, i + 2), 16);
        }

        String val = Integer.toHexString(tmp);
        int len = val.length();
        StringBuilder sb = new StringBuilder();

        // Left-pads with zeros to four hex digits, so 0x7a becomes "007a".
        for (int j = 0; j < 4 - len; ++j) {
            sb.append("0");
        }

        sb.append(val);
        return sb.toString();
    }
}
