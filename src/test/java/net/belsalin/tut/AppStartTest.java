/*
 * Starts the server and MainActivity, then waits until the forum group list has items. It draws
 * the window's decor view into a 480 by 800 PNG under the build directory and prints the texts on
 * screen. It then checks that those texts include the forums title and every group title the
 * server gives for the forum listing.
 */
package net.belsalin.tut;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, its host: starts the stand-in server, launches MainActivity,
 * waits for the forums screen to fill, writes target/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void opensOnTheForumsScreen() throws Exception {
        TestSupport.startServer();
        MainActivity activity = TestSupport.startWithDrawerLearned();
        final RecyclerView groups = (RecyclerView) activity.findViewById(R.id.groupDisplayListView);
        TestSupport.waitFor("forum groups", () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() > 0);
        View root = activity.getWindow().getDecorView();
        // The layout at 800 gives every view a size before drawing, matching the bitmap's
        // 800-pixel height.
        TestSupport.layout(root, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The build.dir system property names the output directory, and the file goes to target
        // when it is unset.
        File png = new File(System.getProperty("build.dir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = TestSupport.texts(root);
        System.out.println("Screen written to " + png.getAbsolutePath() + "; it shows: " + texts);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.title_forums)));
        // The forum listing is fetched again directly, so the expected titles come from the
        // server's own answer rather than from the app.
        JSONArray served = TestSupport.server("GET", "forum.php?mobile=yes&tsdmapp=1").getJSONArray("group");
        for (int i = 0; i < served.length(); i++)
            assertTrue(texts.toString(), texts.contains(served.getJSONObject(i).getString("title")));
    }
}
