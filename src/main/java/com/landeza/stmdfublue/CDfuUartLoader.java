/*
 * Runs the host side of a serial bootloader exchange with a target microcontroller, so that its
 * flash can be erased, written, compared, downloaded, blank-checked and read/write protection
 * changed. The singleton first receives a byte stream pair from init, either by opening a device
 * path or by taking a serial service's streams. Each public operation then starts one worker
 * thread, and the thread's makeTask drives the command protocol in CTaskThread: a command byte and
 * its complement, XOR-checksummed frames, and one-byte ACK/NACK replies read with a silence
 * timeout. Threads report start, stages, progress, log lines, timeouts and the final result as
 * broadcast Intents through CGeneral.context. The singleton's streams, chip id, protocol version
 * and mCpuDevice, along with the static sPageInfo, outlive each task, so every task reconnects and
 * rereads what it needs.
 */
package com.landeza.stmdfublue;

import android.content.Intent;
import android.os.SystemClock;

import com.landeza.firmwarelib.CFirmwareData;
import com.landeza.firmwarelib.CMemPage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * One instance holds the streams and the device facts. The inner thread classes are non-static, so
 * they read and write these fields directly rather than taking them as parameters.
 */
public class CDfuUartLoader {
    // broadcast actions
    public final static String ACTION_START = "com.landeza.stmdfublue.CADAPTER_START";
    /**
     * Sent by postTask after makeTask returns. It carries the task id, caption, result (0 for
     * success, 1 for failure in every shown task), finish message and error message.
     */
    public final static String ACTION_FINISH = "com.landeza.stmdfublue.CADAPTER_FINISH";
    /**
     * Sent by updateStage. It carries the stage name, the current stage number, the total stage
     * count and the progress maximum for that stage.
     */
    public final static String ACTION_SET_STAGE = "com.landeza.stmdfublue.CADAPTER_SET_STAGE";
    /**
     * updateProgress and updateProgressMax both use this action but attach only one of the two
     * progress extras, so a receiver must check which extra is present.
     */
    public final static String ACTION_PROGRESS = "com.landeza.stmdfublue.CADAPTER_PROGRESS";
    /**
     * Sent only when the message level is at or below mActiveLogLevel.
     */
    public final static String ACTION_LOG_STR = "com.landeza.stmdfublue.CADAPTER_LOG_STR";
    /**
     * startTimeout attaches EXTRA_SECONDS, while stopTimeout sends the same action with no extra.
     * The missing extra is the only thing that marks a stop.
     */
    public final static String ACTION_TIMEOUT = "com.landeza.stmdfublue.CADAPTER_TIMEOUT";

    // keys for intent extra data
    // for ACTION_START and ACTION_FINISH
    public final static String EXTRA_TASK_ID = "taskid";
    // for ACTION_FINISH
    public final static String EXTRA_RESULT = "result";
    public final static String EXTRA_FINISH_MESSAGE = "finishmsg";
    public final static String EXTRA_ERROR_MESSAGE = "errormsg";
    public final static String EXTRA_SHOW_FINISH_MESSAGE = "showfinishmsg";
    // for ACTION_SET_STAGE and ACTION_PROGRESS
    public final static String EXTRA_STAGE_NAME = "stagename";
    public final static String EXTRA_STAGE_NUMBER = "stagenumber";
    public final static String EXTRA_STAGE_CURRENT = "stagecurrent";
    public final static String EXTRA_STAGE_PROGRESS_POS = "stageprogresspos";
    public final static String EXTRA_STAGE_PROGRESS_MAX = "stageprogressmax";
    // for ACTION_LOG_STR
    public final static String EXTRA_LOG_STR = "logstr";
    // for ACTION_TIMEOUT
    public final static String EXTRA_SECONDS = "seconds";
    // for ACTION_FINISH
    public final static String EXTRA_TASK_CAPTION = "taskcaption";

    // task ids
    public static int TASK_ID_INIT = 1;
    /**
     * mId is set from these values in task constructors. Threads that never assign it broadcast 0
     * as their id.
     */
    public static int TASK_ID_ERASE = 2;
    public static int TASK_ID_WRITE = 3;
    public static int TASK_ID_REMOVE_READOUT_PROTECTION = 4;
    public static int TASK_ID_REMOVE_WRITE_PROTECTION = 5;
    public static int TASK_ID_SET_READOUT_PROTECTION = 6;

    // log levels
    protected static final int LOG_LEVEL_ALWAYS = 0;
    /**
     * A message is emitted when its level is less than or equal to mActiveLogLevel. Lower numbers
     * are therefore more important, and LOG_LEVEL_ALWAYS passes at every setting.
     */
    protected static final int LOG_LEVEL_GENERAL = 1;
    protected static final int LOG_LEVEL_STEP_INFO = 2;
    /**
     * At this level sendData and getNextBytes also dump up to 16 bytes of each frame, which adds a
     * string format per byte on the transfer path.
     */
    protected static final int LOG_LEVEL_DATA = 3;

    /**
     * First byte sent by connect. The reply may be ACK, or NACK when the target is already
     * accepting commands; connect accepts either.
     */
    private static final byte INIT_CON = 0x7F;

    /**
     * Block size for blank-check and download reads, and the page size for loading a file to
     * write. 256 is also the largest length the single length byte of READ and WRITE can express,
     * since it is sent as len - 1 (256 becomes 0xFF).
     */
    private static final int DEF_MEM_PAGE_SIZE = 256;


    // BootLoader Commands
    private static final byte COMMAND_GET = 0x00; // gets bootloader command list and version
    /**
     * Every command goes out through sendCommand as this byte followed by its bitwise complement.
     */
    private static final byte COMMAND_GET_VER_ROPS = 0x01; // gets bootloader version and read protection status
    private static final byte COMMAND_GET_ID = 0x02; // gets device ID
    private static final byte COMMAND_SET_SPEED = 0x03; // sets baud rate
    private static final byte COMMAND_READ = 0x11; // reads memory
    private static final byte COMMAND_GO = 0x21; // executes firmware
    private static final byte COMMAND_WRITE = 0x31; // writes memory
    private static final byte COMMAND_ERASE = 0x43; // erase all or single sector
    private static final byte COMMAND_ERASE_EXT = 0x44; // erase all of extended erase
    private static final byte COMMAND_WRITE_PROTECT = 0x63; // enables write protection
    private static final byte COMMAND_WRITE_TEMP_UNPROTECT = 0x71; // disables write protection
    private static final byte COMMAND_READOUT_PROTECT = (byte) 0x82; // enables read protection
    private static final byte COMMAND_READOUT_TEMP_UNPROTECT = (byte) 0x91; // disables read protection
    /**
     * Sent by unsetReadoutProtect with no check against the GET reply.
     */
    private static final byte COMMAND_READOUT_PERM_UNPROTECT = (byte) 0x92;
    /**
     * Sent by unsetWriteProtection, but only when the GET reply listed this code
     * (CCommandEnabled.commandWriteUnprotect).
     */
    private static final byte COMMAND_WRITE_PERM_UNPROTECT = 0x73;

    /**
     * waitACK returns true only for this byte. getAckData also uses it as the terminator of a
     * multi-byte reply.
     */
    private static final byte ACK_VALUE = 0x79;
    private static final byte NACK_VALUE = 0x1F;
    /**
     * Created by getInstance on first use. It lives as long as the process, so every field below
     * carries over from one task to the next.
     */
    private static CDfuUartLoader sCDfuUartLoader = null;

    /**
     * Public and unsynchronized. It is read by every logging path in the worker threads, so a
     * change made from another thread takes effect at the next log call.
     */
    public int mActiveLogLevel = LOG_LEVEL_GENERAL;

    protected OutputStream mOutputStream;
    protected InputStream mInputStream;
    /**
     * Null when the loader was initialized from a device path. checkSerialConnection then treats
     * the link as always connected.
     */
    protected ISerialService mSerialService;
    /**
     * Written by init(String) and by connect on exception, and exposed through getErrorStr. A
     * later success does not clear it.
     */
    private String mErrorStr = "";
    private String mPortPath = "";
    /**
     * One byte from the GET_VER_ROPS reply. connect logs the high nibble as major and the low
     * nibble as minor, so 0x31 prints as "3.1".
     */
    private byte mProtocolVersion = 0;
    /**
     * Set by getID. It is 0 before any connect and after a failed GET_ID, and getFlashSize and
     * getFlashSizeDefault branch on it.
     */
    private int mChipId = 0x00;

    /**
     * Used only by the outer one-argument logStr. The worker threads log through ACTION_LOG_STR
     * broadcasts instead.
     */
    private CLogger.IOnLogStr mOnLogStr;
    /**
     * Rebuilt by fillPageInfo. eraseAllPages and CWriteFlashThread fill this field but read counts
     * and pages through CPageInfo.get(), so they depend on both naming the same object.
     */
    protected static CPageInfo sPageInfo = CPageInfo.get();

    /**
     * Refers to the most recently started task, and only that thread is reached by breakOperation.
     */
    private CBaseThread mTaskThread;
    /**
     * Filled by mCpuDevice.init(mChipId, 0) on each successful GET_ID. Series, FlashType,
     * OptionBytesAddress, RegAdr_FLASH_SIZE, FlashPageSize and the dual-bank flags all come from
     * it and steer the protocol choices below.
     */
    private CCpuDevice mCpuDevice = new CCpuDevice();

    /**
     * Lazily creates the instance. The private constructor makes this the only way to obtain one.
     */
    public static CDfuUartLoader getInstance() {
        if (sCDfuUartLoader == null) {
            sCDfuUartLoader = new CDfuUartLoader();
        }
        return sCDfuUartLoader;
    }

    private CDfuUartLoader() {
    }

    private void logStr(String str) {
        if (mOnLogStr != null) {
            mOnLogStr.onLogStr(str);
        }
    }

    public void setOnLogStr(CLogger.IOnLogStr onLogStr) {
        mOnLogStr = onLogStr;
    }

    /**
     * Opens two independent streams on the same path, one for writing and one for reading. On any
     * exception it stores the message for getErrorStr and returns false.
     */
    public boolean init(String comPortPath) {
        boolean isInited = false;
        try {
            mOutputStream = new FileOutputStream(comPortPath);
            mInputStream = new FileInputStream(comPortPath);
            isInited = true;
        } catch (Exception e) {
            mErrorStr = e.getMessage();
        }
        return isInited;
    }

    /**
     * Takes both streams from the service and keeps the service so that checkSerialConnection can
     * ask isConnected. It returns true in every case.
     */
    public boolean init(ISerialService serialService) {
        mSerialService = serialService;
        mOutputStream = mSerialService.getOutputStream();
        mInputStream = mSerialService.getInputStream();

        return true;
    }

    /**
     * This method and the seven like it below build a new thread, store it in mTaskThread and
     * return at once. The outcome arrives only through the broadcasts, and nothing here waits for
     * or stops a task already running.
     */
    public void downloadFromFlashToFile(CFirmwarePack fwPackForDownload) {
        mTaskThread = new CDownloadThread(fwPackForDownload);
        mTaskThread.start();
    }

    public void writeFileToFlash(CFirmwarePack fwPack) {
        mTaskThread = new CWriteFlashThread(fwPack);
        mTaskThread.start();
    }

    public void erase() {
        mTaskThread = new CEraseThread();
        mTaskThread.start();
    }

    public void checkForBlank() {
        mTaskThread = new CCheckBlankThread();
        mTaskThread.start();
    }

    public void removeReadoutProtection() {
        mTaskThread = new CRemoveReadoutProtectionThread();
        mTaskThread.start();
    }

    public void removeWriteProtection() {
        mTaskThread = new CRemoveWriteProtectionThread();
        mTaskThread.start();
    }

    public void setReadoutProtection() {
        mTaskThread = new CSetReadoutProtectionThread();
        mTaskThread.start();
    }

    public void compare(CFirmwarePack fwPack) {
        mTaskThread = new CCompareThread(fwPack);
        mTaskThread.start();
    }

    /**
     * Sets the thread's break flag only. Tasks notice it at their checkForBreaking calls, which
     * sit between pages in the blank-check, compare, download and write loops; erase and
     * protection tasks never check it.
     */
    public void breakOperation() {
        if (mTaskThread != null) {
            mTaskThread.breakOperation();
        }

    }

    public String getErrorStr() {
        return mErrorStr;
    }

    /**
     * Returns the last value read by getID, which is 0 before a connect or after a failed GET_ID.
     */
    public int getChipID() {
        return mChipId;
    }

    private void delay(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {

        }
    }

    public byte getProtocolVersion() {
        return mProtocolVersion;
    }


    ///////////////////////////////////////////////////////////////////
    // Inner classes

    class CTaskStage {
        /**
         * Total number of stages, set by each task before its first NextStage.
         */
        public int Max;
        /**
         * Starts at 0, so the first NextStage makes it 1 and the stage counter runs 1..Max.
         */
        public int No = 0;
        public String StageName;
        /**
         * Progress-bar maximum for the current stage, sent by updateStage as
         * EXTRA_STAGE_PROGRESS_MAX.
         */
        public int ScrollMax;

        /**
         * Advances the counter and replaces the name and progress maximum. The UI sees the change
         * only after updateStage is called.
         */
        public void NextStage(String stageName, int scrollMax) {
            ++No;
            StageName = stageName;
            ScrollMax = scrollMax;
        }

        /**
         * Changes the progress maximum without advancing the stage. The write thread uses it once
         * it knows whether a mass or page erase follows.
         */
        public void setScrollMax(int scrollMax) {
            ScrollMax = scrollMax;
        }
    }

    /**
     * Collects the data bytes of a reply that opens with ACK and closes with ACK, in arrival
     * order. length counts the bytes collected.
     */
    private class CAckData {
        public byte[] data;
        public int length;
        private boolean mIsAck;

        public CAckData(int len) {
            data = new byte[len];
            reset();
        }

        public void reset() {
            length = 0;
            mIsAck = false;
        }

        public void setAck() {
            mIsAck = true;
        }

        public boolean isAck() {
            return mIsAck;
        }

        /**
         * Appends at length and advances it. The array size fixed in the constructor (256 in
         * CTaskThread) bounds how many bytes one reply can hold.
         */
        public void pushByte(byte val) {
            data[length++] = val;
        }
    }

    /**
     * Records which optional erase and unprotect commands the target listed in its GET reply.
     * Every other code in that list is ignored.
     */
    private class CCommandEnabled {
        public boolean commandErase;
        public boolean commandEraseExtended;
        public boolean commandWriteUnprotect;

        public CCommandEnabled() {
            reset();
        }

        public void reset() {
            commandErase = false;
            commandEraseExtended = false;
            commandWriteUnprotect = false;
        }

        /**
         * Sets one flag per recognized command code. Flags are never cleared after construction,
         * and each task thread owns a fresh instance, so they reflect the GET replies seen in the
         * current task.
         */
        public void setCommand(byte command) {
            switch (command) {
                case COMMAND_ERASE:
                    commandErase = true;
                    break;

                case COMMAND_ERASE_EXT:
                    commandEraseExtended = true;
                    break;

                case COMMAND_WRITE_PERM_UNPROTECT:
                    commandWriteUnprotect = true;
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Template for every task. run broadcasts ACTION_START, calls makeTask and stores its return
     * value, then broadcasts ACTION_FINISH with that result and the finish and error strings.
     */
    private class CBaseThread extends Thread {
        protected String mFinishMessage = "";
        protected String mErrorString = "";
        private int mResult;
        protected String mTaskCaption = "TaskCaption";

        @Override
        public void run() {
            // Thread.run on a thread created without a Runnable does nothing, so this call has no
            // effect on the sequence that follows.
            super.run();
            preTask();
            mResult = makeTask();
            postTask();
        }

        /**
         * Default body returning success. Several subclasses call super.makeTask() first, which is
         * harmless because this does nothing.
         */
        public int makeTask() {
            return 0;
        }

        public void preTask() {
            Intent resultIntent = new Intent(ACTION_START);
            resultIntent.putExtra(EXTRA_TASK_ID, mId);
            CGeneral.context.sendBroadcast(resultIntent);
        }

        public void postTask() {
            Intent resultIntent = new Intent(ACTION_FINISH);
            resultIntent.putExtra(EXTRA_TASK_ID, mId);
            resultIntent.putExtra(EXTRA_TASK_CAPTION, mTaskCaption);
            resultIntent.putExtra(EXTRA_RESULT, mResult);
            resultIntent.putExtra(EXTRA_FINISH_MESSAGE, mFinishMessage);
            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, mErrorString);

            CGeneral.context.sendBroadcast(resultIntent);
        }

        protected void logStr(String str, int level) {
            if (level <= mActiveLogLevel) {
                Intent resultIntent = new Intent(ACTION_LOG_STR);
                resultIntent.putExtra(EXTRA_LOG_STR, str);
                CGeneral.context.sendBroadcast(resultIntent);
            }
        }

        protected void logError(String str) {
            logStr("ERROR! " + str, LOG_LEVEL_ALWAYS);
        }

        /**
         * Publishes the whole CTaskStage snapshot, so NextStage or setScrollMax changes stay
         * invisible until this is called.
         */
        protected void updateStage(CTaskStage stage) {
            Intent resultIntent = new Intent(ACTION_SET_STAGE);
            resultIntent.putExtra(EXTRA_STAGE_NAME, stage.StageName);
            resultIntent.putExtra(EXTRA_STAGE_CURRENT, stage.No);
            resultIntent.putExtra(EXTRA_STAGE_NUMBER, stage.Max);
            resultIntent.putExtra(EXTRA_STAGE_PROGRESS_MAX, stage.ScrollMax);
            CGeneral.context.sendBroadcast(resultIntent);

        }

        protected void updateProgress(int pos) {
            Intent resultIntent = new Intent(ACTION_PROGRESS);
            resultIntent.putExtra(EXTRA_STAGE_PROGRESS_POS, pos);
            CGeneral.context.sendBroadcast(resultIntent);
        }

        protected void updateProgressMax(int max) {
            Intent resultIntent = new Intent(ACTION_PROGRESS);
            resultIntent.putExtra(EXTRA_STAGE_PROGRESS_MAX, max);
            CGeneral.context.sendBroadcast(resultIntent);
        }

        protected void clearFinishMessage() {
            mFinishMessage = "";
        }

        /**
         * Stores the text for EXTRA_ERROR_MESSAGE in ACTION_FINISH and also logs it at
         * LOG_LEVEL_GENERAL.
         */
        protected void setErrorString(String s) {
            mErrorString = s;
            logStr(s, LOG_LEVEL_GENERAL);
        }

        /**
         * Runs on the caller's thread through the outer breakOperation. That is why mIsBreaked is
         * volatile: the worker must see the write.
         */
        public void breakOperation() {
            logStr("break operation", LOG_LEVEL_GENERAL);
            mIsBreaked = true;
        }

        /**
         * On a pending break it also replaces mFinishMessage with the break text. Callers then
         * leave their loop and return 1.
         */
        protected boolean checkForBreaking() {
            if (mIsBreaked) {
                mFinishMessage = CGeneral.getResString(R.string.str_result_break_operation);
                logStr(mFinishMessage, LOG_LEVEL_GENERAL);
            }
            return mIsBreaked;
        }

        protected volatile boolean mIsBreaked = false;

        /**
         * Set by subclass constructors before start, and read by preTask and postTask on the
         * worker thread.
         */
        protected int mId = 0;

        /**
         * The value is computed by the caller; eraseMassEx passes mWaitByteTime / 1000, for
         * example 16000 / 1000 = 16 seconds.
         */
        public void startTimeout(int seconds) {
            Intent resultIntent = new Intent(ACTION_TIMEOUT);
            resultIntent.putExtra(EXTRA_SECONDS, seconds);
            CGeneral.context.sendBroadcast(resultIntent);
        }

        public void stopTimeout() {
            Intent resultIntent = new Intent(ACTION_TIMEOUT);
            CGeneral.context.sendBroadcast(resultIntent);
        }

        protected boolean mIsBreakSupported = false;
    }

    /**
     * Implements the bootloader wire protocol shared by all tasks. It covers framing, checksums,
     * ACK waiting, timed reads, and device-specific handling of flash size, protection and page
     * layout.
     */
    private class CTaskThread extends CBaseThread {
        /**
         * Address of the latest readMemBlock call, kept only so checkReadNACK can name it.
         */
        private int mReadAddress;
        protected boolean mShowFinishMessage = false;
        /**
         * Set by waitACK on any NACK and cleared only at the start of readMemBlock. A later
         * isReadNACK check therefore reports any NACK since the last read began, not only one from
         * that read.
         */
        private boolean mIsReadNACK = false;
        /**
         * Flash size in bytes, cached by getFlashSize and getFlashSizeDefault. 0 means not yet
         * known, and each new thread starts at 0.
         */
        protected int mFlashSize = 0;
        /**
         * Used only as a progress-bar maximum for erase stages.
         */
        protected int mFlashEraseWaitSecond = 5;
        /**
         * These three are the longest silence in milliseconds that getNextBytes accepts between
         * bytes, not a limit on the whole transfer.
         */
        protected static final int WAIT_BYTE_TIME_DEFAULT = 500;
        protected static final int WAIT_BYTE_TIME_FLASH_WRITE = 1000;
        protected static final int WAIT_BYTE_TIME_FLASH_ERASE = 5000;
        protected int mWaitByteTime = WAIT_BYTE_TIME_DEFAULT;
        protected CTaskStage mStage = new CTaskStage();
        /**
         * Receives single-byte replies. connect inspects mGetBuf[0] right after waitACK, so it
         * holds the last byte that waitACK saw.
         */
        private byte[] mGetBuf = new byte[256];
        /**
         * Every outgoing frame is built here and overwritten by the next send. Each method
         * therefore fills it directly before its own sendData call.
         */
        private byte[] mSendBuf = new byte[2048];
        /**
         * Shared by get, getVersion and getID. Each call resets it, so its contents are valid only
         * until the next of these commands.
         */
        private CAckData mAckData = new CAckData(256);
        private CCommandEnabled mCommand = new CCommandEnabled();
        private int mOptionBytesAddress;

        private void clearReadNACK(int readAddress) {
            mIsReadNACK = false;
            mReadAddress = readAddress;
        }

        private void setReadNACK() {
            mIsReadNACK = true;
        }

        private boolean isReadNACK() {
            return mIsReadNACK;
        }

        /**
         * Only composes and logs the failure message. Callers use it after a failed readMemBlock,
         * when mReadAddress holds the block that failed.
         */
        protected void checkReadNACK() {
            if (isReadNACK()) { // Unable to read memory
                mFinishMessage = String.format("Failed to read memory by address 0x%1$08X.\nNACK is got", mReadAddress);
                logStr(mFinishMessage, LOG_LEVEL_GENERAL);
            }
        }

        /**
         * The result is true when no serial service was given. On a lost link it sets the finish
         * message that postTask reports.
         */
        protected boolean checkSerialConnection() {
            logStr("checkSerialConnection", LOG_LEVEL_GENERAL);
            boolean connected = mSerialService == null || mSerialService.isConnected();
            if (!connected) {
                mFinishMessage = CGeneral.getResString(R.string.str_result_lost_connection);
                logStr(mFinishMessage, LOG_LEVEL_GENERAL);
            }

            return connected;
        }

        /**
         * Sends READ and waits for ACK. It then sends the address in four bytes plus their XOR and
         * waits for ACK, then sends the length byte (len - 1) with its complement and waits for
         * ACK. Finally it reads exactly len bytes. It returns false at the first missing ACK or
         * short read, and isReadNACK then tells whether the target refused rather than went
         * silent.
         */
        protected boolean readMemBlock(int address, byte[] buf, int len) {

            // Clears any older NACK so that isReadNACK after this call refers to this read.
            clearReadNACK(address);

            sendCommand(COMMAND_READ);
            if (!waitACK()) {
                return false;
            }

            // The address goes into mSendBuf[0..3] through CTools.setDWORDToBytesHf, and
            // setCheckSum adds their XOR as byte 4.
            CTools.setDWORDToBytesHf(mSendBuf, 0, address);
            setCheckSum(mSendBuf, 4);
            sendData(mSendBuf, 5);
            if (!waitACK()) {
                return false;
            }

            // For len 256 this sends 0xFF then 0x00, and for len 4 it sends 0x03 then 0xFC. len
            // must lie in 1..256 for the single byte to hold len - 1.
            mSendBuf[0] = (byte) (len - 1);
            mSendBuf[1] = (byte) (mSendBuf[0] ^ 0xFF);
            sendData(mSendBuf, 2);
            if (!waitACK()) {
                return false;
            }

            // A short count means the gap between bytes exceeded mWaitByteTime.
            int readLen = getNextBytes(buf, 0, len);
            if (readLen != len) {
                return false;
            }

            return true;
        }

        /**
         * Reads four bytes and assembles them with CTools.getDWORDFromBytes. On a failed read it
         * returns -1, which getFlashSize treats as the failure marker.
         */
        protected int readMemDWORD(int address) {
            int memVal = -1;
            byte[] buf = new byte[4];
            if (readMemBlock(address, buf, 4)) {
                memVal = CTools.getDWORDFromBytes(buf, 0);
            }

            return memVal;
        }

        /**
         * Sends a zero byte up to count times, waiting up to mWaitByteTime for one reply each
         * time. It stops with true at the first NACK. connect uses this to detect a target that
         * already left the init phase.
         */
        private boolean tryGetNACK(int count) {
            boolean result = false;
            mSendBuf[0] = 0;
            for (int i = 0; i < count; ++i) {
                sendData(mSendBuf, 1);
                int len = getNextBytes(mGetBuf, 0, 1);
                if (len == 1) {
                    if (mGetBuf[0] == NACK_VALUE) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Reads one byte. It returns true only for ACK; a NACK also raises the read-NACK flag, and
         * any other byte is just logged.
         */
        private boolean waitACK() {
            logStr("  waitACK", LOG_LEVEL_DATA);
            byte val;
            boolean result = false;
            int len = getNextBytes(mGetBuf, 0, 1);
            if (len == 1) { // data got
                val = mGetBuf[0];
                if (val == ACK_VALUE) {
                    result = true;
                } else if (val == NACK_VALUE) {
                    logStr("  NACK is got", LOG_LEVEL_DATA);
                    setReadNACK();
                } else {
                    logStr(String.format("  got byte is %1$02X", val), LOG_LEVEL_DATA);
                }
            } else {
                logStr("  no data is got", LOG_LEVEL_DATA);
                // Overwrites the buffer after a timeout so that connect's check of mGetBuf[0]
                // cannot see a NACK left over from an earlier reply.
                mGetBuf[0] = (byte) 0xFF;
            }

            return result;
        }

        /**
         * Stores the XOR of buf[0..len-1] at buf[len], so buf needs len + 1 bytes. For the bytes
         * 08 00 00 00 the checksum is 0x08.
         */
        private void setCheckSum(byte[] buf, int len) {
            byte checkSum = 0;
            for (int i = 0; i < len; ++i) {
                checkSum ^= buf[i];
            }
            buf[len] = checkSum;
        }

        /**
         * Writes and flushes at once. An exception is only logged, so a failed send shows up to
         * the caller as the missing ACK that follows.
         */
        private void sendData(byte[] buf, int len) {
            try {
                mOutputStream.write(buf, 0, len);
                mOutputStream.flush();
                if (mActiveLogLevel >= LOG_LEVEL_DATA) {
                    String logStr = "SendData (" + Integer.toString(len) + ")";
                    for (int i = 0; i < Math.min(len, 16); ++i) {
                        logStr = logStr + String.format(" %1$02X", buf[i]);
                    }
                    logStr(logStr, LOG_LEVEL_DATA);
                }
            } catch (Exception e) {
                logStr("sendData exception: " + e.getMessage(), LOG_LEVEL_GENERAL);
            }
        }

        /**
         * Waits for the opening ACK, then collects bytes until a closing ACK or a timeout. It
         * returns true only when the closing ACK arrived. get skips data[0], getVersion uses only
         * data[0], and getID reads starting at data[1].
         */
        private boolean getAckData(CAckData ackData) {
            ackData.reset();
            if (!waitACK()) {
                return false;
            }
            byte val;
            byte[] buf = new byte[4];
            boolean result = false;
            while (true) {
                int len = getNextBytes(buf, 0, 1);
                if (len == 1) { // data got
                    val = buf[0];
                    if (val == ACK_VALUE) {
                        result = true;
                        break;
                    }
                    ackData.pushByte(val);
                } else {
                    break;
                }
            }

            return result;
        }

        private void resetWaitByteTime() {
            mWaitByteTime = WAIT_BYTE_TIME_DEFAULT;
        }

        private void setWaitByteTimeFlashWrite() {
            mWaitByteTime = WAIT_BYTE_TIME_FLASH_WRITE;
        }

        private void setWaitByteTimeFlashErase() {
            if (mCpuDevice.Series == 5) {
                mWaitByteTime = 16000;
            } else {
                mWaitByteTime = WAIT_BYTE_TIME_FLASH_ERASE;
            }
        }

        /**
         * Polls available() and reads whatever is there, up to the bytes still needed. The timer
         * restarts after every read, so only silence longer than mWaitByteTime ends the loop. With
         * a 500 ms limit, 256 bytes arriving in four 64-byte bursts 100 ms apart are all read. The
         * count read so far is returned, including after an exception.
         */
        private int getNextBytes(byte[] buf, int offset, int lenMax) {
            long timer = SystemClock.elapsedRealtime();
            int wholeLen = 0;
            try {
                int lenLeft = lenMax;
                while (lenLeft > 0) {
                    int lenAvailable = mInputStream.available();
                    if (lenAvailable > 0) {
                        int lenRead = mInputStream.read(buf, offset + wholeLen, Math.min(lenAvailable, lenLeft));
                        lenLeft -= lenRead;
                        wholeLen += lenRead;
                        timer = SystemClock.elapsedRealtime();
                    } else {
                        long lastTime = SystemClock.elapsedRealtime();
                        if (lastTime - timer >= mWaitByteTime) {
                            break;
                        }
                        // Sleeps zero milliseconds, so the loop keeps polling until data arrives
                        // or the gap limit passes.
                        SystemClock.sleep(0);
                    }
                }
                if (mActiveLogLevel >= LOG_LEVEL_DATA) {
                    String logStr = "ReadData " + Integer.toString(wholeLen) + "(" + Integer.toString(lenMax) + ")";
                    for (int i = 0; i < Math.min(wholeLen, 16); ++i) {
                        logStr = logStr + String.format(" %1$02X ", buf[i]);
                    }
                    logStr(logStr, LOG_LEVEL_DATA);
                }
            } catch (Exception e) {
                logStr("getNextBytes exception: " + e.getMessage(), LOG_LEVEL_GENERAL);
            }

            return wholeLen;
        }

        /**
         * Drops whatever is already waiting in the input stream, so that a stray byte from an
         * earlier exchange is not taken as the ACK for the next command.
         */
        private void clearInputStream() {
            int lenAvailable = 0;
            try {
                lenAvailable = mInputStream.available();
                if (lenAvailable > 0) {
                    logStr("clearInputStream. len = " + Integer.toString(lenAvailable), LOG_LEVEL_DATA);
                    byte[] buf = new byte[lenAvailable];
                    mInputStream.read(buf, 0, lenAvailable);
                }
            } catch (Exception e) {
                logStr("sendData exception: " + e.getMessage(), LOG_LEVEL_GENERAL);
            }
        }

        /**
         * Clears pending input, then sends the command and its complement; for example READ 0x11
         * goes out as 11 EE.
         */
        private void sendCommand(byte val) {
            clearInputStream();
            mSendBuf[0] = val;
            mSendBuf[1] = (byte) (val ^ 0xFF);
            sendData(mSendBuf, 2);
        }

        /**
         * Sends the init byte and waits 10 ms. It continues on ACK, on a NACK already read, or on
         * a NACK from up to four probe bytes. GET must then succeed, because it fills mCommand.
         * Failures of the version and ID requests are tolerated, and the method still returns
         * true.
         */
        private boolean connect() {
            clearInputStream();
            boolean result = false;
            try {
                logStr("initialize", LOG_LEVEL_GENERAL);

                mSendBuf[0] = INIT_CON;
                sendData(mSendBuf, 1);
                Thread.sleep(10);
                if (!waitACK()) {
                    logStr("ACK is not got.\nMay be cpu is initialized already\ncheck for NACK", LOG_LEVEL_GENERAL);
                    // waitACK leaves the reply byte in mGetBuf[0], so a NACK here needs no further
                    // probing.
                    if (mGetBuf[0] != NACK_VALUE) {
                        if (!tryGetNACK(4)) {
                            return false;
                        }
                    }
                }
                if (!get()) {
                    return false;
                }

                // Only logs the version. A failed request leaves mProtocolVersion at its earlier
                // value.
                if (getVersion()) {
                    logStr(String.format("bootloader version %1$d.%2$d", mProtocolVersion >> 4, mProtocolVersion & 0x0F), LOG_LEVEL_GENERAL);
                }

                // mCpuDevice is re-initialized only when the ID is read. After a failed GET_ID it
                // keeps whatever an earlier connect set on this singleton.
                if (getID()) {
                    mCpuDevice.init(mChipId, 0);
                }

                result = true;
            } catch (Exception e) {
                mErrorStr = e.getMessage();
            }

            return result;
        }

        /**
         * Uses only the first data byte of the reply. Any further bytes stay in mAckData until the
         * next reset.
         */
        private boolean getVersion() {
            sendCommand(COMMAND_GET_VER_ROPS);
            if (!getAckData(mAckData)) {
                return false;
            }
            mProtocolVersion = mAckData.data[0]; // get only one byte

            return true;
        }

        /**
         * Adds the user-facing finish message on failure; connect itself sets none.
         */
        public boolean connectToCpu() {

            logStr("connecting with cpu", LOG_LEVEL_GENERAL);
            boolean connected = connect();

            if (!connected) {
                logError("Cannot connect to target CPU");
                mFinishMessage = CGeneral.getResString(R.string.str_result_cannot_connect);
            }

            return connected;
        }

        /**
         * Marks as available each command code listed after the first data byte of the GET reply.
         */
        public boolean get() {
            sendCommand(COMMAND_GET);
            if (!getAckData(mAckData)) {
                return false;
            }

            for (int i = 1; i < mAckData.length; i++) {
                mCommand.setCommand(mAckData.data[i]);
            }

            return true;
        }

        public boolean getID() {
            mChipId = 0;
            sendCommand(COMMAND_GET_ID);
            if (!getAckData(mAckData)) {
                return false;
            }

            // The 16-bit ID is read starting at data[1]. mChipId stays 0 when the command fails;
            // connect() then skips CCpuDevice.init.
            mChipId = CTools.getUWordFromBytesHf(mAckData.data, 1);
            logStr(String.format("CPU ID: 0x%1$04X ", mChipId), LOG_LEVEL_GENERAL);

            return true;
        }


        /**
         * GO and its address frame each need an ACK. The target's behaviour after the second ACK
         * is not awaited.
         */
        public boolean go(int addr) {
            logStr(String.format("Go to address: 0x%1$08X ", addr), LOG_LEVEL_GENERAL);

            sendCommand(COMMAND_GO);
            if (!waitACK()) {
                return false;
            }

            CTools.setDWORDToBytesHf(mSendBuf, 0, addr);
            setCheckSum(mSendBuf, 4);
            sendData(mSendBuf, 5);
            if (!waitACK()) {
                return false;
            }

            return true;
        }

        /**
         * Fallback table keyed by mCpuDevice.Series and mChipId, defaulting to 512 KB. For Series
         * 7 with id 0x417 it gives 64 KB, stored as 65536 bytes. It caches the result in
         * mFlashSize through the assignment on the return line.
         */
        protected int getFlashSizeDefault() {
            int flashSizeKb = 512;
            if (mCpuDevice.Series == 5) {
                switch (mChipId) {
                    case 0x423:
                        flashSizeKb = 256;
                        break;

                }
            } else if (mCpuDevice.Series == 7) {
                switch (mChipId) {
                    case 0x447:
                        flashSizeKb = 192;
                        break;

                    case 0x417:
                        flashSizeKb = 64;
                        break;

                    case 0x425:
                        flashSizeKb = 32;
                        break;

                    case 0x457:
                        flashSizeKb = 16;
                        break;
                }
            } else if (mCpuDevice.Series == 8) {
                switch (mChipId) {
                    case 0x427:
                        flashSizeKb = 256;
                        break;

                    case 0x416:
                    case 0x429:
                        flashSizeKb = 128;
                        break;

                    case 0x436:
                        flashSizeKb = 384;
                        break;
                }
            }
            logStr("Flash size: " + Integer.toString(flashSizeKb) + " KBytes", LOG_LEVEL_GENERAL);

            return mFlashSize = flashSizeKb * 1024;
        }

        /**
         * Returns the cached size when known. Otherwise it reads the size register named by
         * mCpuDevice, adjusts the value per chip id, and records it in both mFlashSize and
         * mCpuDevice.
         */
        protected int getFlashSize() {
            if (mFlashSize > 0) {
                return mFlashSize;
            }

            logStr("Flash size getting", LOG_LEVEL_GENERAL);
            int flashSizeReg = readMemDWORD(mCpuDevice.RegAdr_FLASH_SIZE);
            // A NACK or a failed read of the size register falls back to the per-chip table. One
            // more reply byte is read and discarded first.
            if (isReadNACK() || flashSizeReg == -1) {
                // Reads one more byte with waitACK and discards it, as the fallback path requires
                // before the table lookup.
                waitACK();
                int flashSize = getFlashSizeDefault();
                mCpuDevice.setFlashSize(flashSize);
                return flashSize;
            }

            // When bit 1 of the register address is set, the 16-bit size is taken from the upper
            // half of the word read; otherwise it comes from the lower half. A word of 0x00400000
            // then gives 0x0040.
            if ((mCpuDevice.RegAdr_FLASH_SIZE & 2) > 0) {
                flashSizeReg >>= 16;
            }
            flashSizeReg &= 0xFFFF;
            // Chip-specific overrides. 0x416 is always 128 KB, and 0x427 is 128 KB when the
            // register reads 0. 0x429 uses only the low byte, and ids whose low 12 bits are 0x436
            // are 384 KB when the register is 0 and 256 KB otherwise.
            if ((mChipId == 0x416) || ((mChipId == 0x427) && (flashSizeReg == 0))) {
                mFlashSize = 128 * 1024;
            } else if (mChipId == 0x429) {
                // For a register value of 0x0140 only 0x40 is kept, so the size is 64 KB (65536
                // bytes).
                mFlashSize = (flashSizeReg & 0xFF) * 1024;
            } else if ((mChipId & 0xFFF) == 0x436) {
                if (flashSizeReg == 0) {
                    mFlashSize = 384 * 1024;
                } else {
                    mFlashSize = 256 * 1024;
                }
            } else {
                // Register value is in KB, e.g. 0x0040 = 64 gives 65536 bytes.
                mFlashSize = flashSizeReg * 1024;
            }
            logStr("Flash size: " + Integer.toString(mFlashSize / 1024) + " KBytes", LOG_LEVEL_GENERAL);
            mCpuDevice.setFlashSize(mFlashSize);

            return mFlashSize;
        }

        /**
         * Returns true when the target is treated as read-protected, including when the
         * option-byte read is refused with NACK. It returns false when mCpuDevice has no
         * option-byte address or the flash type is not handled.
         */
        protected boolean checkReadProtection() {
            logStr("Check read protection", LOG_LEVEL_GENERAL);
            int optionBytesAddress = mCpuDevice.OptionBytesAddress;
            if (optionBytesAddress == 0) {
                logStr("Exit without checking", LOG_LEVEL_GENERAL);
                return false;
            }

            // A timed-out read yields -1, whose low byte 0xFF does not match the unprotected value
            // below, so it also counts as protected.
            int opBytes = readMemDWORD(optionBytesAddress);
            if (isReadNACK()) {
                logStr("NACK is got", LOG_LEVEL_GENERAL);
                return true;
            }
            // Series 2 counts as unprotected only when the low byte is 0xA5. The flash types below
            // compare against 0xAA instead.
            if (mCpuDevice.Series == 2) {
                opBytes &= 0xFF;
                if (opBytes != 0xA5) {
                    return true;
                }
                return false;
            }

            switch (mCpuDevice.FlashType) {
                case 1:
                    opBytes &= 0xFF;
                    if (opBytes != 0xAA) {
                        return true;
                    }
                    return false;

                case 2:
                case 4:
                    opBytes &= 0xFF;
                    if (opBytes != 0xAA) {
                        return true;
                    }
                    return false;

                case 3:
                    // Flash type 3 keeps the value in bits 8..15; a word of 0x0000AA00 gives 0xAA
                    // and counts as unprotected.
                    opBytes >>= 8;
                    opBytes &= 0xFF;
                    if (opBytes != 0xAA) {
                        return true;
                    }
                    return false;
            }

            return false;
        }

        /**
         * Rebuilds the page table and erases every index from 0 to count - 1 in one erasePages
         * call.
         */
        public boolean eraseAllPages() {
            ArrayList<Integer> allPages = new ArrayList<>();
            fillPageInfo();
            int count = CPageInfo.get().getCount();
            for (int i = 0; i < count; ++i) {
                allPages.add(i);
            }

            return erasePages(allPages);
        }

        /**
         * Series 7, 8 and 17 erase page by page over the whole table. Targets listing the extended
         * erase use the 0xFFFF form, and the rest use the plain erase with the 0xFF code.
         */
        public boolean eraseMass() {
            if (mCpuDevice.Series == 7 || mCpuDevice.Series == 8 || mCpuDevice.Series == 17) {
                return eraseAllPages();
            }
            if (mCommand.commandEraseExtended) {
                return eraseMassEx();
            }
            sendCommand(COMMAND_ERASE);
            if (!waitACK()) {
                return false;
            }

            // The count byte 0xFF followed by its complement 0x00 is the whole-memory form of the
            // plain erase in this code.
            mSendBuf[0] = (byte) 0xFF;
            mSendBuf[1] = (byte) 0x00;
            sendData(mSendBuf, 2);
            // The longer wait is set after the frame is sent but before the ACK read, which is the
            // step that lasts while the target erases.
            setWaitByteTimeFlashErase();
            if (!waitACK()) {
                return false;
            }
            resetWaitByteTime();

            return true;
        }

        /**
         * Sends the extended erase and then FF FF with checksum 0x00 (0xFF ^ 0xFF). The UI
         * countdown starts just before waiting for the erase ACK and stops right after it.
         */
        private boolean eraseMassEx() {
            sendCommand(COMMAND_ERASE_EXT);
            if (!waitACK()) {
                return false;
            }

            mSendBuf[0] = (byte) 0xFF; // 0xFFFF
            mSendBuf[1] = (byte) 0xFF;
            setCheckSum(mSendBuf, 2);
            sendData(mSendBuf, 3);
            setWaitByteTimeFlashErase();
            startTimeout(mWaitByteTime / 1000);
            boolean isAck = waitACK();
            stopTimeout();
            resetWaitByteTime();

            return isAck;
        }

        public boolean waitEraseAck(int msecs) {
            return false;
        }

        /**
         * Logs the list, returns true at once for an empty list, and otherwise picks the extended
         * or plain erase by the GET reply. The plain form sends count - 1 and then the low byte of
         * each index, so pages [0, 1, 2] go out as 02 00 01 02 plus checksum 01.
         */
        public boolean erasePages(ArrayList<Integer> pages) {
            String pagesList;
            int pageCount = pages.size();
            pagesList = "erase " + Integer.toString(pageCount) + " flash pages";
            pagesList += "\npages:";
            for (int i = 0; i < pageCount; ++i) {
                pagesList += String.format(" %1$d", pages.get(i));
            }
            logStr(pagesList, LOG_LEVEL_GENERAL);
            // An empty list would send the count 0xFF or 0xFFFF, the mass-erase code.
            if (pageCount == 0) {
                return true;
            }
            if (mCommand.commandEraseExtended) {
                return erasePagesEx(pages);
            }
            sendCommand(COMMAND_ERASE);
            if (!waitACK()) {
                return false;
            }

            pageCount = pages.size();
            mSendBuf[0] = (byte) ((pageCount - 1) & 0xFF);
            int pos = 1;
            for (int i = 0; i < pageCount; ++i) {
                // Only the low 8 bits of each index are sent, so the plain erase can address page
                // indexes 0..255.
                mSendBuf[pos] = (byte) (pages.get(i) & 0xFF);
                pos++;
            }
            setCheckSum(mSendBuf, pageCount + 1);
            sendData(mSendBuf, pageCount + 2);
            setWaitByteTimeFlashErase();
            if (!waitACK()) {
                return false;
            }
            resetWaitByteTime();

            return true;
        }

        /**
         * Each value is a 16-bit word written by CTools.setUWordToBytesHf: count - 1 first, then
         * one word per page index. Two pages mean 6 bytes checksummed and 7 sent, and the
         * 2048-byte mSendBuf holds at most 1022 indexes (3 + 2 x 1022 = 2047).
         */
        public boolean erasePagesEx(ArrayList<Integer> pages) {
            sendCommand(COMMAND_ERASE_EXT);
            if (!waitACK()) {
                return false;
            }

            int pageCount = pages.size();
            CTools.setUWordToBytesHf(pageCount - 1, mSendBuf, 0);
            int pos = 2;
            for (int i = 0; i < pageCount; ++i) {
                CTools.setUWordToBytesHf(pages.get(i), mSendBuf, pos);
                pos += 2;
            }
            setCheckSum(mSendBuf, 2 + pageCount * 2);
            sendData(mSendBuf, 3 + pageCount * 2);
            setWaitByteTimeFlashErase();
            if (!waitACK()) {
                return false;
            }
            resetWaitByteTime();

            return true;
        }

        /**
         * Expects two ACKs: the first accepts the command, and the second, read with the erase
         * wait, comes once the target has applied the change.
         */
        public boolean setReadoutProtect() {
            sendCommand(COMMAND_READOUT_PROTECT);
            if (!waitACK()) {
                return false;
            }

            setWaitByteTimeFlashErase();
            if (!waitACK()) {
                return false;
            }
            resetWaitByteTime();

            return true;
        }

        /**
         * Refuses with an error log when the GET reply did not list the command. It otherwise
         * follows the same two-ACK pattern as setReadoutProtect.
         */
        public boolean unsetWriteProtection() {
            if (!mCommand.commandWriteUnprotect) {
                logError("write unprotect command is not supported");
                return false;
            }
            sendCommand(COMMAND_WRITE_PERM_UNPROTECT);
            if (!waitACK()) {
                return false;
            }

            setWaitByteTimeFlashErase();
            if (!waitACK()) {
                return false;
            }
            resetWaitByteTime();

            return true;
        }

        /**
         * No GET-list check. CEraseThread treats success here as a finished erase and runs no
         * separate mass erase.
         */
        public boolean unsetReadoutProtect() {
            sendCommand(COMMAND_READOUT_PERM_UNPROTECT);
            if (!waitACK()) {
                return false;
            }

            setWaitByteTimeFlashErase();
            if (!waitACK()) {
                return false;
            }
            resetWaitByteTime();

            return true;
        }

        /**
         * Sends WRITE and the address frame, then one frame of length byte, data and checksum. The
         * length is rounded up to a multiple of 4. Each of the three steps needs an ACK, and the
         * last is read with the longer write wait.
         */
        public boolean loadMemPage(CMemPage memPage) {
            sendCommand(COMMAND_WRITE);
            if (!waitACK()) {
                logStr("no ACK 1", LOG_LEVEL_GENERAL);
                return false;
            }

            CTools.setDWORDToBytesHf(mSendBuf, 0, memPage.Address);
            setCheckSum(mSendBuf, 4);
            sendData(mSendBuf, 5);
            if (!waitACK()) {
                logStr("no ACK 2", LOG_LEVEL_GENERAL);
                return false;
            }

            int len = memPage.Length;
            // Rounds up to a multiple of 4; a page of 13 bytes is sent as 16 with length byte
            // 0x0F. The padding bytes come from memPage.Data, so Data must have room for the
            // rounded length.
            while ((len & 3) != 0) {
                len++;
            }

            mSendBuf[0] = (byte) (len - 1);
            System.arraycopy(memPage.Data, 0, mSendBuf, 1, len);
            // The checksum covers the length byte and all data bytes, so the frame is len + 2
            // bytes long.
            setCheckSum(mSendBuf, len + 1);
            sendData(mSendBuf, len + 2);
            setWaitByteTimeFlashWrite();
            if (!waitACK()) {
                logStr("no ACK 3", LOG_LEVEL_GENERAL);
                return false;
            }
            resetWaitByteTime();

            return true;
        }

        /**
         * ORs the low 16 bits of two consecutive words, so a sector counts as marked when either
         * half sets its bit.
         */
        protected int getWrpL0Value(int address) {
            int val1 = readMemDWORD(address) & 0x0000FFFF;
            address += 4;
            int val2 = readMemDWORD(address) & 0x0000FFFF;

            return val1 | val2;
        }

        /**
         * Resets the shared CWriteProtectionInfo for the current device and, when that device type
         * is supported, marks protected sectors or areas from option words chosen by FlashType.
         * getFlashSize runs first because mCpuDevice is given the flash size before init.
         */
        protected void fillWriteProtectionInfo() {
            int val;
            getFlashSize();
            CWriteProtectionInfo writeProtectionInfo = CWriteProtectionInfo.getInstance();
            writeProtectionInfo.init(mCpuDevice);
            if (!writeProtectionInfo.isSupported()) {
                return;
            }
            switch (mCpuDevice.FlashType) {
                case 1:
                    int val1 = readMemDWORD(0x1FFFF808);
                    int val2 = readMemDWORD(0x1FFFF80C);
                    // Packs byte 0 and byte 2 of each word into one mask; val1 = 0x00FF00FE and
                    // val2 = 0 give 0x0000FFFE.
                    val = ((val1 & 0xFF0000) >> 8) | (val1 & 0xFF)
                            | ((val2 & 0xFF) << 16) | ((val2 & 0xFF0000) << 8);
                    writeProtectionInfo.markProtectedSectors(val, 0);
                    break;

                case 2:
                    int chipId = mCpuDevice.getChipId();
                    // Group 0 always comes from offset 8. Further groups at offsets 16, 24 and 128
                    // are read only for the chip ids listed below.
                    val = getWrpL0Value(mCpuDevice.OptionBytesAddress + 8);
                    writeProtectionInfo.markProtectedSectors(val, 0);
                    if (chipId == 0x427 || chipId == 0x436 || chipId == 0x437 || chipId == 0x447) {
                        val = getWrpL0Value(mCpuDevice.OptionBytesAddress + 16);
                        writeProtectionInfo.markProtectedSectors(val, 1);
                        if (chipId == 0x436 || chipId == 0x437) {
                            val = getWrpL0Value(mCpuDevice.OptionBytesAddress + 24);
                            writeProtectionInfo.markProtectedSectors(val, 2);

                            if (chipId == 0x437) {
                                val = getWrpL0Value(mCpuDevice.OptionBytesAddress + 128);
                                writeProtectionInfo.markProtectedSectors(val, 3);
                            }
                        }
                    }
                    break;

                case 3:
                    val = readMemDWORD(mCpuDevice.OptionBytesAddress + 8);
                    writeProtectionInfo.markProtectedSectors(val, 0);
                    // Dual-bank Series 5 parts keep a second protection word at a fixed address,
                    // which is marked as group 1.
                    if (mCpuDevice.isDualBank && (mCpuDevice.Series == 5)) {
                        val = readMemDWORD(0x1FFEC008);
                        writeProtectionInfo.markProtectedSectors(val, 1);
                    }
                    break;

                case 4:
                case 7:
                    val = readMemDWORD(mCpuDevice.OptionBytesAddress + 24); // 24 - base protected area 0
                    writeProtectionInfo.markProtectedArea(val, 0);
                    val = readMemDWORD(mCpuDevice.OptionBytesAddress + 32); // 32 - base protected area 1
                    writeProtectionInfo.markProtectedArea(val, 1);
                    break;
            }
        }

        /**
         * Rebuilds sPageInfo as a list of (address, size, bank, index) entries starting at
         * 0x08000000. Pages are uniform at mCpuDevice.FlashPageSize except for flash type 3, whose
         * sectors vary in size. getFlashSize must come first because the loop walks up to
         * mFlashSize.
         */
        protected void fillPageInfo() {
            sPageInfo.clear();
            getFlashSize(); // get real flash size
            int pageSize = mCpuDevice.FlashPageSize;
            int bankSize = mFlashSize;
            int bankCount;
            boolean isLargeSectors = false;
            // With dual bank active each bank covers half the flash, so 1 MB yields two banks of
            // 512 KB.
            if (mCpuDevice.isDualBankActive) {  // dual bank mode
                bankSize = mFlashSize >> 1;
                bankCount = 2;
            } else {
                bankCount = 1;
            }

            // Series 6 chooses the large sector layout for id 0x449 always and for 0x451 only in
            // single-bank mode.
            if (mCpuDevice.Series == 6) {
                switch (mCpuDevice.getChipId()) {
                    case 0x449:
                        isLargeSectors = true; // sector 0..3 page size 32K, sector 4 page size 128K, sector 5..11 page size 256K
                        break;

                    case 0x451:
                        isLargeSectors = !mCpuDevice.isDualBankActive; // single bank mode
                        break;
                }
            }

            int startAddress = 0x08000000;
            int addressOffset;
            int pageIndex;
            for (int bankIndex = 0; bankIndex < bankCount; ++bankIndex) {
                // Page indexes restart at 0 in each bank, except for Series 12, whose second bank
                // continues at 256.
                pageIndex = 0;
                if (bankIndex == 1) { // second bank
                    // The second bank normally starts right after the first. Series 13 and 15
                    // override this with fixed start addresses.
                    startAddress += bankSize;
                    if (mCpuDevice.Series == 13) {
                        startAddress = 0x08040000;
                    }
                    if (mCpuDevice.Series == 12) {
                        pageIndex = 256;
                    }
                    if (mCpuDevice.Series == 15) {
                        startAddress = 0x08100000;
                    }
                }
                addressOffset = 0;
                while (addressOffset < bankSize) {
                    // Sectors here differ in size. Standard: 4 x 16K + 64K + 7 x 128K = 1 MB.
                    // Large: 4 x 32K + 128K + 7 x 256K = 2 MB. Indexes beyond 11 keep the last
                    // size, except on dual-bank parts, whose sectors 12..23 repeat 0..11.
                    if (mCpuDevice.FlashType == 3) {
                        int sectorIndex = mCpuDevice.isDualBank ? pageIndex % 12 : pageIndex;
                        // The large layout sizes sectors by pageIndex, not by the dual-bank
                        // sectorIndex.
                        if (isLargeSectors) {
                            if (pageIndex < 4) {
                                pageSize = 32768;  // 32Kb
                            } else if (pageIndex == 4) {
                                pageSize = 131072; // 128Kb
                            } else if (pageIndex < 12) {
                                pageSize = 262144; // 256Kb
                            }
                        } else {
                            if (sectorIndex < 4) {
                                pageSize = 16384;  // 16Kb
                            } else if (sectorIndex == 4) {
                                pageSize = 65536; // 64Kb
                            } else if (sectorIndex < 12) {
                                pageSize = 131072; // 128Kb
                            }
                        }
                    }

                    // Entries are added in ascending address order within each bank, which is the
                    // order the erase and write tasks index them in.
                    sPageInfo.addPage(startAddress + addressOffset, pageSize, bankIndex, pageIndex);
                    addressOffset += pageSize;
                    ++pageIndex;
                }
            }
        }

    }  // CTaskThread

    /**
     * Erases the whole flash. A read-protected target is handled by removing readout protection,
     * and enabled write protection is removed before a mass erase.
     */
    private class CEraseThread extends CTaskThread {
        public CEraseThread() {
            super();
            mId = TASK_ID_ERASE;
        }

        @Override
        public int makeTask() {
            super.makeTask();
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_erase);
            logStr("Start erase", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;
            mStage.Max = 2;
            mStage.NextStage("Connecting to CPU", 1);
            updateStage(mStage);

            if (!connectToCpu()) {
                return 1;
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), mFlashEraseWaitSecond);
            updateStage(mStage);

            // On a read-protected target this path alone decides the result; unsetReadoutProtect's
            // outcome is returned without running eraseMass.
            if (checkReadProtection()) {
                logStr("readout protection removing and mass erasing", LOG_LEVEL_GENERAL);
                if (unsetReadoutProtect()) {
                    return 0;
                }

                return 1;
            }

            // The call below fills this shared object, so it must run before isSupported and
            // isProtectedSectorsEnabled are read.
            CWriteProtectionInfo writeProtectionInfo = CWriteProtectionInfo.getInstance();
            fillWriteProtectionInfo();
            if (writeProtectionInfo.isSupported()) {
                logStr("check write protection", LOG_LEVEL_GENERAL);
                if (writeProtectionInfo.isProtectedSectorsEnabled()) { // write protection is set
                    logStr("write protection is enabled. try to remove it.", LOG_LEVEL_GENERAL);
                    if (unsetWriteProtection()) {  // write protection removed
                        logStr("success", LOG_LEVEL_GENERAL);
                        // Waits 50 ms before reconnecting, because the target must be contacted
                        // again after the unprotect. If the unprotect fails, the mass erase is
                        // still tried.
                        SystemClock.sleep(50); // sleep 50 milliseconds
                        if (!connectToCpu()) {
                            return 1;
                        }
                    }
                }

            }

            logStr("\nmass erasing", LOG_LEVEL_GENERAL);
            if (!eraseMass()) {
                logError("erasing is failed");
                return 1;
            }

            return 0;
        }
    }

    /**
     * Reads the whole flash in 256-byte blocks and fails at the first byte that differs from the
     * blank value. mId is never set, so this task broadcasts 0.
     */
    private class CCheckBlankThread extends CTaskThread {
        private CCheckBlankThread() {
            super();
        }

        @Override
        public int makeTask() {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_check_blank);
            logStr("Start check for blank", LOG_LEVEL_GENERAL);
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            if (!connectToCpu()) {
                return 1;
            }

            // A protected target cannot be read, so the task stops before any block read.
            if (checkReadProtection()) {
                setErrorString("Read out protection is set");
                return 1;
            }

            getFlashSize();
            final int memPageSize = DEF_MEM_PAGE_SIZE;
            int memAddress = 0x08000000;
            byte blankedValue = 0;
            boolean isError = false;
            // 64 KB of flash makes 65536 / 256 = 256 blocks. Any remainder below one block is not
            // read.
            int pagesCount = mFlashSize / memPageSize;

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), pagesCount);
            updateStage(mStage);

            int wordAddress;
            byte memPageData[] = new byte[memPageSize];
            boolean isFirstPageChecked = false;
            for (int pageIndex = 0; pageIndex < pagesCount; ++pageIndex) {
                if (checkForBreaking()) {
                    isError = true;
                    break;
                }
                if (!readMemBlock(memAddress, memPageData, memPageSize)) {
                    checkSerialConnection();
                    isError = true;  // communication error
                    break;
                }

                // blank value is taken from the first byte of the first page
                if (!isFirstPageChecked) {
                    isFirstPageChecked = true;
                    // The blank value becomes 0xFF when the very first byte is 0xFF and stays 0x00
                    // otherwise, so both fill patterns are accepted.
                    if (memPageData[0] == (byte) 0xFF) {
                        blankedValue = (byte) 0xFF;
                    }
                }
                for (int i = 0; i < memPageSize; ++i) {
                    if (memPageData[i] != blankedValue) { // difference found
                        // Reports the whole aligned word: a mismatch at i = 6 gives offset 2, word
                        // address memAddress + 4, and bytes 4..7.
                        int byteOffset = i % 4;
                        wordAddress = memAddress + (i - byteOffset);
                        mFinishMessage = CGeneral.getResString(R.string.str_result_check_blank_failed) + String.format(" 0x%1$08X\n", wordAddress);
                        String valStr = "";
                        for (int j = i - byteOffset; j < (i - byteOffset + 4); ++j) {
                            valStr += String.format(" 0x%1$02X", memPageData[j]);
                        }
                        mFinishMessage += "in flash: " + valStr + "\n";
                        logStr(mFinishMessage, LOG_LEVEL_GENERAL);

                        isError = true;
                        break;
                    }
                }

                if (isError) {
                    break;
                }
                memAddress += memPageSize;
                updateProgress(pageIndex);
            }

            mShowFinishMessage = true;
            if (isError) {
                return 1;
            }
            mFinishMessage = CGeneral.getResString(R.string.str_result_check_blank_good);
            return 0;
        }
    }

    /**
     * Removes readout protection even when the check finds none set; that case only produces a
     * warning.
     */
    private class CRemoveReadoutProtectionThread extends CTaskThread {
        public CRemoveReadoutProtectionThread() {
            super();
            mId = TASK_ID_REMOVE_READOUT_PROTECTION;
        }

        @Override
        public int makeTask() {
            super.makeTask();
            mTaskCaption = CGeneral.getResString(R.string.task_cap_remove_readout_protect);
            logStr("Start removing readout protection", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;
            mStage.Max = 2;
            mStage.NextStage("Connecting to CPU", 1);
            updateStage(mStage);

            if (!connectToCpu()) {
                return 1;
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_remove_readout_protection), 1);
            updateStage(mStage);

            if (!checkReadProtection()) {
                logStr("WARNING! Readout protection is not set", LOG_LEVEL_GENERAL);
            }
            logStr("remove readout protection", LOG_LEVEL_GENERAL);
            if (!unsetReadoutProtect()) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * The protection info is filled only for the warning; unsetWriteProtection runs either way and
     * fails if GET did not list the command.
     */
    private class CRemoveWriteProtectionThread extends CTaskThread {
        public CRemoveWriteProtectionThread() {
            super();
            mId = TASK_ID_REMOVE_WRITE_PROTECTION;
        }

        @Override
        public int makeTask() {
            super.makeTask();
            mTaskCaption = CGeneral.getResString(R.string.task_cap_remove_write_protect);
            logStr("Start removing write protection", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;
            mStage.Max = 2;
            mStage.NextStage("Connecting to CPU", 1);
            updateStage(mStage);

            if (!connectToCpu()) {
                return 1;
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_remove_write_protection), 1);
            updateStage(mStage);

            CWriteProtectionInfo writeProtectionInfo = CWriteProtectionInfo.getInstance();
            fillWriteProtectionInfo();
            if (writeProtectionInfo.isSupported()) {
                logStr("check write protection", LOG_LEVEL_GENERAL);
                if (!writeProtectionInfo.isProtectedSectorsEnabled()) {
                    logStr("WARNING! Write protection is not set", LOG_LEVEL_GENERAL);
                }
            }
            logStr("remove write protection", LOG_LEVEL_GENERAL);
            if (!unsetWriteProtection()) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Sets readout protection after a connect, with no prior check of the current state.
     */
    private class CSetReadoutProtectionThread extends CTaskThread {
        public CSetReadoutProtectionThread() {
            super();
            mId = TASK_ID_SET_READOUT_PROTECTION;
        }

        @Override
        public int makeTask() {
            super.makeTask();
            mTaskCaption = CGeneral.getResString(R.string.task_cap_set_readout_protect);
            logStr("Start setting readout protection", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;
            mStage.Max = 2;
            mStage.NextStage("Connecting to CPU", 1);
            updateStage(mStage);

            if (!connectToCpu()) {
                return 1;
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection), 1);
            updateStage(mStage);

            logStr("set readout protection", LOG_LEVEL_GENERAL);
            if (!setReadoutProtect()) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Base for the tasks that use a firmware file. Each subclass sets mMemPageSize before calling
     * loadDataFromFile, which passes it to the CFirmwarePack before loading.
     */
    private class CFirmwareThread extends CTaskThread {
        protected CFirmwarePack mFile;
        protected CFirmwareData mFwData;
        protected int mMemPageSize = 2048;

        private CFirmwareThread() {
            super();
        }

        /**
         * The page size must be set before loading; CFirmwarePack.ERROR_CODE_NO_FILE,
         * ERROR_CODE_FILE_CORRUPTED and ERROR_CODE_FILE_EMPTY select the message, and other codes
         * add no detail.
         */
        protected boolean loadDataFromFile() {
            // Must precede loadData so that the pages come out at the chosen size.
            mFile.setMemPageSize(mMemPageSize);
            mFwData = mFile.loadData();
            if (mFwData == null) { // error of loading
                String errorStr = CGeneral.getResString(R.string.str_error_opening_file_failed) + "\n";
                errorStr += mFile.mFileName + "\n";
                int errorCode = mFile.getLastErrorCode();
                switch (errorCode) {
                    case CFirmwarePack.ERROR_CODE_NO_FILE:
                        errorStr += CGeneral.getResString(R.string.str_error_no_file);
                        break;

                    case CFirmwarePack.ERROR_CODE_FILE_CORRUPTED:
                        errorStr += CGeneral.getResString(R.string.str_error_file_corrupted);
                        break;

                    case CFirmwarePack.ERROR_CODE_FILE_EMPTY:
                        errorStr += CGeneral.getResString(R.string.str_error_file_empty);
                        break;
                }

                setErrorString(errorStr);
                return false;
            }

            return true;
        }

    }

    /**
     * Loads the file in 64-byte pages and compares each page with the target flash at the page's
     * own address. It fails at the first differing byte, reporting the word that holds it.
     * Connection and protection are checked before the file is loaded.
     */
    private class CCompareThread extends CFirmwareThread {
        public CCompareThread(CFirmwarePack file) {
            super();
            mFile = file;
        }

        @Override
        public int makeTask() {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_compare);
            logStr("Start compare", LOG_LEVEL_GENERAL);

            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            if (!connectToCpu()) {
                return 1;
            }

            if (checkReadProtection()) {
                setErrorString("Read out protection is set");
                return 1;
            }

            // memPageData below is sized from this value, and readMemBlock writes memPage.Length
            // bytes into it. The comparison therefore relies on loadData honouring this page size.
            mMemPageSize = 64;
            if (!loadDataFromFile()) {
                return 1;
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), mFwData.getPageCount());
            updateStage(mStage);

            byte memPageData[] = new byte[mMemPageSize];

            boolean isError = false;
            int pageCount = mFwData.getPageCount();
            for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
                if (checkForBreaking()) {
                    isError = true;
                    break;
                }
                // Progress is reported before the page is read, so the last value sent is
                // pageCount - 1.
                updateProgress(pageIndex);

                CMemPage memPage = mFwData.getPage(pageIndex);
                if (!readMemBlock(memPage.Address, memPageData, memPage.Length)) {
                    checkSerialConnection();
                    checkReadNACK();
                    isError = true;  // communication error
                    break;
                }
                // main part
                for (int i = 0; i < memPage.Length; ++i) {
                    if (memPageData[i] != memPage.Data[i]) { // difference found
                        // Same word reporting as the blank check: a mismatch at i = 9 shows file
                        // and flash bytes 8..11 at memPage.Address + 8.
                        int byteOffset = i % 4;
                        int wordAddress = memPage.Address + (i - byteOffset);
                        mFinishMessage = CGeneral.getResString(R.string.str_result_compare_failed) + String.format(" 0x%1$08X\n", wordAddress);
                        String fileValStr = "";
                        String memValStr = "";
                        for (int j = i - byteOffset; j < (i - byteOffset + 4); ++j) {
                            fileValStr += String.format(" 0x%1$02X", memPage.Data[j]);
                            memValStr += String.format(" 0x%1$02X", memPageData[j]);
                        }
                        mFinishMessage += "in file:  " + fileValStr + "\n";
                        mFinishMessage += "in flash: " + memValStr + "\n";
                        logStr(mFinishMessage, LOG_LEVEL_GENERAL);

                        isError = true;
                        break;
                    }
                }
                if (isError) {
                    break;
                }
            }

            mShowFinishMessage = true;
            if (isError) {
                return 1;
            }
            mFinishMessage = CGeneral.getResString(R.string.str_result_compare_good);
            return 0;
        }

    }

    /**
     * Reads a flash range into a CFirmwareData in 256-byte chunks and writes the file only if
     * every chunk was read.
     */
    private class CDownloadThread extends CFirmwareThread {
        public CDownloadThread(CFirmwarePack file) {
            super();
            mFile = file;
            mIsBreakSupported = true;
        }

        @Override
        public int makeTask() {
            super.makeTask();
            final CDownloadSettings downloadSettings = CDownloadSettings.getInstance();
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_download_flash_to_file);
            logStr("Downloading flash memory to file  \n" + mFile.getFileName(), LOG_LEVEL_GENERAL);

            CFirmwareData fwData = new CFirmwareData();
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            if (!connectToCpu()) {
                return 1;
            }

            if (checkReadProtection()) {
                setErrorString("Read out protection is set");
                return 1;
            }

            getFlashSize();
            final int memPageSize = DEF_MEM_PAGE_SIZE;
            long memAddressFrom, memLen;
            // The full-memory range starts at 0x08000000 and runs for the flash size from
            // getFlashSize.
            if (downloadSettings.isFullMemory()) {
                memAddressFrom = 0x08000000;
                memLen = mFlashSize;
            } else {
                memAddressFrom = downloadSettings.getAddressFrom();
                // The end address is exclusive: from 0x08000000 to 0x08000400 gives 1024 bytes.
                memLen = downloadSettings.getAddressTo() - downloadSettings.getAddressFrom();
            }
            int memAddress = (int) memAddressFrom;
            // 1000 bytes give 3 full chunks plus a final chunk of 232, making 4 reads. 1024 bytes
            // give 4 chunks whose last one is a full 256.
            int pagesCount = (int) (memLen / memPageSize);
            int lastPageSize = (int) (memLen % memPageSize);
            if (lastPageSize != 0) {
                ++pagesCount;
            } else {
                lastPageSize = memPageSize;
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_downloading), pagesCount);
            updateStage(mStage);
            logStr("chunkNumber = " + Integer.toString(pagesCount), LOG_LEVEL_GENERAL);

            boolean isFileDataWritten = true;
            int readSize;
            for (int pageIndex = 0; pageIndex < pagesCount; ++pageIndex) {
                if (checkForBreaking()) {
                    isFileDataWritten = false;
                    break;
                }

                // Only the final chunk uses the remainder size.
                readSize = pageIndex != pagesCount - 1 ? memPageSize : lastPageSize;
                CMemPage memPage = new CMemPage(readSize);
                if (!readMemBlock(memAddress, memPage.Data, readSize)) {
                    checkSerialConnection();
                    checkReadNACK();
                    isFileDataWritten = false;  // communication error
                    break;
                }
                memPage.Address = memAddress;
                memPage.Length = readSize;
                fwData.addPage(memPage);
                memAddress += readSize; // move address pos
                updateProgress(pageIndex);
            }

            // write data to file
            if (isFileDataWritten) {
                // Reached only when every chunk was read, so a break or read failure never
                // produces a partial file.
                isFileDataWritten = mFile.writeDataToFile(fwData);
                if (!isFileDataWritten) {
                    setErrorString(CGeneral.getResString(R.string.str_result_cannot_create_file) + "\n" + mFile.getFileName());
                }
            }

            mShowFinishMessage = true;
            if (isFileDataWritten) {
                mFinishMessage = CGeneral.getResString(R.string.str_result_download_good) + "\n" + mFile.getFileName();
                return 0;
            }
            return 1;
        }
    }

    /**
     * Writes a firmware file to flash. It runs optional readout and write unprotection, erases
     * either the whole flash or only the pages the file touches, writes page by page, then
     * optionally protects and starts the program.
     */
    private class CWriteFlashThread extends CFirmwareThread {
        /**
         * Taken from the settings singleton when the thread is constructed, so settings changed
         * later apply only to the next write.
         */
        private CWriteFlashSettings mWriteFlashSettings = CWriteFlashSettings.getInstance();

        public CWriteFlashThread(CFirmwarePack file) {
            super();
            mId = TASK_ID_WRITE;
            mFile = file;
        }

        /**
         * Pads file pages to 2, 8 or 32 bytes with 0xFF, depending on flash type and then series.
         * It needs mCpuDevice from a completed connect, and must come before page mapping and
         * writing so both see the padded pages.
         */
        private void makeAlignmentOfPagesInFile() {
            if (mCpuDevice.FlashType == 1) {
                mFwData.alignPages(CFirmwareData.Alignment.ALIGN_2, (byte) 0xFF);
            } else if ((mCpuDevice.FlashType == 4) || (mCpuDevice.FlashType == 6) || (mCpuDevice.FlashType == 7)) {
                mFwData.alignPages(CFirmwareData.Alignment.ALIGN_8, (byte) 0xFF);
            } else if (mCpuDevice.Series == 15) {
                mFwData.alignPages(CFirmwareData.Alignment.ALIGN_32, (byte) 0xFF);
            }
        }

        @Override
        public int makeTask() {
            mTaskCaption = CGeneral.getResString(R.string.cap_bt_write_to_flash);
            logStr("Start write program", LOG_LEVEL_GENERAL);
            logStr(mFile.getInfo(), LOG_LEVEL_GENERAL);

            logStr("settings: " + mWriteFlashSettings.getString(), LOG_LEVEL_GENERAL);
            boolean result = false;
            mShowFinishMessage = true;
            // 256 matches the largest data length that loadMemPage's single length byte can
            // encode.
            mMemPageSize = DEF_MEM_PAGE_SIZE;
            if (!loadDataFromFile()) {
                return 1;
            }

            // Four base stages (connect, protection check, erase, write), plus one for each
            // enabled optional step.
            int stageCount = 4;
            if (mWriteFlashSettings.getSetReadoutProtection()) {
                ++stageCount;
            }
            if (mWriteFlashSettings.getUnsetWriteProtection()) {
                ++stageCount;
            }
            mStage.Max = stageCount;

            mStage.NextStage("Connecting to CPU", 1);
            updateStage(mStage);

            if (!connectToCpu()) {
                return 1;
            }

            mStage.NextStage("Check readout protection", 2);
            updateStage(mStage);
            // A protected target aborts the write unless the settings allow unprotecting. After a
            // successful unprotect, the task waits 50 ms and must connect again.
            if (checkReadProtection()) {
                if (!mWriteFlashSettings.getUnsetReadoutProtection()) {
                    setErrorString("Read out protection is set");
                    return 1;
                }

                updateProgress(1);
                logStr("try to unset readout protection", LOG_LEVEL_GENERAL);
                result = unsetReadoutProtect();

                if (result) {
                    logStr("success", LOG_LEVEL_GENERAL);
                    SystemClock.sleep(50); // sleep 50 milliseconds
                    if (!connectToCpu()) {
                        return 1;
                    }
                } else {
                    setErrorString("readout protection unsetting is failed");
                    return 1;
                }
            }

            getFlashSize();
            CWriteProtectionInfo writeProtectionInfo = CWriteProtectionInfo.getInstance();
            // When unprotecting, the protection info is not refreshed. The checks below read it
            // only when this option is off, so those checks are unaffected.
            if (mWriteFlashSettings.getUnsetWriteProtection()) {
                mStage.NextStage("Remove write protection", 1);
                logStr("try to remove write protection", LOG_LEVEL_GENERAL);
                result = unsetWriteProtection();
                if (result) {  // write protection removed
                    logStr("success", LOG_LEVEL_GENERAL);
                    SystemClock.sleep(50); // sleep 50 milliseconds
                    // Reconnect only when the unprotect succeeded; a failed unprotect is not fatal
                    // and the write continues.
                    if (!connectToCpu()) {
                        return 1;
                    }
                }
            } else {
                fillWriteProtectionInfo();
            }

            makeAlignmentOfPagesInFile();
            // The page table must be rebuilt after the connect so that it matches the current
            // device before the mapping below.
            fillPageInfo();
            CPageInfo pageInfo = CPageInfo.get();
            int pagesCount = pageInfo.getCount();
            ArrayList<Integer> pagesToErase = new ArrayList<>();
            // Marks every device page that any file page overlaps, using the inclusive index range
            // from getRange. An index of -1 means the address lies outside the table and is
            // skipped.
            boolean[] pageUsage = new boolean[pagesCount];
            for (int i = 0; i < pagesCount; ++i) {
                pageUsage[i] = false;
            }

            for (int pageIndex = 0; pageIndex < mFwData.getPageCount(); ++pageIndex) {
                CMemPage memPage = mFwData.getPage(pageIndex);
                CPageInfo.CPageRange pageRange = pageInfo.getRange(memPage.Address, memPage.Length);
                for (int devicePageIndex = pageRange.startPageIndex; devicePageIndex <= pageRange.endPageIndex; ++devicePageIndex) {
                    if (devicePageIndex == -1) { // page absent in current MCU pages
                        continue;
                    }
                    pageUsage[devicePageIndex] = true;
                }
            }

            // Collects the marked indexes in ascending order, each at most once.
            for (int i = 0; i < pagesCount; ++i) {
                if (pageUsage[i]) {
                    pagesToErase.add(i);
                }
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), 1);
            // Without the only-needed-pages option the whole flash is erased. Otherwise only the
            // marked pages are erased, and an empty list succeeds with nothing sent.
            if (!mWriteFlashSettings.getEraseOnlyNeededPages()) {
                if (!mWriteFlashSettings.getUnsetWriteProtection()) {
                    if (writeProtectionInfo.isSupported()) {
                        if (writeProtectionInfo.isProtectedSectorsEnabled()) { // write protection is set
                            logStr("WARNING! Write protection is enabled", LOG_LEVEL_GENERAL);
                        }
                    }
                }
                mStage.setScrollMax(mFlashEraseWaitSecond);
                updateStage(mStage);
                logStr("\nMass erase", LOG_LEVEL_GENERAL);
                if (!eraseMass()) {
                    logError("Erase failed");
                    return 1;
                }
            } else {
                logStr("CPU flash page count is " + Integer.toString(pagesCount), LOG_LEVEL_GENERAL);
                mStage.setScrollMax(pagesToErase.size());
                updateStage(mStage);
                if (!mWriteFlashSettings.getUnsetWriteProtection()) {
                    if (writeProtectionInfo.isSupported()) {
                        for (int pageIndex = 0; pageIndex < pagesToErase.size(); ++pageIndex) {
                            int devicePageIndex = pagesToErase.get(pageIndex);
                            // Stops at the first protected page and only warns; the erase still
                            // proceeds.
                            if (writeProtectionInfo.isProtectedByAddress(pageInfo.getPage(devicePageIndex).getStartAddress())) {
                                logStr("WARNING! Some needed flash pages are protected from writing", LOG_LEVEL_GENERAL);
                                break;
                            }
                        }
                    }
                }

                if (!erasePages(pagesToErase)) {
                    logStr("Pages erasing failed", LOG_LEVEL_GENERAL);
                    return 1;
                }
            }

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_writing), mFwData.getPageCount());
            updateStage(mStage);
            // Progress goes out before each page. A pending break returns 1 and leaves the pages
            // already written in place.
            for (int pageIndex = 0; pageIndex < mFwData.getPageCount(); ++pageIndex) {
                updateProgress(pageIndex);
                if (checkForBreaking()) {
                    return 1;
                }

                CMemPage memPage = mFwData.getPage(pageIndex);
                logStr(String.format("write memPage 0x%1$08X, len %2$d", memPage.Address, memPage.Length), LOG_LEVEL_GENERAL);
                result = loadMemPage(memPage);
                if (!result) {
                    return 1;
                }
            }

            if (mWriteFlashSettings.getSetReadoutProtection()) {
                mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection), 1);
                updateStage(mStage);
                logStr("set readout protection", LOG_LEVEL_GENERAL);
                result = setReadoutProtect();
                if (!result) {
                    return 1;
                }
            }

            // GO is skipped when readout protection was just set, and the target is started at
            // 0x08000000 otherwise.
            if (mWriteFlashSettings.getGoAfterProgramming()) {
                if (mWriteFlashSettings.getSetReadoutProtection()) {
                    logStr("warning: it's impossible to perform GO command when readout protection is set", LOG_LEVEL_GENERAL);
                } else {
                    go(0x08000000);
                }
            }

            return 0;
        }
    }

}
