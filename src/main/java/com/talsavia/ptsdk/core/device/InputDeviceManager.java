/*
 * Keeps a process-wide list of connected gamepads, with the tables that turn their raw keycodes,
 * scan codes and axes into the codes the SDK expects. A scan asks Android for its input devices
 * and drops named exclusions and non-gamepads. For each gamepad left, it reads a
 * Vendor/Product/Version hardware id from /proc/bus/input/devices and builds maps from that id.
 * Xbox-style pads use the system key layout (.kl) file alone. Other pads join an encoded table
 * bundled as a resource with the .kl file. As a FileObserver on /dev/input it rescans whenever a
 * node there is created or deleted and then notifies listeners; the map lookups and the scan share
 * mDeviceList under the instance lock, so a lookup waits while a scan rebuilds the list.
 */
package com.talsavia.ptsdk.core.device;

import android.annotation.SuppressLint;
import android.os.FileObserver;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.analyser.StatisticsAnalysis;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.common.GrapeCode;
import com.talsavia.ptsdk.utils.CharacterTranslator;
import com.talsavia.ptsdk.utils.LogUtils;
import com.talsavia.ptsdk.utils.MD5checksum;
import com.talsavia.ptsdk.utils.ResourceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("NewApi")
public class InputDeviceManager extends FileObserver
{
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static InputDeviceManager mDeviceManager = null;
    private InputDeviceManager()
    {
        // Only node creation and deletion under /dev/input are observed, and nothing arrives until
        // registerInputDeviceListener calls startWatching.
        super(DEVICE_PATH, FileObserver.CREATE|FileObserver.DELETE);
        
        // Fills mDeviceList at once, so lookups work before any hot-plug event.
        obtainGamepads();
    }
    
    public static InputDeviceManager getInstance(){
        if(mDeviceManager==null){
            mDeviceManager = new InputDeviceManager();
        }
        return mDeviceManager;
    }
    
    private static final String TAG = "InputDeviceManager";
    
    /**
     * Counts entries left after filtering and realignDevce, so it can be lower than the number of
     * Android input devices.
     */
    public synchronized int getGamepadCount(){  return mDeviceList.size();  }

    /**
     * Returns the live list, not a copy; obtainGamepads clears and refills it, and reads through
     * this reference bypass the instance lock.
     */
    public ArrayList<GamepadDevice> getGamepadDevices(){
        return mDeviceList;
    }

    private static final String DEVICE_PATH = "/dev/input";
    private static final String DEVICE_INFO_FILE = "/proc/bus/input/devices";
    /**
     * Directories searched in this order for a device's .kl file before falling back to
     * GENERIC_KL_FILE.
     */
    private static final String SYSTEM_KL_PATH[] = {"/system/usr/keylayout/", "/data/system/devices/keylayout/"};
    private static final String GENERIC_KL_FILE = "/system/usr/keylayout/Generic.kl";

    /**
     * Device names skipped entirely during a scan; matching against InputDevice.getName() is exact
     * and case-sensitive.
     */
    private static final String[] IGNORE_DEVICES = new String[]{
      "xxyyzz_kbd",
      "LenovoTVkeypad",
      "LenovoTVMouse",
      "mtkinp_events"
    };
    
    /**
     * Hardware ids that getHardwareIdByDeviceId will not return; compared case-insensitively,
     * after which the /proc scan goes on to any later block with the same name.
     */
    private static final String[] IGNORE_DEVICES_ID = new String[] {
      "Vendor_0a5c_Product_8502_Version_001b",
      };
    
    /**
     * Names forced onto the .kl-only Xbox path even when GamepadDevice.isXBoxGamepad says
     * otherwise; the array is empty, so the check in obtainGamepads matches nothing.
     */
    private static final String[] FORCEFUL_XBOX_DEVICES = new String[] {
    };
    
    /**
     * Names of devices that may appear as two gamepad entries; realignDevce drops one when exactly
     * two are present.
     */
    private static final String[] TWO_INSTANCE_DEVICE = new String[] {
          "ECJOY A2811D"
    };
    
    /**
     * Lower-cased device name mapped to a fixed hardware id, used instead of parsing /proc for the
     * names listed here.
     */
    private static final HashMap<String, String>  mSpecDeviceHardwareId = new HashMap<String, String>();
    static
    {
        mSpecDeviceHardwareId.put("小米蓝牙游戏手柄", "Vendor_2717_Product_3101_Version_0000");
    }
    
    /**
     * Resource folder of per-device encoded tables, each named by the MD5 hex of a hardware id.
     */
    private static final String PUTAO_PKL_PATH = "c/";
    /**
     * Record types in those tables: key entries, axis entries, and a config entry whose code
     * selects the option; only config code 1 (mouse reverse) is read.
     */
    private static final int PKL_TYPE_KEY = 0;
    private static final int PKL_TYPE_AXIS = 1;
    private static final int PKL_TYPE_CFG = 2;
    private static final int PKL_CFG_TYPE_MOUSE_REVERSE = 1;
    /**
     * Key under which the mouse-reverse value is stored in cfgMap, later turned into a
     * GamepadDevice flag bit.
     */
    private static final String CFG_MOUSE_REVERSE = "cfg_mouse_reverse";
    
    /**
     * Gamepads found by the last scan; rebuilt by obtainGamepads and read by the synchronized
     * lookups.
     */
    private ArrayList<GamepadDevice> mDeviceList =
            new ArrayList<GamepadDevice>();
    
    /**
     * Copy-on-write, so onEvent can iterate while listeners are added or removed from other
     * threads.
     */
    private CopyOnWriteArrayList<InputDeviceListener> mInputDeviceListeners = 
            new CopyOnWriteArrayList<InputDeviceManager.InputDeviceListener>();
    

    /**
     * Hot-plug callback; magicKey identifies a listener, and registering another with the same key
     * replaces the first.
     */
    public static interface InputDeviceListener{
        public int magicKey();
        public void onInputDeviceAdded();
        public void onInputDeviceRemoved();
    }
    
    /**
     * get the mapping of keycode from standard keycode to device specific keycode
     * @param id
     * @param originKeyCode
     * @return
     */
    public synchronized int mapKeyCode(int id, int originKeyCode){
        // Zero means no key and is returned as is, before any lookup.
        if (originKeyCode == 0) {
            return 0;
        }
        
        // D-pad directions and center come back unchanged, so no device table can remap them.
        if (originKeyCode == KeyEvent.KEYCODE_DPAD_UP ||
                originKeyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                originKeyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                originKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                originKeyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return originKeyCode;
        }

        // keyMap is keyed by Android keycode; only the device whose mId equals id is consulted,
        // and an id with no device falls through to -1.
        for(GamepadDevice gd : mDeviceList){
            if(gd.mId == id&&gd.mKeyMap!=null){
                Integer n = gd.mKeyMap.get(originKeyCode);
                if(n!=null){
                    LogUtils.printSimpleLog(TAG, "Map key: " + originKeyCode+"->"+n);
                    return n;
                }
            }
        }
        
        // -1 signals no mapping, distinct from 0, which means no key.
        LogUtils.printWarningLog(TAG, "Not found key map for deviceId=" + id + ", srcKeyCode=" + originKeyCode);
        return -1;
    }
    
    /**
     * get the mapping of keycode from scancode to device specific keycode
     * @param id
     * @param originScanCode
     * @return
     */
    public synchronized int mapScanCode(int id, int originScanCode){
        if (originScanCode == 0) {
            return 0;
        }

        // scanCodeKeyMap is keyed by the raw scan code carried in the KeyEvent.
        for(GamepadDevice gd : mDeviceList){
            if(gd.mId == id&&gd.mScanCodeKeyMap!=null){
                Integer n = gd.mScanCodeKeyMap.get(originScanCode);
                if(n!=null){
                    LogUtils.printSimpleLog(TAG, "Map scanCode: " + originScanCode+"->"+n);
                    return n;
                }
            }
        }

        LogUtils.printWarningLog(TAG, "Not found key map for deviceId=" + id + ", srcScanCode=" + originScanCode);
        return -1;
    }
    
    /**
     * get the mapping of keycode from original keycode or scancode to device specific keycode
     * @param event
     * @return
     */
    public int mapKeySmartly(KeyEvent event){
        int code = 0;
        int id = event.getDeviceId();
        // scancode first
        int scanCode = event.getScanCode();
        int keyCode = event.getKeyCode();
        // The scan code is tried first and the keycode only when the scan code is 0; with both 0
        // the result stays 0, and a failed lookup gives -1.
        if (scanCode != 0) {
          code = mapScanCode(id, scanCode);

        }
        else if (keyCode != 0) {
          code = mapKeyCode(id, keyCode);
        }

        return code;
    }
    
    /**
     * get the mapping of keycode from original keycode or scancode to device specific keycode
     * @param deviceId
     * @param scanCode
     * @param keyCode
     * @return
     */
    public int mapKeySmartly(int deviceId, int scanCode, int keyCode){
        int code = 0;

        // Same precedence as the KeyEvent overload, for callers that already hold the codes.
        if (scanCode != 0) {
          code = mapScanCode(deviceId, scanCode);
        }
        else if (keyCode != 0) {
          code = mapKeyCode(deviceId, keyCode);
        }

        return code;
    }
    
    public synchronized int mapAxisCode(int id, int originAxisCode){
        // -1 means no axis, both as input and as result.
        int code = -1;
        if(originAxisCode==-1)
            return code;
        for(GamepadDevice gd : mDeviceList){
            // axisMap is keyed by the SDK's axis code and holds the Android axis, the reverse
            // direction of the key maps, so this returns an Android axis.
            if(gd.mId == id&&gd.mAxisMap!=null){
                Integer n = gd.mAxisMap.get(originAxisCode);
                if(n!=null){
                    LogUtils.printSimpleLog(TAG, "Map axis: " + originAxisCode+"->"+n);
                    return n;
                }
            }
        }
        
        LogUtils.printWarningLog(TAG, "Not found axis map for deviceId=" + id + ", srcKeyCode=" + originAxisCode);
        return code;
    }
    
    private String getHardwareIdByDeviceId(int id) throws IOException{
        // Lower-cased to match both the special-case table and the lower-cased Name lines read
        // from /proc.
        String name = InputDevice.getDevice(id).getName().toLowerCase();
        if(!mSpecDeviceHardwareId.containsKey(name)){
            // The file holds one block per device: an I: line with Bus, Vendor, Product and
            // Version, then an N: line with the quoted name, among others.
            FileReader fr = new FileReader(DEVICE_INFO_FILE);
            BufferedReader br = new BufferedReader(fr);
            String current = null;
            String line;
            while((line = br.readLine())!=null){
                if (line.length() == 0 || line.charAt(0) == ' ') continue;
                // Keeps the latest I: line, ready for when the N: line of the same block follows.
                if (line.charAt(0) == 'I') {
                  current = line.toLowerCase();
                  continue;
                }

                if (line.charAt(0) == 'N') {
                  // Index 9 skips the N: Name=" prefix and length-1 drops the closing quote,
                  // leaving the bare name.
                  String t = line.substring(9, line.length() - 1).toLowerCase();
                  if(t.equals(name)){
                    // Offset 18 lands on the = after vendor in a line like i: bus=0003 vendor=1234
                    // product=5678 version=0001, so each indexOf('=') below finds the next field
                    // and the four characters after it are its hex value: 1234, 5678, 0001.
                    current = current.substring(18);
                    
                    int n = current.indexOf('=');
                    String vendor = current.substring(n+1, n+5);
                    n = current.indexOf('=', n+1);
                    String product = current.substring(n+1, n+5);
                    n = current.indexOf('=', n+1);
                    String version = current.substring(n+1, n+5);
                    
                    // For the example this builds Vendor_1234_Product_5678_Version_0001, hex
                    // digits lower-case because the I: line was lower-cased; .kl files and PKL
                    // resources are looked up by this id.
                    StringBuffer hardwareId = new StringBuffer();
                    hardwareId.append("Vendor_");
                    hardwareId.append(vendor);
                    hardwareId.append("_Product_");
                    hardwareId.append(product);
                    hardwareId.append("_Version_");
                    hardwareId.append(version);
                    
                    // An id in IGNORE_DEVICES_ID breaks out early, so i stays below the length and
                    // the id is not returned.
                    int i = 0;
                    for(i=0;i<IGNORE_DEVICES_ID.length;i++){
                      if(IGNORE_DEVICES_ID[i].toLowerCase().equals(hardwareId.toString().toLowerCase())){
                        break;
                      }
                    }

                    if(i>=IGNORE_DEVICES_ID.length){
                        LogUtils.printSimpleLog(TAG, "Get Hardware Id:" + hardwareId.toString() + ", "+id);
                        br.close(); fr.close();
                        return hardwareId.toString();
                    }
                  }
                }
              
            }
            // No usable block matched the name; null makes callers skip the device.
            br.close(); fr.close();
            LogUtils.printErrorLog(TAG, "Failed to get hardware Id for input id "+id);
            return null;
        } else {
            return mSpecDeviceHardwareId.get(name);
        }
    }


    private boolean analyzeXboxKeylayout(int id, HashMap<Integer, Integer> keyMap, HashMap<Integer, Integer> scanCodeKeyMap, HashMap<Integer, Integer> axisMap) throws IOException{
        String hardwareId = null;
        
        try {
            // A failure to read /proc is treated like an unknown id: this device is skipped rather
            // than the scan aborted.
            hardwareId = getHardwareIdByDeviceId(id); 

            if (hardwareId == null) {
                return false;
            }
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }

        File file = null;
        // In each directory the full id is tried first, then the id minus its 13-character
        // _Version_xxxx suffix, e.g. Vendor_1234_Product_5678.kl; the first hit in directory order
        // wins.
        for(String path : SYSTEM_KL_PATH){
            File tmpFile = null;
            tmpFile = new File(path+hardwareId+".kl");
            if (tmpFile.exists()) {
                file = tmpFile;
                  break;
            } else {
                tmpFile = new File(path+hardwareId.substring(0, hardwareId.length() - 13)+".kl");
                if (tmpFile.exists()) {
                    file = tmpFile;
                    break;
                }
            }
        }

        // Generic.kl is the last resort, giving a device without its own layout maps anyway, with
        // a warning logged.
        if(file == null){
            file = new File(GENERIC_KL_FILE);
            if(!file.exists()){
                LogUtils.printErrorLog(TAG, "Can not find kl for "+hardwareId);
                return false;
            }
            LogUtils.printWarningLog(TAG, "Not find the hardware kl, use Generic.kl - "+hardwareId);
        }

        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        
        String line;
        while((line=br.readLine())!=null){
            // Lower-casing lets the key, axis and usage keywords match whatever case the file
            // uses.
            line = line.trim().toLowerCase();
            if(line.length()==0||line.charAt(0)=='#') continue;
            
            // Splitting on whitespace turns a line like key 304 BUTTON_A into keyword, scan code
            // and name.
            String segm[] = CharacterTranslator.splitStringWithBlank(line);
            // key usage lines address HID usages rather than scan codes, so they are not mapped.
            if(segm[1].equals("usage")){
                continue;
            }
            
            if(segm[0].equals("key")){
                // GrapeCode turns the scan code into the SDK's standard keycode; a negative result
                // means it has no entry, and the line is dropped.
                int destKeyCode = GrapeCode.getStradardKeyCodeByScanCode(Integer.decode(segm[1]));
                if (destKeyCode < 0) {
                    LogUtils.printWarningLog(TAG, "Can not get keycode for scanncode: " + Integer.decode(segm[1]));
                    continue;
                }
                // Both tables point at the same standard code: for key 304 BUTTON_A, keyMap gets
                // KEYCODE_BUTTON_A -> code and scanCodeKeyMap gets 304 -> code.
                keyMap.put(KeyEvent.keyCodeFromString("KEYCODE_"+segm[2].toUpperCase()), destKeyCode);
                scanCodeKeyMap.put(Integer.decode(segm[1]), destKeyCode);
            }else if(segm[0].equals("axis")){
                // Axes go the other way: keyed by the SDK's standard axis code and holding the
                // Android axis named in the kl.
                int destAxisCode = GrapeCode.getStradardAxisCodeByScanCode(Integer.decode(segm[1]));
                if (destAxisCode < 0) {
                    LogUtils.printWarningLog(TAG, "Can not get axiscode for scanncode: " + Integer.decode(segm[1]));
                    continue;
                }
                int axisCode = MotionEvent.axisFromString("AXIS_"+segm[2].toUpperCase());
                axisMap.put(destAxisCode, axisCode);
            }

        }
        br.close();
        
        // True even when no line produced a mapping.
        return true;
    }

    private boolean getPKLTable(String hardwareId, HashMap<Integer, Integer> keyMap, HashMap<Integer, Integer> axisMap, HashMap<String, String> cfgMap) throws NumberFormatException, IOException {
        // The resource name is the trimmed, upper-cased MD5 hex of the hardware id.
        String pklFileName = MD5checksum.stringMD5(hardwareId).trim().toUpperCase();

        InputStream is = ResourceUtils.getResourceStream(GlobalData.mCurActivity, PUTAO_PKL_PATH+pklFileName);
        if(is==null){
            LogUtils.printErrorLog(TAG, "Can not find pkl file: " + hardwareId);
            // Retries with the id minus its _Version_xxxx suffix, the same fallback the .kl search
            // uses.
            pklFileName = MD5checksum.stringMD5(hardwareId.substring(0, hardwareId.length() - 13)).trim().toUpperCase();
            is = ResourceUtils.getResourceStream(GlobalData.mCurActivity, PUTAO_PKL_PATH+pklFileName);
            if (is == null) {
                LogUtils.printErrorLog(TAG, "Can not find pkl file: " + hardwareId.substring(0, hardwareId.length() - 13));
                return false;
            }
        }

        // Each record is 6 bytes: type, code and value as three 2-byte fields; reading stops at
        // the first read that returns fewer than 6 bytes, including end of stream.
        byte[] buffer = new byte[6];
        while(is.read(buffer, 0, 6)>=6){
            // Records with other type values are read and ignored.
            int type = decodePKLByte(buffer[0], buffer[1]);
            int code = decodePKLByte(buffer[2], buffer[3]);
            int value = decodePKLByte(buffer[4], buffer[5]);
            
            if(type == PKL_TYPE_KEY){
                keyMap.put(code, value);
            }else if(type == PKL_TYPE_AXIS){
                axisMap.put(code, value);
            }else if(type == PKL_TYPE_CFG) {
                // The value is stored as a decimal string, e.g. 1 becomes "1", which
                // obtainGamepads turns into the mouse-reverse flag.
                if (code == PKL_CFG_TYPE_MOUSE_REVERSE) {
                    cfgMap.put(CFG_MOUSE_REVERSE, String.valueOf(value));
                }
            }
        }
        
        is.close();
        return true;
    }

    private boolean getKeyLayout(String hardwareId, HashMap<Integer,Integer> keyMap, HashMap<Integer, Integer> axisMap) throws IOException{
        File file = null;
        // Same directory order and suffix-less fallback as analyzeXboxKeylayout, ending at
        // Generic.kl.
        for(String path : SYSTEM_KL_PATH){
            File tmpFile = null;
            tmpFile = new File(path+hardwareId+".kl");
            if (tmpFile.exists()) {
                file = tmpFile;
                  break;
            } else {
                tmpFile = new File(path+hardwareId.substring(0, hardwareId.length() - 13)+".kl");
                if (tmpFile.exists()) {
                    file = tmpFile;
                    break;
                }
            }
        }
        
        if(file == null){
            file = new File(GENERIC_KL_FILE);
            if(!file.exists()){
                LogUtils.printErrorLog(TAG, "Can not find kl for "+hardwareId); 
                return false;
            }
            LogUtils.printWarningLog(TAG, "Not find the hardware kl, use Generic.kl - "+hardwareId); 
        }
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        
        String line;
        while((line = br.readLine())!=null){
            line = line.trim().toLowerCase();
            if (line.length() == 0 || line.charAt(0) == '#') continue;
            
            String segm[] = CharacterTranslator.splitStringWithBlank(line);
            if(segm[1].equals("usage")){
                continue;
            }
            
            // Non-numeric scan codes are logged and skipped instead of failing the whole file.
            int srcScanCode;
            try{
                srcScanCode = Integer.decode(segm[1]);
            }catch(java.lang.NumberFormatException e){
                LogUtils.printWarningLog(TAG, "unkonw srcScanCode ["+segm[1]+"] in kl");
                continue;
            }
            
            // Unlike analyzeXboxKeylayout, this keeps the kl as written: scan code -> Android
            // keycode and scan code -> Android axis, the join tables for analyzePSKeyMap.
            if(segm[0].equals("key")){
                int dstKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + segm[2].toUpperCase());
                keyMap.put(srcScanCode, dstKeyCode);
            }else if(segm[0].equals("axis")){
                int dstKeyCode = MotionEvent.axisFromString("AXIS_" + segm[2].toUpperCase());
                axisMap.put(srcScanCode, dstKeyCode);
            }
        }
        br.close();
        
        return true;
    }

    private boolean analyzePSKeyMap(int id, HashMap<Integer, Integer> keyMap, HashMap<Integer, Integer> scanCodeKeyMap, HashMap<Integer, Integer> axisMap, HashMap<String, String> cfgMap) throws IOException{
        String hardwareId=null;
        
        try{
            // Same hardware-id rules as the Xbox path: an unknown id or unreadable /proc skips the
            // device.
            hardwareId=getHardwareIdByDeviceId(id); 

            if(hardwareId==null) 
                  return false;
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }

        HashMap<Integer, Integer> putalabKeyMap = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> putalabAxisMap = new HashMap<Integer, Integer>();
        // Both tables are required; a missing PKL resource or a missing .kl, Generic.kl included,
        // rejects the device.
        if (!getPKLTable(hardwareId, putalabKeyMap, putalabAxisMap, cfgMap)) {
            LogUtils.printErrorLog(TAG, "Falid to analyse pkl file for "+hardwareId);
            return false;
        }
      
        HashMap<Integer, Integer> klKeyTable = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> klAxisTable = new HashMap<Integer, Integer>();
        if (!getKeyLayout(hardwareId, klKeyTable, klAxisTable)) {
            LogUtils.printErrorLog(TAG, "Falid to analyse kl file for "+hardwareId);
            return false;
        }
      
        // PKL key codes are looked up as kl scan codes: with PKL 304 -> v and kl key 304 BUTTON_A,
        // keyMap gets KEYCODE_BUTTON_A -> v and scanCodeKeyMap gets 304 -> v; without a kl line
        // only scanCodeKeyMap gets the entry.
        for(int scanCode : putalabKeyMap.keySet()){
            if(klKeyTable.get(scanCode)!=null){
                keyMap.put(klKeyTable.get(scanCode), putalabKeyMap.get(scanCode));
            }
            scanCodeKeyMap.put(scanCode, putalabKeyMap.get(scanCode));
        }
      
        // Axes are joined the same way but stored reversed: the PKL value is the key and the kl's
        // Android axis the value, so PKL 0 -> a with kl axis 0x00 X gives a -> AXIS_X.
        for(int scanCode : putalabAxisMap.keySet()){
            if(klAxisTable.get(scanCode)!=null){
                axisMap.put(putalabAxisMap.get(scanCode), klAxisTable.get(scanCode));
            }
        }
      
        return true;
    }

    /**
     * Each byte is bit-inverted before CharacterTranslator.byteToShortBigEnd combines the pair;
     * e.g. stored bytes 0xFF 0xFE invert to 0x00 0x01. The short is sign-extended when callers
     * widen it to int.
     */
    private short decodePKLByte(byte b0, byte b1){
        byte bs[] = new byte[2];
        bs[0] = (byte)~b0;
        bs[1] = (byte)~b1;
        return CharacterTranslator.byteToShortBigEnd(bs);
    }

    /**
     * Public rescan; it takes the instance lock through obtainGamepads.
     */
    public void forceScanGamepad(){
        obtainGamepads();
    }

    private synchronized void obtainGamepads(){
        // Rebuilt from scratch, so devices that vanished drop out and a device that fails to map
        // is simply absent.
        mDeviceList.clear();

        int[] ids = InputDevice.getDeviceIds();
        
        for(int id : ids){
            if(id<0) continue;
            InputDevice dev = InputDevice.getDevice(id);
            // gone since the ids were listed
            if(dev==null) continue;
            //Ingore Device
            if(IGNORE_DEVICES!=null){
                // f counts names passed before a match; f equal to the array length means no name
                // matched, and the device is kept.
                int f = 0;
                for(String str:IGNORE_DEVICES)
                    if(str.equals(dev.getName()))
                        break;
                    else
                        f++;
                if(f<IGNORE_DEVICES.length){
                    LogUtils.printSimpleLog(TAG, "Ingore device: " + dev.getName());
                    continue;
                }
            }
            
            boolean supportedXBox = false;
            if(FORCEFUL_XBOX_DEVICES!=null){
                for(String str:FORCEFUL_XBOX_DEVICES)
                    if(str.equals(dev.getName())){
                        supportedXBox = true;
                        break;
                    }
            }
            
            if(dev!=null){
                // Maps are built only for devices GamepadDevice.isGamepad accepts.
                if(!GamepadDevice.isGamepad(id)) continue;
                
                HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
                HashMap<Integer, Integer> scanCodeKeyMap = new HashMap<Integer, Integer>();
                HashMap<Integer, Integer> axisMap = new HashMap<Integer, Integer>();
                HashMap<String, String> cfgMap = new HashMap<String, String>();

                try {
                    // Xbox-style pads need only a .kl file; the others also need a PKL resource. A
                    // false return or an IOException skips this device without stopping the scan.
                    if (GamepadDevice.isXBoxGamepad(id) || supportedXBox) {
                        if (!analyzeXboxKeylayout(id, keyMap, scanCodeKeyMap, axisMap))
                            continue;
                    }
                    else {
                        if (!analyzePSKeyMap(id, keyMap, scanCodeKeyMap, axisMap, cfgMap))
                            continue;
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    continue;
                }

                // Mouse reverse is set only when the PKL config value is exactly "1"; the Xbox
                // path never fills cfgMap, so its flag stays 0.
                int cfgFlag = 0;
                String cfgMouseReverse = cfgMap.get(CFG_MOUSE_REVERSE);
                if (cfgMouseReverse != null && cfgMouseReverse.equals("1")) {
                    cfgFlag |= 1 << GamepadDevice.CFG_FLAG_MOUSE_REVERSE_SHIFT;
                }

                mDeviceList.add(
                        new GamepadDevice(dev.getName(),
                                          dev.getId(), 
                                          "",
                                          keyMap,
                                          scanCodeKeyMap,
                                          axisMap,
                                          cfgFlag
                        ));
                
                LogUtils.printSimpleLog(TAG, "Add device: " + dev.getName());
                LogUtils.printHashMap(TAG, keyMap);
                LogUtils.printHashMap(TAG, scanCodeKeyMap);
                LogUtils.printHashMap(TAG, axisMap);
            }
        }
        
        // Runs after every device has been added, so it sees both entries of a two-instance
        // device.
        realignDevce();
        
        LogUtils.printSimpleLog(TAG, "Finished, Device Count: " + mDeviceList.size());
    }
    
    private boolean isTwoInstanceDevice(String name){
        boolean result = false;
        for(String one:TWO_INSTANCE_DEVICE){
            if(name.equals(one)){
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * With exactly two entries named in TWO_INSTANCE_DEVICE, the first in list order is removed,
     * e.g. [pad, dual, dual] becomes [pad, dual]; one, three or more such entries are left alone.
     */
    private void realignDevce(){
        if(mDeviceList.size()<2)
            return;
        int n = 0;
        for(GamepadDevice gd : mDeviceList){
            if(isTwoInstanceDevice(gd.mName))
                n++;
        }

        if(n!=2)
            return;
        
        for(int i=0;i<mDeviceList.size();i++){
            GamepadDevice gd = mDeviceList.get(i);
            if(isTwoInstanceDevice(gd.mName)){
                // Breaking right after the removal means the index shift from remove never
                // matters.
                mDeviceList.remove(i);
                LogUtils.printSimpleLog(TAG, "Remove a TWO_INSTANCE_DEVICE");
                break;
            }
        }
    }
    
    public synchronized int[] getCurrentIds(){
        // Returns null, not an empty array, when no gamepad is known; otherwise ids follow list
        // order.
        if(mDeviceList.size()==0) return null;
        int [] ids = new int[mDeviceList.size()];
        for(int i=0;i<mDeviceList.size();i++)
            ids[i] = mDeviceList.get(i).mId;
        return ids;
    }
    
    public synchronized GamepadDevice getDeviceContext(int id){
        // Null when id is not among the gamepads from the last scan.
        GamepadDevice dev = null;
        for(GamepadDevice device:mDeviceList){
            if(device.mId==id){
                dev = device; break;
            }
        }
        return dev;
    }
    
    public synchronized boolean isSupportedGamepad(int id){
        // True only for ids that passed filtering and mapping in the last scan.
        boolean result = false;
        for(GamepadDevice dev : mDeviceList){
            if(dev.mId == id){
                result = true;
                break;
            }
        }
        return result;
    }
    
    public void registerInputDeviceListener(InputDeviceListener listener) {
        // t is read before the loop, so i==t afterwards means no listener had the same magicKey; a
        // match replaces it in its slot.
        int t = mInputDeviceListeners.size();
        ArrayList<InputDeviceListener> tlistener = new ArrayList<InputDeviceManager.InputDeviceListener>();
        int i;
        for(i=0;i<t;i++){
            InputDeviceListener  kl = mInputDeviceListeners.get(i);
            if( kl.magicKey() == listener.magicKey()){
                mInputDeviceListeners.remove(i);
                mInputDeviceListeners.add(i, listener);
                break;
            }
        }
        if(i==t) mInputDeviceListeners.add(listener);
        // startWatching is called on every registration, not only the first.
        startWatching();
    }
    
    public void unregisterInputDeviceListener(int magicKey){
        int t = mInputDeviceListeners.size();
        int i;
        for(i=0;i<t;i++){
            InputDeviceListener  kl = mInputDeviceListeners.get(i);
            if( kl.magicKey() == magicKey ){
                mInputDeviceListeners.remove(i);
                break;
            }
        }
        // Watching stops only once the last listener is gone; an unknown magicKey removes nothing.
        if(mInputDeviceListeners.size()==0)
            stopWatching();
    }
    
    public void unregisterAllInputDeviceListener(){
        // Stops the observer and drops every listener regardless of magicKey.
        stopWatching();
        mInputDeviceListeners.clear();
    }

    @Override
    public void onEvent(int event, String path) {
        // Runs on the FileObserver's thread; events with no file name are ignored.
        if(path==null||path.length()==0) return ;
        LogUtils.printSimpleLog(TAG, "Input Device plug ["+path+"]: "+event);

       // give the new device time to settle before rescanning
       try {
         // The sleep blocks the observer thread for 1.5 s, so events arriving meanwhile are
         // handled afterwards.
         Thread.currentThread().sleep(1500);
       } catch (InterruptedException e) {
         e.printStackTrace();
       }
       
        // The rescan runs even with no listeners, keeping the device list current.
        obtainGamepads();
        if(mInputDeviceListeners.size()==0) return ;
        // Only event values exactly equal to CREATE or DELETE notify listeners; other values just
        // trigger the rescan above.
        switch(event){
        case FileObserver.CREATE:
            for(int i=0;i<mInputDeviceListeners.size();i++){
                InputDeviceListener  kl = mInputDeviceListeners.get(i);
                kl.onInputDeviceAdded();
            }
            // After an addition the EventMapper table is rebuilt and the new count reported; a
            // removal only reports the count.
            EventMapper.getInstance().generateMappintTable();
            StatisticsAnalysis.reportGamepad(GlobalData.mCurActivity, mDeviceList.size(), "add");
            break;
        case FileObserver.DELETE:
            for(int i=0;i<mInputDeviceListeners.size();i++){
                InputDeviceListener  kl = mInputDeviceListeners.get(i);
                kl.onInputDeviceRemoved();
            }
            StatisticsAnalysis.reportGamepad(GlobalData.mCurActivity, mDeviceList.size(), "remove");
            break;
        }
        
    }
}
