/*
 * Runs the backend as a child JVM with this JVM's arguments and classpath, waits for its first
 * output line, then runs this class under JUnit and destroys the backend afterwards.
 */
package com.jalsano.jalsano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * The README's start command, not a test: starts the stand-in backend on stubs/backend/data in its own
 * process, then, under Robolectric as the app's host, the Application and the launcher activity; lets
 * the requests finish, prints what the screen shows, saves screenshots under target/ and stops the
 * backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.DeviceLocalServerSocket.class)
public class AppStart {

    /** The device's local sockets, which Robolectric lacks: Stetho's debug server binds and waits, no client comes. */
    @Implements(LocalServerSocket.class)
    public static class DeviceLocalServerSocket {
        /**
         * Ignores the name and binds nothing, unlike Android's LocalServerSocket, which binds the
         * name in the abstract namespace and throws IOException if it cannot.
         */
        @Implementation
        protected void __constructor__(String name) {
        }

        @Implementation
        protected LocalSocket accept() throws InterruptedIOException {
            try {
                // Never yields a client, unlike Android's accept, which blocks until a connection
                // arrives; here only an interrupt ends the wait, as InterruptedIOException.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-classpath", System.getProperty("java.class.path"), Backend.class.getName()));
        Process backend = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Result result;
        try {
            if (new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine() == null) {
                throw new IllegalStateException("The stand-in backend did not start");
            }
            result = JUnitCore.runClasses(AppStart.class);
        } finally {
            backend.destroy();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ListView list = home.findViewById(R.id.homeList);
        Wait.until(() -> list.getAdapter() != null || home.isFinishing());
        Wait.idle(2000);
        System.out.println("Toolbar: " + ((TextView) home.findViewById(R.id.toolbar_title)).getText());
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("Home row: " + ((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.categoryTitle)).getText());
        }
        save(home, "target/screen-home.png");
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("On top: " + next.getComponent().getShortClassName());
            Activity top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            save(top, "target/screen-top.png");
        } else {
            System.out.println("On top: HomeActivity");
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
