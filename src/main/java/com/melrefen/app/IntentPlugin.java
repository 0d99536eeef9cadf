/*
 * Exposes JavaScript-callable methods through the Capacitor bridge that hand a URL to an external
 * app on the device. One method sends a download with a file name to a download manager. Another
 * tries three download manager packages in turn. Three more open the URL as an HLS stream in a
 * specific video player package. Each method reads its arguments from the PluginCall, rejects
 * early when a required one is null, builds an explicit Intent and starts it from the host
 * activity; a launch that throws becomes a rejection with a fixed message, while success resolves
 * with no data.
 */
package com.melrefen.app;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Intent")
public class IntentPlugin extends Plugin
{

    // --- IDM & ADM ---
    @PluginMethod
    public void downloadWithADM(PluginCall call)
    {
        String url = call.getString("url");
        String filename = call.getString("filename");

        // Both arguments are required; url is checked first, so when both are missing the caller
        // only sees the URL message.
        if (url == null)
        {
            call.reject("Must provide a URL");
            return;
        }else if(filename == null){
            call.reject("Must provide a FileName");
            return;
        }

        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setPackage("com.dv.adm");
            // The explicit component pins the target activity, so startActivity throws
            // ActivityNotFoundException instead of showing a chooser when that app is absent, and
            // the catch below turns that into a rejection.
            intent.setComponent(new ComponentName("com.dv.adm", "com.dv.adm.AEditor"));
            // The URL travels as EXTRA_TEXT and the name under a custom extra key, not as intent
            // data.
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtra("com.android.extra.filename", filename);
            getActivity().startActivity(intent);

            call.resolve();
        }
        catch (Exception ex)
        {
            call.reject("این برنامه بر روی دستگاه شما نصب نیست", ex);
        }
    }

    @PluginMethod
    public void downloadWith1DM(PluginCall call) {
        String url = call.getString("url");
        String filename = call.getString("filename");

        if (url == null) {
            call.reject("Must provide a URL");
            return;
        } else if (filename == null) {
            call.reject("Must provide a FileName");
            return;
        }

        // تلاش برای وضعیت عادی idm.internet.download.manager
        try {
            // The three attempts below differ only in package name; each builds a fresh Intent and
            // resolves and returns on the first successful start, so a later package is tried only
            // when the earlier ones throw.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setPackage("idm.internet.download.manager");
            intent.setComponent(new ComponentName("idm.internet.download.manager",
                    "idm.internet.download.manager.Downloader"));
            // Here the URL is passed as the intent data Uri, with the file name under the
            // extra_filename key.
            intent.setData(Uri.parse(url));
            intent.putExtra("extra_filename", filename);
            getActivity().startActivity(intent);
            call.resolve();
            return;
        } catch (Exception e) {
            // Continue to plus version if normal version fails
        }

        // تلاش برای وضعیت پلاس idm.internet.download.manager.plus
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setPackage("idm.internet.download.manager.plus");
            intent.setComponent(new ComponentName("idm.internet.download.manager.plus",
                    "idm.internet.download.manager.Downloader"));
            intent.setData(Uri.parse(url));
            intent.putExtra("extra_filename", filename);
            getActivity().startActivity(intent);
            call.resolve();
            return;
        } catch (Exception e) {
            // Continue to lite version if plus version fails
        }

        // تلاش برای وضعیت لایت idm.internet.download.manager.adm.lite
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setPackage("idm.internet.download.manager.adm.lite");
            intent.setComponent(new ComponentName("idm.internet.download.manager.adm.lite",
                    "idm.internet.download.manager.Downloader"));
            intent.setData(Uri.parse(url));
            intent.putExtra("extra_filename", filename);
            getActivity().startActivity(intent);
            call.resolve();
            return;
        } catch (Exception ex) {
            // Only the last attempt's exception is reported; failures from the first two attempts
            // are discarded in their empty catch blocks.
            call.reject("این برنامه بر روی دستگاه شما نصب نیست", ex);
        }
    }



    @PluginMethod
    public void launchVLCPlayer(PluginCall call)
    {
        String url = call.getString("url");

        if (url == null)
        {
            call.reject("Must provide a URL");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);

        try
        {
            // The MIME type is fixed to the HLS playlist type whatever the URL points to,
            // setPackage limits resolution to that one package, and setFlags replaces any existing
            // flags with NEW_TASK.
            intent.setDataAndType(videoUri, "application/x-mpegURL");
            intent.setPackage("org.videolan.vlc");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivity().startActivity(intent);

            call.resolve();
        }
        catch (Exception ex)
        {
            call.reject("این برنامه بر روی دستگاه شما نصب نیست", ex);
        }
    }

    @PluginMethod
    public void launchMXPlayer(PluginCall call)
    {
        String url = call.getString("url");

        if (url == null)
        {
            call.reject("Must provide a URL");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);

        // Try Pro Version First
        try
        {
            // The same Intent object is reused by the fallback below, where setPackage overwrites
            // this package while data, type and flags are set again to identical values.
            intent.setDataAndType(videoUri, "application/x-mpegURL");
            intent.setPackage("com.mxtech.videoplayer.pro");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivity().startActivity(intent);

            call.resolve();
        }
        catch (Exception proEx)
        {
            // Fallback to Free Version
            try
            {
                intent.setDataAndType(videoUri, "application/x-mpegURL");
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivity().startActivity(intent);

                call.resolve();
            }
            catch (Exception freeEx)
            {
                // The free-version exception is reported; the pro-version failure held in proEx is
                // dropped.
                call.reject("این برنامه بر روی دستگاه شما نصب نیست", freeEx);
            }
        }
    }

    @PluginMethod
    public void launchKMPlayer(PluginCall call)
    {
        String url = call.getString("url");

        if (url == null)
        {
            call.reject("Must provide a URL");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);

        try
        {
            // Same pattern as launchVLCPlayer, with a single target package and no fallback.
            intent.setDataAndType(videoUri, "application/x-mpegURL");
            intent.setPackage("com.kmplayer");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivity().startActivity(intent);

            call.resolve();
        }
        catch (Exception ex)
        {
            call.reject("این برنامه بر روی دستگاه شما نصب نیست", ex);
        }
    }
}
