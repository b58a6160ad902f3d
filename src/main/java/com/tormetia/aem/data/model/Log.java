/*
 * Builds a one-time snapshot of device state. The Log(Context) constructor creates a DeviceStatus,
 * and its constructor reads Wi-Fi, battery, device-policy, settings, NFC, network, process, CPU,
 * root, location and cell-signal data in one pass, then creates MemoryStats and Storage.
 * DeviceStatus is a non-static inner class of Log, and MemoryStats and Storage are inner classes
 * of DeviceStatus, so each needs an enclosing instance. Fields marked @Expose are the ones meant
 * for Gson output; the id fields carry no @Expose. The no-argument constructors leave every field
 * at its default, to be filled through the setters.
 */
package com.tormetia.aem.data.model;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.gson.annotations.Expose;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.aem.utils.SignalStrengthInfo;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.receiver.AdminReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

public class Log implements Serializable {
    /**
     * Divisor for byte counts, 1024 * 1024 = 1048576; Storage divides its byte sums by it, so
     * 32212254720 bytes becomes 30720.
     */
    public static final int TO_GIGABYTES = 1024 * 1024;
    private static final String TAG = "Log";
    private static final long serialVersionUID = -7340295432612061536L;
    private long id;

    /**
     * Every probe runs synchronously on the calling thread, including starting a top process and a
     * 360 ms sleep in findProcessorLoad, so this constructor takes at least that long.
     */
    public Log(Context ctx) {
        DeviceStatus = new DeviceStatus(ctx);
    }

    /**
     * Leaves the status null until setDeviceStatus supplies one.
     */
    public Log() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Expose
    private DeviceStatus DeviceStatus;

    public DeviceStatus getDeviceStatus() {
        return DeviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        DeviceStatus = deviceStatus;
    }

    /**
     * Crash is the one exposed field that only its setter fills; wifiSecurityLevel and Location
     * also stay null when their probes find nothing.
     */
    public class DeviceStatus {
        /**
         * Fixed string reported as-is; nothing in this class changes it and it has no setter.
         */
        @Expose private String SDKVersion = "beta-1.1";
        /**
         * These flags start false and stay false when their probe is skipped, returns null or
         * throws.
         */
        @Expose private boolean DiscEncryptionEnabled = false;
        @Expose private boolean PasswordEnabled = false;
        @Expose private boolean NonMarketAppsEnabled = false;
        @Expose private boolean UsbDebuggingEnabled = false;
        @Expose private boolean NFCEnabled = false;
        @Expose private String WiFiMAC;
        @Expose private String SSID;
        @Expose private String Crash;
        private long id;
        @Expose private String gcmregid;
        /**
         * Whole seconds since device.lastStartTime(), computed once in the constructor.
         */
        @Expose private long AppUptime;
        /**
         * Holds a bucket from 0 to 4, not a dBm value; stays 0 when no scan result matches the
         * SSID.
         */
        @Expose private float WifiSignalStrength;
        /**
         * Capabilities string of the last matching scan result; null when none matches.
         */
        @Expose private String wifiSecurityLevel;

        public String getWifiSecurityLevel() {
            return wifiSecurityLevel;
        }

        @Expose private String OSVersion;
        @Expose private String AppVersion;
        /**
         * Always one of Charging, Charged or Unplugged after the Context constructor.
         */
        @Expose private String BatteryStatus;
        /**
         * Fraction of full charge, not a percentage.
         */
        @Expose private double BatteryLevel;
        @Expose private MemoryStats Memory;
        @Expose private Storage Storage;
        @Expose private String WiFiIPAddress;
        @Expose private String CellIPAddress;
        @Expose private float DeviceUptime;
        @Expose private String[] KnownProcesses;
        @Expose private float ProcessorLoad;
        @Expose private String TimeStamp;
        @Expose private String ReachabilityStatus;
        /**
         * Text "true" or "false" from hasRootPermission, not a boolean.
         */
        @Expose private String JailBroken;
        /**
         * Latitude and longitude joined by a comma, or null without a fix.
         */
        @Expose private String Location;
        @Expose private float CellSignalStrength;
        
        public DeviceStatus() {
        	  
        }
        
        /**
         * Fields are filled once, top to bottom. The battery status code is read early, but it is
         * mapped to text only after the policy, version, settings and NFC probes.
         */
        public DeviceStatus(Context ctx) {
        	LocationInfo locationInfo = LocationInfo.getInstance(ctx);
        	SignalStrengthInfo signalStrengthInfo = SignalStrengthInfo.getInstance(ctx);

            WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            WiFiMAC = wifiInf.getMacAddress();
            SSID = wifiInf.getSSID();

            Device device = Device.sharedInstance(ctx);
            gcmregid = device.getRegId();
            // Milliseconds since the last start, then truncated to seconds below: 90500 ms becomes
            // 90.
            AppUptime = (System.currentTimeMillis() - device.lastStartTime());
            AppUptime /= 1000;

            // Scan results serve only to find the current network and its capabilities; the
            // strength comes from the connection RSSI, not from the scan entry's own level.
            List<ScanResult> results = wifiMan.getScanResults();
            WifiSignalStrength = 0;
            if ( results != null ) {
                // Every scan result whose SSID matches overwrites the previous one, so the last
                // match in the list wins. Since Android 4.2 the connection gives a UTF-8 SSID in
                // double quotes, while scan results give it bare.
                for (ScanResult sr : results) {
                    if ( sr.SSID.equals(SSID) || ("\"" + sr.SSID + "\"").equals(SSID) ) {
                        wifiSecurityLevel = sr.capabilities;

                        // Five levels, 0 to 4, so the top level gives 100 percent.
                        int level = WifiManager.calculateSignalLevel(
                                wifiMan.getConnectionInfo().getRssi(), 5);
                        // Levels 0 to 4 give quality 0, 25, 50, 75 or 100, and the chain below
                        // maps these back, so the stored value equals the level: level 3 gives 300
                        // / 4 = 75, which stores 3.
                        int quality = level * 100 / 4;
                        if ( quality >= 100 ) {
                            WifiSignalStrength = 4;
                        } else if ( quality >= 75 ) {
                            WifiSignalStrength = 3;
                        } else if ( quality >= 50 ) {
                            WifiSignalStrength = 2;
                        } else if ( quality >= 25 ) {
                            WifiSignalStrength = 1;
                        } else {
                            WifiSignalStrength = 0;
                        }
                    }
                }
            }

        	// Battery
        	
        	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and returns the last sticky ACTION_BATTERY_CHANGED
            // intent, so these values are a one-time read.
            Intent batteryStatus = ctx.registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            try {
                DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName compName = new ComponentName(ctx, AdminReceiver.class);
                // Encryption and password state are read only while this app's AdminReceiver is an
                // active device admin. Otherwise both flags stay false, and a RuntimeException
                // keeps only what was set before it.
                if ( mDevicePolicyManager.isAdminActive(compName) ) {
                    DiscEncryptionEnabled = mDevicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
                    setIsPasswordEnabled(mDevicePolicyManager, compName);
                }
            } catch ( RuntimeException e) {
                // ignored
            }

            OSVersion = Build.VERSION.RELEASE;
            try {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                // AppVersion stays null when the package lookup fails.
                AppVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // check devices settings
            handleSettingsPollForPreJellyBeanMr1(ctx);

            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(ctx);
            // A null adapter means the device has no NFC, which is reported as disabled.
            NFCEnabled = nfcAdapter != null && nfcAdapter.isEnabled();

            // Any other status, including discharging, unknown or the -1 default, is reported as
            // Unplugged.
            if ( status == BatteryManager.BATTERY_STATUS_CHARGING ){
            	BatteryStatus = "Charging";
            } else if( status == BatteryManager.BATTERY_STATUS_FULL ){
            	BatteryStatus = "Charged";
            } else {
            	BatteryStatus = "Unplugged";
            }
            
            float level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Fraction, not percent: level 45 on scale 100 gives 0.45.
            BatteryLevel = level/scale;
            
            Memory = new MemoryStats(ctx);

            Storage = new Storage();

        	// First non-loopback address of any interface, which may be IPv4 or IPv6.
        	WiFiIPAddress = getNetAddresses();
        	CellIPAddress = WiFiIPAddress;
        	// Integer division happens before the value widens to float, so 7265999 ms gives
        	// 7265.0. uptimeMillis does not count time in deep sleep.
        	DeviceUptime = SystemClock.uptimeMillis()/1000;

        	String top = executeTop();
        	// Becomes an empty array, not null, when top gave no line.
        	KnownProcesses = top != null ? top.split(",") : new String[0];
        	ProcessorLoad = findProcessorLoad();
        	// The formatter is set to UTC so the literal Z at the end matches the time shown.
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        	TimeStamp = sdf.format(new Date());

        	ReachabilityStatus = getReachability(ctx);
            JailBroken = hasRootPermission();
            
            // Location keeps its previous value, null after construction, when no fix is
            // available.
            Location loc = locationInfo.getCurrentLocation();
            if ( loc != null) {
            	Location = loc.getLatitude() + "," + loc.getLongitude();
            }
            CellSignalStrength = signalStrengthInfo.getCurrentSignalStrength();
        }

        /**
         * Each Secure setting counts as on only when it is exactly "1". A missing setting leaves
         * its flag false, and any other value sets it false.
         */
        private void handleSettingsPollForPreJellyBeanMr1(Context context) {
            String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
            if ( result != null ) {
                NonMarketAppsEnabled = result.equals("1");
            }
            result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ADB_ENABLED);
            if ( result != null ) {
                UsbDebuggingEnabled = result.equals("1");
            }
        }

        // Temporarily raises the required quality to test whether any password is set, then restores it
        private void setIsPasswordEnabled(final DevicePolicyManager manager, final ComponentName compName) {
            int prevQuality = manager.getPasswordQuality(compName);
            manager.setPasswordQuality(compName, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            // With the required quality at SOMETHING, any PIN, pattern or password meets it, so
            // true means some lock credential is set.
            PasswordEnabled = manager.isActivePasswordSufficient();
            manager.setPasswordQuality(compName, prevQuality);
        }
        
        /**
         * Returns "true" when an su binary exists in /system/bin or /system/xbin. It returns
         * "false" when neither exists or a check throws.
         */
        public String hasRootPermission() {
        	String varReturn = "true";
        	try {
        		boolean varSuOne = (new File("/system/bin/su")).exists();
        		if (!varSuOne) {
        			boolean varSutwo = (new File("/system/xbin/su")).exists();
        			if (!varSutwo) {
        				varReturn = "false";
        			}
        		}
        	}
        	catch(Exception ex) {
        		varReturn = "false";
        	}
            return varReturn;
        }
        
        /**
         * Output lines are read until the first non-empty one, and only that line is returned. The
         * constructor splits it on commas into KnownProcesses. It is null when top cannot start or
         * ends without such a line.
         */
        private String executeTop() {
            java.lang.Process p = null;
            BufferedReader in = null;
            String returnString = null;
            try {
                // Destroying the process in finally stops top, which otherwise keeps printing
                // refreshed screens.
                p = Runtime.getRuntime().exec("top");
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // Blank lines are skipped; the loop stops at the first non-empty line or at end of
                // stream.
                while (returnString == null || returnString.contentEquals("")) {
                    returnString = in.readLine();
                    if (returnString == null) {
                        break;
                    }
                }
            } catch (IOException e) {
                android.util.Log.e("executeTop", "error in getting first line of top");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (p != null) {
                        p.destroy();
                    }
                } catch (IOException e) {
                    android.util.Log.e("executeTop",
                            "error in closing and destroying top process");
                }
            }
            return returnString; 
        }
        
        /**
         * Samples /proc/stat twice, 360 ms apart, and returns the busy share of the CPU ticks
         * counted in between, as a fraction from 0 to 1.
         */
        private float findProcessorLoad() {
            RandomAccessFile reader = null;
            float load = 0;
            try {
                reader = new RandomAccessFile("/proc/stat", "r");
                // The first line is the aggregate cpu line. Split on single spaces, the two spaces
                // after "cpu" leave s[1] empty, so s[2] to s[8] are user, nice, system, idle,
                // iowait, irq and softirq.
                String[] s = reader.readLine().split(" ");
                
                long idle1 = Long.parseLong(s[5]);
                // Busy ticks are the six counters other than idle.
                long cpu1 = Long.parseLong(s[2]) + Long.parseLong(s[3]) + Long
                        .parseLong(s[4]) + Long.parseLong(s[6]) + Long
                        .parseLong(s[7]) + Long.parseLong(s[8]);
                try {
                	Thread.sleep(360);
                } catch (Exception e) {}
                
                // Seeking back to 0 reads the file again, and the kernel regenerates it with the
                // current counters.
                reader.seek(0);
                String line = reader.readLine();
                reader.close();
                
                s = line.split(" ");
                long idle2 = Long.parseLong(s[5]);
                long cpu2 = Long.parseLong(s[2]) + Long.parseLong(s[3]) + Long
                        .parseLong(s[4]) + Long.parseLong(s[6]) + Long
                        .parseLong(s[7]) + Long.parseLong(s[8]);
                // Example: busy ticks rise by 90 and idle by 270, so the load is 90 / (90 + 270) =
                // 0.25.
                return (float) (cpu2 - cpu1) / (
                       (cpu2 + idle2) - (cpu1 + idle1));
            } catch (IOException ex) {
                // Only read errors end up here and give 0.
                load = 0;
                android.util.Log.e("getNetAddress", ex.getLocalizedMessage(), ex);
            }
            return load;
        }
        
        /**
         * Walks interfaces and their addresses in enumeration order and returns the first
         * non-loopback address as text. It returns null when there is none or listing fails.
         */
        private String getNetAddresses() {
            try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                   NetworkInterface intf = en.nextElement();
                   for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                   	  InetAddress inetAddress = enumIpAddr.nextElement();
                   	  String address = inetAddress.getHostAddress();
                       if (!inetAddress.isLoopbackAddress()) {
                           android.util.Log.i("getNetAddress", "found net address " + address);
                           return address;
                       }
                   }
               }
            } catch (SocketException e) {
                android.util.Log.e("getNetAddress", e.getLocalizedMessage(), e);
            }
            return null;
        }
        
        /**
         * Mobile takes precedence over Wi-Fi: when both are connected or connecting, the result is
         * Cellular.
         */
        private String getReachability(Context context) {
         	ConnectivityManager cm = (ConnectivityManager) context
         	        .getSystemService(Context.CONNECTIVITY_SERVICE);
         	
        	boolean is3g = false;
        	// A device without mobile networking gives null here, which is treated as not
        	// connected.
        	NetworkInfo neti3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	if (neti3g != null) {
        		is3g = neti3g.isConnectedOrConnecting();
        	}
        	
        	boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        	if (is3g) {
        		return "Cellular";
        	} else if (isWifi) {
        		return "WiFi";
        	} else {
        		return "No Connection";
        	}
        }
        
        public float getWifiSignalStrength() {
        	return WifiSignalStrength;
        }
        
        public void setWifiSignalStrength(float wifiSignalStrength) {
        	WifiSignalStrength = wifiSignalStrength;
        }
        
        /**
         * Exposes AppUptime in seconds under the name uptime.
         */
        public long getUptime() {
            return AppUptime;
        }

        public void setUptime(long uptime) {
            AppUptime = uptime;
        }

        public String getCrash() {
        	return Crash;
        }
        
        public void setCrash(String crash) {
        	Crash = crash;
        }
        
        public String getLocation() {
        	return Location;
        }
         
        public void setLocation(String location) {
        	Location = location;
        }
                
        public String getSSID() {
        	return SSID;
        }
        
        public void setSSID(String sSID) {
        	SSID = sSID;
        }
        
        public long getId() {
        	return id;
        }
        
        public void setId(long id) {
        	this.id = id;
        }

        /**
         * Returns the same string as getJailBroken.
         */
        public String isJailBroken() {
        	return JailBroken;
        }
        
        public void setJailBroken(String jailBroken) {
        	JailBroken = jailBroken;
        }
        
        public float getDeviceUptime() {
            return DeviceUptime;
        }
        
        public String getOSVersion() {
        	return OSVersion;
        }
               
        public void setOSVersion(String oSVersion) {
        	OSVersion = oSVersion;
        }
        
        public String getAppVersion() {
        	return AppVersion;
        }
                
        public void setAppVersion(String appVersion) {
        	AppVersion = appVersion;
        }
        
    	public void setDeviceUptime(float deviceUptime) {
    		DeviceUptime = deviceUptime;
    	}
        
    	public double getBatteryLevel() {
        	return BatteryLevel;
        }
        
        public void setBatteryLevel(double batteryLevel) {
        	BatteryLevel = batteryLevel;
        }
        
        public String getBatteryStatus() {       	
        	return BatteryStatus;
        }
        
        public void setBatteryStatus(String batteryStatus) {
        	BatteryStatus = batteryStatus;
        }
        
        public String getCellIPAddress() {
            return CellIPAddress;
        }

        public String getJailBroken() {
            return JailBroken;
        }

        public void setCellIPAddress(String cellIPAddress) {
            CellIPAddress = cellIPAddress;
        }
        
        public String[] getKnownProcesses() {
        	return KnownProcesses;
        }
        
        public void setKnownProcesses(String[] knownProcesses) {
        	KnownProcesses = knownProcesses;
        }
                
        public float getProcessorLoad() {
        	return ProcessorLoad;
        }
        
        public void setProcessorLoad(float processorLoad) {
        	ProcessorLoad = processorLoad;
        }

        public String getWiFiIPAddress() {
        	return WiFiIPAddress; 
        }

        public void setWiFiIPAddress(String wiFiIPAddress) {
        	WiFiIPAddress = wiFiIPAddress;
        }
        
        public String getWiFiMAC() {
        	return WiFiMAC;
        }
        
        public void setWiFiMAC(String wiFiMAC) {
        	WiFiMAC = wiFiMAC;
        }
        
        public float getCellSignalStrength() {
        	return CellSignalStrength;
        }
        
        public void setCellSignalStrength(float cellSignalStrength) {
        	CellSignalStrength = cellSignalStrength;
        }
        
        public MemoryStats getMemory() {
        	return Memory;
        }
        
        public void setMemory(MemoryStats memory) {
        	Memory = memory;
        }
        
        public String getReachabilityStatus() {
        	return ReachabilityStatus;
        }
         
        public void setReachabilityStatus(String reachabilityStatus) {
        	ReachabilityStatus = reachabilityStatus;
        }
        
        public String getTimeStamp() {
        	return TimeStamp;
        }
        
        public void setTimeStamp(String timeStamp) {
        	TimeStamp = timeStamp;
        }

        public String getSDKVersion() {
            return SDKVersion;
        }

        public boolean isDiscEncryptionEnabled() {
            return DiscEncryptionEnabled;
        }

        public boolean isPasswordEnabled() {
            return PasswordEnabled;
        }

        public boolean isNonMarketAppsEnabled() {
            return NonMarketAppsEnabled;
        }

        public boolean isUsbDebuggingEnabled() {
            return UsbDebuggingEnabled;
        }

        public boolean isNFCEnabled() {
            return NFCEnabled;
        }

        public class MemoryStats {
        	private long id;
        	@Expose private long total;
        	@Expose private long Free;
            @Expose private long Used;

            public MemoryStats() {

            }
        	
        	/**
        	 * The Context is not used; the values come straight from /proc/meminfo.
        	 */
        	public MemoryStats(Context ctx) {
        		setMemoryValuesInMegaBytes();
        	}
        	
        	// Reads the MemTotal and MemFree lines of /proc/meminfo (values in kB)
        	public void setMemoryValuesInMegaBytes() {
                String path = "/proc/meminfo";
                String temp = "";
                try {
                    FileReader fileReader = new FileReader(path);
                    BufferedReader br = new BufferedReader(fileReader, 8192);
                    // Only the first two lines are read, expecting MemTotal and then MemFree. Each
                    // gets a leading space, so the split starts with an empty token; for "
                    // MemTotal: 2048000 kB MemFree: 512000 kB", tokens 2 and 5 are 2048000 and
                    // 512000.
                    for (int i = 0; i < 2; i++) {
                        temp += " " + br.readLine();
                    }
                    String[] tokens = temp.split("\\s+");
                    // kB to MB by integer division: 2048000 / 1024 = 2000 and 512000 / 1024 = 500,
                    // so Used becomes 1500.
                    total = (Integer.valueOf(tokens[2]) / 1024);
                    Free = (Integer.valueOf(tokens[5]) / 1024);
                    // Used is derived, not read, so it counts everything outside MemFree,
                    // including page cache.
                    Used = total - Free;
                    br.close();
                } catch (IOException e) {
                    // When the file cannot be opened or read, total, Free and Used keep 0.
                    android.util.Log.e(TAG, "io exception getting total memory of" +
                            " device");
                }             	
        	}
        	
        	public long getId() {
        		return id;
        	}
        	
        	public void setId(long id) {
        		this.id = id;
        	}
        	
        	public long getTotal() {
        		return total;
        	}
        	
        	public void setTotal(long total) {
        		this.total = total;
        	}
        	
        	public long getFree() {
        		return Free;
        	}
        	
        	public void setFree(long free) {
        		Free = free;
        	}

            public long getUsed() {
                return Used;
            }

            public void setUsed(long used) {
                Used = used;
            }
        }
        
        /**
         * Sums external storage and the system root partition once, at construction; the setters
         * change only the stored numbers.
         */
        public class Storage {
        	private long id;
        	@Expose private long Total;
        	@Expose private long Free;
        	
        	public Storage() {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // The block size is widened to long before multiplying: 4096-byte blocks times
                // 3000000 blocks is 12288000000, beyond int range.
                long totalSizeSD = (long) stat.getBlockSize() * stat.getBlockCount();
                long availableSizeSD = (long) stat.getBlockSize() * stat.getAvailableBlocks();

                stat = new StatFs(Environment.getRootDirectory().getPath());
                long totalSizeInternal = (long) stat.getBlockSize() * stat.getBlockCount();
                long availableSizeInternal = (long) stat.getBlockSize() * stat.getAvailableBlocks();

                // Sums divided by 1048576 with truncation: 12288000000 bytes becomes 11718.
                Total = (totalSizeSD + totalSizeInternal) / TO_GIGABYTES;
                Free = (availableSizeSD + availableSizeInternal) / TO_GIGABYTES;
        	}
        	
        	public long getTotal() {
        		return Total;
        	}
        	
        	public void setTotal(long total) {
        		Total = total;
        	}
        	
        	public long getFree() {
        		return Free;
        	}
        	
        	public void setFree(long free) {
        		Free = free;
        	}
        	
        	public long getId() {
        		return id;
        	}
        	
        	public void setId(long id) {
        		this.id = id;
        	}
        }

        /**
         * Returns the Storage built by the Context constructor, or null for a status made with the
         * no-argument constructor until setStorage runs.
         */
        public Storage getStorage() {
            return Storage;
        }

        public void setStorage(Storage storage) {
            Storage = storage;
        }
    }
}
