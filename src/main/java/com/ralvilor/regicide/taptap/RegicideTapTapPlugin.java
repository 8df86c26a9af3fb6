/*
 * Connects a Godot game to the TapTap SDK. Godot calls initialize, login, logout and battle, and
 * results come back as signals, mostly sdk_event pairs of a type string and an integer code.
 * Initialization must succeed before login does anything. Login checks the account, fetches and
 * shrinks the avatar on a background thread, then starts the compliance check, which emits
 * profile_received when it reports code 500. The volatile generation counter is bumped by each
 * login attempt, by logout and by destroy, so late callbacks from an older attempt return without
 * effect. Battle commands go to a TapTapRooms object created after init succeeds, and its events
 * come back as battle_event.
 */
package com.ralvilor.regicide.taptap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class RegicideTapTapPlugin extends GodotPlugin {
    /**
     * Set while an SDK init is in flight or done; it blocks a second init call and is cleared
     * again on failure.
     */
    private boolean initStarted;
    private boolean initialized;
    /**
     * Set from the start of a login until compliance starts or the login fails or is cancelled, so
     * overlapping logins are dropped.
     */
    private boolean loginPending;
    private boolean sessionActive;
    /**
     * Volatile because the avatar thread reads it during download to notice that the attempt was
     * superseded.
     */
    private volatile int generation;
    private TapTapRooms rooms;
    /**
     * Kept as a field so onMainDestroy can remove the same instance it registered.
     */
    private final TapInitCallback initCallback = new TapInitCallback() {
        @Override public void onInitSuccess() {
            initialized = true;
            // The rooms object exists only after a successful init, so battle and logout guard
            // against it being null.
            rooms = new TapTapRooms(getActivity(), (kind, json) ->
                emitSignal("battle_event", kind, json));
            rooms.register();
            event("initialized", 0);
        }

        @Override public void onInitFail(int code, String message) {
            // Clearing the flag lets a later initialize call retry.
            initStarted = false;
            event("init_failed", code);
        }
    };

    public RegicideTapTapPlugin(Godot godot) { super(godot); }

    @Override public String getPluginName() { return "RegicideTapTap"; }

    @UsedByGodot
    public int integrationVersion() { return 3; }

    @Override public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> signals = new HashSet<>();
        signals.add(new SignalInfo("sdk_event", String.class, Integer.class));
        signals.add(new SignalInfo("profile_received", String.class, byte[].class));
        signals.add(new SignalInfo("battle_event", String.class, String.class));
        return signals;
    }

    private void event(String type, int code) { emitSignal("sdk_event", type, Integer.valueOf(code)); }

    @UsedByGodot
    public void initialize(String clientId, String clientToken, String expectedPackage) {
        Activity activity = getActivity();
        if (activity == null) {
            event("init_failed", -1);
            return;
        }
        activity.runOnUiThread(() -> {
            if (initialized) {
                event("initialized", 0);
                return;
            }
            if (initStarted) return;
            // Blank or whitespace-only credentials fail, and the package name must match exactly.
            if (clientId.trim().isEmpty() || clientToken.trim().isEmpty()
                || !activity.getPackageName().equals(expectedPackage)) {
                event("init_failed", 1001);
                return;
            }
            initStarted = true;
            try {
                // The callback is registered before init is called, so the outcome reaches
                // onInitSuccess or onInitFail.
                TapTapSdk.addInitCallback(initCallback);
                TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, 0);
                options.setScreenOrientation(1);
                options.setEnableLog(false);
                TapTapSdk.init(activity, options, new TapTapComplianceOptions(true, false));
            } catch (RuntimeException ignored) {
                initStarted = false;
                event("init_failed", -1);
            }
        });
    }

    @UsedByGodot
    public void login() {
        Activity activity = getActivity();
        if (activity == null) {
            event("login_failed", -1);
            return;
        }
        activity.runOnUiThread(() -> {
            if (!initialized || loginPending || sessionActive) return;
            loginPending = true;
            // Each callback compares its captured attempt number with the current generation and
            // ignores itself after a logout, destroy or newer login.
            int attempt = ++generation;
            try {
                TapTapLogin.loginWithScopes(activity, new String[] {"public_profile", "user_friends"},
                    new TapTapCallback<TapTapAccount>() {
                        @Override public void onSuccess(TapTapAccount account) {
                            if (attempt != generation) return;
                            prepareProfile(activity, account, attempt);
                        }

                        @Override public void onFail(TapTapException exception) {
                            if (attempt != generation) return;
                            loginPending = false;
                            event("login_failed", 0);
                        }

                        @Override public void onCancel() {
                            if (attempt != generation) return;
                            loginPending = false;
                            event("login_cancelled", 0);
                        }
                    });
            } catch (RuntimeException ignored) {
                loginPending = false;
                event("login_failed", -1);
            }
        });
    }

    /**
     * An account needs a non-empty open id and a non-blank name, or login fails with -2. The
     * avatar download runs on a daemon thread, so it neither blocks the UI thread nor keeps the
     * process alive. Its result is handed back to the UI thread only if the attempt is still
     * current and the activity is not finishing.
     */
    private void prepareProfile(Activity activity, TapTapAccount account, int attempt) {
        if (account == null || account.getOpenId() == null || account.getOpenId().isEmpty()
            || account.getName() == null || account.getName().trim().isEmpty()) {
            loginPending = false;
            event("login_failed", -2);
            return;
        }
        event("loading_profile", 0);
        Thread thread = new Thread(() -> {
            byte[] avatar = downloadAvatar(account.getAvatar(), attempt);
            activity.runOnUiThread(() -> {
                if (attempt != generation || activity.isFinishing()) return;
                startCompliance(activity, account, avatar, attempt);
            });
        }, "TapTapAvatar");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Every rejection or error returns an empty array rather than null, so the profile can still
     * be sent without an avatar. Only an https URL of at most 2048 characters is accepted, with no
     * user info, the default port or 443, and the allowed image host or one of its subdomains.
     */
    private byte[] downloadAvatar(String avatar, int attempt) {
        HttpsURLConnection connection = null;
        Bitmap source = null;
        try {
            URL url;
            if (avatar == null || avatar.length() > 2048) return new byte[0];
            try {
                url = new URL(avatar);
            } catch (Exception malformed) {
                return new byte[0];
            }
            if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null
                || url.getPort() != -1 && url.getPort() != 443) return new byte[0];
            String host = url.getHost().toLowerCase(Locale.ROOT);
            if (!host.equals("tapimg.com") && !host.endsWith(".tapimg.com")) return new byte[0];
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a redirect response fails the HTTP_OK check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A declared length over 1 MiB is rejected here; an unknown length (-1) passes, and
            // the read loop enforces the limit instead.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                || connection.getContentLengthLong() > 1048576) return new byte[0];
            long deadline = SystemClock.elapsedRealtime() + 10000;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // The read stops if the attempt is superseded, the 10-second overall deadline
                    // passes, or the total would go over 1048576 bytes.
                    if (attempt != generation || SystemClock.elapsedRealtime() > deadline
                        || output.size() + count > 1048576) return new byte[0];
                    output.write(buffer, 0, count);
                }
            }
            byte[] bytes = output.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This bounds-only pass reads the dimensions without allocating pixels, so oversized
            // images are refused cheaply.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 4096
                || bounds.outHeight > 4096) return new byte[0];
            BitmapFactory.Options decode = new BitmapFactory.Options();
            // The shorter side divided by 256 sets the subsampling. For example, a 1024x768 image
            // gives 768 / 256 = 3, and anything under 512 on its short side uses 1.
            decode.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / 256);
            source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (source == null) return new byte[0];
            // Crops the largest centered square. For example, a 300x200 bitmap gives side 200 and
            // offsets 50 and 0.
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                (source.getHeight() - side) / 2, side, side);
            if (square != source) { source.recycle(); source = square; }
            // Tries 128 first and then 64, returning the first PNG of at most 32768 bytes; if
            // neither fits, the result is empty.
            for (int size : new int[] {128, 64}) {
                Bitmap scaled = Bitmap.createScaledBitmap(source, size, size, true);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.PNG, 100, png);
                // createScaledBitmap can return the source itself, so only a distinct copy is
                // recycled here.
                if (scaled != source) scaled.recycle();
                if (png.size() <= 32768) return png.toByteArray();
            }
            return new byte[0];
        } catch (Exception ignored) {
            return new byte[0];
        } finally {
            // The current source, which may already be the cropped square, is recycled on every
            // exit path, including the returns inside the loop.
            if (source != null) source.recycle();
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The session is marked active before startup so that the callback accepts results. Stale
     * attempts are ignored, and once the session has ended only code 1001 still gets through. Code
     * 500 keeps the session and emits the name and avatar, while any other code ends it. Each
     * accepted code is also reported as a compliance event.
     */
    private void startCompliance(Activity activity, TapTapAccount account, byte[] avatar, int attempt) {
        loginPending = false;
        sessionActive = true;
        TapTapCompliance.registerComplianceCallback((recognition, message) -> {
            if (attempt != generation || !sessionActive && recognition != 1001) return;
            if (recognition != 500) sessionActive = false;
            if (recognition == 500) emitSignal("profile_received", account.getName(), avatar);
            event("compliance", recognition);
        });
        event("authenticating", 0);
        try {
            TapTapCompliance.startup(activity, account.getOpenId());
        } catch (RuntimeException ignored) {
            sessionActive = false;
            // An exception from startup is reported as compliance code 1200.
            event("compliance", 1200);
        }
    }

    @UsedByGodot
    public void logout() {
        Activity activity = getActivity();
        if (activity == null) {
            event("logout_failed", -1);
            return;
        }
        activity.runOnUiThread(() -> {
            ++generation;
            loginPending = false;
            sessionActive = false;
            try {
                if (initialized) {
                    if (rooms != null) rooms.close();
                    TapTapCompliance.exit();
                    TapTapLogin.logout();
                }
                event("logged_out", 0);
            } catch (RuntimeException ignored) {
                event("logout_failed", -1);
            }
        });
    }

    @UsedByGodot
    public void battle(String command, String payload) {
        if (rooms == null || !sessionActive && !command.equals("close")) return;
        rooms.command(command, payload);
    }

    /**
     * Bumps generation so a pending avatar thread or compliance callback does nothing after
     * destroy.
     */
    @Override public void onMainDestroy() {
        ++generation;
        sessionActive = false;
        if (rooms != null) rooms.destroy();
        if (initStarted) TapTapSdk.removeInitCallback(initCallback);
        if (initialized) TapTapCompliance.exit();
        super.onMainDestroy();
    }
}
