package com.melmero.reflective;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melmero.reflective.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start (README): the local server on the app's own setting (R.string.server_url) and the launcher activity
// in Robolectric, signed out and then signed in as a user the server holds, each screen saved as a PNG under target/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        LocalServer server = LocalServer.start(LocalServer.DEFAULT_PORT);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            AppTest.waitFor(() -> true);
            screenshot(controller.get(), "start-signed-out.png");
            controller.pause().stop().destroy();

            AppTest.signIn(server, "alice", "alice-password-1");
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            ((DrawerLayout) controller.get().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            AppTest.waitFor(() -> true);
            screenshot(controller.get(), "start-signed-in.png");
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    static void screenshot(MainActivity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        assertTrue(view.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot.dir", "target"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(activity.getToolbar());
    }
}
