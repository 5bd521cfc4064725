/*
 * Decides whether the device appears rooted by running separate checks: an su file in fixed
 * directories, debug or insecure values in getprop output, system paths mounted read-write, test
 * keys in Build.TAGS, output from "which su", and a native checker. isDeviceRooted runs them in a
 * fixed order and stops at the first that returns true. The checks share the detectionCode field
 * through setDetectionCode, so after a run it holds the code set last, or null if no check set
 * one. Shell commands run through Runtime.exec, and each process is destroyed after its output is
 * read.
 */
package com.valrotia.android.stock.util;

import android.content.Context;
import android.os.Build;

import com.valrotia.android.stock.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A class used for checking a variety of factors related to root detection
 * 
 */
public class RootDetector {
    /**
     * Each entry ends with a slash because checkForBinary and checkWithNative append a file name
     * directly.
     */
    private final String[] suPaths = { "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
            "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/",
            "/system/xbin/" };

    /**
     * checkForRWPaths compares mount points with these case-insensitively.
     */
    private final String[] systemPaths = { "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin",
            "/etc" };
    /**
     * Passed to the native checker in checkWithNative before it runs.
     */
    private boolean logDebugMessages = true;
    /**
     * A single string overwritten by each check that sets it, so an earlier code is lost when a
     * later one is set.
     */
    private String detectionCode;

    /**
     * Constructor
     * 
     * @param context
     *            - not used
     */
    public RootDetector(Context context) {

    }

    /**
     * Runs the "mount" command and returns its output, one line per index.
     * 
     * @return the lines of the mount output, or null if the command could not
     *         be started
     */
    private String[] getMountLines() {
        String[] mountArray = null;
        String mountReader = "";

        InputStream inputstream = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            inputstream = process.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null stream means the mount command could not be started, and the method then returns
        // null instead of lines.
        if (inputstream != null)
            try {
                // The \A delimiter makes the whole output one token, so next() returns all of it
                // at once; empty output throws NoSuchElementException, which becomes an empty
                // string.
                mountReader = new Scanner(inputstream).useDelimiter("\\A").next();

            } catch (NoSuchElementException e) {
                mountReader = "";
                AppLogger.log("mountReader failed.");
            } finally {
                if (process != null)
                    process.destroy();
                try {
                    inputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        else
            return null;

        // Splitting an empty string gives one empty line, which checkForRWPaths skips as too
        // short.
        mountArray = mountReader.split("\n");

        return mountArray;
    }

    private String[] getPropLines() {
        String prop = "";
        InputStream inputstream = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            inputstream = process.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Same whole-output read as getMountLines; getprop prints lines such as "[ro.secure]:
            // [0]", the form checkForDangerousProps matches.
            prop = new Scanner(inputstream).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
            prop = "";
        } finally {
            if (process != null)
                process.destroy();
            try {
                inputstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String[] lines = prop.split("\n");
        return lines;
    }

    /**
     * Check whether the native root detection library is available
     * 
     * @return true if the native library could be used
     */
    public boolean isRootBeerLoaded() {
        RootBeerNative rootNative = new RootBeerNative();
        return rootNative.wasNativeLibraryLoaded();
    }

    public boolean checkForBinary(String filename) {
        boolean status = false;
        String suPath = "";

        // The loop does not stop at the first hit, so every directory is probed and the code
        // reflects the last match; any match makes the result true.
        for (String path : suPaths) {
            suPath = path + filename;
            File f = new File(suPath);
            if (f.exists()) {
                // Code 1001 is kept for su, and any other file name reports 1006.
                if (filename.equals("su")) {
                    setDetectionCode("1001");
                } else {
                    setDetectionCode("1006");
                }
                status = true;
            }
        }
        return status;
    }

    public boolean checkForDangerousProps() {
        AppLogger.log("checkForDangerousProps");
        final Map<String, String> dangerousProps = new HashMap<String, String>();
        dangerousProps.put("ro.debuggable", "1");
        dangerousProps.put("ro.secure", "0");

        boolean result = false;

        String[] lines = getPropLines();

        for (String line : lines) {
            for (String key : dangerousProps.keySet()) {
                // Both the key and its bracketed value are matched by substring. Example:
                // "[ro.debuggable]: [1]" contains "ro.debuggable" and "[1]", so the check returns
                // true with code 1002.
                if (line.contains(key)) {
                    String badValue = dangerousProps.get(key);
                    badValue = "[" + badValue + "]";
                    AppLogger.log(key + "=" + badValue);
                    if (line.contains(badValue)) {
                        result = true;
                        setDetectionCode("1002");
                    }
                }
            }
        }

        return result;
    }

    public boolean checkForRWPaths() {
        AppLogger.log("checkForRWPaths");
        String[] lines = getMountLines();

        boolean result = false;

        for (String line : lines) {

            // Split lines into parts
            String[] args = line.split(" ");

            // Fields are read as in /proc/mounts: device, mount point, type, options, separated by
            // single spaces, or as "device on path type fs (options)".
            if ((args.length < 4)) {
                // If we don't have enough options per line, skip this and log
                // an error
                AppLogger.log("Error formatting mount line: " + line);
                continue;
            }

            // Default positions for the /proc/mounts layout: "/dev/root /system ext4 rw,relatime 0
            // 0" gives mount point "/system" and options "rw,relatime".
            String mountPoint = args[1];
            String mountOptions = args[3];
            // For the "on" layout, "/dev/root on /system type ext4 (rw,seclabel)" gives mount
            // point field 2, and field 5 without its parentheses gives "rw,seclabel".
            if (args.length > 5 && args[1].equals("on")) {
                mountPoint = args[2];
                mountOptions = args[5].replace("(", "").replace(")", "");
            }

            for (String pathToCheck : systemPaths) {
                if (mountPoint.equalsIgnoreCase(pathToCheck)) {
                    AppLogger.log(pathToCheck + "," + mountPoint + "," + mountOptions);
                    // Split options out and compare against "rw" to avoid false
                    // positives
                    for (String option : mountOptions.split(",")) {
                        if (option.equalsIgnoreCase("rw")) {
                            setDetectionCode("1003, " + pathToCheck);
                            result = true;
                            // Leaves only the option loop; other system paths and mount lines are
                            // still scanned, and the code names the last read-write path found.
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Root detection via the native library
     * 
     * @return true if the native check found su
     */
    public boolean checkWithNative() {
        boolean result = false;

        // Without the native library the check returns false rather than failing.
        if (!isRootBeerLoaded()) {
            AppLogger.log("We could not load the native library to test for root");
            return false;
        }

        // Same directories as checkForBinary, each joined with "su".
        String[] paths = new String[suPaths.length];
        int i = 0;
        for (String path : suPaths) {
            paths[i] = path + "su";
            i++;
        }

        RootBeerNative rootNative = new RootBeerNative();
        try {
            rootNative.setLogDebugMessages(logDebugMessages);
            // Any count above zero from the native call is taken as a hit; an UnsatisfiedLinkError
            // leaves the result false.
            if (rootNative.checkForRoot(paths) > 0) {
                result = true;
            }
        } catch (UnsatisfiedLinkError e) {

        }

        return result;
    }

    public boolean checkForSuCommand() {
        boolean result = false;
        Process p = null;

        // Checks for the "which" command and a valid return from it
        try {
            // which prints the resolved path only when su is found on the PATH, so any first
            // output line counts; any Throwable from starting or reading the command leaves the
            // result false.
            String[] args = { "which", "su" };
            p = Runtime.getRuntime().exec(args);

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

            setDetectionCode("1005");

            if (in.readLine() != null)
                result = true;
        } catch (Throwable t) {

        } finally {
            if (p != null)
                p.destroy();
        }

        return result;
    }

    public boolean checkForTestKeys() {
        String tags = Build.TAGS;
        // Build.TAGS can be null, and the same test is repeated to form the return value.
        if (tags != null && tags.contains("test-keys")) {
            setDetectionCode("1004");
        }

        return tags != null && tags.contains("test-keys");
    }

    /**
     * Returns null until some check has called setDetectionCode.
     */
    public String getDetectionCode() {
        return detectionCode;
    }

    public boolean isDeviceRooted() {
        // The || chain short-circuits, so each later check, including the shell commands and the
        // native call, runs only when every earlier one returned false. A check that is skipped
        // sets no code in that call.
        return checkForBinary("su") 
        		|| checkForDangerousProps() 
        		|| checkForRWPaths() 
        		|| checkForTestKeys() 
        		|| checkForSuCommand() 
        		|| checkWithNative();
    }

    public void setDetectionCode(String detectionCode) {
        this.detectionCode = detectionCode;
    }
}
