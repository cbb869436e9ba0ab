/*
 * Stand-in for the support library's notification compat class, which the app names by its
 * obfuscated build names (ca, ca.d_2 the builder, ca.c_2 the big-text style) and which no registry
 * serves. Only the members the app calls, each handing on to android.app.Notification.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class ca
{
    public static class d_2
    {
        private final Notification.Builder builder;

        public d_2(Context context) {
            builder = new Notification.Builder(context);
        }

        // small icon
        public d_2 c(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // title
        public d_2 c(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // text
        public d_2 d(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // auto-cancel
        public d_2 a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public d_2 a(c_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        // ticker
        public d_2 b(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public d_2 a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public d_2 a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }

    public static class c_2
    {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        // big text
        public c_2 a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
