package com.dalvilia.apps.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.apps.talk.screens.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine, where Robolectric is the host: starts the server stand-in and
 * MainActivity, which sends a user without an account to the sign-in screen. With -Duser and
 * -Dpassword it signs in there (entity acme) and shows MainActivity's first screen, or the drawer
 * entry named by -Dscreen. It writes target/screen.png and prints the texts on the screen.
 * Run: mvn -B -q test -Dtest=AppStart [-Duser=alice -Dpassword=alice123 [-Dscreen=Messages]]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Resets the shared state before the server starts, so an earlier run cannot leak into
        // this one.
        TestSupport.reset();
        TestSupport.startServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A user without an account lands on the sign-in screen, so this is what gets drawn when
        // no user is given.
        Activity shown = TestSupport.openSignIn().get();
        if (System.getProperty("user") != null) {
            shown = TestSupport.signIn(System.getProperty("user"), System.getProperty("password")).get();
            ListView menu = (ListView) shown.findViewById(R.id.menu_list);
            // Clicks every drawer row whose title matches -Dscreen. With no -Dscreen nothing
            // matches and the first screen stays.
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                View row = menu.getAdapter().getView(i, null, menu);
                String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
                if (title.equals(System.getProperty("screen"))) {
                    menu.performItemClick(row, i, i);
                }
            }
            // Runs the fragment change that the click posted, before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = shown.getWindow().getDecorView();
        // The window must already be laid out, because createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\", written to " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Depth-first, so texts print in view-tree order. Hidden and empty views are skipped.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
