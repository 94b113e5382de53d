/*
 * Shared steps for the Robolectric UI tests: seed state through the app's singletons, drive the
 * shown screen and wait for it to settle. Nearly every helper idles the main looper itself, so
 * callers can chain shown, rows and tap without idling in between. idleUntil is the one waiting
 * primitive, alternating idles with short real sleeps so that work finishing off the main thread
 * can post its result. snap renders any view tree it is given into a PNG.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test data and steps shared by the inbox tests: an office, an active profile with its inbox, the
 * main looper run until the background load has published, and a PNG of a screen under /tmp.
 */
public final class InboxFixture {

    /** One inbox survey from JSON, as the sync stores it; single quotes are fine. */
    public static Survey survey(String json) {
        // A new Gson per call; keys missing from the JSON leave their fields unset, which is how
        // point() makes an undated survey.
        return new Gson().fromJson(json, Survey.class);
    }

    /** Chooses the first office and adds an active profile with these surveys; returns its id. */
    public static String profileWithInbox(String pin, Survey... surveys) {
        // Always takes the first office in the list; an empty list throws here.
        OfficeSettings.getInstance().setOffice(OfficeSettings.getInstance().getOffices().get(0));
        ProfileManager profiles = ProfileManager.getInstance();
        String id = profiles.createProfile("anna", "secret", "http://127.0.0.1:9");
        profiles.setActiveProfile(id);
        profiles.setPin(id, pin);
        profiles.saveProfiles();
        // Appends to the list getInbox returns, so it relies on that being the store's live list,
        // and then persists it with saveInbox.
        InboxStore.getInstance().getInbox(id).getSurveys().addAll(Arrays.asList(surveys));
        InboxStore.getInstance().saveInbox(id);
        return id;
    }

    /**
     * Each round idles first and then checks. 500 rounds with 10 ms sleeps give about five seconds
     * of sleeping, plus the idle time, before the AssertionError.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static Fragment shown(MobiAudit activity) {
        // Idling first commits pending fragment transactions; the result is null when the
        // container is empty.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The visible list of the screen shown, once it has the given number of rows. */
    public static ListView rows(MobiAudit activity, int count) throws InterruptedException {
        // Waits for the shown fragment to have a view with an android.R.id.list whose adapter
        // reports exactly count rows; a list with more or fewer rows keeps it waiting.
        idleUntil(() -> {
            View view = shown(activity).getView();
            ListView list = view == null ? null : view.findViewById(android.R.id.list);
            return list != null && list.getAdapter().getCount() == count;
        });
        // The list is looked up again; it is the same one unless the screen changes in between.
        return shown(activity).getView().findViewById(android.R.id.list);
    }

    /** Taps a row as the user would: the adapter binds it and the list reports the click. */
    public static View tap(ListView list, int position) {
        // Binds a fresh row with no convertView, then clicks it with the position also passed as
        // its id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /** Enters the new PIN twice on the lock screen's CreatePinFragment, confirms, and waits until it closes. */
    public static void createPin(LockScreen screen, String pin) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.pinEnterField)).setText(pin);
        ((EditText) screen.findViewById(R.id.pinRepeatField)).setText(pin);
        screen.findViewById(R.id.pinConfirmBtn).performClick();
        // The lock screen counts as closed once its activity is finishing.
        idleUntil(screen::isFinishing);
    }

    /** Calls a page bridge's method by name, as the page's script does; the bridge's class may be anonymous. */
    public static Object call(Object bridge, String method, Object... args) throws Exception {
        // getMethods lists only public methods, inherited ones included. The first name match
        // wins, so overloads are not told apart. setAccessible is needed because an anonymous
        // class is not public.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no " + method);
    }

    public static void snap(View root, String name) throws Exception {
        // The width is fixed at 720 and the height follows the content up to 1280. Math.max(1,
        // ...) keeps a zero height from reaching createBitmap, which rejects it.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 720, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(720, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Each name maps to one file under /tmp with a "td-" prefix, so a later snap with the same
        // name overwrites it.
        try (FileOutputStream out = new FileOutputStream("/tmp/td-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
