/*
 * Launches SlideshowActivity with two generated PNG files and their captions, then inspects the
 * ViewPager it builds. The checks cover the page count, caption text and loaded images, the
 * caption hiding after a wait, and the caption coming back on a touch. They also check the size of
 * the adapter's wrapper list after a data change. The main looper is idled after launch and after
 * the wait so posted UI work has run before each check.
 */
package com.normera.snapp.ar.jilin.Activity.DisplayHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normera.snapp.ar.jilin.AppHost;
import com.normera.snapp.ar.jilin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {

    @Test
    public void pagesShowImageAndCaptionWhichHidesAndComesBackOnTouch() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[]{"a.png", "b.png"}) {
            File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            // Real 40x30 PNG files are written to the cache because the activity is given file
            // paths, and the page's drawable is checked later.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
            paths.add(image.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowActivity.class)
                .putStringArrayListExtra("imagePath", paths)
                .putStringArrayListExtra("imageCaption", new ArrayList<>(Arrays.asList("River", "Ice\\nLantern")));
        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = AppHost.find(slideshow.getWindow().getDecorView(), ViewPager.class).get(0);
        assertEquals(2, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        assertEquals("River", ((TextView) first.findViewById(R.id.slideShowCaption)).getText().toString());
        assertEquals("Ice\nLantern", ((TextView) pager.getChildAt(1).findViewById(R.id.slideShowCaption)).getText().toString());
        ImageView image = first.findViewById(R.id.slideShowImg);
        assertNotNull(image.getDrawable());

        View caption = first.findViewById(R.id.slideShowCaptionWrapper);
        assertEquals(View.VISIBLE, caption.getVisibility());
        // The wait must outlast the activity's hide delay. Idling the looper afterwards runs the
        // posted work so the caption is found invisible.
        Thread.sleep(5300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, caption.getVisibility());

        // A single ACTION_DOWN on the image must show the caption again at once, with no looper
        // idle in between.
        image.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, caption.getVisibility());

        pager.getAdapter().notifyDataSetChanged();
        // After notifyDataSetChanged the adapter's textViewWrapper list must still hold two
        // entries, one per page, so a refresh must not add duplicates.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(pager.getAdapter(), "textViewWrapper")).size());
    }
}
