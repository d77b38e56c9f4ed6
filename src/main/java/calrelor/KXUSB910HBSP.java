/*
 * Wraps a native adapter library for Java. The constructor picks and loads the library that suits
 * the running OS, and the native instance methods then call straight into it. Around those calls
 * sit bit-flag constants for errors, status, SPI and I2C configuration, features and GPIO pins,
 * along with static helpers that map GPIO names to indices and back. The string methods decode an
 * error or status word bit by bit into readable text. A static flag, shared by every instance,
 * gives callers a simple lock through requestLock and releaseLock.
 */
package calrelor;

/**
 * calrelor.DLL java method declaration
 *
 */
public class KXUSB910HBSP {

    /**
     * Static, so one flag spans every instance in the JVM. requestLock sets it, and both
     * releaseLock and every constructor call clear it.
     */
    private static boolean locked;            // True if acquired a lock on the API
                                                      
    /**
     * Each error code is a distinct bit in the low 16 bits, so one error word can carry several at
     * once. getErrorString tests each bit separately and reports any bit above 0x8000 as unknown.
     */
    public static final int KX_ERROR_INVALID_COMMAND            = 0x0001; 
    public static final int KX_ERROR_FEATURE_NOT_SUPPORTED      = 0x0002; 
    public static final int KX_ERROR_FEATURE_COMBINATION        = 0x0004; 
    public static final int KX_ERROR_FEATURE_NOT_ENABLED        = 0x0008; 
    public static final int KX_ERROR_INVALID_PARAMETER          = 0x0010; 
    public static final int KX_ERROR_BUFFER_OVERFLOW            = 0x0020; 
    public static final int KX_ERROR_RX_NACK                    = 0x0040; 
    public static final int KX_ERROR_BAD_EXPECTED_VALUE         = 0x0080; 
    public static final int KX_ERROR_GPIO_TIMEOUT               = 0x0100; 
    public static final int KX_ERROR_SCL_TIMEOUT                = 0x0200; 
    public static final int KX_ERROR_BUS_ERROR                  = 0x0400; 
    public static final int KX_ERROR_RX_OVERRUN                 = 0x0800; 
    public static final int KX_ERROR_ABORT_LOST_ARB             = 0x1000; 
    public static final int KX_ERROR_DEVICE_NOT_FOUND           = 0x2000; 
    public static final int KX_ERROR_DEVICE_NOT_OPEN            = 0x4000; 
    public static final int KX_ERROR_DEVICE_TIMEOUT             = 0x8000; 
        
    /**
     * Status flags are also single bits of one word. The named ones occupy bits 0 to 7 plus 0x4000
     * and 0x8000, so a status value is read by masking, not by comparing for equality.
     */
    public static final int KX_STATUS_I2C_MASTER_PENDING        = 0x0001;
    public static final int KX_STATUS_I2C_SLAVE_PENDING         = 0x0002;
    public static final int KX_STATUS_I2C_LOST_ARBITRATION      = 0x0004;
    public static final int KX_STATUS_SPI_MASTER_PENDING        = 0x0008;
    public static final int KX_STATUS_SPI_SLAVE_PENDING         = 0x0010;
    public static final int KX_STATUS_MEMORY_FULL               = 0x0020;
    public static final int KX_STATUS_DATA_AVAILABLE            = 0x0040;
    public static final int KX_STATUS_NEED_DATA                 = 0x0080;
    public static final int KX_STATUS_ADAPTER_UPDATED           = 0x4000;
    public static final int KX_STATUS_ERROR                     = 0x8000;

    /**
     * Byte-sized single-bit flags, the same type as the configFlags parameter of kxSPIsetConfig.
     * OR them together to combine options, for example LSB_FIRST with PHASE gives 0x09.
     */
    public static final byte KX_SPICONFIG_LSB_FIRST             = (byte)0x01;
    public static final byte KX_SPICONFIG_ABORT_ON_EXPECT       = (byte)0x02;
    public static final byte KX_SPICONFIG_SS_ACTIVE_HIGH        = (byte)0x04;
    public static final byte KX_SPICONFIG_PHASE                 = (byte)0x08;
    public static final byte KX_SPICONFIG_POLARITY              = (byte)0x10;
    public static final byte KX_SPICONFIG_HIZ_MISO              = (byte)0x20;

    /**
     * Byte-sized single-bit flags, matching the byte type of kxI2CsetConfig and kxI2CgetConfig.
     * Test a value read back by masking with a flag.
     */
    public static final byte KX_I2CCONFIG_LSB_FIRST             = (byte)0x01;
    public static final byte KX_I2CCONFIG_ABORT_ON_EXPECT       = (byte)0x02;
    public static final byte KX_I2CCONFIG_RETRY_ON_LOST_ARB     = (byte)0x04;
    public static final byte KX_I2CCONFIG_FREE_BUS_ENABLE       = (byte)0x08;

    /**
     * Byte-sized bits of the same type as the enableFlags parameter of kxEnableFeatures. Several
     * features are combined by OR, for example I2CMASTER with SPIMASTER gives 0x05.
     */
    public static final byte KX_FEATURE_I2CMASTER               = (byte)0x01;
    public static final byte KX_FEATURE_I2CSLAVE                = (byte)0x02;
    public static final byte KX_FEATURE_SPIMASTER               = (byte)0x04;
    public static final byte KX_FEATURE_SPISLAVE                = (byte)0x08;
    public static final byte KX_FEATURE_I2CPULLUP               = (byte)0x10;

    /**
     * Pin indices run from 0 to 8 with no gaps, and NONE sits apart at 0xFF. getGPIOindex and
     * getGPIOname translate between these values and the names shown in a user interface.
     */
    public static final int KX_GPIO_SCLK                        = 0x00;
    public static final int KX_GPIO_MISO                        = 0x01;
    public static final int KX_GPIO_MOSI                        = 0x02;
    public static final int KX_GPIO_SS                          = 0x03;
    public static final int KX_GPIO_SDA                         = 0x04;
    public static final int KX_GPIO_SCL                         = 0x05;
    public static final int KX_GPIO_GP1                         = 0x06;
    public static final int KX_GPIO_GP2                         = 0x07;
    public static final int KX_GPIO_GP3                         = 0x08;
    public static final int KX_GPIO_NONE                        = 0xFF;

    /**
     * Each mask equals 1 shifted left by the matching index above, for example SDA is index 4, so
     * its mask is 1 << 4 = 0x0010. This lets an int such as the one passed to kxGPIOsetDir or
     * kxGPIOsetState describe all nine pins at once.
     */
    public static final int KX_GPIO_SCLK_MASK                   = 0x0001;
    public static final int KX_GPIO_MISO_MASK                   = 0x0002;
    public static final int KX_GPIO_MOSI_MASK                   = 0x0004;
    public static final int KX_GPIO_SS_MASK                     = 0x0008;
    public static final int KX_GPIO_SDA_MASK                    = 0x0010;
    public static final int KX_GPIO_SCL_MASK                    = 0x0020;
    public static final int KX_GPIO_GP1_MASK                    = 0x0040;
    public static final int KX_GPIO_GP2_MASK                    = 0x0080;
    public static final int KX_GPIO_GP3_MASK                    = 0x0100;
    
    /**
     * Carries only a message text. The constructor throws it for an unsupported OS, and the two
     * load helpers throw it when loading fails.
     */
    public static class BSPException extends Exception{
        public BSPException(String error){
            super(error);
        }
    }

    /**
     * Constructor to enable the CALRELOR.DLL
     * @param installDir the location of the calrelor.dll
     * @throws BSPException 
     */
    public KXUSB910HBSP(String installDir) throws BSPException{

        // The match is a case-sensitive substring test, so any os.name that contains "Windows" or
        // "Linux" is accepted.
        String osName = System.getProperty("os.name");
        if (osName.contains("Windows")) {
            // System.load needs an absolute path, so installDir must be absolute for this call to
            // succeed. On Linux, installDir is ignored and the library is looked up by name
            // instead.
            loadDLL(installDir + "/calrelor.dll");
        } else if (osName.contains("Linux")) {
            // System.loadLibrary maps the bare name to the platform file name, here
            // libcalrelor.so.
            loadSO("calrelor");
        } else {
            // No library has been loaded at this point, so the caller gets no usable instance and
            // none of the native methods can be reached.
            throw new BSPException("The OS " + osName + " is not supported.");
        }
        // Clearing the static flag here means that building a new instance also drops any lock
        // taken through an earlier instance.
        locked = false;
    }
    
    /**
     * helper method to call System.load and throw BSPException on failure
     * @param filename 
     */
    private void loadDLL(String filename) throws BSPException{
        try{
            // The catch takes any Throwable, such as UnsatisfiedLinkError or SecurityException,
            // and keeps only its message in the BSPException. The original throwable is not
            // attached as the cause.
            System.load(filename);
        }catch(Throwable e){
            throw new BSPException(e.getMessage()); // throw BSPException so that calling class knows error occurred
        }
    }
    
    
    /**
     * helper method to call System.loadLibrary and throw BSPException on failure
     * @param filename 
     */
    private void loadSO(String filename) throws BSPException{
        try{
            // System.loadLibrary searches the directories listed in java.library.path. Like
            // loadDLL, it wraps only the message of whatever Throwable is raised.
            System.loadLibrary(filename);
        }catch(Throwable e){
            throw new BSPException(e.getMessage()); // throw BSPException so that calling class knows error occurred
        }
    }

    // native method declaration
    public native byte kxGetDebugCode(); 
    /**
     * JNI resolves each native method against the library loaded by the constructor, using the
     * standard Java_calrelor_KXUSB910HBSP_ symbol prefix. A method whose symbol is absent throws
     * UnsatisfiedLinkError on its first call.
     */
    public native int kxFindDevices(boolean findAll);
    public native boolean kxOpenDevice(int devId);
    public native boolean kxCloseDevice(boolean force);
    public native boolean kxEnableFeatures(byte enableFlags);
    public native String kxGetVersionString();
    public native String kxGetSerialString(int devId);
    public native boolean kxSetTargetVoltage(double voltage, boolean enableLevelTrans);
    public native int kxGetError();
    public native int kxGetStatus();
    public native boolean kxSetSlaveData(byte[] dataIn, int sizeIn);
    public native boolean kxSetSlaveReady(byte ready);
    public native byte[] kxGetInData();
    public native boolean kxSetWaitTimeout(double timeLimitMs);
    public native boolean kxAbort();
    public native boolean kxI2CsetBitRate(double bitRateKbps);
    public native boolean kxI2CsetSCLtimeout(double timeoutMs);
    public native boolean kxI2CsetConfig(byte configFlags);
    public native byte    kxI2CgetConfig();
    public native boolean kxI2CsetAddr(short[] addrArray, int numAddrs, boolean disable);
    public native boolean kxI2Cexecute(String sequence);
    public native boolean kxI2Cwrite(int address, boolean continueSeq, byte[] data, int Qidx);
    public native boolean kxI2Cread(int address, boolean continueSeq, int sizeIn);
    public native boolean kxI2CfreeBus();
    public native int[] kxI2CgetAddrIndices();
    public native boolean kxSPIsetBitRate(double bitRateKbps);
    public native boolean kxSPIsetTiming(double setupNs, double sampleNs, double holdNs);
    public native boolean kxSPIsetConfig(byte configFlags, int wordSize, int maxWords);
    public native int[] kxSPIgetConfig();
    public native boolean kxSPItransfer(byte[] data, int Qidx);
    public native boolean kxSPIexecute(String sequence);
    public native boolean kxGPIOsetDir(int dirs);
    public native boolean kxGPIOsetState(int states);
    public native int kxGPIOgetStatus();

    /**
     * Returns the GPIO Index for the name specified
     * @param selection corresponding name from user interface
     * @return index or -1 if not found 
     */
    public static int getGPIOindex(String selection){
        // Matching is exact and case-sensitive, so "sda" returns -1. NONE maps to 0xFF (255),
        // which lets callers tell an explicit "no pin" apart from an unknown name. A null
        // selection throws NullPointerException from equals.
        if(selection.equals("NONE")) return KX_GPIO_NONE;
        else if(selection.equals("SCLK")) return KX_GPIO_SCLK;
        else if(selection.equals("MISO")) return KX_GPIO_MISO;
        else if(selection.equals("MOSI")) return KX_GPIO_MOSI;
        else if(selection.equals("SDA")) return KX_GPIO_SDA;
        else if(selection.equals("SCL")) return KX_GPIO_SCL;
        else if(selection.equals("GP1")) return KX_GPIO_GP1;
        else if(selection.equals("GP2")) return KX_GPIO_GP2;
        else if(selection.equals("GP3")) return KX_GPIO_GP3;
        else if(selection.equals("SS")) return KX_GPIO_SS;
        else return -1;
    }

    /**
     * Get the string value for GPIOIndex
     * @param GPIOindex index that corresponds the GPIO
     * @return the name that corresponds to the GPIO for GUI display
     */
    public static String getGPIOname(int GPIOindex){
        // This is the inverse of getGPIOindex for the ten names it accepts, so
        // getGPIOname(getGPIOindex("GP2")) returns "GP2" by way of index 7.
        switch(GPIOindex){
            case KXUSB910HBSP.KX_GPIO_SCLK:
                return "SCLK";
            case KXUSB910HBSP.KX_GPIO_MISO:
                return "MISO";
            case KXUSB910HBSP.KX_GPIO_MOSI:
                return "MOSI";
            case KXUSB910HBSP.KX_GPIO_SS:
                return "SS";
            case KXUSB910HBSP.KX_GPIO_SDA:
                return "SDA";
            case KXUSB910HBSP.KX_GPIO_SCL:
                return "SCL";
            case KXUSB910HBSP.KX_GPIO_GP1:
                return "GP1";
            case KXUSB910HBSP.KX_GPIO_GP2:
                return "GP2";
            case KXUSB910HBSP.KX_GPIO_GP3:
                return "GP3";
            case KXUSB910HBSP.KX_GPIO_NONE:
                return "NONE";
        }
        // Reached for any index outside 0 to 8 and 0xFF, including the -1 that getGPIOindex
        // returns for an unknown name.
        return null;
    }
    
    /**
     * Attempt to acquire a lock on the API
     * @return "true" if lock could be set, else "false"
     */
    public boolean requestLock(){
        // This is a test-then-set on the shared static flag. The first caller gets true, and every
        // later caller gets false until releaseLock or a new constructor call clears the flag.
        if(!locked){
            locked = true;
            return true;
        }else
            return false;
    }
    
    /**
     * unset the lock on the API
     */
    public void releaseLock(){
        // The flag is cleared without checking who set it, so any holder of an instance can
        // release a lock taken through another call.
        locked = false;
    }
    
    /**
     * convert error value to its constituent components
     * @param error 
     * @return error string
     */
    public String getErrorString(int error){
        // Builds one line per set bit, joined by newlines. A separator is added only once the text
        // is non-empty, and an error of 0 yields the empty string. For example, 0x0041 gives "An
        // invalid command was rejected" followed by a newline and "The I2C Master received an
        // unexpected NACK".
        String str = "";
        if ((error & KXUSB910HBSP.KX_ERROR_INVALID_COMMAND) != 0)
            str = "An invalid command was rejected";
        if ((error & KXUSB910HBSP.KX_ERROR_FEATURE_NOT_SUPPORTED) != 0){
            if(!str.equals("")) str += "\n";
            str += "An unsupported feature was rejected";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_FEATURE_COMBINATION) != 0){
            if(!str.equals("")) str += "\n";
            str += "An illegal combination of features was rejected";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_FEATURE_NOT_ENABLED) != 0){
            if(!str.equals("")) str += "\n";
            str += "A command associated with an unenabled feature was rejected";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_INVALID_PARAMETER) != 0){
            if(!str.equals("")) str += "\n";
            str += "An invalid command parameter was rejected";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_BUFFER_OVERFLOW) != 0){
            if(!str.equals("")) str += "\n";
            str += "Data was lost due to adapter memory limitations";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_RX_NACK) != 0){
            if(!str.equals("")) str += "\n";
            str += "The I2C Master received an unexpected NACK";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_BAD_EXPECTED_VALUE) != 0){
            if(!str.equals("")) str += "\n";
            str += "An expected value was incorrect";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_GPIO_TIMEOUT) != 0){
            if(!str.equals("")) str += "\n";
            str += "A timeout occurred while waiting for a GPIO state";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_SCL_TIMEOUT) != 0){
            if(!str.equals("")) str += "\n";
            str += "An SCL timeout was detected";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_BUS_ERROR) != 0){
            if(!str.equals("")) str += "\n";
            str += "A bus error occurred";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_RX_OVERRUN) != 0){
            if(!str.equals("")) str += "\n";
            str += "A SPI receive overrun occurred";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_DEVICE_NOT_FOUND) != 0){
            if(!str.equals("")) str += "\n";
            str += "The requested Adapter was not found";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_DEVICE_NOT_OPEN) != 0){
            if(!str.equals("")) str += "\n";
            str += "A command was rejected since no Adapter is open";
        }
        if ((error & KXUSB910HBSP.KX_ERROR_DEVICE_TIMEOUT) != 0){
            if(!str.equals("")) str += "\n";
            str += "A timeout occurred while waiting for an Adapter response";
        }
        // Lost arbitration is tested after the device bits even though its value is lower, so
        // 0x3000 lists "The requested Adapter was not found" before the arbitration line.
        if ((error & KXUSB910HBSP.KX_ERROR_ABORT_LOST_ARB) != 0){
            if(!str.equals("")) str += "\n";
            str += "An I2C operation aborted due to lost arbitration";
        }
        // The mask covers bits 16 to 31. All 16 lower bits are named codes, so only bits above
        // them count as unknown, and they produce a single line no matter how many are set.
        if ((error & 0xFFFF0000) != 0){
            if(!str.equals("")) str += "\n";
            str += "An unknown error occurred";
        }
        return str;
    }

    /**
     * Convert status value to it's constituent components
     * @param status 
     * @return status string
     */
    public String getStatusString(int status){
        // Works the same way as getErrorString, with one newline-separated line per recognised
        // status bit. A status of 0 returns the empty string, and 0x0041 returns the
        // master-pending line followed by "Incoming data is available".
        String str = "";

        if ((status & KXUSB910HBSP.KX_STATUS_I2C_MASTER_PENDING) != 0)
            str = "An I2C Master operation is pending";
        if ((status & KXUSB910HBSP.KX_STATUS_I2C_SLAVE_PENDING) != 0){
            if(!str.equals("")) str += "\n";
            str += "An I2C Slave operation is pending";
        }
        if ((status & KX_STATUS_I2C_LOST_ARBITRATION) != 0){
            if(!str.equals("")) str += "\n";
            str += "The I2C Master lost arbitration";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_SPI_MASTER_PENDING) != 0){
            if(!str.equals("")) str += "\n";
            str += "A SPI Master operation is pending";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_SPI_SLAVE_PENDING) != 0){
            if(!str.equals("")) str += "\n";
            str += "A SPI Slave operation is pending";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_MEMORY_FULL) != 0){
            if(!str.equals("")) str += "\n";
            str += "The adapter's outgoing data memory is full";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_DATA_AVAILABLE) != 0){
            if(!str.equals("")) str += "\n";
            str += "Incoming data is available";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_NEED_DATA) != 0){
            if(!str.equals("")) str += "\n";
            str += "The adapter is ready for more outgoing data";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_ERROR) != 0){
            if(!str.equals("")) str += "\n";
            str += "An error has occurred";
        }
        // The mask covers bits 8 to 14 and 16 to 31, so among the high bits only the 0x8000 error
        // bit is left out of the unknown test.
        if ((status & 0xFFFF7F00) != 0){
            if(!str.equals("")) str += "\n";
            str += "An unknown status flag is set";
        }

        return str;
    }

    /**
     * Convert status value to short String
     * @param status
     * @return shortened form of the status string
     */
    public String getStatusShort(int status){
        // Uses the same bit tests and unknown mask as getStatusString but joins terse labels with
        // "/". For example, 0x0041 gives "I2C Master Pending/Data Available".
        String str = "";

        if ((status & KXUSB910HBSP.KX_STATUS_I2C_MASTER_PENDING) != 0)
            str = "I2C Master Pending";
        if ((status & KXUSB910HBSP.KX_STATUS_I2C_SLAVE_PENDING) != 0){
            if(!str.equals("")) str += "/";
            str += "I2C Slave Pending";
        }
        if ((status & KX_STATUS_I2C_LOST_ARBITRATION) != 0){
            if(!str.equals("")) str += "/";
            str += "I2C Master Lost Arbitration";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_SPI_MASTER_PENDING) != 0){
            if(!str.equals("")) str += "/";
            str += "SPI Master Pending";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_SPI_SLAVE_PENDING) != 0){
            if(!str.equals("")) str += "/";
            str += "SPI Slave Pending";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_MEMORY_FULL) != 0){
            if(!str.equals("")) str += "/";
            str += "Data Memory Full";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_DATA_AVAILABLE) != 0){
            if(!str.equals("")) str += "/";
            str += "Data Available";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_NEED_DATA) != 0){
            if(!str.equals("")) str += "/";
            str += "Adapter Ready";
        }
        if ((status & KXUSB910HBSP.KX_STATUS_ERROR) != 0){
            if(!str.equals("")) str += "/";
            str += "Error Occurred";
        }
        if ((status & 0xFFFF7f00) != 0){
            if(!str.equals("")) str += "/";
            // The hex shown is the whole status word, not just the unknown bits. For example,
            // 0x10041 gives "I2C Master Pending/Data Available/Unknown(0x10041)".
            str += "Unknown" + String.format("(0x%X)", status);
        }

        return str;
    }
}
