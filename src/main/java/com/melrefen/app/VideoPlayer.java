/*
 * Starts the app's own VideoPlayerActivity from JavaScript, passing the video URL, an optional
 * start position, optional subtitle tracks and four subtitle style values as Intent extras. The
 * plugin also keeps the most recently loaded instance in a static field, so other code can reach
 * it through getInstance and push events back to JavaScript listeners through notifyFrontend.
 * Because load sets that field, getInstance returns null until the bridge has loaded the plugin.
 */
package com.melrefen.app;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "VideoPlayer")
public class VideoPlayer extends Plugin {

    /**
     * Static, so it outlives the plugin object and points at whichever instance was loaded last.
     */
    private static VideoPlayer instance; // نگهدارنده instance از کلاس

    @PluginMethod
    public void launchExoPlayer(PluginCall call) {
        try {
            String videoUrl = call.getString("url");
            // seek_time arrives as a string and is parsed to an int below; for example "90"
            // becomes SEEK_TIME 90, while "1.5" or "abc" fails to parse and the extra is simply
            // left out.
            String seekTime = call.getString("seek_time");
            JSArray subtitles = call.getArray("subtitles");
            // options defaults to an empty object, but the four style keys read later are all
            // required: org.json getInt and getString throw JSONException on a missing key, so a
            // call without them is rejected as a parse error before any activity starts.
            JSONObject options = call.getObject("options", new JSObject());

            if (videoUrl == null) {
                call.reject("آدرس فایل ویدئو وارد نشده است!");
                return;
            }

            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra("VIDEO_URL", videoUrl);

            if (seekTime != null) {
                try {
                    int seekTimeToPlay = Integer.parseInt(seekTime);
                    intent.putExtra("SEEK_TIME", seekTimeToPlay);
                } catch (NumberFormatException _e) {
                    // An invalid seek time is ignored
                }
            }

            // Subtitles are forwarded as one JSON string only when the array is non-empty, so an
            // empty array sends no SUBTITLES extra at all.
            if (subtitles != null && subtitles.length() != 0) {
                intent.putExtra("SUBTITLES", subtitles.toString()); // ارسال رشته JSON به اکتیویتی مقصد
            }

            // دریافت مقادیر از options
            int fontSize = options.getInt("subtitle_font_size");
            String textColor = options.getString("subtitle_text_color");
            int bgColor = options.getInt("subtitle_background_color");
            int marginBottom = options.getInt("subtitle_margin_bottom");

            // اضافه کردن مقادیر دریافت شده به Intent
            intent.putExtra("SUBTITLE_FONT_SIZE", fontSize);
            intent.putExtra("SUBTITLE_TEXT_COLOR", textColor);
            intent.putExtra("SUBTITLE_BACKGROUND_COLOR", bgColor);
            intent.putExtra("SUBTITLE_MARGIN_BOTTOM", marginBottom);

            getActivity().startActivity(intent);
            call.resolve();
        } catch (JSONException e) {
            call.reject("Error parsing data", e);
        }
    }

    @PluginMethod
    public void notifyFrontend(String eventType, JSObject data) {
        JSObject event = new JSObject();
        event.put("eventType", eventType);
        event.put("data", data);

        // Every event goes out under the single playerEvent name with its kind in eventType, so
        // JavaScript listeners tell events apart by that field.
        notifyListeners("playerEvent", event);
    }

    public static VideoPlayer getInstance() {
        return instance;
    }

    @Override
    public void load() {
        instance = this; // ذخیره کردن instance هنگام بارگذاری پلاگین
    }
}
