/*
 * Loads a banner ad from the "definition" and "data" entries of the ad parameters. When g.a
 * accepts the parsed payload, the listener gets an error; otherwise a d_2 web view is built, an r
 * tracker is wired to it, and the payload HTML is loaded before the listener hears the ad has
 * loaded. Clicks notify the listener and run an action built from the URL, and g_3 and h record it
 * so that the next time the view becomes visible, d_2.a sends a report and both fields are reset.
 * onDestroy releases the web view.
 */
package com.facebook.ads.internal.b;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.internal.a.a_2;
import com.facebook.ads.internal.e.e_2;
import com.facebook.ads.internal.h.d_2;

/**
 * Banner adapter that renders an HTML ad payload in a web view.
 */
public class m extends b_2 {
    static final String a = m.class.getSimpleName();

    c_2 d;
    Context f;
    // time of the last executed click action, 0 when none is pending
    long g_3 = 0L;
    r c;
    private Map<String, Object> e;
    private d_2 b;
    /**
     * Result of the last executed click action, kept together with g_3 until the visibility report
     * is sent.
     */
    com.facebook.ads.internal.l.c_2.a_2 h;

    @Override
    public void loadBannerAd(
            Context context,
            AdSize size,
            final c_2 listener,
            Map<String, Object> adParams) {
        this.f = context;
        this.d = listener;
        this.e = adParams;

        // adParams must hold an e_2 under "definition"; a missing entry fails with a
        // NullPointerException once its values are read below.
        e_2 adDefinition = (e_2) adParams.get("definition");

        // Clearing click state here keeps an action from an earlier load from being reported for
        // this one.
        g_3 = 0L;
        h = null;
        final q payload = q.a((JSONObject) this.e.get("data"));

        if (com.facebook.ads.internal.l.g.a(this.f, payload)) {
            listener.onBannerError(
                    this,
                    AdError.b);
        } else {
            this.b = new d_2(
                    this.f,
                    new d_2.b_2() {

                        @Override
                        public void a(int visibility) {
                            // The report fires only when the view becomes visible while a click is
                            // recorded with a result.
                            if (visibility != View.VISIBLE || m.this.g_3 <= 0L || m.this.h == null) {
                                return;
                            }
                            com.facebook.ads.internal.l.d_2.a(com.facebook.ads.internal.l.c_2.a(m.this.g_3, m.this.h, payload.f()));
                            // Resetting both fields limits the report to one per click.
                            m.this.g_3 = 0L;
                            m.this.h = null;
                        }

                        @Override
                        public void a(String url, Map<String, String> extraData) {
                            if (m.this.d != null) {
                                m.this.d.onBannerAdClicked(m.this);
                            }

                            Uri uri = Uri.parse(url);

                            a_2 action = com.facebook.ads.internal.a.b_2.a(
                                    m.this.f,
                                    uri,
                                    extraData);
                            // h and g_3 are set before action.b() runs, so if b() throws, the
                            // click is still recorded for the visibility report; the exception is
                            // only logged.
                            try {
                                if (action != null) {
                                    m.this.h = action.a();
                                    m.this.g_3 = System.currentTimeMillis();
                                    action.b();
                                }
                            } catch (Exception e) {
                                Log.e(m.a, "Error executing action", e);
                            }
                        }

                        @Override
                        public void b() {
                            // c is created after this web view, so the null check covers calls
                            // made before the tracker exists.
                            if (m.this.c != null) {
                                m.this.c.a();
                            }
                        }
                    },
                    adDefinition.e());
            this.b.a(
                    adDefinition.f(),
                    adDefinition.g());

            this.c = new r(
                    this.f,
                    this.b,
                    new g() {
                        @Override
                        public void d() {
                            if (m.this.d != null) {
                                m.this.d.onBannerLoggingImpression(m.this);
                            }
                        }
                    });
            // The tracker receives the payload before its HTML is loaded into the web view.
            this.c.a(payload);

            this.b.loadDataWithBaseURL(com.facebook.ads.internal.l.j.a(),
                    payload.a(),
                    "text/html",
                    "utf-8",
                    null);

            if (listener != null) {
                // Loaded is reported right after the HTML load is started, with the web view as
                // the banner view.
                listener.onBannerAdLoaded(
                        this,
                        this.b);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.b != null) {
            com.facebook.ads.internal.l.j.a(this.b);
            this.b.destroy();
            // Nulling the field makes repeated onDestroy calls do nothing.
            this.b = null;
        }
    }

}
