// A stand-in for com.zzhoujay:richtext (RichText), which is not served: only the calls the app
// makes, rendering markdown with commonmark to HTML and Android's Html into a TextView.
package com.zzhoujay.richtext;

public final class RichText {

    private RichText() {
    }

    public static RichTextConfig.RichTextConfigBuild fromMarkdown(String markdown) {
        return new RichTextConfig.RichTextConfigBuild(markdown);
    }
}
