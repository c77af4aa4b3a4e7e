/*
 * Collects device identifiers, the IP and MAC address, the OS release and an optional location
 * fix, then hands the snapshot to native code along with the stored Listener. A call to
 * cffexit_getSystemInfo stores the listener and certificate flag. It then either collects at once
 * (no location permission, no location service, or no provider enabled) or starts GPS and/or
 * network location requests plus a 2000 ms timeout. Whichever comes first triggers
 * collectSystemInfo: a fix, the timeout, or the weak-satellite fallback. collectSystemInfo stops
 * location updates, cancels the timeout and uses collectInProgress, so only the first trigger per
 * request reaches the native encryptor. One shared instance holds this state, so a new request
 * replaces the listener and flags of the previous one.
 */
package org.syvarel.deepsupervise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.talsaza.femas.deep.util.MacUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UserApi implements GpsStatus.Listener, LocationListener {

    /**
     * Nothing in this Java code calls these methods; the listener is passed into the native
     * methods.
     */
    public interface Listener {
        void onPrepared(int resultCode, String certEncryptInfo);
        void onCompleted(int resultCode, String userSecLevel);
    }

    static {
        // Runs once when the class is initialised, so the native methods below are bound before
        // any of them can be called; if the library is absent, first use of the class fails.
        System.loadLibrary("deepsupervise");
    }

    //加密方式：1：RSA / PKCS1Padding
    public static final byte ENCRYPT_TYPE_RSA_PKCS1_PADDING = 0x31;
    //加密方式：2：RSA / PKCS1 OAEP Padding
    public static final byte ENCRYPT_TYPE_RSA_PKCS1_OAEP_PADDING = 0x32;
    //加密方式：3：RSA / SSLv23Padding
    public static final byte ENCRYPT_TYPE_RSA_SSLV23_PADDING = 0x33;
    //加密方式：4：RSA / NoPadding
    public static final byte ENCRYPT_TYPE_RSA_NO_PADDING = 0x34;
    //加密方式：5：SM2
    public static final byte ENCRYPT_TYPE_SM2 = 0x35;
    //加密方式：6：MD5
    public static final byte ENCRYPT_TYPE_MD5 = 0x36;
    //加密方式：7：SM3
    public static final byte ENCRYPT_TYPE_SM3 = 0x37;

    private static final String logTag = UserApi.class.getSimpleName();
    /**
     * Created lazily by getInstance and never cleared, so the one instance, holding the
     * application context, lives for the rest of the process.
     */
    private static UserApi instance = null;

    private final Handler handler;
    /**
     * The same Runnable object is posted and removed, which lets cancelTimeout find and drop a
     * pending timeout.
     */
    private final Runnable timeoutTask;
    private final Context context;

    private Listener listener;
    /**
     * Cleared at the start of each request and set by the first collectSystemInfo call, so later
     * triggers in the same request stop at the check.
     */
    private boolean collectInProgress;
    private boolean certificateRegistered;
    /**
     * Lets onGpsStatusChanged act only on the first satellite-status event of a request.
     */
    private boolean gpsStatusHandled;

    private UserApi(Context context) {
        listener = null;
        certificateRegistered = false;
        collectInProgress = false;
        if (context == null) {
            throw new IllegalArgumentException("Parameter context cannot be null");
        } else {
            // Only the application context is kept, because the instance is static and outlives
            // any single screen.
            this.context = context.getApplicationContext();
            // A Handler created this way binds to the calling thread's Looper and throws if that
            // thread has none. The first getInstance call must therefore come from a Looper
            // thread, and the timeout later runs on that thread.
            this.handler = new Handler();
            this.timeoutTask = () -> {
                this.onLocationTimeout();
            };
        }
    }

    private Location getBestLastKnownLocation() {
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        } else {
            Location bestLocation = null;
            // Only enabled providers are asked. A fix with accuracy 5 replaces one with 30, since
            // a smaller value is a tighter radius; the result is null when no provider has a fix.
            List<String> providers = locationManager.getProviders(true);
            Iterator<String> providerIterator = providers.iterator();

            while (providerIterator.hasNext()) {
                String provider = providerIterator.next();
                Location location = locationManager.getLastKnownLocation(provider);
                // keep the most accurate known location
                if (location != null && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = location;
                }
            }

            return bestLocation;
        }
    }

    /**
     * Maps an API level to a major release, so 26 and 27 both give "8". Levels above 32 give their
     * release (33 gives "13", 35 gives "15"); any level below 15 gives "13".
     */
    private String sdkVersionToRelease(int apiLevel) {
        String osVersion;
        switch (apiLevel) {
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                osVersion = "4";
                break;
            case 21:
            case 22:
                osVersion = "5";
                break;
            case 23:
                osVersion = "6";
                break;
            case 24:
            case 25:
                osVersion = "7";
                break;
            case 26:
            case 27:
                osVersion = "8";
                break;
            case 28:
                osVersion = "9";
                break;
            case 29:
                osVersion = "10";
                break;
            case 30:
                osVersion = "11";
                break;
            case 31:
            case 32:
                osVersion = "12";
                break;

            default:
                Log.d("Unexpected value: ", String.valueOf(apiLevel));
                osVersion = apiLevel > 32 ? String.valueOf(apiLevel - 20) : "13";
        }

        return osVersion;
    }

    @SuppressLint("HardwareIds")
    private void collectSystemInfo(Location location) {
        // These run before the duplicate check, so a late trigger, such as a fix arriving after
        // the timeout, still removes listeners and any pending timeout.
        this.stopLocationUpdates();
        this.cancelTimeout();
        if (this.collectInProgress) {
            Log.w(logTag, "collectInfo: Try to Re-Collect, Stop!");
        } else {
            String acquireTime = "";
            String iccid = "";
            String imei1 = "";
            String imei2 = "";
            String imsi = "";
            String meid = "";
            String serialNo = "";
            String mobilePhoneNumber = "";
            byte collectFlag = LocalSysInfo.EXCEPTION_FLAG_NORMAL;
            // Set before any reading, so each later trigger in the same request is rejected above.
            this.collectInProgress = true;
            // The permission gates below depend on both the app's target SDK and the device's API
            // level. For example, an app targeting 28 on an API 30 device takes the M branch.
            int targetApiLevel = this.context.getApplicationInfo().targetSdkVersion;
            int buildApiLevel = android.os.Build.VERSION.SDK_INT;
            boolean doOperationWithId;
            boolean doOperationWithNumber;
            // The gates depend on both the device API level and the target SDK. From Q (29),
            // identifiers need READ_PRIVILEGED_PHONE_STATE, and from R (30) the number also needs
            // READ_PHONE_NUMBERS.
            if (buildApiLevel >= Build.VERSION_CODES.R && targetApiLevel >= Build.VERSION_CODES.R) {
                doOperationWithId = this.context.checkSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
                doOperationWithNumber = this.context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                        && this.context.checkSelfPermission("android.permission.READ_PHONE_NUMBERS") == PackageManager.PERMISSION_GRANTED
                        && this.context.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
                        && this.context.checkSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED;
            } else if (buildApiLevel >= Build.VERSION_CODES.Q && targetApiLevel >= Build.VERSION_CODES.Q) {
                doOperationWithId = this.context.checkSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
                doOperationWithNumber = this.context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                        && this.context.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
                        && this.context.checkSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED;
            } else if (buildApiLevel >= Build.VERSION_CODES.M) {
                doOperationWithId = this.context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                        && this.context.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
                        && this.context.checkSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED;
                doOperationWithNumber = doOperationWithId;
            } else {
                // Below API 23 there are no runtime permission checks, so both gates are open.
                doOperationWithId = true;
                doOperationWithNumber = true;
            }

            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a telephony service every identifier and the phone number stay "".
            if (telephonyManager != null) {
                // identifier holds each identifier, then the number, in turn. It is reset or set in
                // each catch, so a failed read leaves "" instead of the previous identifier.
                String identifier;
                if (doOperationWithId) {
                    identifier = "";
                    try {
                        identifier = telephonyManager.getSimSerialNumber();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    if (identifier == null) {
                        identifier = "";
                    }

                    if (identifier.length() > 20) {
                        identifier = identifier.substring(0, 20);
                    }

                    iccid = identifier;
                    String devId;
                    // From API 26 the two IMEIs come from getImei with slots 0 and 1, and on API
                    // 23 to 25 from getDeviceId with slots 0 and 1. Below 23 the single
                    // getDeviceId is read twice, so imei2 equals imei1 there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            devId = telephonyManager.getImei(0);
                        } catch (Exception exception) {
                            devId = "";
                            exception.printStackTrace();
                        }

                        try {
                            identifier = telephonyManager.getImei(1);
                        } catch (Exception exception) {
                            identifier = "";
                            exception.printStackTrace();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            devId = telephonyManager.getDeviceId(0);
                        } catch (Exception exception) {
                            devId = "";
                            exception.printStackTrace();
                        }

                        try {
                            identifier = telephonyManager.getDeviceId(1);
                        } catch (Exception exception) {
                            identifier = "";
                            exception.printStackTrace();
                        }
                    } else {
                        try {
                            devId = telephonyManager.getDeviceId();
                        } catch (Exception exception) {
                            devId = "";
                            exception.printStackTrace();
                        }

                        try {
                            identifier = telephonyManager.getDeviceId();
                        } catch (Exception exception) {
                            identifier = "";
                            exception.printStackTrace();
                        }
                    }

                    if (devId == null) {
                        devId = "";
                    }

                    // Only the first 15 characters are kept, so a 17-character value loses its
                    // last two.
                    if (devId.length() > 15) {
                        devId = devId.substring(0, 15);
                    }

                    imei1 = devId;
                    if (identifier == null) {
                        identifier = "";
                    }

                    if (identifier.length() > 15) {
                        identifier = identifier.substring(0, 15);
                    }

                    imei2 = identifier;
                    identifier = "";

                    try {
                        identifier = telephonyManager.getSubscriberId();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    if (identifier == null) {
                        identifier = "";
                    }

                    if (identifier.length() > 15) {
                        identifier = identifier.substring(0, 15);
                    }

                    imsi = identifier;
                    identifier = "";
                    String serial = "";

                    try {
                        // Below API 26, this reads getDeviceId() again, so meid becomes the first
                        // 14 characters of the default device ID rather than a separate MEID.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            identifier = telephonyManager.getMeid(0);
                        } else {
                            identifier = telephonyManager.getDeviceId();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    if (identifier == null) {
                        identifier = "";
                    }

                    if (identifier.length() > 14) {
                        identifier = identifier.substring(0, 14);
                    }

                    meid = identifier;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            // getSerial can throw when the permission is missing; the catch leaves
                            // serial as "" instead of failing the collection.
                            serial = Build.getSerial();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        serial = android.os.Build.SERIAL;
                    }

                    if (serial == null) {
                        serial = "";
                    }

                    if (serial.length() > 12) {
                        serial = serial.substring(0, 12);
                    }

                    serialNo = serial;
                }

                // The number has its own gate, because on API 29 and later it can be read even
                // when the privileged identifier permission is refused.
                if (doOperationWithNumber) {
                    identifier = "";

                    try {
                        identifier = telephonyManager.getLine1Number();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    if (identifier == null) {
                        identifier = "";
                    }

                    if (identifier.length() > 11) {
                        // The last 11 characters are kept rather than the first, so
                        // "+8613800000000" (14 characters) becomes "13800000000".
                        identifier = identifier.substring(identifier.length() - 11);
                    }

                    mobilePhoneNumber = identifier;
                }
            }

            // The time is formatted in the device's default time zone; Locale.US keeps the digits
            // ASCII, and acquireTime is never empty.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = new Date();
            acquireTime = simpleDateFormat.format(date);
            String deviceName = Build.DEVICE;
            if (deviceName == null) {
                deviceName = "";
            }

            if (deviceName.length() > 9) {
                deviceName = deviceName.substring(0, 9);
            }

            String deviceType = Build.TYPE;
            if (deviceType == null) {
                deviceType = "";
            }

            if (deviceType.length() > 12) {
                deviceType = deviceType.substring(0, 12);
            }

            // The device's API level is turned into a major release string, for example 30 gives
            // "11".
            String osVersion = this.sdkVersionToRelease(android.os.Build.VERSION.SDK_INT);
            String term_ip = IpAddressUtil.getLocalIpAddress(this.context);
            if (term_ip == null) {
                term_ip = "";
            }

            if (term_ip.length() > 39) {
                term_ip = term_ip.substring(0, 39);
            }

            // The MAC lookup is given the chosen IP, which may be ""; at most the first 12
            // characters of its result are kept.
            String deviceMacAddress = MacUtil.getMacAddress(context, term_ip);
            if (deviceMacAddress == null) {
                deviceMacAddress = "";
            }

            if (deviceMacAddress.length() > 12) {
                deviceMacAddress = deviceMacAddress.substring(0, 12);
            }

            String gpsInfo = "";
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // Exactly 0.0 counts as south or west. Latitude -33.8688 and longitude 151.2093
                // give "S33.869,E151.209", because %.3f rounds.
                if (latitude > 0.0D) {
                    gpsInfo = String.format(Locale.US, "N%.3f", latitude);
                } else {
                    gpsInfo = String.format(Locale.US, "S%.3f", Math.abs(latitude));
                }

                if (longitude > 0.0D) {
                    gpsInfo = gpsInfo + "," + String.format(Locale.US, "E%.3f", longitude);
                } else {
                    gpsInfo = gpsInfo + "," + String.format(Locale.US, "W%.3f", Math.abs(longitude));
                }
            }

            LocalSysInfo localSysInfo = new LocalSysInfo();
            localSysInfo.setAcquireTime(acquireTime);
            localSysInfo.setDeviceMacAddress(deviceMacAddress);
            localSysInfo.setDeviceName(deviceName);
            localSysInfo.setDeviceSerialNumber(serialNo);
            localSysInfo.setDeviceType(deviceType);
            localSysInfo.setGpsInfo(gpsInfo);
            localSysInfo.setICCID(iccid);
            localSysInfo.setIMEI1(imei1);
            localSysInfo.setIMEI2(imei2);
            localSysInfo.setIMSI(imsi);
            localSysInfo.setMEID(meid);
            localSysInfo.setMobilePhoneNumber(mobilePhoneNumber);
            localSysInfo.setMobileTerminalIP(term_ip);
            localSysInfo.setOsVersion(osVersion);
            Log.w("UserApi : ", localSysInfo.toString());
            // Any empty field marks the snapshot as TERMINAL_DATA, for example a missing location
            // or an identifier skipped for lack of permission; the snapshot is still passed on
            // below.
            if (TextUtils.isEmpty(acquireTime) || TextUtils.isEmpty(deviceMacAddress) || TextUtils.isEmpty(deviceName) ||
                    TextUtils.isEmpty(serialNo) || TextUtils.isEmpty(deviceType) || TextUtils.isEmpty(gpsInfo) ||
                    TextUtils.isEmpty(iccid) || TextUtils.isEmpty(imei1) || TextUtils.isEmpty(imei2) ||
                    TextUtils.isEmpty(imsi) || TextUtils.isEmpty(meid) || TextUtils.isEmpty(mobilePhoneNumber) || TextUtils.isEmpty(term_ip) || TextUtils.isEmpty(osVersion)) {
                collectFlag = LocalSysInfo.EXCEPTION_FLAG_TERMINAL_DATA;
            }

            localSysInfo.setExceptionFlag(collectFlag);
            // The caller gets its result only through the listener handed to native code here,
            // since this method returns nothing.
            this.encryptLocalSysInfo(localSysInfo, this.certificateRegistered, this.listener);
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocation(LocationManager locationManager, String provider) {
        Log.d(logTag, "startLocate: Locate with " + provider);
        // The updates ask for at most one every 1000 ms and 1000 m. The first fix goes to
        // onLocationChanged, whose collection removes the updates again.
        locationManager.requestLocationUpdates(provider, 1000L, 1000.0F, this);
    }

    private void onLocationTimeout() {
        // Reached only when no fix or earlier fallback triggered collection within 2000 ms of
        // scheduleTimeout; this path uses the best cached fix, which may be null.
        Log.d(logTag, "Timer: Over 2000 ms, Use Last Location Instead");
        this.collectSystemInfo(this.getBestLastKnownLocation());
    }

    private void scheduleTimeout() {
        this.handler.postDelayed(this.timeoutTask, 2000L);
    }

    private void stopLocationUpdates() {
        if (this.context == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // The GPS status listener is registered only below API 30, so it is removed only there;
        // removeUpdates drops both the GPS and the network requests for this object.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            locationManager.removeGpsStatusListener(this);
        }
        locationManager.removeUpdates(this);
    }

    private void cancelTimeout() {
        this.handler.removeCallbacks(this.timeoutTask);
    }

    private native void encryptLocalSysInfo(LocalSysInfo localSysInfo, boolean certificateRegistered, Listener listener);

    @SuppressLint("StaticFieldLeak")
    public static UserApi getInstance(Context context) {
        if (instance == null) {
            synchronized (UserApi.class) {
                if (instance == null) {
                    instance = new UserApi(context);
                }
            }
        }
        return instance;
    }

    private native void registerUserCertificate(boolean certificateRegistered);

    /**
     * 收集终端设备信息
     */
    public void cffexit_getSystemInfo(Listener listener) {
        // Assumes the certificate is registered when the caller does not say.
        this.cffexit_getSystemInfo(true, listener);
    }

    public void cffexit_getSystemInfo(boolean certificateRegistered, Listener listener) {
        this.listener = listener;
        this.certificateRegistered = certificateRegistered;
        // Cleared so each new request can collect again after an earlier one finished.
        this.collectInProgress = false;
        boolean permissionGranted = true;
        // From API 23 both fine and coarse location must be granted. Without them, collection runs
        // at once with no location, so gpsInfo is "" and the flag becomes TERMINAL_DATA.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            permissionGranted = this.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    this.context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        }

        if (!permissionGranted) {
            this.collectSystemInfo(null);
        } else {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                this.collectSystemInfo(null);
            } else {
                // With GPS enabled, GPS is always requested. Below API 30 a satellite-status
                // listener checks whether GPS is weak; from 30 on, the network provider is also
                // requested when it is enabled.
                if (locationManager.isProviderEnabled("gps")) {
                    Log.d(logTag, "cffexit_getSystemInfo: GPS Enabled");
                    this.gpsStatusHandled = false;
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        locationManager.addGpsStatusListener(this);
                    } else if (locationManager.isProviderEnabled("network")) {
                        Log.d(logTag, "cffexit_getSystemInfo: SDK > 30, Use NETWORK Instead");
                        this.requestLocation(locationManager, "network");
                    }

                    this.requestLocation(locationManager, "gps");
                } else {
                    if (!locationManager.isProviderEnabled("network")) {
                        Log.d(logTag, "cffexit_getSystemInfo: No PROVIDER Enabled, Use Last Location");
                        // Returning here skips the timeout, because collection has already run
                        // with the cached fix.
                        this.collectSystemInfo(this.getBestLastKnownLocation());
                        return;
                    }

                    Log.d(logTag, "cffexit_getSystemInfo: NETWORK Enabled");
                    this.requestLocation(locationManager, "network");
                }

                // Every branch that started location requests reaches this point, so the timeout
                // bounds each request even if no fix arrives.
                this.scheduleTimeout();
            }
        }
    }

    public native void cffexit_prepareCertificate(String userApiPublicKey, String userApiEncryptInfo, byte encryptionMode, Listener listener);

    public native int cffexit_registerCertificate(String certificate);

    /**
     * 收集终端设备信息
     */
    public void cffexit_staticGetSystemInfo(Listener listener) {
        this.cffexit_staticGetSystemInfo(true, listener);
    }

    public void cffexit_staticGetSystemInfo(boolean certificateRegistered, Listener listener) {
        // The certificate state is passed to native code before the same collection flow as
        // cffexit_getSystemInfo starts.
        this.registerUserCertificate(certificateRegistered);
        this.cffexit_getSystemInfo(certificateRegistered, listener);
    }

    public native String checkCertificate(String userAcquiredInfo, String userApiEncryptInfo, byte encryptionMode, String userCertificate, String userPrivateKey);

    @Override
    public void onGpsStatusChanged(int event) {
        // All other events are ignored.
        if (GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
            Log.d(logTag, "onGpsStatusChanged: GPS_EVENT_SATELLITE_STATUS");
            // After the first status event, repeated events are only logged.
            if (this.gpsStatusHandled) {
                Log.w(logTag, "onGpsStatusChanged: Re-Callback GPS Status, Stop!");
            } else {
                this.gpsStatusHandled = true;
                LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    this.collectSystemInfo(null);
                } else {
                    // The listener is removed at once, so the satellite check happens only once
                    // per request.
                    locationManager.removeGpsStatusListener(this);
                    @SuppressLint("MissingPermission")
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    int satelliteCount = 0;
                    if (gpsStatus != null) {
                        int maxSatellites = gpsStatus.getMaxSatellites();
                        Iterator<GpsSatellite> satellites = gpsStatus.getSatellites().iterator();
                        // Only satellites with a nonzero signal-to-noise ratio are counted, and
                        // counting stops once the count passes getMaxSatellites.
                        while (satellites.hasNext() && satelliteCount <= maxSatellites) {
                            GpsSatellite satellite = satellites.next();
                            if (satellite.getSnr() != 0.0F) {
                                satelliteCount++;
                            }
                        }
                    }

                    // With fewer than 4 such satellites, GPS updates are dropped. The network
                    // provider takes over if enabled, with the pending timeout still bounding it;
                    // otherwise the cached fix is collected at once. With 4 or more, the GPS
                    // request and timeout stay as they are.
                    if (satelliteCount < 4) {
                        locationManager.removeUpdates(this);
                        if (locationManager.isProviderEnabled("network")) {
                            Log.d(logTag, "onGpsStatusChanged: GPS Weak, Use NETWORK Instead");
                            this.requestLocation(locationManager, "network");
                        } else {
                            Log.d(logTag, "onGpsStatusChanged: GPS Weak & NETWORK Disabled, Use Last Location Instead");
                            this.collectSystemInfo(this.getBestLastKnownLocation());
                        }
                    }

                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(logTag, "onLocationChanged: Located");
        // A fix from either provider ends the request; a later fix from the other provider stops
        // at the collectInProgress check.
        this.collectSystemInfo(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // A provider that turns off is only logged; the pending 2000 ms timeout still finishes the
        // request.
        Log.d(logTag, "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(logTag, "onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {
        Log.d(logTag, "onStatusChanged");
    }
}
