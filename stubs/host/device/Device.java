// Stands in for the device and the game's player (the Unity scripts), with Robolectric as the host: see below.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.bemetricadapter.BemetricAdapter;
import com.ad.crosspromo.CacheCrossPromo;
import com.ad.dummywrapper.DummyWrapper;
import com.ad.gdpr.GDPRHandler;
import com.ad.hardpromo.HardPromo;
import com.ad.internet.InternetChecking;
import com.ad.wrapper.ActivityLifecycle;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.fendaro.BouncingBallsgp.R;
import com.fendaro.BouncingBallsgp.UnityPlayerActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import io.reactivex.subjects.Subject;

/**
 * Stands in for the device and for the game's player (the Unity scripts). Robolectric is the
 * Android host; this opens the app's start activity as a launcher would (create, start, resume,
 * attach), opens and closes the activities the app starts, plays their videos to the end, and does
 * the game's part from a file of actions, one a line (publish, wait, back, background, click, link,
 * play, png, get: see README.md). It prints each event on both buses, each activity opened or
 * closed, and each request the stub backend served. Run by stubs/start.sh: -Dactions=FILE, and
 * -Dkeys=FILE to open a plain game activity that hands that keys JSON and the app's six modules to
 * Wrapper.create instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class Device {

    private static final long STEP = 100;
    /** Every video this device plays lasts 3 s, as the shipped ones do. */
    private static final int VIDEO_MS = 3000;

    /** Every line printed, in order. */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private long served = logSize();
    private boolean closed;

    @Test
    public void run() throws Exception {
        String keys = System.getProperty("keys", "");
        run(Files.readAllLines(Paths.get(System.getProperty("actions"))),
                keys.isEmpty() ? null : new String(Files.readAllBytes(Paths.get(keys)), StandardCharsets.UTF_8));
    }

    /** Opens the app (a plain game activity when keys is not null) and plays the actions; get lines at the top go first. */
    public Device run(List<String> actions, String keys) throws Exception {
        boolean opened = false;
        for (String line : actions) {
            if (!opened && !line.startsWith("get ") && !line.trim().isEmpty() && !line.startsWith("#")) opened = open(keys) != null;
            if (!act(line)) break;
        }
        if (!opened) open(keys);
        return this;
    }

    /** Opens the app's start activity, or with keys a plain game activity, as a launcher would. */
    @SuppressWarnings("unchecked")
    public Device open(String keys) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { print("activity", "opened " + a.getClass().getName()); }
            public void onActivityDestroyed(Activity a) { print("activity", "closed " + a.getClass().getName()); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
        Wrapper.events.subscribe(event -> print("ad", describe(event)));
        Field framework = com.obrinex.rxbase.Rx.class.getDeclaredField("events");
        framework.setAccessible(true);
        ((Subject<Map<String, Object>>) framework.get(null)).subscribe(event -> print("framework", describe(event)));
        // Every raw video is given a fixed 3000 ms duration, whereas a device reads the length
        // from the file itself.
        for (Field raw : R.raw.class.getFields()) {
            ShadowMediaMetadataRetriever.addMetadata("android.resource://" + app.getPackageName() + "/raw/" + raw.getName(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(VIDEO_MS));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        screens.add(keys == null ? Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup()
                : Robolectric.buildActivity(Game.class, intent.putExtra("keys", keys)).setup());
        run(500);
        return this;
    }

    /** Does one action and lets the app run half a second; false once the app has closed. */
    public boolean act(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        print("action", line);
        act(line.split("\\s+"));
        run(500);
        return !closed;
    }

    public Activity front() {
        return screens.get(screens.size() - 1).get();
    }

    /** True when some printed line holds all of the parts. */
    public boolean saw(String... parts) {
        return lines.stream().anyMatch(line -> java.util.Arrays.stream(parts).allMatch(line::contains));
    }

    private void act(String[] word) throws Exception {
        Activity front = screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
        switch (word[0]) {
            case "publish":
                Object[] values = new Object[word.length - 2];
                for (int i = 2; i < word.length; i++) {
                    values[i - 2] = word[i].matches("-?\\d+") ? Integer.valueOf(word[i])
                            : word[i].matches("true|false") ? Boolean.valueOf(word[i]) : word[i];
                }
                Rx.publish(word[1], "game", values);
                break;
            case "wait":
                run((long) (Double.parseDouble(word[1]) * 1000));
                break;
            case "back":
                front.onBackPressed();
                break;
            case "background":
                ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
                top.pause().stop();
                // Backgrounding only pauses and stops the top activity, then restarts and resumes
                // it after 1 s unless a time is given; unlike a device, no onSaveInstanceState
                // call is made in between.
                run(word.length > 1 ? (long) (Double.parseDouble(word[1]) * 1000) : 1000);
                top.restart().resume();
                break;
            case "click":
                view(front, word[1]).performClick();
                break;
            case "link":
                TextView text = (TextView) view(front, word[1]);
                Spanned spanned = (Spanned) text.getText();
                spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
                break;
            case "play":
                play(front);
                break;
            case "png":
                png(front, word[1]);
                break;
            case "get":
                try (InputStream in = new URL(word[1]).openStream()) {
                    String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    print("reply", reply.length() > 2000 ? reply.substring(0, 2000) + "..." : reply);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + String.join(" ", word));
        }
    }

    private static View view(Activity front, String name) {
        int id = front.getResources().getIdentifier(name, "id", front.getPackageName());
        View view = front.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + name + " in " + front.getClass().getName());
        return view;
    }

    /** The device's part: the video view's player prepares, plays for the video's length and completes. */
    private void play(Activity front) throws Exception {
        VideoView view = find(front.getWindow().getDecorView(), VideoView.class);
        if (view == null) {
            print("video", "none in front");
            return;
        }
        ShadowVideoView video = shadowOf(view);
        for (int i = 0; i < 100 && video.getVideoPath() == null && video.getVideoURIString() == null; i++) run(STEP);
        String source = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(source);
        player.prepare();
        player.start();
        print("video", "playing " + source);
        // On a device the player calls the prepared and completion listeners itself; here they are
        // called directly, with 3000 ms of app time run between them.
        video.getOnPreparedListener().onPrepared(player);
        run(VIDEO_MS);
        video.getOnCompletionListener().onCompletion(player);
        print("video", "ended " + source);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the front activity's window, then the popup windows over it, where their gravity puts them. */
    private void png(Activity front, String file) throws Exception {
        View decor = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root == decor || !root.isShown() || params.type != WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) continue;
            Rect at = new Rect();
            Gravity.apply(params.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("png", file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Lets the app run: the Rx threads in real time and the main looper's clock in small steps. */
    private void run(long millis) {
        // Time moves in 100 ms steps, unlike a device's continuous clock, so every wait rounds up
        // to a multiple of 100 ms: wait 0.25 runs three steps, 300 ms, and a wait of 0 runs none.
        for (long t = 0; t < millis; t += STEP) {
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            follow();
            printServed();
        }
    }

    /** Opens what the app started and closes what it finished, as the device's activity manager would. */
    private void follow() {
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
            ShadowActivity.IntentForResult started = shadowOf(top.get()).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(top.get()).getNextStartedActivity();
                start(top, started);
                continue;
            }
            ActivityController<? extends Activity> finishing = screens.stream().filter(c -> c.get().isFinishing()).findFirst().orElse(null);
            if (finishing == null) return;
            finish(finishing);
            closed = screens.isEmpty();
            if (closed) print("activity", "app closed");
        }
    }

    private void start(ActivityController<? extends Activity> top, ShadowActivity.IntentForResult started) {
        Class<? extends Activity> type = null;
        try {
            type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception outside) {
            print("activity", "not in the app: " + started.intent);
            return;
        }
        top.pause();
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, started.intent).setup();
        top.stop();
        screens.add(opened);
        requestCodes.put(opened.get(), started.requestCode);
    }

    private void finish(ActivityController<? extends Activity> finishing) {
        boolean front = screens.indexOf(finishing) == screens.size() - 1;
        screens.remove(finishing);
        if (!front) {
            finishing.destroy();
            return;
        }
        finishing.pause();
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
            if (requestCodes.getOrDefault(finishing.get(), -1) >= 0) {
                shadowOf(below.get()).receiveResult(finishing.getIntent(), shadowOf(finishing.get()).getResultCode(),
                        shadowOf(finishing.get()).getResultIntent());
            }
            below.restart().resume();
        }
        finishing.stop().destroy();
    }

    private static long logSize() {
        return new java.io.File("target/stubs/server.log").length();
    }

    private void printServed() {
        try (RandomAccessFile log = new RandomAccessFile("target/stubs/server.log", "r")) {
            log.seek(served);
            for (String line = log.readLine(); line != null; line = log.readLine()) {
                if (line.startsWith("served ")) print("served", line.substring(7));
            }
            served = log.getFilePointer();
        } catch (java.io.IOException none) {
            // no stub backend log: nothing served
        }
    }

    private static String describe(Map<String, Object> event) {
        StringBuilder text = new StringBuilder(event.get("id") + " from " + event.get("sender"));
        for (Map.Entry<String, Object> entry : event.entrySet()) {
            if (entry.getKey().equals("id") || entry.getKey().equals("sender")) continue;
            String value = String.valueOf(entry.getValue());
            text.append(' ').append(entry.getKey()).append('=').append(value.length() > 80 ? value.substring(0, 80) + "..." : value);
        }
        return text.toString();
    }

    private void print(String kind, String text) {
        String line = kind + ": " + text;
        lines.add(line);
        System.out.println(line);
    }

    /** A plain game activity, as another game writes it: its keys JSON and the app's modules to Wrapper.create. */
    public static class Game extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Wrapper.create(this, getIntent().getStringExtra("keys"), modules());
            ActivityLifecycle.onCreate(this, savedInstanceState);
        }

        /** The modules handed to Wrapper.create: the app's six; a test's game may hand fewer. */
        @SuppressWarnings("unchecked")
        protected Class<? extends Wrapper>[] modules() {
            return new Class[]{BemetricAdapter.class, CacheCrossPromo.class, GDPRHandler.class, DummyWrapper.class,
                    InternetChecking.class, HardPromo.class};
        }

        @Override
        protected void onStart() {
            super.onStart();
            ActivityLifecycle.onStart(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            ActivityLifecycle.onResume(this);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            Rx.publish("activity_on_attached_to_window", "Wrapper", "value", this);
        }

        @Override
        protected void onPause() {
            ActivityLifecycle.onPause(this);
            super.onPause();
        }

        @Override
        protected void onStop() {
            ActivityLifecycle.onStop(this);
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            ActivityLifecycle.onDestroy(this);
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            ActivityLifecycle.onActivityResult(this, requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            ActivityLifecycle.onConfigurationChanged(this, newConfig);
        }

        @Override
        public void onBackPressed() {
            ActivityLifecycle.onBackPressed(this);
            super.onBackPressed();
        }
    }
}
