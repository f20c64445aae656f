/*
 * The start: opens the app the way the launcher does, under Robolectric. It asks the package
 * manager for this package's LAUNCHER activity (read from the manifest), starts it, prints the
 * texts that the screen shows and saves a screenshot to target/screenshot.png.
 * README: mvn -q test -Dtest=StartAppTest
 */
package app.exe.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /**
     * Finds the launcher activity the way a home screen would and starts it. It then lists every
     * visible text and renders the full scrolling content into a PNG under target.
     */
    @Test
    public void launcherOpensTheSettingsScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity is required; with none, found.get(0) below would throw.
        assertEquals(1, found.size());
        // The launch intent copies the query intent and adds the class name and
        // FLAG_ACTIVITY_NEW_TASK, as a launcher starts an activity from outside any task.
        Intent launch = new Intent(main).setClassName(app, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();

        View root = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // Texts are gathered from the decor view, so every visible TextView in the window is
        // included.
        collect(root, texts);
        for (String t : texts) System.out.println(t);
        assertTrue(texts.contains("Exeを画面に表示"));

        // The whole scrolling content, not only the part that fits on the screen.
        View content = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        View inner = ((ViewGroup) content).getChildAt(0);
        int w = root.getWidth();
        // Measuring the scroll view's child at the screen width with an unspecified height lets it
        // take its full height. Laying it out at that size lets draw paint every row, not only the
        // ones on screen.
        inner.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        inner.layout(0, 0, w, inner.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(w, inner.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap gets a background colour first, since the drawn views may leave areas
        // transparent.
        shot.eraseColor(0xFFF1F8E9);
        inner.draw(new Canvas(shot));
        File out = new File("target/screenshot.png");
        try (FileOutputStream f = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, f); }
        System.out.println("screenshot: " + out.getAbsolutePath());
        // A non-empty file shows that the PNG was written.
        assertTrue(out.length() > 0);
    }

    /**
     * A depth-first walk. A view that is not VISIBLE is skipped together with all its children,
     * and null or empty texts are left out.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
