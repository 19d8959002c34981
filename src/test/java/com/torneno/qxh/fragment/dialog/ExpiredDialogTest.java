/*
 * Exercises the expiry dialog and three fragment dialogs under Robolectric. The expiry test drives
 * one ExpiredDialog through two show cycles and records each listener call as a string in a list,
 * so the order of calls is checked in one assertion at the end. The fragment tests share the shown
 * helper, which attaches a dialog fragment to a fresh activity and drains the main looper before
 * anything reads its views.
 */
package com.torneno.qxh.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.torneno.qxh.R;
import com.torneno.qxh.listener.IDialogListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The expiry dialog's texts: the server's escaped HTML with coloured spans, the default tip, and
 * the cancel button that turns into "exit" once the code has expired; and the fragment dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiredDialogTest {

    @Test
    public void textsFollowTheExpiryAndTheServersHtml() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        ExpiredDialog dialog = new ExpiredDialog(activity);
        dialog.setmExpiredListener(new ExpiredDialog.IExpiredListener() {
            @Override
            public void onOk() {
                clicks.add("ok");
            }

            @Override
            public void onCancel(boolean isExpired) {
                clicks.add("cancel " + isExpired);
            }
        });
        // Passing false marks the code as not yet expired, which is why the cancel label is
        // expected to stay "取消" below.
        dialog.setTitleStr("您的激活码2030年01月15日到期", false);
        // At run time the string holds backslash-quote pairs and a literal backslash followed by
        // n, so the dialog must unescape it before parsing the HTML; the trailing newline this
        // yields is why the check below trims.
        dialog.setContent("续费<span style=\\\"color:red\\\">一年</span>\\n");
        dialog.show();
        assertEquals("温馨提示", text(dialog, R.id.tv_tips));
        assertEquals("您的激活码2030年01月15日到期", text(dialog, R.id.tv_title));
        assertEquals("取消", text(dialog, R.id.tv_cancel));
        TextView content = dialog.findViewById(R.id.tv_content);
        assertEquals("续费一年", content.getText().toString().trim());
        Spanned spanned = (Spanned) content.getText();
        TextAppearanceSpan[] spans = spanned.getSpans(0, spanned.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        // The span covers "一年": "续费" takes indexes 0 and 1, so the span runs from 2 to the
        // exclusive end 4.
        assertEquals(2, spanned.getSpanStart(spans[0]));
        assertEquals(4, spanned.getSpanEnd(spans[0]));

        // Clicked while not expired, so the listener records "cancel false".
        dialog.findViewById(R.id.tv_cancel).performClick();
        dialog.setTipStr("提示");
        // With expired set to true the cancel button reads "退出App" and its click reports true.
        dialog.setTitleStr("您的激活码已经到期了~", true);
        dialog.show();
        assertEquals("提示", text(dialog, R.id.tv_tips));
        assertEquals("退出App", text(dialog, R.id.tv_cancel));
        dialog.findViewById(R.id.tv_cancel).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("[cancel false, cancel true, ok]", clicks.toString());
        // The dialog is still showing after the cancel and ok clicks that follow the second show.
        assertTrue(dialog.isShowing());
    }

    /**
     * Fragment transactions commit on the main looper, so without idling getDialog() could still
     * be null when the caller reads it.
     */
    private static <T extends DialogFragment> T shown(T dialog) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void contentSetBeforeTheViewExistsIsShown() {
        // Title and content are set before show, while the fragment has no view yet; the assertion
        // checks that the text still reaches tv_content.
        BaseUIDialogFragment dialog = new BaseUIDialogFragment();
        dialog.setTvTitle("标题");
        dialog.setTvContent("说明");
        TextView content = shown(dialog).getDialog().findViewById(R.id.tv_content);
        assertEquals("说明", content.getText().toString());
    }

    @Test
    public void backKeyOnTheAdvertTellsTheListener() {
        List<String> calls = new ArrayList<>();
        AdvertDialogFragment advert = new AdvertDialogFragment();
        advert.setDialogListener(new IDialogListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                calls.add("dismiss");
            }
        });
        // The looper is idled after the back press so the dismiss callback has run; onShow records
        // nothing, so only "dismiss" can appear.
        shown(advert).getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[dismiss]", calls.toString());
    }

    @Test
    public void guideMadeWithoutAContextTakesItsActivitysOrientation() {
        // Made with the no-argument constructor, the fragment takes its size from the host
        // activity once shown; 640 is the expected value, with zero tolerance.
        assertEquals(640f, shown(new GuideDialogFragment()).getSizeInDp(), 0f);
    }

    /**
     * Works for any TextView id in the dialog's layout; other view types would fail the cast.
     */
    private static String text(ExpiredDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
