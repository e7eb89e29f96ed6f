package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the WeChat app (package com.tencent.mm), the sign-in and share host that cannot be
 * had under Robolectric. install() puts the package on the device as the WeChat Open SDK checks it
 * (its signing certificate, the SDK's request activity, an ACTION_SEND activity for shares). While
 * installed it takes each activity intent the app starts for WeChat (Robolectric records them) and
 * keeps it in received(); a SendAuth request it answers as WeChat does: it starts the app's
 * .wxapi.WXEntryActivity with a SendAuth response (a code it makes and the request's state) in the
 * SDK's message form, or with a cancel (ERR_USER_CANCEL) after cancelNext(). An intent the app then
 * starts for its running activity (the way back from WXEntryActivity) is handed to that activity, as
 * the system brings it to the front.
 */
public final class WeChatStandIn {
    public static final String PACKAGE = "com.tencent.mm";
    /** The activity the Open SDK sends its requests to. */
    static final String REQUEST_ACTIVITY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
    static final String SHARE_ACTIVITY = "com.tencent.mm.StandInShare";
    /** WeChat's public signing certificate, which the SDK's WXApiImplComm.validateAppSignature compares with. */
    private static final String CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b30090603"
            + "5504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e313530330603"
            + "55040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a30"
            + "38060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043"
            + "656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d34313031313131343339"
            + "33325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368"
            + "656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e"
            + "79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e642044"
            + "6576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d01010105"
            + "0003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210be"
            + "a6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945"
            + "a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d01"
            + "01050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a"
            + "3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba9"
            + "3ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private static final List<Intent> received = new CopyOnWriteArrayList<>();
    private static final SecureRandom rnd = new SecureRandom();
    private static volatile boolean cancel;
    private static ActivityController<?> app;
    /** The app's activity is behind WeChat's sign-in. */
    private static boolean away;

    private WeChatStandIn() {}

    /** Installs WeChat; running is the app's running activity, to which intents for it are handed. */
    public static void install(ActivityController<?> running) {
        Application ctx = RuntimeEnvironment.getApplication();
        PackageInfo p = new PackageInfo();
        p.packageName = PACKAGE;
        p.signatures = new Signature[] {new Signature(CERT)};
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = PACKAGE;
        shadowOf(ctx.getPackageManager()).installPackage(p);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(new ComponentName(PACKAGE, REQUEST_ACTIVITY));
        ComponentName share = new ComponentName(PACKAGE, SHARE_ACTIVITY);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(share, send);
        received.clear();
        cancel = false;
        app = running;
        away = false;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override public void run() {
                if (app != running) return;
                take();
                main.postDelayed(this, 50);
            }
        });
    }

    /** Uninstalls WeChat: as on a device, an activity intent nothing installed accepts then fails to start. */
    public static void remove() {
        Application ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).removeActivity(new ComponentName(PACKAGE, REQUEST_ACTIVITY));
        shadowOf(ctx.getPackageManager()).removeActivity(new ComponentName(PACKAGE, SHARE_ACTIVITY));
        shadowOf(ctx.getPackageManager()).removePackage(PACKAGE);
        shadowOf(ctx).checkActivities(true);
        app = null;
    }

    /** The user cancels the next sign-in. */
    public static void cancelNext() {
        cancel = true;
    }

    /** Every intent the app started for WeChat, oldest first. */
    public static List<Intent> received() {
        return List.copyOf(received);
    }

    /** Takes the started intents meant for WeChat or for the app's running activity, in order. */
    private static void take() {
        Application ctx = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(ctx).peekNextStartedActivity()) != null) {
            ComponentName c = next.getComponent();
            String pkg = c != null ? c.getPackageName() : next.getPackage();
            if (PACKAGE.equals(pkg)) {
                shadowOf(ctx).getNextStartedActivity();
                received.add(next);
                if (c != null && REQUEST_ACTIVITY.equals(c.getClassName())
                        && next.getIntExtra("_wxapi_command_type", 0) == ConstantsAPI.COMMAND_SENDAUTH) {
                    // WeChat comes to the front while the user signs in.
                    if (!away) app.pause().stop();
                    away = true;
                    answer(next);
                }
            } else if (c != null && c.getClassName().equals(app.get().getClass().getName())) {
                shadowOf(ctx).getNextStartedActivity();
                if (away) app.restart();
                app.newIntent(next);
                if (away) app.resume();
                away = false;
            } else {
                return;
            }
        }
    }

    /** WeChat's answer to a SendAuth request, sent back the way the SDK's handleIntent reads it. */
    private static void answer(Intent request) {
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = req.transaction;
        resp.state = req.state;
        if (cancel) {
            cancel = false;
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        } else {
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = "wx" + Long.toHexString(rnd.nextLong());
        }
        Bundle b = new Bundle();
        resp.toBundle(b);
        String appPkg = request.getStringExtra("_mmessage_appPackage");
        String content = request.getStringExtra("_mmessage_content").replace("sendreq", "sendresp");
        Intent answer = new Intent().setClassName(appPkg, appPkg + ".wxapi.WXEntryActivity").putExtras(b)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, PACKAGE))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        try {
            Class<? extends Activity> entry = Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(entry, answer).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no " + answer.getComponent(), e);
        }
    }
}
