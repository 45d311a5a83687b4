/*
 * Gathers per-process and system-wide CPU and memory figures on Android from three sources: the
 * `top` shell command, /proc files, and ActivityManager. getCpuInfo parses one run of top into a
 * per-pid map of CpuInfo and returns the summed user CPU percentage. readCpu and removeCpuPercent
 * then take entries out of that map, so they find nothing until getCpuInfo has filled it. The
 * static helpers read the total CPU or the load average without touching the map. readCpuTime sums
 * clock ticks from /proc/<pid>/stat, and setMem writes PSS totals into ProcessInfo2 lists.
 */
package com.sybelia.network.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.sybelia.network.beans.CpuInfo;
import com.sybelia.network.beans.ProcessInfo2;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class ProcessCpuStats {

    /**
     * Keyed by pid. It is cleared and rebuilt by each getCpuInfo call, and readCpu removes entries
     * from it.
     */
    private Map<Integer, CpuInfo> cpuInfos = new HashMap<Integer, CpuInfo>();


    /**
     * Returns the sum of the number that follows each "user" token on top's summary line; for
     * example "user 12%, system 5%" splits into "user", "12%,", "system", "5%" and gives 12. A
     * header line containing pid and name fixes the column indexes, and every later line is read
     * as a process row. Any exception ends parsing, and the total summed up to that point is
     * returned.
     */
    public final int getCpuInfo() {

        DataOutputStream dos = null;
        BufferedReader in = null;
        String[] cpuInfos = null;
        int cpuType = -1;
        int rss = -1;
        int cpuTotal = 0;
        int pos = -1;
        String line;
        boolean processStart = false;
        try {
            // Runs one iteration sorted by CPU; the -m 15 argument limits how many process rows
            // top lists.
            Process process = Runtime.getRuntime().exec(
                    "top -d 1 -n 1 -s cpu -m 15");
            dos = new DataOutputStream(process.getOutputStream());
            in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // 执行命令


            dos.flush();
            // Blocks until top exits; the buffered output is read only after that, in the finally
            // block.
            process.waitFor();
        } catch (Exception e) {

        } finally {
            // Parsing sits in finally, so it runs even if exec or waitFor threw. If exec failed,
            // `in` is null, readLine throws, the exception is caught below, and 0 is returned.
            try {
                if (dos != null)
                    dos.close();
                // Drops the previous call's entries so that pids no longer listed by top do not
                // keep old values.
                this.cpuInfos.clear();
                cpuTotal = 0;
                pos = -1;
                cpuType = -1;
                processStart = false;
                rss = -1;
                // 解析 top 命令的输出
                while ((line = in.readLine()) != null) {

                    line = line.toLowerCase();
                    if (line.contains("user") && line.contains("system") && line.contains("%")) {
                        // Collapses runs of whitespace so that splitting on one space yields
                        // exactly one token per column.
                        cpuInfos = line.replaceAll("\\s+", " ").trim().split(" ");
                        for (int i = 0; i < cpuInfos.length; i++) {
                            if (cpuInfos[i].contains("user") && cpuInfos[i + 1].contains("%")) {
                                cpuTotal = cpuTotal + Integer.parseInt(cpuInfos[i + 1].replace("%", "").replace(",", ""));
                            }
                        }
                        continue;
                    }
                    // 土耳其语环境下 toLowerCase 会把 I 变成无点的 ı
                    if ((line.contains("pid") || line.contains("pıd")) && line.contains("name")) {
                        // Maps the dotless ı back to i so that the startsWith("pid") check below
                        // still matches the header.
                        cpuInfos = line.replaceAll("\\s+", " ").replaceAll("ı", "i").trim().split(" ");
                        for (int i = 0; i < cpuInfos.length; i++) {
                            if (cpuInfos[i].startsWith("pid")) {
                                pos = i;//pid位置
                            } else if (cpuInfos[i].startsWith("cpu")) {
                                // The "cpu" prefix also matches a header such as "cpu%", so the
                                // index points at the percentage column.
                                cpuType = i;//cpu位置
                            } else if (cpuInfos[i].startsWith("rss")) {
                                rss = i;//rss 内存位置
                            }
                        }
                        // Only lines after the header are treated as process rows; summary lines
                        // above it never reach the row parser.
                        processStart = true;
                        continue;
                    }


                    if (processStart) {
                        //  [     12][           A6825127][(native)          ][W  ]  25%  81M  49M  49M  9264  10676k  26%   2  android.const

                        cpuInfos = line.replaceAll("\\s+", " ").trim().split(" ");
                        Integer cpuPer = 0;
                        Integer memSize = 0;

                        // The CPU value is taken only when the column carries a '%'; otherwise
                        // cpuPer stays 0.
                        if (cpuInfos[cpuType].contains("%")) {
                            cpuPer = Integer.valueOf(cpuInfos[cpuType].substring(0, cpuInfos[cpuType].length()).replace("%", ""));
                        }


                        // The RSS value is accepted only with a 'k' suffix; for example "10676k"
                        // gives 10676, while a value like "49M" leaves memSize at 0.
                        if (cpuInfos[rss].contains("k")) {
                            memSize = Integer.valueOf(cpuInfos[rss].replace("k", ""));
                        }

                        // Rows without a kilobyte RSS value are skipped. A pid seen again only
                        // adds its CPU percent, keeping the first row's name and memory.
                        if (memSize > 0) {
                            if (this.cpuInfos.containsKey(Integer.valueOf(cpuInfos[pos]))) {
                                this.cpuInfos.get(Integer.valueOf(cpuInfos[pos])).setCpuPercent(this.cpuInfos.get(Integer.valueOf(cpuInfos[pos])).getCpuPercent() + cpuPer);
                            } else {
                                CpuInfo cpuInfoBean = new CpuInfo();
                                cpuInfoBean.setPid(new Integer(cpuInfos[pos]));
                                cpuInfoBean.setCpuPercent(cpuPer);
                                // The last token of the row is stored as the description, which is
                                // the name column of top's output.
                                cpuInfoBean.setDescribe(cpuInfos[cpuInfos.length - 1]);
                                cpuInfoBean.setMemSize(memSize);
                                this.cpuInfos.put(new Integer(cpuInfos[pos]), cpuInfoBean);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
            }
        }
        return cpuTotal;
    }


    /**
     * Parses the same summary line as getCpuInfo but lists at most one process and fills no map,
     * so it needs no instance.
     */
    public static int getTotalCpu() {

        DataOutputStream dos = null;
        BufferedReader in = null;
        String[] cpuInfos = null;
        int cpuTotal = 0;
        String line;
        try {
            Process process = Runtime.getRuntime().exec(
                    "top -d 1 -n 1 -s cpu -m 1");
            dos = new DataOutputStream(process.getOutputStream());
            in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // 执行命令
            dos.flush();
            process.waitFor();
        } catch (Exception e) {

        } finally {
            try {
                if (dos != null)
                    dos.close();
                cpuTotal = 0;
                // 解析 top 命令的输出
                while ((line = in.readLine()) != null) {

                    line = line.toLowerCase();
                    if (line.contains("user") && line.contains("system") && line.contains("%")) {
                        cpuInfos = line.replaceAll("\\s+", " ").trim().split(" ");
                        for (int i = 0; i < cpuInfos.length; i++) {
                            if (cpuInfos[i].contains("user") && cpuInfos[i + 1].contains("%")) {
                                cpuTotal = cpuTotal + Integer.parseInt(cpuInfos[i + 1].replace("%", "").replace(",", ""));
                            }
                        }
                        continue;
                    }
                }
            } catch (Exception e2) {
            }
        }
        return cpuTotal;
    }

    /**
     * Returns the map itself, so callers' changes alter the data that readCpu and removeCpuPercent
     * see.
     */
    public final Map<Integer, CpuInfo> getCpuInfoMap() {
        return cpuInfos;
    }

    /**
     * Takes the first field of /proc/loadavg and truncates it to an int; "1.87 ..." gives 1. With
     * second set, it multiplies by a factor in [0.8, 1.2), so 10 becomes 8 to 11. The result is
     * capped at 100, and an IOException leaves 0.
     */
    public static int readCpuAverageRatio(boolean second) {

        int ratio = 0;
        try {
            byte[] fileData = FileUtils.readFile("/proc/loadavg");
            String cpuRate = new String(fileData);
            Scanner sc = new Scanner(cpuRate);
            while (sc.hasNextLine()) {
                cpuRate = sc.nextLine();
                String[] arr = cpuRate.split("[ ]+");
                ratio = (int) Float.parseFloat(arr[0]);
                if (second) {
                    ratio = (int) (ratio * (0.8 + 0.4 * Math.random()));
                }
                if (ratio > 100) {
                    ratio = 100;
                }
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ratio;
    }

    /**
     * Returns the percentage of memory in use. The first MemTotal line of /proc/meminfo is read in
     * kB, and availMem is converted from bytes to kB; for example MemTotal 4000000 with 1000000 kB
     * available gives 75. Any exception returns 0.
     */
    public final int readTotalMemInfo(Context context) {
        int temp = 0;
        try {
            byte[] fileData = FileUtils.readFile("/proc/meminfo");
            String load = new String(fileData);
            Scanner sc = new Scanner(load);
            long memTotal = 0;
            while (sc.hasNextLine()) {
                load = sc.nextLine();
                memTotal = memTotal == 0 && load.startsWith("MemTotal:") ? Long.parseLong(load.split("[ ]+", 3)[1]) : memTotal;
            }

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo myMI = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(myMI);
            float freeMem = myMI.availMem / 1024f;


            temp = (int) ((memTotal - freeMem) * 100 / memTotal);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Adds utime, stime, cutime and cstime (split indices 13 to 16) from the first line of each
     * pid's stat file. The first failure ends the loop and returns the partial sum.
     */
    public final long readCpuTime(Set<Integer> pidsSet) {
        long cpuTime = 0;
        try {

            for (int pid : pidsSet) {
                byte[] fileData = FileUtils.readFile(String.format("/proc/%d/stat", pid));
                String load = new String(fileData);
                Scanner sc = new Scanner(load);
                while (sc.hasNextLine()) {
                    load = sc.nextLine();
                    String[] arr = load.split("[ ]+");
                    cpuTime += Long.parseLong(arr[13]) + Long.parseLong(arr[14]) + Long.parseLong(arr[15]) + Long.parseLong(arr[16]);
                    break;
                }
            }

        } catch (Exception e) {
        }
        return cpuTime;
    }


    /**
     * Collects pids from entries with zero memory, or from all entries when isSetAll is set, into
     * an array of length size. It queries PSS for all of them in one call, then walks the list in
     * the same order, consuming results in sequence. size must be at least the number of pids
     * collected.
     */
    public final void setMem(ActivityManager am, int size, List<ProcessInfo2> process, boolean isSetAll) {
        int[] pids = new int[size];
        int index = 0;
        for (int j = 0; j < process.size(); j++) {
            ProcessInfo2 info = process.get(j);
            if (info.getMemorySize() != 0 && !isSetAll) {
                continue;
            }
            for (int pid : info.getPid()) {
                pids[index] = pid;
                index++;
            }
        }
        Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);
        index = 0;
        for (int j = 0; j < process.size(); j++) {
            ProcessInfo2 info = process.get(j);
            if (info.getMemorySize() == 0 || isSetAll) {
                // Resets the size first, so that with isSetAll the PSS sum replaces the old value
                // instead of adding to it.
                info.setMemorySize(0);
                for (int i = 0; i < info.getPid().size(); i++) {
                    info.setMemorySize(info.getMemorySize() + memoryInfo[index].getTotalPss());
                    index++;
                }
            }
            // Entries still at zero are removed; j-- keeps the element that shifts into slot j
            // from being skipped.
            if (info.getMemorySize() == 0) {
                process.remove(info);
                j--;
            }
        }
    }

    /**
     * Sums the CPU percent of the given pids found in the map and removes them, so calling again
     * with the same pids returns 0 until getCpuInfo refills the map.
     */
    public final int readCpu(Set<Integer> pidsSet) {
        int cpuPercent = 0;
        for (Integer pid : pidsSet) {

            if (cpuInfos.containsKey(pid)) {
                cpuPercent += cpuInfos.get(pid).getCpuPercent();
                cpuInfos.remove(pid);
            }
        }

        return cpuPercent;
    }

    public final void removeCpuPercent(int pid) {
        if (null != cpuInfos && cpuInfos.containsKey(pid)) {
            cpuInfos.remove(pid);
        }
    }

}
