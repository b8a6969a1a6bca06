/*
 * Keeps an in-memory record of OOBA approval requests and posts each one as a system notification
 * with deny, approve and details actions. A Notification is built from push extras or from the
 * Builder. send() posts it under its nid and then caches it, and cancel() withdraws it from the
 * notification center and the cache. The tap and each action reopen OOBAActivity with a Bundle
 * from toBundle() plus isApprove/isDenied flags, and the Bundle constructor reads that Bundle
 * back. The static cache is shared by every caller and keyed by nid, which is also the id handed
 * to NotificationManager.
 */
package com.raldenor.andmob5.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.OOBAActivity;
import com.raldenor.andmob5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NotificationHelper {

    private static final String TAG = "MobileID";

    /**
     * Shared by all threads and callers: synchronizedMap guards each single call, and
     * LinkedHashMap keeps insertion order, so iteration visits notifications oldest first. Putting
     * an existing nid replaces the value but keeps its original position.
     */
    private static final Map<Integer, Notification> cache = Collections.synchronizedMap(new LinkedHashMap<Integer, Notification>());


    private static boolean isEmpty() {
        return cache.isEmpty();
    }

    /**
     * Returns the earliest-inserted notification still cached, or null when the cache is empty.
     * Dismissal in the status bar does not affect it; only add and remove change the cache.
     */
    public static Notification first() {
        if (isEmpty())
            return null;
        return cache.values().iterator().next();
    }

    public static Notification get(Integer nid) {
        return cache.get(nid);
    }

    /**
     * Returns the cached notifications that are still showing, in the order NotificationManager
     * reports them. Posted notifications with no cache entry are skipped. Entries whose
     * notification was dismissed stay in the cache but are not returned. getActiveNotifications
     * needs API level 23 or later.
     */
    public static List<Notification> list(final Context context) {
        List<Notification> result = new ArrayList<>();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notificationList = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification: notificationList) {
            // Matches on the integer id alone, which is the nid that send() passed to notify().
            Notification n = NotificationHelper.get(notification.getId());
            if (n != null)
                result.add(n);
        }
        return result;
    }

    /**
     * Keyed by getNid(), so a second notification with the same nid replaces the first.
     */
    public static void add(Notification notification) {
        cache.put(notification.getNid(), notification);
        Log.d(TAG, "Successed to cache OOBA notification in memory. id: " +notification.getNid());
    }

    /**
     * Removing an absent nid changes nothing but the log. This edits only the cache and leaves any
     * posted notification in place.
     */
    public static void remove(Integer nid) {
        cache.remove(nid);
        Log.d(TAG, "Successed to remove OOBA notification from cache, id: " + nid);
    }


    public static class Notification {

        /**
         * Holds whatever the source supplied; toBundle ignores it and writes "true".
         */
        private String push;
        /**
         * Read through getForeground, which maps null to false. toBundle writes
         * MainActivity.isForeground instead of this field.
         */
        private Boolean isForeground;
        /**
         * Used both as the NotificationManager id and as the cache key, so two live requests with
         * the same value overwrite each other.
         */
        private Integer nid;
        /**
         * Set only by the Bundle constructor, from the flags send() adds to the action intents;
         * objects made by the Builder keep false.
         */
        private Boolean isApprove = false;
        private Boolean isDenied = false;
        private String ackUrl;
        private String clientIp;
        private String sid;
        private String serial;
        private String serverTime;
        private String appName;
        private Auth auth;
        private Boolean enforceLocalAuthentication;
        private String timeout;
        private String companyId;
        private String appLogo;
        private String appMsg;
        private String appNotification;


        /**
         * Reverses toBundle(). Missing string keys become null, and a missing nid, isForeground,
         * isApprove or isDenied becomes 0 or false, so a Bundle without nid yields nid 0.
         */
        public Notification(Bundle extras) {
            push = extras.getString("push");
            isForeground = extras.getBoolean("isForeground");
            ackUrl = extras.getString("ackUrl");
            clientIp = extras.getString("clientIp");
            sid = extras.getString("sid");
            serial = extras.getString("serial");
            serverTime = extras.getString("serverTime");
            appName = extras.getString("appName");
            // An auth string that UtilsYang.isEmpty accepts maps to NONE. Any other value must
            // equal a constant name exactly, such as "PIN", or Auth.valueOf throws
            // IllegalArgumentException.
            auth =  UtilsYang.isEmpty(extras.getString("auth")) ? Auth.NONE : Auth.valueOf(extras.getString("auth"));
            enforceLocalAuthentication = extras.getBoolean("enforceLocalAuthentication", false);
            timeout = extras.getString("timeout");
            companyId = extras.getString("companyId");
            appLogo = extras.getString("appLogo");
            appMsg = extras.getString("appMsg");
            appNotification = extras.getString("appNotification");
            nid = extras.getInt("nid");
            // These flags tell the approve, deny and details actions apart once OOBAActivity
            // rebuilds the object. A plain tap reads both as false, because toBundle does not
            // write them.
            isApprove = extras.getBoolean("isApprove");
            isDenied = extras.getBoolean("isDenied");
        }

        /**
         * Used only by Builder.build(). auth must be a constant name, because Auth.valueOf throws
         * on null or on an unknown string instead of falling back to NONE.
         */
        private Notification(String push, Boolean isForeground, Integer nid, String ackUrl, String clientIp, String sid, String serial, String serverTime, String appName, String auth, Boolean enforceLocalAuthentication, String timeout, String companyId, String appLogo, String appMsg, String appNotification) {
            this.push = push;
            this.isForeground = isForeground;
            this.nid = nid;
            this.ackUrl = ackUrl;
            this.clientIp = clientIp;
            this.sid = sid;
            this.serial = serial;
            this.serverTime = serverTime;
            this.appName = appName;
            this.auth = Auth.valueOf(auth);
            this.enforceLocalAuthentication = enforceLocalAuthentication;
            this.timeout = timeout;
            this.companyId = companyId;
            this.appLogo = appLogo;
            this.appMsg = appMsg;
            this.appNotification = appNotification;
        }

        /**
         * Cancels the posted notification first, then drops the cache entry. requireNonNull makes
         * a null context fail before either step.
         */
        public void cancel(final Context context) {
            Objects.requireNonNull(context);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(getNid());
            Log.d(TAG, "Successed to remove OOBA notification from notification center, id: " + getNid());

            NotificationHelper.remove(getNid());
        }

        /**
         * Posts this request under its nid and caches it. Four PendingIntents all open
         * OOBAActivity with fresh copies of toBundle(); they differ only in the approve and deny
         * flags, and the tap intent also carries an action string. Sending again with the same nid
         * replaces both the shown notification and the cache entry.
         */
        public void send(final Context context) {
            // tap notification
            Intent intent = new Intent("SOMEACTIVITY");
            intent.setClass(context, OOBAActivity.class); // explicit, so no other app can take it
            intent.putExtras(this.toBundle());
            // The mask keeps the low 28 bits of the clock, which gives a non-negative request code
            // of at most 268435455, so adding 1 or 2 below cannot overflow. The tap intent can
            // share this code with the approve intent, but its action string keeps the two as
            // separate PendingIntents.
            PendingIntent contentIntent = PendingIntent
                    .getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_IMMUTABLE);

            // approve
            Intent approveIntent = new Intent(context, OOBAActivity.class);
            Bundle approveBundle = this.toBundle();
            approveBundle.putBoolean("isApprove", true);
            approveBundle.putBoolean("isDenied", false);
            approveIntent.putExtras(approveBundle);
            // With FLAG_IMMUTABLE and no update flag, a matching earlier PendingIntent is returned
            // unchanged with its old extras. That is why each action's flags need their own
            // request code.
            PendingIntent approvePendingIntent = PendingIntent
                    .getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), approveIntent, PendingIntent.FLAG_IMMUTABLE);
            // deny; distinct request code so it is not merged with the approve intent
            Intent denyIntent = new Intent(context, OOBAActivity.class);
            Bundle denyBundle = this.toBundle();
            denyBundle.putBoolean("isApprove", false);
            denyBundle.putBoolean("isDenied", true);
            denyIntent.putExtras(denyBundle);
            PendingIntent denyPendingIntent = PendingIntent
                    .getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff) + 1, denyIntent, PendingIntent.FLAG_IMMUTABLE);
            // details
            Intent detailsIntent = new Intent(context, OOBAActivity.class);
            Bundle detailsBundle = this.toBundle();
            // Both flags false give OOBAActivity the same values a plain tap produces, since the
            // tap bundle omits them.
            detailsBundle.putBoolean("isApprove", false);
            detailsBundle.putBoolean("isDenied", false);
            detailsIntent.putExtras(detailsBundle);
            PendingIntent detailsPendingIntent = PendingIntent
                    .getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff) + 2, detailsIntent, PendingIntent.FLAG_IMMUTABLE);


            String channelId = context.getString(R.string.default_notification_channel_id);
            // Falls back to the string resource only when appNotification is null; an empty string
            // is still used as the title.
            String title = this.getAppNotification() != null ? this.getAppNotification() : context.getResources().getString(R.string.NOTIFICATION_DEFAULT_TITLE);
            String text = this.getAppName() != null ? this.getAppName() : "";

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // setAutoCancel removes the notification when its content is tapped, but the cache
            // entry stays until cancel() or remove() clears it.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setContentIntent(contentIntent)

                            .addAction(R.drawable.notification_deny,
                                    context.getResources().getString(R.string.deny),
                                    denyPendingIntent)
                            .addAction(R.drawable.notification_approve,
                                    context.getResources().getString(R.string.approve),
                                    approvePendingIntent)
                            .addAction(R.drawable.notification_approve,
                                    context.getResources().getString(R.string.details),
                                    detailsPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later a notification posted to a missing channel is not shown,
                // so the channel is created before notify(). Creating it again on later sends does
                // not change its importance.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // The nid is unboxed here, so send() needs a non-null nid. The object is cached only
            // after notify() returns.
            notificationManager.notify(getNid(), notificationBuilder.build());

            Log.d(TAG, "create OOBA notification id: " +getNid());

            NotificationHelper.add(this);

        }

        public String getPush() {
            return push;
        }

        /**
         * Null maps to false, as for a Builder-made object on which setForeground was never
         * called.
         */
        public Boolean getForeground() {
            return isForeground == null ? false : isForeground;
        }

        public Integer getNid() {
            return nid;
        }

        public Boolean getApprove() {
            return isApprove;
        }

        public Boolean getDenied() {
            return isDenied;
        }

        public String getAckUrl() {
            return ackUrl;
        }

        public String getClientIp() {
            return clientIp;
        }

        public String getSid() {
            return sid;
        }

        public String getSerial() {
            return serial;
        }

        public String getServerTime() {
            return serverTime;
        }

        public String getAppName() {
            return appName;
        }

        public Auth getAuth() {
            return auth;
        }

        /**
         * Unboxes the field, so it throws when enforceLocalAuthentication is null. The Bundle
         * constructor sets it from a false default; the Builder sets it only through
         * setEnforceLocalAuthentication.
         */
        public boolean getEnforceLocalAuthentication() {
            return enforceLocalAuthentication;
        }

        public String getTimeout() {
            return timeout;
        }

        public String getCompanyId() {
            return companyId;
        }

        public String getAppLogo() {
            return appLogo;
        }

        public String getAppMsg() {
            return appMsg;
        }

        public String getAppNotification() {
            return appNotification;
        }

        /**
         * Produces the extras that the Bundle constructor reads back. push is written as "true",
         * and isForeground is read from MainActivity.isForeground at call time, not from this
         * object. isApprove and isDenied are left out so that send() can add them. A null auth is
         * written as NONE, while nid and enforceLocalAuthentication are unboxed and must be
         * non-null.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("push", "true");
            bundle.putBoolean("isForeground", MainActivity.isForeground);
            bundle.putString("ackUrl", this.ackUrl);
            bundle.putString("clientIp", this.clientIp);
            bundle.putString("sid", this.sid);
            bundle.putString("serial", this.serial);
            bundle.putString("serverTime", this.serverTime);
            bundle.putString("appName", this.appName);
            bundle.putString("auth", this.auth == null ? Auth.NONE.name() : this.auth.name());
            bundle.putBoolean("enforceLocalAuthentication", this.enforceLocalAuthentication);
            bundle.putString("timeout", this.timeout);
            bundle.putString("companyId", this.companyId);
            bundle.putString("appLogo", this.appLogo);
            bundle.putString("appMsg", this.appMsg);
            bundle.putString("appNotification", this.appNotification);
            bundle.putInt("nid", this.nid);
            return bundle;
        }

        @Override
        public String toString() {
            return "Notification{" +
                    "push='" + push + '\'' +
                    ", isForeground=" + isForeground +
                    ", nid=" + nid +
                    ", isApprove=" + isApprove +
                    ", isDenied=" + isDenied +
                    ", ackUrl='" + ackUrl + '\'' +
                    ", clientIp='" + clientIp + '\'' +
                    ", sid='" + sid + '\'' +
                    ", serial='" + serial + '\'' +
                    ", serverTime='" + serverTime + '\'' +
                    ", appName='" + appName + '\'' +
                    ", auth='" + auth + '\'' +
                    ", enforceLocalAuthentication='" + enforceLocalAuthentication + '\'' +
                    ", timeout='" + timeout + '\'' +
                    ", companyId='" + companyId + '\'' +
                    ", appLogo='" + appLogo + '\'' +
                    ", appMsg='" + appMsg + '\'' +
                    ", appNotification='" + appNotification + '\'' +
                    '}';
        }

        /**
         * Constant names are the values accepted in the auth extra and by Builder.setAuth, matched
         * case-sensitively by valueOf.
         */
        public enum Auth {
            NONE, PIN, FINGERPRINT, FACE, PIN_APP, FINGERPRINT_APP, FACE_APP, FINGERPRINT_ONLY
        }

        /**
         * Collects raw values for the private constructor. Setters can be called in any order, and
         * each returns the same Builder. auth stays a string until build() parses it.
         */
        public static class Builder {
            private String push;
            private Boolean isForeground;
            private Integer nid;
            private String ackUrl;
            private String clientIp;
            private String sid;
            private String serial;
            private String serverTime;
            private String appName;
            private String auth;
            private Boolean enforceLocalAuthentication;
            private String timeout;
            private String companyId;
            private String appLogo;
            private String appMsg;
            private String appNotification;

            /**
             * Each call creates a new Notification, so one Builder can produce several. isApprove
             * and isDenied start false in every object it builds.
             */
            public Notification build() {
                return new Notification(push, isForeground, nid, ackUrl, clientIp, sid, serial, serverTime, appName, auth, enforceLocalAuthentication, timeout, companyId, appLogo, appMsg, appNotification);
            }

            public Builder setPush(String push) {
                this.push = push;
                return this;
            }

            public Builder setForeground(Boolean isForeground) {
                this.isForeground = isForeground;
                return this;
            }

            public Builder setNid(Integer nid) {
                this.nid = nid;
                return this;
            }

            public Builder setAckUrl(String ackUrl) {
                this.ackUrl = ackUrl;
                return this;
            }

            public Builder setClientIp(String clientIp) {
                this.clientIp = clientIp;
                return this;
            }

            public Builder setSid(String sid) {
                this.sid = sid;
                return this;
            }

            public Builder setSerial(String serial) {
                this.serial = serial;
                return this;
            }

            public Builder setServerTime(String serverTime) {
                this.serverTime = serverTime;
                return this;
            }

            public Builder setAppName(String appName) {
                this.appName = appName;
                return this;
            }

            public Builder setAuth(String auth) {
                this.auth = auth;
                return this;
            }

            public Builder setEnforceLocalAuthentication(Boolean enforceLocalAuthentication) {
                this.enforceLocalAuthentication = enforceLocalAuthentication;
                return this;
            }

            public Builder setTimeout(String timeout) {
                this.timeout = timeout;
                return this;
            }

            public Builder setCompanyId(String companyId) {
                this.companyId = companyId;
                return this;
            }

            public Builder setAppLogo(String appLogo) {
                this.appLogo = appLogo;
                return this;
            }

            public Builder setAppMsg(String appMsg) {
                this.appMsg = appMsg;
                return this;
            }

            public Builder setAppNotification(String appNotification) {
                this.appNotification = appNotification;
                return this;
            }
        }
    }
}
