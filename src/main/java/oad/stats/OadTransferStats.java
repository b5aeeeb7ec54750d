/*
 * Gathers throughput and repeat statistics for an OAD transfer and logs them as a summary and as
 * CSV tables. startSession must run first: it resets the counters, creates the timer and the
 * packet deques, and in FullCapture mode allocates the sample lists; before that, recordPacket
 * returns early. Each recordPacket call feeds a rolling bytes-per-ms window. A packet index that
 * does not exceed the previous one counts as a repeat and goes to recordWindowSend, after which
 * the repeat rate over the retry window is recomputed. endSession logs the summary in FullCapture
 * mode with autoPrint set.
 */
package oad.stats;

import app.log.CubbLog;
import android.os.Build;
import androidx.annotation.RequiresApi;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.O)
public class OadTransferStats {
    /**
     * FullCapture also keeps every packet, sample and timing entry and fills the CSV tables;
     * WindowCaptureOnly keeps only the rolling windows and totals.
     */
    public enum StatsMode
    {
        FullCapture,
        WindowCaptureOnly;
    }
    public enum OadCommand
    {
        ENABLE,
        CAPTUREMODE,
        SETBYTESPERMSWINDOW,
        SETRETRIESPERMSWINDOW
    }
    /**
     * These are totals since the last reset: bytesSent counts the bytes of every recorded packet,
     * windowBytesSent only the bytes of repeats, and packetCount every recorded packet.
     */
    private volatile Integer bytesSent;
    private volatile Integer windowBytesSent;
    private volatile Integer packetCount;
    private List<BytesPerMsSample> bytesPerMsSamples;
    private volatile List<WindowRateSample> sendRateSamples;
    private volatile List<TimingEntry> timingEntries;
    /**
     * recentPackets holds at most windowSize records for the rolling rate. sendWindow holds
     * repeats whose index is still within retriesPerWindow of packetCount. fullPackets is
     * allocated only in FullCapture.
     */
    private volatile Deque<PacketRecord> recentPackets;
    private volatile  List<PacketRecord> fullPackets;
    /**
     * Incremented once per repeat in recordWindowSend and set only by reset, so it is null before
     * the first session.
     */
    private volatile Integer repeatCount;
    private volatile Deque<PacketRecord> sendWindow;
    private volatile List<BytesSentSample> bytesSentSamples;

    //these are services methods that can be used by other methods as well
    private float updateWindowRate()
    {
        // Divides the repeats still in sendWindow by packetCount until packetCount reaches
        // retriesPerWindow, and by retriesPerWindow after that. With retriesPerWindow 5, one
        // repeat after 3 packets gives 1/3, and two repeats after 10 packets give 0.4.
        float windowRate = 0f;
        if(packetCount >= 0 && retriesPerWindow >= 0)
        {
            windowRate = packetCount < retriesPerWindow ? (float)sendWindow.size()/ packetCount : (float)sendWindow.size()/retriesPerWindow;
        }

        // Fires the hook when the rate moves by more than 10% of the previous value. After reset
        // the previous value is -1, so the threshold is negative and the first call from
        // recordPacket always fires.
        if(Math.abs(windowRate-windowSendRate) > (windowSendRate*0.1f))
        {
            onWindowRateChanged(windowRate);
        }

        // Takes a sample only on every retriesPerWindow-th packet, for example packets 5, 10 and
        // 15 for a window of 5.
        if(captureMode == StatsMode.FullCapture && (packetCount%retriesPerWindow) == 0)
        {
            sendRateSamples.add(new WindowRateSample(timer.elapsedMs(), windowRate));
        }

        windowSendRate = windowRate;
        return windowSendRate;
    }
    private void onWindowRateChanged(float newWindowRate)
    {}

    private float updateBytesPerMs()
    {
        if(!enabled || !sessionActive)
        {
            return 0f;
        }

        // A lone record has a zero gap, so at least two records are needed for a rate.
        if(recentPackets.size() <= 1)
        {
            return 0f;
        }

        // Sums each record's gap to its predecessor and each record's bytes. For example, gaps of
        // 0, 10 and 20 ms with 100 bytes each give 300/30 = 10 bytes per ms.
        long totalElapsed = 0;
        Integer totalBytes = 0;
        for(PacketRecord record : recentPackets)
        {
            totalElapsed+=record.elapsedTimeMs;
            totalBytes += record.bytes;
        }

        // Guards the division when all gaps are zero, for example when the packets were recorded
        // within the same millisecond.
        if(totalElapsed == 0){
            return 0f;
        }

        float newBytesPerMs = (float)totalBytes/totalElapsed;

        // Uses the same 10% rule as the window rate. bytesPerMs starts at 0, so the first positive
        // rate always fires.
        if(Math.abs(newBytesPerMs-bytesPerMs) > bytesPerMs*0.1f)
        {
            onBytesPerMsChanged(newBytesPerMs);
        }

        if(captureMode == StatsMode.FullCapture)
        {
            bytesPerMsSamples.add(new BytesPerMsSample(timer.elapsedMs(), newBytesPerMs));
        }

        bytesPerMs = newBytesPerMs;
        return bytesPerMs;
    }

    private void onBytesPerMsChanged(float newBytesPerMs)
    {}

    /**
     * Gives repeats per recorded packet; for example, 5 repeats over 50 packets give 0.1.
     */
    private float repeatRatio()
    {
        if(!enabled)
        {
            return 0f;
        }
        if(packetCount > 0)
        {
            return (float)repeatCount/packetCount;
        }
        else
        {
            return (float)0;
        }
    }

    private float bytesPerMs()
    {
        if(!enabled)
        {
            return 0f;
        }

        // This whole-session rate leaves out repeated bytes. For example, 10000 bytes sent with
        // 1000 repeated and the last packet at 900 ms give 10 bytes per ms.
        if(packetCount > 0 && lastTimingTime > 0)
        {
            // Divides by the time from the session start to the last packet.
            return (float)(bytesSent-windowBytesSent)/lastTimingTime;
        }
        else
        {
            return (float)0;
        }
    }

    /**
     * Created by reset, so elapsed times count from the latest startSession. lastTimingTime and
     * lastSendTime hold the elapsed times at the latest recordPacket and the latest
     * recordWindowSend.
     */
    private ElapsedTimer timer;
    private long lastTimingTime;
    private long lastSendTime;
    /**
     * startSession and handleCommand both keep these at 2 or more.
     */
    private Integer retriesPerWindow;
    private Integer windowSize;

    /**
     * Measures milliseconds since its last restart; the constructor calls restart, so start is set
     * for every instance.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private class ElapsedTimer
    {
        Instant start;

        public ElapsedTimer()
        {
            restart();
        }

        long elapsedMs()
        {
            if(start == null)
            {
                CubbLog.debug("OADTransferStats elapsed  time called before start");
                return 0;
            }

            return Duration.between(start, Instant.now()).toMillis();
        }

        void restart()
        {
            start = Instant.now();
        }

        void markNow()
        {
            Instant.now();
        }
    }

    /**
     * elapsedTimeMs holds the gap to the previous packet in recentPackets and sendWindow, but the
     * time since session start in fullPackets.
     */
    private class PacketRecord
    {
        public long elapsedTimeMs;
        public Integer packetIndex;
        public Integer bytes;

        public PacketRecord(long elapsedTimeMs, Integer bytes, Integer packetIndex)
        {
            this.elapsedTimeMs = elapsedTimeMs;
            this.bytes = bytes;
            this.packetIndex = packetIndex;
        }
    }
    private class BytesSentSample
    {
        public BytesSentSample(long elapsedTimeMs, Integer bytes)
        {}
    }
    private class WindowRateSample
    {
        public WindowRateSample(long elapsedTimeMs, float windowRate)
        {}
    }

    private class BytesPerMsSample
    {
        public long elapsedTimeMs;
        public float bytesPerMs;

        public BytesPerMsSample(long elapsedTimeMs, float bytesPerMs)
        {
            this.elapsedTimeMs = elapsedTimeMs;
            this.bytesPerMs = bytesPerMs;
        }
    }
    /**
     * Holds one row of the custom timing CSV.
     */
    private class TimingEntry{
        public int timingGroupId;
        public int timingPointInGroupId;
        public int index;
        public long elapsedTimeMs;
        public TimingEntry(int timingGroupId, int timingPointInGroupId, int index, long elapsedTimeMs)
        {
            this.timingGroupId = timingGroupId;
            this.timingPointInGroupId = timingPointInGroupId;
            this.index = index;
            this.elapsedTimeMs = elapsedTimeMs;
        }

    }

    /**
     * captureMode stays null until startSession or a CAPTUREMODE command runs, so every
     * FullCapture check fails until then. The timer and the collections are also created only by
     * startSession.
     */
    public OadTransferStats()
    {
        enabled = true;
        sessionActive = false;
        autoPrint = true;
        assetSize = 0;
        //init volatile data
        bytesSent = 0;
        windowBytesSent = 0;
        blockSize = 0;
        packetCount = 0;
        windowSendRate = 0.0f;
        bytesPerMs = 0.0f;
        lastSendTime = 0;
        lastTimingId = -1;
    }
    private boolean enabled;
    private boolean sessionActive;
    private boolean autoPrint;
    private Integer assetSize;
    private float windowSendRate;
    /**
     * Holds the index of the previous packet; starting at -1 lets a first index of 0 count as new.
     */
    private int lastTimingId;
    private float bytesPerMs;

    private String timingCsvHeader()
    {
        return "timingGroupId" + "," + "timingPointInGroupId" + "," + "index" + "," + "elapsedTimeMs" + "\n";
    }

    private String timingCsv()
    {
        // timingEntries is allocated only by a FullCapture session, so other modes get a
        // placeholder line.
        if(captureMode != StatsMode.FullCapture)
        {
            return "StatsMode was not fullcapture - no data" + "\n";
        }
        String output = "";
        for(TimingEntry entry : timingEntries)
        {
            output += entry.timingGroupId;
            output += ",";
            output += entry.timingPointInGroupId;
            output += ",";
            output += entry.index;
            output += ",";
            output += entry.elapsedTimeMs;
            output += "\n";
        }
        return output;
    }

    private String windowCsvHeader()
    {
        return "bytesPerMs" + "," + "elapsedTimeMs" + "\n";
    }

    private String windowCsv()
    {
        if(captureMode != StatsMode.FullCapture)
        {
            return "StatsMode was not fullcapture - no data" + "\n";
        }
        String output = "";
        for(BytesPerMsSample entry : bytesPerMsSamples)
        {
            // The columns follow windowCsvHeader: rate first, then time.
            output += entry.bytesPerMs;
            output += ",";
            output += entry.elapsedTimeMs;
            output += "\n";
        }
        return output;
    }
    private Integer blockSize;

    public boolean recordTiming(int timingGroupId, int timingPointInGroupId, int index)
    {
        // Needs the timer that startSession creates; the entry time is counted from the session
        // start.
        return addTimingEntry(timingGroupId,timingPointInGroupId, index, timer.elapsedMs());
    }

    public boolean addTimingEntry(int timingGroupId, int timingPointInGroupId, int index, long elapsedTimeMs)
    {
        // Returns false when statistics are disabled or when no FullCapture session has allocated
        // the list.
        if(!enabled || timingEntries == null)
        {
            return false;
        }

        return timingEntries.add(new TimingEntry(timingGroupId,timingPointInGroupId, index, elapsedTimeMs));
    }

    public void endSession()
    {
        // Marks the session inactive even when statistics are disabled, so later recordPacket
        // calls return early.
        if(!enabled || timer == null)
        {
            sessionActive = false;
            return;
        }
        timer.markNow();
        if(captureMode == StatsMode.FullCapture && autoPrint)
        {
            printSummary();
        }
        sessionActive = false;
    }


    public void printTimingTable()
    {
        printTimingTable(true);
    }

    public void printTimingTable(boolean includeHeader)
    {
        // The CSV rows sit between start and end marker lines, with the column header only when
        // includeHeader is true.
        String output = includeHeader ? "---- START CUSTOM TIMING TABLE CSV ----\n" + timingCsvHeader() : "---- START CUSTOM TIMING TABLE CSV ----\n";
        output += timingCsv();
        output += "---- END  CUSTOM TIMING TABLE CSV ----\n";
        CubbLog.debugCoded("\n" + output, -1);
    }


    private StatsMode captureMode;
    public void printSummary()
    {
        if(!enabled)
        {
            return;
        }
        else if(captureMode == StatsMode.FullCapture && autoPrint)
        {
            printWindowRateTable();
            printTimingTable();
        }

        // Printed whenever statistics are enabled. The "Bytes Per Ms" value uses the whole-session
        // bytesPerMs() method, not the rolling field of the same name.
        CubbLog.debug("ANDROID based OAD Transfer (v0.1) Summary: " + "\n "
                + "BlockSizeBytes: " + blockSize + " " +
                "AssetSizeBytes: " + assetSize + " " +
                "BytesSent: " + bytesSent + " " +
                "Bytes Per Ms: " + bytesPerMs() + " " +
                "Repeats " + repeatCount + "\n " +
                "repeat per block sent: " + repeatRatio());
    }

    public void printWindowRateTable()
    {
        printWindowRateTable(true);
    }

    public void printWindowRateTable(boolean includeHeader)
    {
        String output = includeHeader ? "---- START WINDOW SEND RATE TABLE CSV ----\n" + windowCsvHeader() : "---- START WINDOW SEND RATE TABLE CSV ----\n";
        output += windowCsv();
        output += "---- END WINDOW SEND RATE TABLE CSV ----\n";
        CubbLog.debugCoded("\n" + output, -1);
    }

    public void handleCommand(OadCommand cmd, int data)
    {
        switch(cmd)
        {
            case ENABLE:
                // A data value of 0 enables statistics and any other value disables them; for
                // example, 1 turns them off.
                enabled = data == 0;
                break;
            case CAPTUREMODE:
                // Values other than 0 and 1 leave the mode unchanged.
                switch(data)
                {
                    case 0:
                        captureMode = StatsMode.WindowCaptureOnly;
                        break;
                    case 1:
                        captureMode = StatsMode.FullCapture;
                        break;
                    default:
                        break;
                }
                break;
            case SETBYTESPERMSWINDOW:
                // The new size takes effect on the next recordPacket; records already in the
                // deques stay.
                windowSize = Math.max(data, 2); // minimum should be 2
                break;
            case SETRETRIESPERMSWINDOW:
                retriesPerWindow = Math.max(data, 2);
                break;
            default:
                CubbLog.debug("unrecognised OADCommand:" + cmd + " payload:" + data );
                break;
        }
    }

    public void recordWindowSend(Integer blockOffset, Integer bytes)
    {
        if(!enabled || timer == null)
        {
            return;
        }

        long currentTimeMs = timer.elapsedMs();
        long elapsedTimeMs = currentTimeMs - lastSendTime;

        if(captureMode == StatsMode.FullCapture)
        {
            bytesSentSamples.add(new BytesSentSample(currentTimeMs, blockOffset));

        }
        // Stores blockOffset as the record's index, which the trimming below compares with
        // packetCount.
        sendWindow.add(new PacketRecord(recentPackets.size() == 0 ? 0 : elapsedTimeMs, bytes, blockOffset));
        //now remove old items from queue
        while(sendWindow.size() > 0){
            // Drops repeats from the head while their index is at most packetCount -
            // retriesPerWindow. With 12 packets and a window of 5, indices up to 7 are removed.
            if(sendWindow.peek().packetIndex <= packetCount - retriesPerWindow)
            {
                sendWindow.remove();
            }
            else
            {
                break;
            }
        }
        windowBytesSent += bytes;
        // Counts calls, not bytes.
        repeatCount++;
        lastSendTime = currentTimeMs;
    }

    public void recordPacket(Integer packetIndex, Integer bytes) {

        if(!enabled || !sessionActive)
        {
            return;
        }

        long currentTime = timer.elapsedMs();
        long elapsedTimeMs = currentTime - lastTimingTime;
        // The first record in the deque gets a zero gap; later records get the gap since the
        // previous recordPacket.
        recentPackets.add(new PacketRecord(recentPackets.size() == 0 ? 0 : elapsedTimeMs, bytes, packetIndex));
        // Trims one record per call, so the deque keeps windowSize records once it is full.
        if(recentPackets.size() > windowSize)
        {
            recentPackets.remove();
        }

        if(captureMode == StatsMode.FullCapture)
        {
            // Stores the time since session start, with 0 for the first entry.
            fullPackets.add(new PacketRecord(fullPackets.size() == 0 ? 0 : currentTime, bytes, packetIndex));
        }

        bytesSent += bytes;
        packetCount++;
        lastTimingTime = currentTime;
        // With windowSize 4, the rolling rate is refreshed after packets 4, 8, 12 and so on.
        if(packetCount % windowSize == 0)
        {
            updateBytesPerMs();
        }

        // lastTimingId still holds the previous index. Indices 5, 6, 6 make the third packet a
        // repeat, and 6 followed by 4 makes 4 a repeat too.
        if(lastTimingId >= packetIndex)
        {
            // packet index did not advance
            recordWindowSend(packetIndex,bytes);
        }



        // Runs for every packet, after packetCount has been incremented, so the division inside
        // never divides by zero packets.
        updateWindowRate();

        // Updated last so that the repeat check above compares against the previous index.
        lastTimingId= packetIndex;
    }

    public void startSession(Integer totalLength, Integer blockSize, Integer transferWindowSize, Integer retriesPerBlock, StatsMode mode)
    {
        if(!enabled)
        {
            return;
        }

        // Any exception, such as division by zero when blockSize is 0 or unboxing a null argument,
        // is logged and leaves the session inactive.
        try {
            reset();
            captureMode = mode;
            assetSize = totalLength;
            this.blockSize = blockSize;
            // Values below 2 become 2, the same minimum that handleCommand applies.
            windowSize = transferWindowSize > 1 ? transferWindowSize : 2;
            retriesPerWindow = retriesPerBlock > 1 ? retriesPerBlock : 2;
            if(captureMode == StatsMode.FullCapture) {
                // The capacities assume one packet per block. totalLength 4096 with blockSize 128
                // gives 32 packets, 8 bytes-sent samples (4096/512) and 128 timing entries.
                fullPackets = new ArrayList<>(totalLength / blockSize);
                bytesSentSamples  = new ArrayList<>(totalLength / (blockSize * 4));
                sendRateSamples  = new ArrayList<>(totalLength / blockSize);
                bytesPerMsSamples  = new ArrayList<>(totalLength / blockSize);
                timingEntries = new ArrayList<TimingEntry>(totalLength / blockSize * 4);
            }
            recentPackets = new ArrayDeque<>(transferWindowSize);
            sendWindow = new ArrayDeque<>(retriesPerWindow);
            sessionActive = true;
        }
        catch(Exception e){
            CubbLog.error("OAD stats StartSession failure :" + e.toString());
            sessionActive = false;
        }
    }

    private void reset()
    {
        bytesSent = 0;
        windowBytesSent = 0;
        packetCount = 0;
        repeatCount = 0;
        lastTimingTime = 0;
        lastSendTime = 0;
        lastTimingId = -1;
        // Starting at -1 makes the first window-rate change always fire.
        windowSendRate = -1.0f;
        bytesPerMs = 0.0f;
        // A new timer restarts the clock for this session.
        timer = new ElapsedTimer();
    }
}
