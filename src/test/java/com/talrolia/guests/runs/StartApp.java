package com.talrolia.guests.runs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talrolia.guests.GuestsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the back end's stand-in on this machine, the app from its launcher, sign-in as the
 * guard given by -Dguard and -Dpassword; prints what the home screen shows and saves it to target/home.png.
 * With -Dopen=SCREEN (e.g. Perfil), then opens that screen of com.talrolia.guests.activities and shows it too.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp extends GuestsTest {

    @Test
    public void start() throws Exception {
        Activity home = signIn(System.getProperty("guard", "guardia1"), System.getProperty("password", "1234"));
        System.out.println("== " + home.getClass().getSimpleName() + " (signed in as " + System.getProperty("guard", "guardia1") + ")");
        print(home.getWindow().getDecorView());
        System.out.println("== screenshot: " + screenshot(home, "home").getPath());
        String open = System.getProperty("open");
        // SCREEN must be a class name in com.talrolia.guests.activities, case included. An unknown
        // name throws ClassNotFoundException, and a class that is not an Activity throws
        // ClassCastException.
        if (open != null) {
            // a screen that no other screen opens, started as the manifest allows
            Activity screen = Robolectric.buildActivity(Class.forName("com.talrolia.guests.activities." + open)
                    .asSubclass(Activity.class)).setup().get();
            int before = SERVER.data.requests.size();
            long end = System.currentTimeMillis() + 3000;
            await(() -> SERVER.data.requests.size() > before || System.currentTimeMillis() > end);
            await(() -> System.currentTimeMillis() > end);
            System.out.println("== " + open);
            print(screen.getWindow().getDecorView());
            System.out.println("== screenshot: " + screenshot(screen, open).getPath());
        }
    }

    /** Prints the text of every visible text view, and each switch's state. */
    public static void print(View view) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A CompoundButton is a TextView, so a switch prints its label with [on] or [off]; empty
        // text is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println("  " + ((TextView) view).getText() + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Draws the activity's window into target/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must exist, and an
        // earlier file of that name is overwritten.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
