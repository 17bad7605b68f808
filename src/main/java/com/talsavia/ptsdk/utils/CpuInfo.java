/*
 * Builds a new list of six hard-coded identifier strings, lowercased, each time getArray is
 * called.
 */
package com.talsavia.ptsdk.utils;

import java.util.ArrayList;
import java.util.List;

public class CpuInfo {
    public static List<String> getArray() {
        String cpus[] = new String[]{
                "sun7i",
                "RK30board",
                "QCT MPQ8064 BRAVEHEART",
                "mt5880",
                "mv88de3100",
                "k3v2oem1"
        };
        List<String> cpuArray = new ArrayList<String>();
        for (int i = 0; i < cpus.length; i++) {
            // Every call lowercases into a fresh ArrayList, so a caller may change the returned
            // list without affecting later calls.
            cpuArray.add(cpus[i].toLowerCase());
        }
        return cpuArray;
    }
}
