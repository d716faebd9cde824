/*
 * The start: Robolectric is the Android device. Copies the page JSON file (-Dpage=..., default
 * stubs/sample-page.json) to where AppConfig looks for the app's music page, launches
 * LauncherActivity as Android would, prints the texts the screen shows and writes a screenshot to
 * target/start-screen.png. Run it with: mvn test-compile exec:exec@start [-Dpage=file.json]
 */
package com.branelor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branelor.AppConfig;
import com.branelor.LauncherActivity;
import com.branelor.modules.scmusicplayer.utils.MusicPlayerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectMediaControllerShadow.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String page = System.getProperty("page");
        File source = new File(page == null || page.isEmpty() || page.equals("${page}")
                ? "stubs/sample-page.json" : page);
        Application application = RuntimeEnvironment.getApplication();
        AndroidHost.start(application);

        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class);
        AppConfig config = AppConfig.getInstance();
        config.setupActivity(launcher.get());
        File target = new File(Uri.parse(config.getResourceUrl(
                MusicPlayerUtil.jsonFileName(config.getMusicPage().getId()))).getPath());
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

        launcher.setup();
        // Robolectric runs main-looper tasks only when the looper is idled. Twenty rounds of
        // idling followed by 100 ms of real sleep give about two seconds for work posted from
        // other threads to arrive before the screen is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View screen = launcher.get().getWindow().getDecorView();
        System.out.println("Screen of " + source + ":");
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Views that are hidden or lie wholly off screen are skipped together with their children,
        // so only text that is visible gets printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
