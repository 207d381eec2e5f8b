/*
 * Keeps process-wide static state for discovered audio devices: three parallel lists of device,
 * signal strength and display name, plus the chosen device and its index. Discovery code adds
 * entries with addOneDevice, which drops duplicate addresses and can rewrite the display name.
 * sortBlueDevicesBySignalStrength reorders all three lists together, and the label and selection
 * methods read them by index. Name-prefix and fixed MAC tables decide whether a device counts as
 * custom and which PIN it uses, and restart empties everything for a new search.
 */
package com.ralteto.easyconnect.tool;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * <p>
 * 本类功能说明/类作用：用于存储jblpro项目中对各种蓝牙设备的操作数据，便于各个类（activity）之间的调用。
 * </p>
 * <p>
 * 主要功能如下：
 * <br>1. 添加一个新的蓝牙设备，保存在阵列中。
 * <br>2. 设置选中的蓝牙设备。
 * <br>3. 获取选中的蓝牙设备的名字。
 * <br>4. 其他功能....
 * </p>
 */
public class JBLBtDevice {
    private static final String TAG = "JBLBtDevice";
    /*
     * 用于存储配对的蓝牙耳机的MAC地址(也可能是中文字符 )，如果有多个配对的蓝牙耳机，只需要将其加入到这个字符串数组中即可。
     */
    private static String[] cusDevNames = new String[1];
    /**
     * Parallel to cusDevNames and cusDevPins by index: getCustomDevicePin returns the PIN at the
     * index whose MAC matches.
     */
    private static String[] cusDevMacs = new String[1];
    private static String[] cusDevPins = new String[1];
    /**
     * Returned by getCustomDevicePin when no entry in cusDevMacs matches.
     */
    private static String cusDefDevPin = "0000";// 默认PIN
    /**
     * Lower-case substrings matched anywhere in the lower-cased device name, so a prefix need not
     * be at the start and case is ignored.
     */
    private static String[] msPrefix = new String[] {"jbl","onbeat","ontour","ontour xtb","jbl ontour ibt","onbeat xt","onbeat awake","onbeat venue","t.b.d","soundflybt","jembe wireless","onbeat xtreme"};

    static {
        // Each table has length 1, so this one MAC is the only device with its own PIN.
        cusDevNames[0] = "ontourxtb";
        cusDevMacs[0] = "00:0F:2B:00:01:72";
        cusDevPins[0] = "8888";
    }

    /**
     * 发现的所有蓝牙设备系列
     */
    private static ArrayList<BluetoothDevice> jbl_bluetoothDevs = new ArrayList<BluetoothDevice>();
    /**
     * 发现的各个蓝牙设备的信号强度及名字系列
     */
    private static ArrayList<Short> jbl_bluetoothRSSIs = new ArrayList<Short>();
    /**
     * Index i of this list, jbl_bluetoothRSSIs and jbl_bluetoothDevs describes the same device;
     * every add, reorder and clear here changes all three.
     */
    private static ArrayList<String> jbl_bluetoothNames = new ArrayList<String>();
    /**
     * 当前选中的蓝牙设备对象
     */
    private static BluetoothDevice jbl_bluetoothChoosen = null;
    /**
     * 当前选中设备的索引。
     */
    private static int mChoosenIdx = -1;

    /**
     * 根据设备名前缀判断是否为自定义设备
     */
    public static boolean isCustomDeviceByName(BluetoothDevice dev) {
        // Delegates to isMatchPrefix; any exception also yields false.
        try {
            if(isMatchPrefix(dev)){
                return true;
            }
        } catch (Exception e) {
            Log.e("jbl_exception", "isCustomDeviceByName, " + e.getMessage());
        }

        return false;
    }

    public static boolean isMatchPrefix(BluetoothDevice dev) {
        try {
            // A device with no name throws here and lands in the catch, so it is treated as not
            // custom.
            String devName = dev.getName().toLowerCase();

            if(devName == null)return false;
            // Returns on the first substring hit; for example "OnBeat Xtreme" lower-cases to
            // "onbeat xtreme" and already matches "onbeat".
            for(int i = 0;i < msPrefix.length;i ++){
                if(devName.indexOf(msPrefix[i]) >= 0){
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("jbl_exception", "isMatchPrefix, " + e.getMessage());
        }
        Log.d(TAG,"retrun isCustomDevie  false");
        return false;
    }

    /**
     * Substring match on the lower-cased address, so a table entry may be a full MAC or a leading
     * part; a null device or address gives false through the catch.
     */
    public static boolean isCustomDeviceByMac(BluetoothDevice dev) {
        try {
            for (int i = 0; i < cusDevMacs.length; i++) {
                if (dev.getAddress().toLowerCase()
                        .indexOf(cusDevMacs[i].toLowerCase()) >= 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("jbl_exception", "isCustomDeviceByMac, " + e.getMessage());
        }

        return false;
    }

    /**
     * 根据MAC地址得到对应的PIN值。  
     */
    public static String getCustomDevicePin(BluetoothDevice dev) {
        // Same matching as isCustomDeviceByMac but with no catch, so a null device or address
        // throws instead of returning the default.
        for (int i = 0; i < cusDevMacs.length; i++) {
            if (dev.getAddress().toLowerCase()
                    .indexOf(cusDevMacs[i].toLowerCase()) >= 0) {
                return cusDevPins[i];
            }
        }

        return cusDefDevPin;
    }

    /**
     * 按照蓝牙信号强度从大到小的顺序排列蓝牙设备
     */
    public static void sortBlueDevicesBySignalStrength() {
        if (jbl_bluetoothDevs.size() < 2) {
            return;
        }

        // Sorts copies of the RSSI values together with their original indexes, then rebuilds the
        // lists from those indexes. Example: RSSIs [-70, -40, -55] end as indexes [1, 2, 0],
        // strongest first.
        int[] tmpArrVal = new int[jbl_bluetoothDevs.size()];
        int[] tmpArrIdx = new int[jbl_bluetoothDevs.size()];
        for (int i = 0; i < jbl_bluetoothRSSIs.size(); i++) {
            tmpArrVal[i] = jbl_bluetoothRSSIs.get(i);
            tmpArrIdx[i] = i;
        }

        // Exchange sort with a strict comparison; equal RSSIs may end in a different order from
        // how they were added.
        for (int i = 0; i < tmpArrVal.length - 1; i++) {
            for (int j = i + 1; j < tmpArrVal.length; j++) {
                if (tmpArrVal[j] > tmpArrVal[i]) {
                    int ti = tmpArrVal[i];
                    tmpArrVal[i] = tmpArrVal[j];
                    tmpArrVal[j] = ti;

                    ti = tmpArrIdx[i];
                    tmpArrIdx[i] = tmpArrIdx[j];
                    tmpArrIdx[j] = ti;
                }
            }
        }

        // The sorted order is stored in all three lists together.
        ArrayList<BluetoothDevice> tmpArrList = new ArrayList<BluetoothDevice>();
        ArrayList<Short> tmpRssiList = new ArrayList<Short>();
        ArrayList<String> tmpNameList = new ArrayList<String>();
        for (int i = 0; i < jbl_bluetoothRSSIs.size(); i++) {
            tmpArrList.add(jbl_bluetoothDevs.get(tmpArrIdx[i]));
            tmpRssiList.add(jbl_bluetoothRSSIs.get(tmpArrIdx[i]));
            tmpNameList.add(jbl_bluetoothNames.get(tmpArrIdx[i]));
        }
        jbl_bluetoothDevs = tmpArrList;
        jbl_bluetoothRSSIs = tmpRssiList;
        jbl_bluetoothNames = tmpNameList;
    }

    /**
     * 增加一个新的设备
     */
    public static void addOneDevice(BluetoothDevice dev, short rssi) {
        if (dev == null) {
            return;
        }

        // A device whose lower-cased address contains an existing entry's address counts as a
        // duplicate, so the first RSSI and name stay.
        for (int i = 0; i < jbl_bluetoothDevs.size(); i++) {
            if (dev.getAddress().toLowerCase()
                    .indexOf(jbl_bluetoothDevs.get(i).getAddress().toLowerCase()) >= 0) {
                return;
            }
        }

        // Devices matching these names with this address prefix get a fixed display name instead
        // of their reported one. A name not known yet is kept as null.
        String devName = dev.getName();
        if (devName != null && (devName.toLowerCase().indexOf("onbeat xt") >= 0 || devName
                .toLowerCase().indexOf("jbl ontour") >= 0)
                && dev.getAddress().toLowerCase().indexOf("00:02:5b:00") >= 0) {
            jbl_bluetoothDevs.add(dev);
            jbl_bluetoothRSSIs.add(rssi);
            jbl_bluetoothNames.add("JBL OnTour iBT");
        } else {
            jbl_bluetoothDevs.add(dev);
            jbl_bluetoothRSSIs.add(rssi);
            jbl_bluetoothNames.add(devName);
        }
    }

    /**
     * 获得设备的显示标签。
     */
    public static String getDeviceLabel(int idx) {

        // idx must be a valid index or get throws. If another entry's name contains this one,
        // ignoring case and outer spaces, a bar and the address are appended: with "Speaker" and
        // "Speaker 2", the first gets its address and "Speaker 2" stays plain.
        String sName = jbl_bluetoothNames.get(idx);
        if (sName != null) {
            boolean b = false;
            for (int i = 0; i < jbl_bluetoothDevs.size(); i++) {
                if(i == idx) continue;
                String tmps = jbl_bluetoothNames.get(i);
                if(tmps==null) continue;
                tmps = tmps.toLowerCase().trim();
                int ifound = tmps.indexOf(sName.toLowerCase().trim());
                if(ifound>=0){
                    b = true;
                    break;
                }
            }

            if(b) sName += ("|"+jbl_bluetoothDevs.get(idx).getAddress());

            return sName;
        } else {
            // An entry stored without a name shows its address, or "unknown device" if that is
            // null too.
            sName = jbl_bluetoothDevs.get(idx).getAddress();
            if (sName == null) {
                sName = "unknown device";
            }

            return sName;
        }
    }

    /**
     * 获得当前选中的设备名（蓝牙耳机）
     */
    public static String getChoosenDevName() {
        // Null when nothing is chosen or the saved index no longer fits the list, for example
        // after restart.
        return mChoosenIdx >= 0 && mChoosenIdx < jbl_bluetoothNames.size() ? jbl_bluetoothNames
                .get(mChoosenIdx) : null;
    }

    /**
     * 将当前发现的所有蓝牙设备的名称与MAC地址显示出来
     */
    public static String getDevicesString() {
        String rs = "found devices: ";
        int isize = jbl_bluetoothDevs.size();
        for (int i = 0; i < isize; i++) {
            rs += "\n" + jbl_bluetoothNames.get(i) + ", "
                    + jbl_bluetoothDevs.get(i).getAddress();
        }
        return rs;
    }

    /**
     * 得到当前选中的蓝牙对象
     */
    public static BluetoothDevice getChoosenDevice() {
        return jbl_bluetoothChoosen;
    }

    /**
     * 设置当前选中的蓝牙设备
     */
    public static void setChoosenDevice(BluetoothDevice dev, int id) {
        // Neither value is checked against the lists, so callers must keep dev and id consistent.
        jbl_bluetoothChoosen = dev;
        mChoosenIdx = id;
    }

    public static void setChoosenDevice(int idx) {
        // An out-of-range index leaves the previous choice unchanged.
        if (idx >= 0 && idx < jbl_bluetoothDevs.size()) {
            jbl_bluetoothChoosen = jbl_bluetoothDevs.get(idx);
            mChoosenIdx = idx;
        }
    }

    public static boolean hasDevices() {
        return jbl_bluetoothDevs.size() > 0;
    }

    public static int getNumOfDevices() {
        return jbl_bluetoothDevs.size();
    }

    public static int getChoosenDevIdx() {
        return mChoosenIdx;
    }

    /**
     * Resets the selection to -1 and empties all three lists, so a new search starts from nothing.
     */
    public static void restart() {
        jbl_bluetoothChoosen = null;
        mChoosenIdx = -1;
        jbl_bluetoothDevs.clear();
        jbl_bluetoothRSSIs.clear();
        jbl_bluetoothNames.clear();
    }

    /**
     * Reads names from the devices themselves rather than jbl_bluetoothNames, so rewritten display
     * names do not appear here.
     */
    public static StringBuffer getDeviceNameAndAddress() {
        StringBuffer sb = new StringBuffer();
        sb.append(jbl_bluetoothDevs.size() + " devices: ");
        for(BluetoothDevice tmpdev : jbl_bluetoothDevs){
            sb.append("\t" + tmpdev.getName() + ":" + tmpdev.getAddress());
        }

        return sb;
    }
}
