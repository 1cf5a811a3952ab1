// Stands in for the phone around the app: boots the launcher activity, reads commands from standard input and prints the screen.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Device
{
    /** An activity on the back stack, with what started it: the intent, the request code (-1: none) and the caller. */
    private static class Entry
    {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller)
        {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }

        Activity activity()
        {
            return controller.get();
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    // what happened since the last print; threads of the app add their crashes
    private final StringBuffer events = new StringBuffer();
    private Application app;
    // any activity built, through which the started activities are read
    private Activity any;
    // an outside activity started for a result (an image pick), answered by pick or back
    private Intent pick;
    private Activity pickCaller;
    private Toast toast;
    private ActionMode selection;
    private ActionMode.Callback selectionCallback;
    private boolean receiving;
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void run() throws Exception
    {
        // a phone decodes mp3: an mp3 decoder in the codec list, giving a frame of 1152 silent mono samples for each mp3 frame
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 1)).build()).build());
        ShadowMediaCodec.addDecoder("device.mp3.decoder", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) ->
        {
            // Each input buffer is taken whole and answered with 2304 zero bytes, whatever it
            // holds and however many frames are in it, unlike a real mp3 decoder, which outputs
            // the decoded samples of the frames it reads.
            in.position(in.limit());
            out.put(new byte[2304]);
        }));
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
        {
            e.printStackTrace();
            events.append("crash in ").append(thread.getName()).append(": ").append(e).append('\n');
        });
        app = RuntimeEnvironment.getApplication();
        // a phone on Wi-Fi, its networks named as on a phone
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
        {
            boolean wifi = type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo network = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, wifi);
            ReflectionHelpers.setField(network, "mTypeName", wifi ? "WIFI" : "MOBILE");
            shadowOf(connectivity).setNetworkInfo(type, network);
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(info.packageName, info.name);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = null;
        do
        {
            if (line != null)
            {
                line = line.trim();
                if (line.isEmpty())
                {
                    continue;
                }
                System.out.println("> " + line);
            }
            try
            {
                if (line == null)
                {
                    open(launcher, -1);
                }
                else
                {
                    command(line);
                }
                settle("wait".equals(line) ? 60 : 10);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                events.append("error: ").append(t).append('\n');
            }
            print();
        }
        while ((line = in.readLine()) != null && !line.trim().equals("quit"));
    }

    private void command(String line) throws Exception
    {
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        int last = arg.lastIndexOf(' ');
        switch (w[0])
        {
            case "tap":
                tap(find(arg), false);
                break;
            case "longtap":
                View pressed = find(arg);
                if (pressed instanceof TextView && ((TextView) pressed).isTextSelectable())
                {
                    select((TextView) pressed);
                }
                else
                {
                    tap(pressed, true);
                }
                break;
            case "type":
                // a hint may hold spaces: the longest start of the line that names a field on screen
                for (int cut = arg.length(); ; cut = arg.lastIndexOf(' ', cut - 1))
                {
                    try
                    {
                        ((TextView) find(arg.substring(0, cut))).setText(arg.substring(Math.min(cut + 1, arg.length())));
                        break;
                    }
                    catch (IllegalArgumentException e)
                    {
                        if (arg.lastIndexOf(' ', cut - 1) <= 0)
                        {
                            throw e;
                        }
                    }
                }
                break;
            case "menu":
                menu(arg);
                break;
            case "swipe":
                swipe(find(arg.substring(0, Math.max(last, 0))), arg.substring(last + 1));
                break;
            case "back":
                back();
                break;
            case "pick":
                // The answer carries a file URI made from the given path, unlike the pickers of a
                // phone, which hand back content URIs.
                answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
                break;
            case "push":
                push(arg);
                break;
            case "wait":
                break;
            case "shot":
                shot(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + w[0]);
        }
    }

    /** Starts an activity of the app on top of the stack; the one below pauses and stops as on a phone. */
    private void open(Intent intent, int requestCode) throws Exception
    {
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // Only FLAG_ACTIVITY_CLEAR_TOP is looked at, and it always finishes the matching activity
        // as well and builds a new one; on a phone FLAG_ACTIVITY_SINGLE_TOP, or a singleTop or
        // singleTask launch mode in the manifest, keeps that instance and hands it the intent
        // through onNewIntent. Launch modes are never read here, so every start makes a new
        // instance.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
        {
            for (int i = 0; i < stack.size(); i++)
            {
                if (stack.get(i).activity().getClass().getName().equals(name))
                {
                    for (int j = stack.size() - 1; j >= i; j--)
                    {
                        stack.get(j).activity().finish();
                    }
                    break;
                }
            }
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed)
        {
            below.controller.pause();
            below.resumed = false;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(intent));
        stack.add(new Entry(controller, intent, requestCode, below == null ? null : below.activity()));
        any = controller.get();
        controller.setup();
        if (below != null)
        {
            below.controller.stop();
        }
    }

    /** Runs the main looper with the clock, and background work, until nothing has happened for the given rounds. */
    private void settle(int rounds) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < rounds && System.currentTimeMillis() < end; )
        {
            // The looper clock moves only here, 50 ms per round, while the loop sleeps only 10 ms
            // of real time. App time therefore runs ahead of wall time and stands still between
            // commands, unlike a phone, whose clock runs on its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!stack.isEmpty())
            {
                // what a drawn frame does: scrollers (a ViewPager's page change) move on
                for (View v : views(top().getWindow().getDecorView(), new ArrayList<>(), false))
                {
                    v.computeScroll();
                }
            }
            quiet = step() || busy() ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /** Whether an AsyncTask or another thread of the app is still running. */
    private static boolean busy()
    {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
        {
            return true;
        }
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t != Thread.currentThread() && !t.isDaemon() && t.getState() == Thread.State.RUNNABLE)
            {
                return true;
            }
        }
        return false;
    }

    /** Does what the phone does with started activities, finished activities and due alarms. */
    private boolean step() throws Exception
    {
        boolean moved = false;
        for (ShadowActivity.IntentForResult started; (started = shadowOf(any).getNextStartedActivityForResult()) != null; )
        {
            moved = true;
            Intent intent = started.intent;
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target != null && app.getPackageName().equals(target.activityInfo.packageName))
            {
                open(intent, started.requestCode);
                continue;
            }
            // An activity outside the app is never started, only logged, unlike a phone, where it
            // comes to the front. One started for a result waits until a pick or back command
            // answers it.
            events.append("intent: ").append(describe(intent)).append('\n');
            if (started.requestCode >= 0)
            {
                pick = intent;
                pickCaller = stack.get(stack.size() - 1).activity();
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            Entry e = stack.get(i);
            if (e.activity().isFinishing())
            {
                moved = true;
                close(i);
            }
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            // RTC alarms are checked against the real wall clock, but elapsed-realtime alarms
            // against the looper clock, which runs ahead of it. Both kinds fire only while settle
            // runs, once per round, unlike a phone, where they fire at their time, also between
            // commands.
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
            {
                moved = true;
                alarms.fireAlarm(alarm);
            }
        }
        return moved;
    }

    /** Takes a finished activity off the stack; the one uncovered gets its result and resumes. */
    private void close(int i)
    {
        Entry e = stack.remove(i);
        if (e.resumed)
        {
            e.controller.pause();
        }
        if (i == stack.size() && i > 0 && !stack.get(i - 1).activity().isFinishing())
        {
            Entry top = stack.get(i - 1);
            top.controller.restart();
            if (e.requestCode >= 0 && e.caller != null && !e.caller.isFinishing())
            {
                ShadowActivity result = shadowOf(e.activity());
                shadowOf(e.caller).receiveResult(e.intent, result.getResultCode(), result.getResultIntent());
            }
            top.controller.resume();
            top.resumed = true;
        }
        if (e.resumed)
        {
            e.controller.stop();
        }
        e.controller.destroy();
    }

    /** Answers the pending outside activity started for a result. */
    private void answer(int resultCode, Intent data)
    {
        if (pick == null)
        {
            throw new IllegalStateException("nothing waits for a result");
        }
        Intent request = pick;
        pick = null;
        shadowOf(pickCaller).receiveResult(request, resultCode, data);
    }

    private void back()
    {
        Dialog dialog = dialog();
        if (pick != null)
        {
            answer(Activity.RESULT_CANCELED, null);
        }
        else if (dialog != null)
        {
            dialog.onBackPressed();
        }
        else
        {
            top().onBackPressed();
        }
    }

    /** Delivers a push message as the phone does: a GCM broadcast to the messaging library's receiver. */
    private void push(String pairs)
    {
        Intent message = new Intent(RECEIVE).setPackage(app.getPackageName());
        for (String pair : pairs.split(" (?=[^ =]+=)"))
        {
            int eq = pair.indexOf('=');
            message.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (!receiving)
        {
            // the receiver the library's manifest declares; it binds to the app's messaging service
            receiving = true;
            System.setProperty("robolectric.bindRealServices", "true");
            app.registerReceiver(new FirebaseInstanceIdReceiver(), new IntentFilter(RECEIVE), Context.RECEIVER_EXPORTED);
        }
        app.sendBroadcast(message);
    }

    /** A long press on selectable text selects it, here all of it, and opens its selection menu, as on a phone. */
    private void select(TextView text)
    {
        text.requestFocus();
        Selection.setSelection((Spannable) text.getText(), 0, text.length());
        selectionCallback = text.getCustomSelectionActionModeCallback();
        selection = text.startActionMode(selectionCallback, ActionMode.TYPE_FLOATING);
    }

    /** Presses an item of the open selection menu (by title), an options menu item (or the up button, "home") or a drawer item, by id name. */
    private void menu(String name)
    {
        if (dialog() != null)
        {
            throw new IllegalStateException("a dialog covers the menu");
        }
        for (int i = 0; selection != null && i < selection.getMenu().size(); i++)
        {
            MenuItem item = selection.getMenu().getItem(i);
            if (name.equals(String.valueOf(item.getTitle())))
            {
                ActionMode mode = selection;
                selection = null;
                selectionCallback.onActionItemClicked(mode, item);
                return;
            }
        }
        if (name.equals("home"))
        {
            shadowOf(top()).clickMenuItem(android.R.id.home);
            return;
        }
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View v : views(top().getWindow().getDecorView(), new ArrayList<>(), false))
        {
            Menu menu = v instanceof Toolbar ? ((Toolbar) v).getMenu() : v instanceof NavigationView ? ((NavigationView) v).getMenu() : null;
            MenuItem item = menu == null ? null : menu.findItem(id);
            if (item != null && item.isVisible() && item.isEnabled())
            {
                menu.performIdentifierAction(id, 0);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + name);
    }

    /** A finger tap: the innermost clickable view around v takes it, or the list row that holds v; else nothing happens. */
    private static void tap(View v, boolean longTap)
    {
        // The tap calls performClick or performLongClick directly instead of sending touch events.
        // So unlike a phone, no onTouch listener, pressed state or touch position takes part, and
        // the view chosen is the nearest clickable ancestor of v rather than whatever lies under a
        // finger.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
        {
            if (longTap ? c.isLongClickable() : c.isClickable())
            {
                if (longTap)
                {
                    c.performLongClick();
                }
                else
                {
                    c.performClick();
                }
                return;
            }
            if (c.getParent() instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                long id = list.getItemIdAtPosition(position);
                if (!longTap)
                {
                    list.performItemClick(c, position, id);
                }
                else if (list.getOnItemLongClickListener() != null)
                {
                    list.getOnItemLongClickListener().onItemLongClick(list, c, position, id);
                }
                return;
            }
        }
    }

    /** A finger drawn across the middle of v, fast enough to fling. */
    private static void swipe(View v, String direction)
    {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        float dx = direction.equals("left") ? -0.4f * v.getWidth() : direction.equals("right") ? 0.4f * v.getWidth() : 0;
        float dy = direction.equals("up") ? -0.4f * v.getHeight() : direction.equals("down") ? 0.4f * v.getHeight() : 0;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++)
        {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, x - dx + dx * i / 5, y - dy + dy * i / 5, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void shot(String file) throws Exception
    {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null)
        {
            // a dialog window sits in the middle, over the dimmed activity
            View window = dialog.getWindow().getDecorView();
            // The dim is a fixed half-black and the dialog window is always centred, whatever its
            // gravity or offsets. A phone places the window by its layout parameters and dims it
            // by the amount its theme gives.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        events.append("shot: ").append(file).append(' ').append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append('\n');
    }

    private Activity top()
    {
        if (stack.isEmpty())
        {
            throw new IllegalStateException("no activity is open");
        }
        return stack.get(stack.size() - 1).activity();
    }

    /** The showing dialog of the foreground activity, or one shown from elsewhere (a service). */
    private Dialog dialog()
    {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
        {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
            {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || !stack.isEmpty() && owner == top()))
            {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Finds a view on screen (or in the open dialog) by id name, else by its text, hint or description. */
    private View find(String key)
    {
        Dialog dialog = dialog();
        List<View> views = views(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), new ArrayList<>(), true);
        // by id name, then by text or hint, a clickable view (a dialog's button) before one that is not (its title)
        for (int pass = 0; pass < 3; pass++)
        {
            for (View v : views)
            {
                CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : v.getContentDescription();
                if (pass == 0 ? key.equals(idName(v, v.getId()))
                        : (pass == 2 || v.isClickable()) && (key.equals(text(v)) || hint != null && key.equals(hint.toString())))
                {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException((dialog != null ? "nothing in the dialog is " : "nothing on screen is ") + key);
    }

    /** The views under root, in drawing order; if onScreen, only those shown and not clipped away (a WebView lays
     *  out no content here, so one at zero height counts as shown). */
    private static List<View> views(View root, List<View> out, boolean onScreen)
    {
        if (onScreen && (root.getVisibility() != View.VISIBLE
                || !root.getGlobalVisibleRect(new Rect()) && !(root instanceof WebView && root.getHeight() == 0)))
        {
            return out;
        }
        out.add(root);
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                views(((ViewGroup) root).getChildAt(i), out, onScreen);
            }
        }
        return out;
    }

    private static String text(View v)
    {
        return v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
    }

    /** Prints the foreground screen: activity, texts by id name, options menu, dialog, then what happened. */
    private void print()
    {
        StringBuilder out = new StringBuilder();
        if (stack.isEmpty())
        {
            out.append("= (home screen)\n");
        }
        else
        {
            out.append("= ").append(top().getClass().getName().replace(app.getPackageName() + ".", "")).append('\n');
            texts(top().getWindow().getDecorView(), out);
        }
        if (selection != null && (stack.isEmpty() || top().isFinishing()))
        {
            selection = null;
        }
        for (int i = 0; selection != null && i < selection.getMenu().size(); i++)
        {
            out.append("selection menu: ").append(selection.getMenu().getItem(i).getTitle()).append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null)
        {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (pick != null)
        {
            out.append("waiting for a result: ").append(describe(pick)).append('\n');
        }
        Toast latest = ShadowToast.getLatestToast();
        // Only the latest toast since the last print is reported, so if one command shows several
        // toasts only the last appears, unlike a phone, which shows queued toasts one after
        // another.
        if (latest != null && latest != toast)
        {
            toast = latest;
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out.append(events));
        System.out.flush();
        events.setLength(0);
    }

    private static void texts(View root, StringBuilder out)
    {
        StringBuilder menu = new StringBuilder();
        String last = "";
        for (View v : views(root, new ArrayList<>(), true))
        {
            String s = text(v);
            if (v instanceof EditText)
            {
                CharSequence hint = ((EditText) v).getHint();
                s = "[" + s + "]" + (hint == null ? "" : " (" + hint + ")");
            }
            else if (v instanceof CompoundButton)
            {
                s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
            }
            else if (v instanceof WebView)
            {
                // a loaded URL; a page given as data: its text, or its images where it has none
                ShadowWebView web = shadowOf((WebView) v);
                if (web.getLastLoadDataWithBaseURL() == null)
                {
                    s = "web " + web.getLastLoadedUrl();
                }
                else
                {
                    Document page = Jsoup.parse(web.getLastLoadDataWithBaseURL().data);
                    s = page.text();
                    if (s.isEmpty())
                    {
                        s = "images " + String.join(" ", page.select("img").eachAttr("src"));
                    }
                }
            }
            else if (s.isEmpty() && v.isClickable() && !(v instanceof AdapterView) && idName(v, v.getId()) != null)
            {
                s = "(button)";
            }
            if (v instanceof Toolbar)
            {
                Menu m = ((Toolbar) v).getMenu();
                for (int i = 0; i < m.size(); i++)
                {
                    if (m.getItem(i).isVisible())
                    {
                        menu.append(' ').append(idName(v, m.getItem(i).getItemId())).append('(').append(m.getItem(i).getTitle()).append(')');
                    }
                }
            }
            if (!s.isEmpty())
            {
                // views in a row with the same id name (grid cells, tabs) share a line
                String id = idName(v, v.getId());
                s = (v.isSelected() ? "*" : "") + (s.length() > 300 ? s.substring(0, 300) + "…" : s);
                if (Objects.equals(id, last))
                {
                    out.setLength(out.length() - 1);
                    out.append(" | ").append(s).append('\n');
                }
                else
                {
                    out.append("  ").append(id == null ? "" : id + ": ").append(s).append('\n');
                }
                last = id;
            }
        }
        if (menu.length() > 0)
        {
            out.append("  menu:").append(menu).append('\n');
        }
    }

    private static String idName(View v, int id)
    {
        try
        {
            return id == View.NO_ID ? null : v.getResources().getResourceEntryName(id);
        }
        catch (RuntimeException e)
        {
            return String.valueOf(id);  // an id set in code with no name, e.g. the scanner's gallery button: by its number
        }
    }

    private static String describe(Intent intent)
    {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null)
        {
            s.append(' ').append(intent.getData());
        }
        if (intent.getType() != null)
        {
            s.append(' ').append(intent.getType());
        }
        if (intent.getComponent() != null)
        {
            s.append(' ').append(intent.getComponent().getClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            for (String key : extras.keySet())
            {
                s.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return s.toString();
    }
}
