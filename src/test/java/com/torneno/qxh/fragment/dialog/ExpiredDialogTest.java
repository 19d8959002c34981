package com.torneno.qxh.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import com.torneno.qxh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The expiry dialog's texts: the server's escaped HTML with coloured spans, the default tip, and
 * the cancel button that turns into "exit" once the code has expired.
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
        dialog.setTitleStr("您的激活码2030年01月15日到期", false);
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
        assertEquals(2, spanned.getSpanStart(spans[0]));
        assertEquals(4, spanned.getSpanEnd(spans[0]));

        dialog.findViewById(R.id.tv_cancel).performClick();
        dialog.setTipStr("提示");
        dialog.setTitleStr("您的激活码已经到期了~", true);
        dialog.show();
        assertEquals("提示", text(dialog, R.id.tv_tips));
        assertEquals("退出App", text(dialog, R.id.tv_cancel));
        dialog.findViewById(R.id.tv_cancel).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("[cancel false, cancel true, ok]", clicks.toString());
        assertTrue(dialog.isShowing());
    }

    private static String text(ExpiredDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
