// A stand-in for com.zzhoujay:richtext (its builder), which is not served: markdown goes through
// commonmark to HTML and Android's Html into the TextView.
package com.zzhoujay.richtext;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public final class RichTextConfig {

    private RichTextConfig() {
    }

    public static final class RichTextConfigBuild {
        private final String markdown;
        private boolean clickable;

        RichTextConfigBuild(String markdown) {
            this.markdown = markdown;
        }

        /** Loading images once or on every show; this stand-in loads no images. */
        public RichTextConfigBuild singleLoad(boolean singleLoad) {
            return this;
        }

        /** Whether links in the text can be tapped. */
        public RichTextConfigBuild clickable(boolean clickable) {
            this.clickable = clickable;
            return this;
        }

        public void into(TextView textView) {
            String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
            if (clickable) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
