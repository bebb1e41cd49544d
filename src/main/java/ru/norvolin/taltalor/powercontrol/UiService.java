/*
 * Keeps a foreground notification whose custom view shows the power state that PowerService
 * broadcasts, and whose button sends the next control command back as a broadcast. onCreate builds
 * one RemoteViews, one notification builder and one control intent, and posts the notification. It
 * then registers a receiver for status broadcasts and binds to PowerService. Once bound, it
 * broadcasts a GET_POWER request so the service reports its state. Each status broadcast rewrites
 * those shared objects and reposts the notification under the same id. onDestroy unregisters the
 * receiver and unbinds.
 */
package ru.norvolin.taltalor.powercontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

public class UiService extends Service {

    private static final String TAG = UiService.class.getName();
    /**
     * Every startForeground call uses this id, so each status update replaces the one ongoing
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1234;

    private BroadcastReceiver mStatBr;
    private ServiceConnection mPowerStatusConnection;

    /**
     * Holds the view, builder and control intent created in onCreate. The same objects are changed
     * on every broadcast, so a setting such as the small icon stays until a later status changes
     * it.
     */
    private class PowerStatusBroadcastReceiver extends BroadcastReceiver {
        private NotificationCompat.Builder mBuilder;
        private RemoteViews mView;
        private Intent mCtrlIntent;

        public PowerStatusBroadcastReceiver(RemoteViews view, NotificationCompat.Builder builder, Intent controlIntent) {
            mView = view;
            mBuilder = builder;
            mCtrlIntent = controlIntent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The status arrives as an ordinal of PowerStatusActionEnum. A missing extra gives -1,
            // and that fails the range check below, as does any index equal to or past the number
            // of enum values.
            int ind = intent.getIntExtra(PowerService.PARAM_STAT, -1);
            PowerStatusActionEnum[] statuses = PowerStatusActionEnum.values();
            if(ind < 0 || ind >= statuses.length) {
                Log.e(TAG, "UI onReceiver: receive invalid status");
                return;
            }
            PowerStatusActionEnum stat = statuses[ind];
            Log.d(TAG, "UI onReceiver " + stat);
            switch (stat) {
                case DISABLED:
                case UNGRACEFULLY_DISABLED:
                case GRACEFULLY_DISABLED:
                    ConfigureViewDisabled(mView);
                    mBuilder.setSmallIcon(R.mipmap.ic_icon_red);
                    // The button sends the opposite command. With flags 0, getBroadcast returns an
                    // existing PendingIntent for an equal intent and request code, and that
                    // comparison ignores extras. The distinct request codes 2, 1 and 3 give each
                    // command its own PendingIntent, so the extra written here is the one
                    // delivered.
                    mCtrlIntent.putExtra(PowerService.PARAM_CTRL, PowerCtrlActionEnum.SET_POWER_ENABLE.ordinal());
                    mView.setOnClickPendingIntent(R.id.onFlashButton,
                            PendingIntent.getBroadcast(context, 2, mCtrlIntent, 0));
                    break;
                case ENABLED:
                    ConfigureViewEnabled(mView);
                    mBuilder.setSmallIcon(R.mipmap.ic_icon_blue);
                    mCtrlIntent.putExtra(PowerService.PARAM_CTRL, PowerCtrlActionEnum.SET_POWER_DISABLE.ordinal());
                    mView.setOnClickPendingIntent(R.id.onFlashButton,
                            PendingIntent.getBroadcast(context, 1, mCtrlIntent, 0));
                    break;
                case ERROR:
                    ConfigureViewError(mView);
                    mBuilder.setSmallIcon(R.mipmap.ic_icon_gray);
                    mCtrlIntent.putExtra(PowerService.PARAM_CTRL, PowerCtrlActionEnum.GET_POWER.ordinal());
                    mView.setOnClickPendingIntent(R.id.onFlashButton,
                            PendingIntent.getBroadcast(context, 3, mCtrlIntent, 0));
                    break;
                // While a change is in progress, the click action is cleared so the button does
                // nothing until the next status arrives. mCtrlIntent keeps whatever command it
                // held before.
                case ENABLING:
                    ConfigureViewEnabling(mView);
                    mBuilder.setSmallIcon(R.mipmap.ic_icon_red);
                    mView.setOnClickPendingIntent(R.id.onFlashButton, null);
                    break;
                case DISABLING:
                    ConfigureViewDisabling(mView);
                    mBuilder.setSmallIcon(R.mipmap.ic_icon_blue);
                    mView.setOnClickPendingIntent(R.id.onFlashButton, null);
                    break;
                // UNDEFINED runs into default and leaves the small icon as it was set by the
                // previous status.
                case UNDEFINED:
                    ConfigureViewUndefined(mView);
                    mView.setOnClickPendingIntent(R.id.onFlashButton, null);
                default:
                    break;
            }
            // The changed view is attached again and the notification is rebuilt. Reposting it
            // with the same id updates the visible notification.
            mBuilder.setContent(mView);
            Notification note = mBuilder.build();
            startForeground(NOTIFICATION_ID, note);
            // The warning is posted as a separate notification, in addition to the foreground
            // update above.
            if(stat == PowerStatusActionEnum.UNGRACEFULLY_DISABLED)
                notifyUngracefullyDisabled();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // This intent starts as a GET_POWER request and is then shared with the receiver, which
        // overwrites PARAM_CTRL for each status.
        final Intent switchIntent = new Intent(PowerService.CTRL_BROADCAST);
        switchIntent.putExtra(PowerService.PARAM_CTRL, PowerCtrlActionEnum.GET_POWER.ordinal());

        final RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.notification);
        // The view starts in the waiting state with no click action until the first status
        // arrives.
        ConfigureViewUndefined(contentView);

        // Building the ongoing notification from the RemoteViews
        final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_icon_red)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setContent (contentView)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // The service goes foreground at once, before any status is known.
        startForeground(NOTIFICATION_ID, notifyBuilder.build());
        mStatBr = new PowerStatusBroadcastReceiver(contentView, notifyBuilder, switchIntent);
        // The receiver is registered before bindService, so it is already listening when
        // onServiceConnected sends the request whose reply comes back as a status broadcast.
        registerReceiver(mStatBr, new IntentFilter(PowerService.STAT_BROADCAST));

        Intent intent = new Intent(this, PowerService.class);
        mPowerStatusConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                // Asks the bound service for its current power state. The answer arrives through
                // mStatBr.
                sendBroadcast(switchIntent);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected");
                // Only the RemoteViews is changed here and nothing is reposted. The waiting text
                // appears only when the receiver next builds the notification, and the receiver
                // first sets the view from the status it received.
                ConfigureViewUndefined(contentView);
            }
        };
        bindService(intent, mPowerStatusConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mStatBr);
        unbindService(mPowerStatusConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service yields no interface.
        return null;
    }

    /**
     * Unlike the other Configure helpers, this one also clears the click action. The others leave
     * the button's action for the caller to set.
     */
    private void ConfigureViewUndefined(RemoteViews view) {
        view.setImageViewResource(R.id.image2, R.mipmap.ic_icon_gray);
        view.setTextViewText(R.id.title, getResources().getString(R.string.wait));
        view.setTextViewText(R.id.onFlashButton, getResources().getString(R.string.retry));
        view.setOnClickPendingIntent(R.id.onFlashButton, null);
    }

    private void ConfigureViewEnabling(RemoteViews view) {
        view.setImageViewResource(R.id.image2, R.mipmap.ic_icon_red);
        view.setTextViewText(R.id.title, getResources().getString(R.string.enable_power));
        view.setTextViewText(R.id.onFlashButton, getResources().getString(R.string.dots));
    }
    private void ConfigureViewEnabled(RemoteViews view) {
        view.setImageViewResource(R.id.image2, R.mipmap.ic_icon_blue);
        view.setTextViewText(R.id.title, getResources().getString(R.string.on_power));
        view.setTextViewText(R.id.onFlashButton, getResources().getString(R.string.off));
    }

    private void ConfigureViewDisabling(RemoteViews view) {
        view.setImageViewResource(R.id.image2, R.mipmap.ic_icon_blue);
        view.setTextViewText(R.id.title, getResources().getString(R.string.diable_power));
        view.setTextViewText(R.id.onFlashButton, getResources().getString(R.string.dots));
    }
    private void ConfigureViewDisabled(RemoteViews view) {
        view.setImageViewResource(R.id.image2, R.mipmap.ic_icon_red);
        view.setTextViewText(R.id.title, getResources().getString(R.string.off_power));
        view.setTextViewText(R.id.onFlashButton, getResources().getString(R.string.on));
    }

    private void ConfigureViewError(RemoteViews view) {
        view.setImageViewResource(R.id.image2, R.mipmap.ic_icon_gray);
        view.setTextViewText(R.id.title, getResources().getString(R.string.unknow_power));
        view.setTextViewText(R.id.onFlashButton, getResources().getString(R.string.retry));
    }

    /**
     * Posted with id 0, apart from the ongoing notification's id. A repeated alert therefore
     * replaces the earlier alert and not the status notification.
     */
    private void notifyUngracefullyDisabled() {
        NotificationCompat.Builder note = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_warning_white_48dp)
                .setContentTitle(getResources().getString(R.string.alert))
                .setContentText(getResources().getString(R.string.alert_text));

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(0, note.build());
    }
}
