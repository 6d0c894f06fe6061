package com.game.sdk.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/** A link in the agreement text: drawn in color, underlined only when asked, a click hands url to cb. */
public class PrivacySpan extends ClickableSpan {
    private final String url;
    private final int color;
    private final boolean underline;
    private final ClickedCallback cb;

    public PrivacySpan(String url, int color, boolean underline, ClickedCallback cb) {
        this.url = url;
        this.color = color;
        this.underline = underline;
        this.cb = cb;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }

    @Override
    public void onClick(View widget) {
        if (cb != null) {
            cb.handler(url);
        }
    }

    public interface ClickedCallback {
        void handler(String url);
    }
}
