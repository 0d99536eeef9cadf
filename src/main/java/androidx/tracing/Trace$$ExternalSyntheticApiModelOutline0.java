/*
 * Static helpers, most forwarding one call to a platform or media UI API: reading parser input,
 * casting to a reader, creating tracing config builders and web messages, and setting gesture
 * exclusion areas on a time bar.
 */
package androidx.tracing;

import android.media.MediaParser;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the count of bytes placed into buffer from offset, or -1 once input is exhausted.
     */
    public /* synthetic */ static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws IOException {
        return inputReader.read(buffer, offset, length);
    }

    /**
     * A null argument passes through; any other non-reader type throws ClassCastException.
     */
    public /* synthetic */ static MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public /* synthetic */ static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public /* synthetic */ static WebMessage m(String str, WebMessagePort[] webMessagePortArr) {
        return new WebMessage(str, webMessagePortArr);
    }

    public /* synthetic */ static void m_2() {
    }

    public /* synthetic */ static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
