/*
 * Builds the flash-programming profile of a chip from its chip ID. init first maps the ID to a
 * series code, flash type, page size, dual-bank flags and the address of the flash-size location.
 * It then picks flash register addresses and bit masks by flash type, and finally sets CpuCore and
 * the option bytes address from the series. The order matters, since each later step reads what
 * the earlier one assigned. The profile is kept in public fields, while the flash size itself is
 * stored through setFlashSize.
 */
package com.landeza.stmdfublue;

public class CCpuDevice {
    public  int CoreId;
    public  int CpuCore;
    /**
     * Assigned only for flash types 2 and 4; every other type keeps the earlier value, which is 0
     * on a new object.
     */
    public  int RegAdr_FlashBase;

    public  int RegAdr_FLASH_CR;
    public  int RegAdr_FLASH_SR;
    public  int RegAdr_FLASH_PECR;      // flash program/erase control register
    public  int RegAdr_FLASH_AR;
    public  int RegAdr_FLASH_KEYR;
    public  int RegAdr_FLASH_OPTKEYR;
    public  int RegAdr_FLASH_OBR;
    public  int RegAdr_FLASH_WRPR;      // write protection register
    public  int RegAdr_FLASH_OPTCR;

    /**
     * Holds an address, not a size. It is set in the chip switch, or for flash type 4 in the
     * second switch, and is never reset by init. The size goes in mFlashSize.
     */
    public  int RegAdr_FLASH_SIZE;
    /**
     * The final value always comes from setOptionBytesAddress, which runs last in init, so the
     * value written in the default register branch does not survive.
     */
    public  int OptionBytesAddress;
    /**
     * init resets it to 256, and chips whose case does not assign it keep that value: the F2, F4
     * and F7 cases and any unmatched ID.
     */
    public  int FlashPageSize;
    /**
     * Selects the register layout in the second switch of init. There is no case for 1 or 5, so
     * those values go to the default branch.
     */
    public  int FlashType;
    /**
     * A numeric series code. getSeriesString turns it into a name and setOptionBytesAddress turns
     * it into an address. init resets it to 0, so an unmatched chip ID leaves 0.
     */
    public  int Series;

    /**
     * The masks are chosen per flash type. Types 6 and 7 assign only some of them, and the rest
     * keep their previous values.
     */
    public  int Mask_FLASH_CR_LOCK;
    public  int Mask_FLASH_CR_STRT;
    public  int Mask_FLASH_CR_OPTWRE;
    public  int Mask_FLASH_SR_BSY;
    public  int Mask_FLASH_SR_EOP;
    public  int Mask_FLASH_SR_WRPRTERR;

    /**
     * Both flags are reset to false by init. isDualBankActive is set only for IDs 0x415, 0x461,
     * 0x470 and 0x471, and each of those also sets isDualBank.
     */
    public  boolean isDualBank;
    public  boolean isDualBankActive;

    /**
     * Written by init or setChipId. setChipId does not rerun init, so the derived fields still
     * describe the ID given to the last init.
     */
    private int     mChipId;
    /**
     * Public and also reachable through getFlashSize and setFlashSize. init clears it to 0 and
     * never fills it.
     */
    public  int     mFlashSize;

//-------------------------------------------------------------------------------------------------
// открытие устройства

    void init (int ChipId, int CoreId) {
        // init resets only CpuCore, mFlashSize, FlashPageSize, Series and the dual-bank flags.
        // FlashType, RegAdr_FLASH_SIZE, the register addresses and the masks keep values from any
        // earlier init unless the new chip's branches assign them.
        mChipId = ChipId;
        this.CoreId = CoreId;
        CpuCore = 0;
        mFlashSize = 0;
        // A new object starts with FlashType 0, so an ID with no case reaches the default register
        // branch with Series 0. On an object that was already initialised, the old FlashType
        // decides the branch instead.
        FlashPageSize = 256;
        Series = 0;
        isDualBank = false;
        isDualBankActive = false;

        switch (mChipId) {
            case 0x410:     // F1
            case 0x412:
            case 0x420:
                FlashType = 1;
                RegAdr_FLASH_SIZE = 0x1FFFF7E0;
                FlashPageSize = 1024;
                Series = 2;
                break;

            case 0x414:     // F1
            case 0x418:
            case 0x428:
            case 0x430:
                FlashType = 1;
                RegAdr_FLASH_SIZE = 0x1FFFF7E0;
                FlashPageSize = 2048;
                Series = 2;
                break;

            case 0x411:     // F2
                Series = 3;
                FlashType = 3;
                RegAdr_FLASH_SIZE = 0x1FFF7A22;
                break;

            case 0x413:     // F4
            case 0x421:
            case 0x423:
            case 0x431:
            case 0x433:
            case 0x441:
            case 0x458:
            case 0x463:
                Series = 5;
                FlashType = 3;
                RegAdr_FLASH_SIZE = 0x1FFF7A22;
                break;

            case 0x419:     // F4 dual bank
            case 0x434:
                Series = 5;
                FlashType = 3;
                RegAdr_FLASH_SIZE = 0x1FFF7A22;
                isDualBank = true;
                break;

            // 0x415 and 0x461 set both dual-bank flags and then fall into the L4 settings. No L4
            // case sets RegAdr_FLASH_SIZE; flash type 4 assigns it in the second switch.
            case 0x415:     // L4 dual bank
            case 0x461:
                isDualBankActive = true;
                isDualBank = true;
                // fall through
            case 0x435:     // L4
            case 0x462:
            case 0x464:
                FlashPageSize = 2048;
                FlashType = 4;
                Series = 9;
                break;

            case 0x416:     // L1
            case 0x429:
                FlashType = 2;
                RegAdr_FLASH_SIZE = 0x1FF8004C;
                FlashPageSize = 256;
                Series = 8;
                break;

            case 0x427:     // L1
            case 0x436:
            case 0x437:
                FlashType = 2;
                RegAdr_FLASH_SIZE = 0x1FF800CC;
                FlashPageSize = 256;
                Series = 8;
                break;

            case 0x417:     // L0
            case 0x425:
            case 0x447:
            case 0x457:
                FlashType = 2;
                RegAdr_FLASH_SIZE = 0x1FF8007C;
                FlashPageSize = 128;
                Series = 7;
                break;

            case 0x422:     // F3
            case 0x432:
            case 0x438:
            case 0x439:
            case 0x446:
                FlashType = 1;
                RegAdr_FLASH_SIZE = 0x1FFFF7CC;
                FlashPageSize = 2048;
                Series = 4;
                break;

            case 0x440:     // F0
            case 0x444:
            case 0x445:
                FlashType = 1;
                RegAdr_FLASH_SIZE = 0x1FFFF7CC;
                FlashPageSize = 1024;
                Series = 1;
                break;

            case 0x442:     // F0
            case 0x448:
                FlashType = 1;
                RegAdr_FLASH_SIZE = 0x1FFFF7CC;
                FlashPageSize = 2048;
                Series = 1;
                break;

            case 0x443:     // C0
            case 0x453:
                FlashPageSize = 2048;
                RegAdr_FLASH_SIZE = 0x1FFF75A0;
                FlashType = 4;
                Series = 21;
                break;

            case 0x449:     // F7
            case 0x451:
                Series = 6;
                FlashType = 3;
                RegAdr_FLASH_SIZE = 0x1FF0F442;
                break;

            case 0x452:     // F7
                Series = 6;
                FlashType = 3;
                RegAdr_FLASH_SIZE = 0x1FF07A22;
                break;

            // 0x450 adds only isDualBank and then shares the page size, size address, type and
            // series of 0x483.
            case 0x450:     // H7 dual bank
                isDualBank = true;
                // fall through
            case 0x483:     // H7
                FlashPageSize = 131072;
                RegAdr_FLASH_SIZE = 0x1FF1E880;
                FlashType = 5;
                Series = 15;
                break;

            // 0x467 differs from the other G0 IDs only by isDualBank being true.
            case 0x467:     // G0 dual bank
                isDualBank = true;
                // fall through
            case 0x456:     // G0
            case 0x460:
            case 0x466:
                FlashPageSize = 2048;
                FlashType = 4;
                Series = 12;
                break;

            case 0x468:     // G4
            case 0x479:
                FlashPageSize = 2048;
                FlashType = 4;
                Series = 13;
                break;

            case 0x469:     // G4 dual bank
                isDualBank = true;
                FlashPageSize = 2048;
                FlashType = 4;
                Series = 13;
                break;

            case 0x470:     // L4plus
            case 0x471:
                isDualBankActive = true;
                isDualBank = true;
                FlashPageSize = 4096;
                FlashType = 4;
                Series = 10;
                break;

            case 0x472:     // L5
                isDualBank = true;
                FlashPageSize = 2048;
                RegAdr_FLASH_SIZE = 0x0BFA05E0;
                FlashType = 6;
                Series = 11;
                break;

            case 0x474:     // H5
            case 0x478:
            case 0x484:
                isDualBank = true;
                FlashPageSize = 8192;
                RegAdr_FLASH_SIZE = 0x08FFF80C;
                FlashType = 5;
                Series = 14;
                break;

            case 0x480:     // H7
                isDualBank = true;
                FlashPageSize = 8192;
                RegAdr_FLASH_SIZE = 0x08FFF80C;
                FlashType = 5;
                Series = 15;
                break;

            case 0x482:     // U5
                isDualBank = true;
                FlashPageSize = 8192;
                RegAdr_FLASH_SIZE = 0x0BFA07A0;
                FlashType = 6;
                Series = 20;
                break;

            case 0x494:     // WB
            case 0x495:
                FlashPageSize = 4096;
                RegAdr_FLASH_SIZE = 0x1FFF75E0;
                FlashType = 7;
                Series = 17;
                break;
        }

        // FlashType 1, 5 and any value without a case land in default. For example, ID 0x483 gives
        // FlashType 5, so the H7 part gets the addresses 0x40022010 and so on from that branch.
        switch (FlashType) {
            default:
                RegAdr_FLASH_CR =       0x40022010;
                RegAdr_FLASH_SR =       0x4002200C;
                RegAdr_FLASH_AR =       0x40022014;
                RegAdr_FLASH_KEYR =     0x40022004;
                RegAdr_FLASH_OPTKEYR =  0x40022008;
                RegAdr_FLASH_OBR =      0x4002201C;
                RegAdr_FLASH_WRPR =     0x40022020;

                Mask_FLASH_CR_LOCK =    0x80;
                Mask_FLASH_CR_STRT =    0x40;
                Mask_FLASH_CR_OPTWRE =  0x200;

                Mask_FLASH_SR_BSY =     0x01;
                Mask_FLASH_SR_EOP =     0x20;
                Mask_FLASH_SR_WRPRTERR = 0x10;
                OptionBytesAddress = 0x1FFFF800;
                break;

            case 2:
                // Only Series 7 uses the lower base. With it, PECR becomes 0x40022000 + 0x04 =
                // 0x40022004 and SR becomes 0x40022018. Series 8 gets SR 0x40023C18.
                if (Series == 7)
                    RegAdr_FlashBase = 0x40022000;
                else
                    RegAdr_FlashBase = 0x40023C00;

                RegAdr_FLASH_PECR = RegAdr_FlashBase + 0x04;
                // CR and KEYR are fixed addresses, not offsets from RegAdr_FlashBase, so they are
                // the same for both bases.
                RegAdr_FLASH_CR = 0x40023C10;
                RegAdr_FLASH_SR = RegAdr_FlashBase + 0x18;
                RegAdr_FLASH_KEYR = 0x40023C04;
                RegAdr_FLASH_OBR = RegAdr_FlashBase + 0x1C;
                RegAdr_FLASH_OPTKEYR = RegAdr_FlashBase + 0x14;
                RegAdr_FLASH_WRPR = RegAdr_FlashBase + 0x20;

                Mask_FLASH_CR_LOCK =    0x80000000;
                Mask_FLASH_CR_STRT =    0x00010000;

                Mask_FLASH_SR_BSY =     0x01;
                Mask_FLASH_SR_EOP =     0x02;
                Mask_FLASH_SR_WRPRTERR = 0x0100;
                break;

            case 3:
                RegAdr_FLASH_CR =   0x40023C10;
                RegAdr_FLASH_SR =   0x40023C0C;
                RegAdr_FLASH_KEYR = 0x40023C04;
                RegAdr_FLASH_OPTCR = 0x40023C14;
                RegAdr_FLASH_OPTKEYR = 0x40023C08;

                Mask_FLASH_CR_LOCK =    0x80000000;
                Mask_FLASH_CR_STRT =    0x00010000;

                Mask_FLASH_SR_BSY =     0x00010000;
                Mask_FLASH_SR_EOP =     0x01;
                Mask_FLASH_SR_WRPRTERR = 0x10;
                break;

            case 4:
                // Series 21 (the C0 IDs) keeps the 0x1FFF75A0 set in the chip switch. The L4,
                // L4plus? no, the L4, G0 and G4 cases set none there and get this address.
                if (Series != 21)
                    RegAdr_FLASH_SIZE = 0x1FFF75E0;

                RegAdr_FlashBase = 0x40022000;
                RegAdr_FLASH_CR =   0x40022014;
                RegAdr_FLASH_SR =   0x40022010;
                RegAdr_FLASH_KEYR = 0x40022008;
                RegAdr_FLASH_OPTKEYR = 0x4002200C;
                RegAdr_FLASH_OBR =  0x40022020;

                Mask_FLASH_CR_LOCK =    0x80000000;
                Mask_FLASH_CR_STRT =    0x00010000;

                Mask_FLASH_SR_BSY =     0x00010000;
                Mask_FLASH_SR_EOP =     0x01;
                Mask_FLASH_SR_WRPRTERR = 0x0010;
                break;

            // Only CR, SR, OPTKEYR and the BSY mask are assigned here, and KEYR, OBR and the other
            // masks keep their earlier values. The same holds for type 7 below.
            case 6:
                RegAdr_FLASH_CR =       0x40022028;
                RegAdr_FLASH_SR =       0x40022020;
                RegAdr_FLASH_OPTKEYR =  0x40022010;

                Mask_FLASH_SR_BSY =     0x00010000;
                break;

            case 7:
                RegAdr_FLASH_CR =       0x58004014;
                RegAdr_FLASH_SR =       0x58004010;
                RegAdr_FLASH_KEYR =     0x58004008;

                Mask_FLASH_CR_LOCK =    0x80000000;
                Mask_FLASH_SR_BSY =     0x00010000;
                break;
        }

        // CpuCore stays at the 0 set by the reset for every other series.
        if (Series == 7 || Series == 12 || Series == 17 || Series == 18) CpuCore = 2;   // CPU CM0+

        // This must run after both switches, because it reads Series and overwrites
        // OptionBytesAddress.
        setOptionBytesAddress();
    }

    //---------------------------------------------------------------------------------------------
    // получить размер памяти

    public int getFlashSize () {
        // Returns 0 from the time init runs until setFlashSize is called.
        return mFlashSize;
    }

    public void setFlashSize (int FlashSize) {
        mFlashSize = FlashSize;
    }

    public int getChipId () { return mChipId; }

    public void setChipId (int value) { mChipId = value; }

    /**
     * Series 19, 0 and any other code without a case return "Unknown".
     */
    public String getSeriesString () {

        switch (Series) {
            case 1: return "Stm32F0";
            case 2: return "Stm32F1";
            case 3: return "Stm32F2";
            case 4: return "Stm32F3";
            case 5: return "Stm32F4";
            case 6: return "Stm32F7";
            case 7: return "Stm32L0";
            case 8: return "Stm32L1";
            case 9: return "Stm32L4";
            case 10: return "Stm32L4plus";
            case 11: return "Stm32L5";
            case 12: return "Stm32G0";
            case 13: return "Stm32G4";
            case 14: return "Stm32H5";
            case 15: return "Stm32H7";
            case 16: return "Stm32MP1";
            case 17: return "Stm32WB";
            case 18: return "Stm32WL";

            case 20: return "Stm32U5";
            case 21: return "Stm32C0";
        }
        return "Unknown";
    }

    private void setOptionBytesAddress () {
        // Starting from 0 means series 0, 14, 16, 19 and 20 end with address 0. For example, the
        // H5 IDs (Series 14) get 0 here.
        int adr = 0;

        switch (Series) {
            case 1:
            case 2:
            case 4:
                adr = 0x1FFFF800;
                break;

            case 3:
                adr = 0x1FFFC000;
                break;

            case 5:     // 1FFF C000 - 1FFF C00F
                adr = 0x1FFFC000;
                break;

            case 6:
                adr = 0x1FFF0000;
                break;

            case 7:
            case 8:
                adr = 0x1FF80000;
                break;

            case 9:
            case 12:
            case 13:
            case 18:
            case 21:
                adr = 0x1FFF7800;
                break;

            case 10:
                adr = 0x1FF00000;
                break;

            case 11:    // flash
                adr = 0x40022040;
                break;

            case 15:
                 adr = 0xE00E1000;
                 break;

            case 17:
                    adr = 0x1FFF8000;
                    break;
        }

        OptionBytesAddress = adr;
    }
}
