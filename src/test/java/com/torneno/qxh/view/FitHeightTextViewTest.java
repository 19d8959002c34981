/*
 * Each test builds the view from the application context alone and checks that the text reads back
 * as set. laidOut gives the view a 300px width and an exact height before any text is set.
 */
package com.torneno.qxh.view;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The one-line text that shrinks its size until the glyphs fit the view's height. */
@RunWith(RobolectricTestRunner.class)
public class FitHeightTextViewTest {

    /**
     * Measure and layout both use EXACTLY specs, so the view already has its final height when
     * setText runs.
     */
    private static FitHeightTextView laidOut(int height) {
        FitHeightTextView view = new FitHeightTextView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(300, height));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, height);
        return view;
    }

    @Test
    public void aViewMadeInCodeFitsItsText() {
        FitHeightTextView view = laidOut(40);
        view.setText("书名");
        assertEquals("书名", view.getText().toString());
    }

    @Test
    public void nullTextClearsTheView() {
        FitHeightTextView view = laidOut(40);
        view.setText("书名");
        // Null is read back as an empty string rather than failing.
        view.setText(null);
        assertEquals("", view.getText().toString());
    }

    @Test
    public void aBookNameBeforeLayoutStaysWhole() {
        // The view is never measured or laid out, so its height is still zero when isBookName
        // runs.
        FitHeightTextView view = new FitHeightTextView(RuntimeEnvironment.getApplication());
        view.setText("《小树和太阳》");
        // The return value is ignored; the call only has to leave the text as it was set.
        view.isBookName();
        assertEquals("《小树和太阳》", view.getText().toString());
    }
}
