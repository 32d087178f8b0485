/*
 * Resolves which activity the package's launcher intent opens and starts PracticeActivity with
 * that same intent. It checks the opening score, then draws the whole window into a bitmap and
 * writes it as a PNG. NATIVE graphics mode makes Robolectric draw real pixels, so the saved
 * picture shows the screen.
 */
package com.Fentalio.ExpressionTraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher intent opens the practice test. Also the README's start command, which
 * saves the screen as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends StubServerTest {

    @Test
    public void launcherOpensPracticeActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        assertEquals(PracticeActivity.class.getName(), name);

        PracticeActivity activity = Robolectric.buildActivity(PracticeActivity.class, launch.setClassName(context, name)).setup().get();
        // With no answers yet the score reads 0 and 100%.
        assertEquals("0 (100%)", ((TextView) activity.findViewById(R.id.stats_left)).getText().toString());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If target does not exist, the stream
        // throws and the test fails.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
