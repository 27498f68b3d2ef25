// Stand-in (tests only): the built-in UART bootloader (AN3155) of one STM32F1 medium-density chip,
// the board that the program flashes. No hardware is here; bytes go in through feed() and the
// bootloader's reply bytes come out, for the Classic socket and the GATT link alike.
package com.landeza.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class Stm32BootloaderStandIn {
    public static final int FLASH_BASE = 0x08000000;
    public static final int FLASH_SIZE = 64 * 1024;
    public static final int PAGE_SIZE = 1024;
    public static final int SYSTEM_BASE = 0x1FFFF000;   // system memory, flash-size word at 0x1FFFF7E0
    public static final int OPTION_BYTES = 0x1FFFF800;  // RDP, USER, Data0, Data1, WRP0..3, each + complement

    private static final int ACK = 0x79;
    private static final int NACK = 0x1F;
    private static final byte[] COMMANDS = {0x00, 0x01, 0x02, 0x11, 0x21, 0x31, 0x43, 0x73, (byte) 0x82, (byte) 0x92};

    // frame steps; each collects mNeed bytes before it is handled
    private static final int STEP_IDLE = 0;
    private static final int STEP_COMMAND = 1;
    private static final int STEP_ADDRESS = 2;
    private static final int STEP_READ_COUNT = 3;
    private static final int STEP_WRITE_DATA = 4;
    private static final int STEP_ERASE = 5;

    private final byte[] mFlash = new byte[FLASH_SIZE];
    private final byte[] mSystem = new byte[0x810];
    private final byte[] mFrame = new byte[260];
    private final ByteArrayOutputStream mReply = new ByteArrayOutputStream();
    private boolean mStarted;
    private int mStep = STEP_IDLE;
    private int mNeed;
    private int mLength;
    private int mCommand;
    private int mAddress;
    private int mGoAddress = -1;
    private int mRefused = -1;

    public Stm32BootloaderStandIn() {
        Arrays.fill(mFlash, (byte) 0xFF);
        mSystem[0x7E0] = (byte) (FLASH_SIZE / 1024);
        byte[] options = {(byte) 0xA5, 0x5A, (byte) 0xFF, 0, (byte) 0xFF, 0, (byte) 0xFF, 0,
                (byte) 0xFF, 0, (byte) 0xFF, 0, (byte) 0xFF, 0, (byte) 0xFF, 0};
        System.arraycopy(options, 0, mSystem, 0x800, options.length);
    }

    /**
     * Takes bytes from the host and returns every byte the bootloader answers with (maybe none
     * while a frame is still incomplete).
     */
    public synchronized byte[] feed(byte[] data, int offset, int length) {
        mReply.reset();
        for (int i = offset; i < offset + length; ++i) {
            take(data[i] & 0xFF);
        }
        return mReply.toByteArray();
    }

    private void take(int b) {
        if (mStep == STEP_IDLE) {
            if (b == 0x7F) {
                // The first 0x7F after reset is the start byte; later ones are a bad command.
                reply(mStarted ? NACK : ACK);
                mStarted = true;
                return;
            }
            mStep = STEP_COMMAND;
            mNeed = 2;
        }
        mFrame[mLength++] = (byte) b;
        if (mLength == 1 && mStep == STEP_WRITE_DATA) {
            mNeed = b + 3;      // N, N + 1 data bytes, checksum
        } else if (mLength == 1 && mStep == STEP_ERASE) {
            mNeed = b == 0xFF ? 2 : b + 3;  // FF 00 for mass erase, else N, N + 1 pages, checksum
        }
        if (mLength == mNeed) {
            int step = mStep;
            mStep = STEP_IDLE;
            mLength = 0;
            if (!mStarted || !isFrameValid()) {
                reply(NACK);
            } else {
                handleFrame(step);
            }
        }
    }

    private boolean isFrameValid() {
        if (mNeed == 2) {
            return (mFrame[0] ^ mFrame[1]) == (byte) 0xFF;
        }
        byte sum = 0;
        for (int i = 0; i < mNeed; ++i) {
            sum ^= mFrame[i];
        }
        return sum == 0;
    }

    private void handleFrame(int step) {
        switch (step) {
            case STEP_COMMAND:
                command(mFrame[0] & 0xFF);
                break;
            case STEP_ADDRESS:
                mAddress = ((mFrame[0] & 0xFF) << 24) | ((mFrame[1] & 0xFF) << 16) | ((mFrame[2] & 0xFF) << 8) | (mFrame[3] & 0xFF);
                if (mCommand == 0x11 && region(mAddress, 1) != null) {
                    next(ACK, STEP_READ_COUNT, 2);
                } else if (mCommand == 0x31 && region(mAddress, 1) == mFlash) {
                    next(ACK, STEP_WRITE_DATA, 1);
                } else if (mCommand == 0x21 && region(mAddress, 1) == mFlash) {
                    reply(ACK);
                    mGoAddress = mAddress;
                    mStarted = false;   // the program runs; a reset brings the bootloader back
                } else {
                    reply(NACK);
                }
                break;
            case STEP_READ_COUNT:
                int count = (mFrame[0] & 0xFF) + 1;
                byte[] area = region(mAddress, count);
                if (area == null) {
                    reply(NACK);
                    break;
                }
                reply(ACK);
                mReply.write(area, mAddress - base(area), count);
                break;
            case STEP_WRITE_DATA:
                reply(program(mAddress, (mFrame[0] & 0xFF) + 1) ? ACK : NACK);
                break;
            case STEP_ERASE:
                reply(erase() ? ACK : NACK);
                break;
        }
    }

    private void command(int command) {
        mCommand = command;
        boolean protectedRead = isReadoutProtected();
        if (command == mRefused) {
            reply(NACK);
            return;
        }
        switch (command) {
            case 0x00:  // Get: version 2.2 and the command list
                reply(ACK, COMMANDS.length, 0x22);
                mReply.write(COMMANDS, 0, COMMANDS.length);
                reply(ACK);
                break;
            case 0x01:  // Get Version: version and two option bytes
                reply(ACK, 0x22, 0, 0, ACK);
                break;
            case 0x02:  // Get ID: 0x0410
                reply(ACK, 1, 0x04, 0x10, ACK);
                break;
            case 0x11:
            case 0x21:
            case 0x31:
                next(protectedRead ? NACK : ACK, protectedRead ? STEP_IDLE : STEP_ADDRESS, 5);
                break;
            case 0x43:
                next(protectedRead ? NACK : ACK, protectedRead ? STEP_IDLE : STEP_ERASE, 1);
                break;
            case 0x73:  // Write Unprotect: ACK, change, ACK, then the chip resets
                setWriteProtected(false);
                reply(ACK, ACK);
                mStarted = false;
                break;
            case 0x82:  // Readout Protect, likewise; refused when already on
                if (protectedRead) {
                    reply(NACK);
                    break;
                }
                setReadoutProtected(true);
                reply(ACK, ACK);
                mStarted = false;
                break;
            case 0x92:  // Readout Unprotect: mass erase, likewise
                Arrays.fill(mFlash, (byte) 0xFF);
                setReadoutProtected(false);
                reply(ACK, ACK);
                mStarted = false;
                break;
            default:
                reply(NACK);
                break;
        }
    }

    private void next(int answer, int step, int need) {
        reply(answer);
        mStep = step;
        mNeed = need;
    }

    /**
     * Flash bits only go from 1 to 0 after an erase: writing over programmed bytes or into a
     * write-protected page fails, as on the chip.
     */
    private boolean program(int address, int count) {
        if (region(address, count) != mFlash) {
            return false;
        }
        int offset = address - FLASH_BASE;
        for (int i = 0; i < count; ++i) {
            if (isPageProtected((offset + i) / PAGE_SIZE) || mFlash[offset + i] != (byte) 0xFF) {
                return false;
            }
        }
        System.arraycopy(mFrame, 1, mFlash, offset, count);
        return true;
    }

    private boolean erase() {
        int first = 0;
        int count = FLASH_SIZE / PAGE_SIZE;
        boolean isMass = mNeed == 2;
        if (!isMass) {
            count = (mFrame[0] & 0xFF) + 1;
            first = 1;
        }
        for (int i = 0; i < count; ++i) {
            int page = isMass ? i : mFrame[first + i] & 0xFF;
            if (page >= FLASH_SIZE / PAGE_SIZE || isPageProtected(page)) {
                return false;
            }
        }
        for (int i = 0; i < count; ++i) {
            int page = isMass ? i : mFrame[first + i] & 0xFF;
            Arrays.fill(mFlash, page * PAGE_SIZE, (page + 1) * PAGE_SIZE, (byte) 0xFF);
        }
        return true;
    }

    private void reply(int... bytes) {
        for (int b : bytes) {
            mReply.write(b);
        }
    }

    private byte[] region(int address, int length) {
        if (address - FLASH_BASE >= 0 && address - FLASH_BASE + length <= FLASH_SIZE) {
            return mFlash;
        }
        if (address - SYSTEM_BASE >= 0 && address - SYSTEM_BASE + length <= mSystem.length) {
            return mSystem;
        }
        return null;
    }

    private int base(byte[] area) {
        return area == mFlash ? FLASH_BASE : SYSTEM_BASE;
    }

    // WRP0..WRP3: one bit per 4-page sector, 0 means protected
    private boolean isPageProtected(int page) {
        int sector = page / 4;
        return ((mSystem[0x808 + 2 * (sector / 8)] >> (sector % 8)) & 1) == 0;
    }

    // ---- for tests: the chip's memory and state, as a debugger would see them ----

    /**
     * Bytes of flash (0x08000000..) or of the system/option area (0x1FFFF000..0x1FFFF80F).
     */
    public synchronized byte[] read(int address, int length) {
        byte[] area = region(address, length);
        return Arrays.copyOfRange(area, address - base(area), address - base(area) + length);
    }

    /**
     * Stores bytes directly, without the flash rules (a debugger's write).
     */
    public synchronized void write(int address, byte[] data) {
        byte[] area = region(address, data.length);
        System.arraycopy(data, 0, area, address - base(area), data.length);
    }

    public synchronized boolean isBlank() {
        for (byte b : mFlash) {
            if (b != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isReadoutProtected() {
        return mSystem[0x800] != (byte) 0xA5;
    }

    public synchronized void setReadoutProtected(boolean on) {
        mSystem[0x800] = (byte) (on ? 0x00 : 0xA5);
        mSystem[0x801] = (byte) ~mSystem[0x800];
    }

    public synchronized boolean isWriteProtected() {
        return mSystem[0x808] != (byte) 0xFF || mSystem[0x80A] != (byte) 0xFF;  // WRP0, WRP1 cover 64 KB
    }

    /**
     * Protects (WRP bytes 0x00) or frees (0xFF) every sector.
     */
    public synchronized void setWriteProtected(boolean on) {
        for (int i = 0x808; i < 0x810; i += 2) {
            mSystem[i] = (byte) (on ? 0x00 : 0xFF);
            mSystem[i + 1] = (byte) ~mSystem[i];
        }
    }

    /**
     * The address of the last Go command, -1 if none came.
     */
    /** From now on the chip answers this command with a NACK, as a chip that refuses it. */
    public synchronized void refuse(int command) {
        mRefused = command;
    }

    public synchronized int getGoAddress() {
        return mGoAddress;
    }
}
