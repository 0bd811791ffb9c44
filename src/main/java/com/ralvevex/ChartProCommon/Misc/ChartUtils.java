/*
 * Static helpers shared by activities: null-aware string equality and emptiness checks, range and
 * float-closeness tests, parsing and rounding numbers for display, a blocking HTTP image download,
 * and activity restart and toast posting. The methods keep no state and do not call each other;
 * each stands alone.
 */
package com.ralvevex.ChartProCommon.Misc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.TextView;

import com.ralvevex.ChartProCommon.Service.NetworkUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

abstract public class ChartUtils
{
    /**
     * Two nulls count as equal and a single null as unequal, so ("a", null) gives false and (null,
     * null) gives true; otherwise compareTo decides, which is an exact, case-sensitive match.
     */
    public static boolean equalStrings(String str1, String str2)
    {
        if(null == str1 || null == str2)
        {
            if(str1 == str2)
            {
                return true;
            }

            return false;
        }

        return str1.compareTo(str2) == 0;
    }

    public static boolean isActivityAlive(Activity activity)
    {
        return null != activity && !activity.isFinishing();
    }

    /**
     * Any comparison with NaN is false, so a NaN value or NaN min gives false; e.g. inRange(5, 0,
     * true, 5, false) passes 5 >= 0, then fails 5 < 5 and returns false.
     */
    public static boolean inRange(double value, double min, boolean minInclude, double max, boolean maxInclude)
    {
        boolean ret;

        ret = minInclude ? value >= min : value > min;

        // a NaN upper bound means the range is open-ended
        if(ret && !Double.isNaN(max))
        {
            ret = maxInclude ? value <= max : value < max;
        }

        return ret;
    }

    /**
     * Blocks while connecting and reading, and Android rejects network access on the main thread;
     * that rejection and any other failure are caught, so callers must handle a null result.
     */
    public static Bitmap downloadBitmap(String url)
    {
        Bitmap bitmap;

        try
        {
            URL urlObject = new URL(url);

            HttpURLConnection con = (HttpURLConnection) urlObject.openConnection();

            // The nested finally blocks close the stream before disconnecting, even when decoding
            // throws.
            try
            {
                con.setDoInput(true);
                con.connect();

                InputStream instream = con.getInputStream();

                try
                {
                    bitmap = BitmapFactory.decodeStream(instream);
                }
                finally
                {
                    instream.close();
                }
            }
            finally
            {
                con.disconnect();
            }

            return bitmap;
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }

        return null;
    }

    /**
     * A blank field and text that parses to NaN both give 0.0, so callers cannot tell them from a
     * typed zero.
     */
    public static double parseViewNumber(TextView textView)
    {
        CharSequence number = textView.getText();

        if (number.length() == 0)
        {
            return 0.0;
        }

        double value = NetworkUtils.parseDouble(number.toString());

        return !Double.isNaN(value) ? value : 0.0;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so 2.675, stored just below 2.675,
     * rounds HALF_UP to "2.67" at precision 2. The US format uses grouping and drops trailing
     * zeros, so 1234.50 prints "1,234.5". NaN or infinity makes BigDecimal throw, and the catch
     * falls back to Double.toString, e.g. "NaN".
     */
    static public String formatRounded(double value, int precision)
    {
        try
        {
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);

            format.setParseBigDecimal(true);
            format.setMaximumFractionDigits(precision);

            BigDecimal decimalVal = new BigDecimal(value);

            BigDecimal roundedVal = decimalVal.setScale(precision, RoundingMode.HALF_UP);

            return format.format(roundedVal);
        }
        catch (Throwable throwable)
        {
            Log.e(ChartUtils.class.getName(), "getRoundedValue", throwable);
        }

        return Double.toString(value);
    }

    public static boolean nearlyEqual(float abValue, float abValue1)
    {
        // The test is strict, so a difference exactly equal to EPSILON counts as not equal.
        float EPSILON = GeometryUtils.EPSILON;

        return Math.abs(abValue - abValue1) < EPSILON;
    }

    public static boolean isEmpty(String value)
    {
        return null == value || value.length() == 0;
    }

    static public void restartActivity(Activity activity)
    {
        // The same intent that launched this activity is reused, so the new instance gets the same
        // extras.
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }

    static public void postToUiThread(Activity activity, final int messageResId, final int duration)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the UI thread whatever thread called postToUiThread.
                AppHelper.showToastResource(messageResId, duration);
            }
        });
    }
}
