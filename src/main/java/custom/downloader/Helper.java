/*
 * Static helpers used by the downloader: they format byte counts and durations for display, read
 * the free space of a filesystem, and pick a download server. The server is picked by timing a TCP
 * connect to each candidate and keeping the fastest.
 */
package custom.downloader;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;

import global.utility.AppUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Helper {

    /**
     * The unit is chosen by 1024-based thresholds and printed with up to two decimals: 1536 gives
     * "1.5 KB" and 500 gives "500 byte". Negative sizes fall into the byte branch.
     */
    public static String bytesToHuman (long size)
    {
        String humanSize = "";

        double b = size;
        double k = size/1024.0;
        double m = ((size/1024.0)/1024.0);
        double g = (((size/1024.0)/1024.0)/1024.0);

        DecimalFormat dec = new DecimalFormat("#.##");

        if ( size < 1024 )
        {
            humanSize = dec.format(b) + " byte";
        }
        else if ( size >= 1024 && size < (1024*1024) )
        {
            humanSize = dec.format(k) + " KB";
        }
        else if ( size >= (1024*1024) && size < (1024*1024*1024) )
        {
            humanSize = dec.format(m) + " MB";
        }
        else if ( size >= (1024*1024*1024) )
        {
            humanSize = dec.format(g) + " GB";
        }

        return humanSize;
    }

    /**
     * Shows only the largest unit, not a full duration. For example, 90000 ms gives "01 m". The
     * fields wrap, so 25 h shows "01 h". Negative input, the -1 "unknown" value, gives "".
     */
    public static String timeToHuman(long milliSecond)
    {
        if (milliSecond < 0) return "";
        Date date   = new Date(milliSecond);

        SimpleDateFormat dateFormatSecond =  new SimpleDateFormat("ss");
        SimpleDateFormat dateFormatMinute =  new SimpleDateFormat("mm");
        SimpleDateFormat dateFormatHour =  new SimpleDateFormat("HH");
        // The value is a duration, so format it without the local time zone offset
        dateFormatSecond.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatMinute.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatHour.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeString = "";
        // The thresholds use the raw milliseconds, so 59999 ms shows "59 s" and 60000 ms shows "01
        // m".
        if(milliSecond < 60*1000) {
            timeString = dateFormatSecond.format(date) +" s";
        } else if(milliSecond >= 60*1000 && milliSecond < 60*60*1000){
            timeString = dateFormatMinute.format(date) +" m";
        } else if(milliSecond >= 60*60*1000) {
            timeString = dateFormatHour.format(date) +" h";
        }
        return timeString;
    }

    public static long getAvailableBytes(String filePath) {
        StatFs stat = new StatFs(filePath);
        // Casting to long before multiplying keeps large volumes from overflowing int.
        return ((long) stat.getAvailableBlocks())	* stat.getBlockSize();
    }

    /**
     * A single server is returned without probing. With several, each is probed in turn, for up to
     * the 2 s connect timeout each, and the lowest latency wins; ties keep the earlier one. An
     * empty list gives "", so the bundle URLs are then used as they stand.
     */
    public static String getServerUrl(Context context) {
        ArrayList<String> serverList = AppUtility.getServerList(context);
        if(serverList.size() == 1) {
            return serverList.get(0);
        }
        if(serverList.size() > 1) {
            int minIndex = -1;
            long minLatency = 0;
            for(int i=0; i<serverList.size(); i++) {
               long latency =  getConnectionLatency(serverList.get(i));
                // The minIndex check makes the first server the starting best, so if every probe
                // fails the first server is returned.
                if((minIndex < 0) || (latency < minLatency)) {
                    minLatency = latency;
                    minIndex = i;
                }
            }
            return serverList.get(minIndex);
        }
        return "";
    }

    /**
     * Times URL parsing, connection opening and connecting on the uptime clock. Any exception,
     * such as a bad URL or a timeout, returns Integer.MAX_VALUE so a failing server ranks last.
     */
    private static long getConnectionLatency(String urlString) {
        long start;
        long end;
        try {
            start = SystemClock.uptimeMillis();
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(2000);
            connection.connect();
            end = SystemClock.uptimeMillis();
            // The probe only times the connect; its socket is not left open.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }catch (Exception e) {
            e.printStackTrace();
            return Integer.MAX_VALUE;
        }
        return end-start;
    }
}
