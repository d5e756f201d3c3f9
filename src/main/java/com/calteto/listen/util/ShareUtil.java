package com.calteto.listen.util;

import android.content.Context;
import android.content.Intent;

public class ShareUtil {
    // Shares the text through the chooser of the apps that take plain text.
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, text));
    }
}
