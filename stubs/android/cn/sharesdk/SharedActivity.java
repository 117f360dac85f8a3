/*
 * STAND-IN for the ShareSDK share screen (ShareSDK is not served by a registry): hands the app's share
 * text to Android's share chooser and closes.
 */
package cn.sharesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SharedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int text = getResources().getIdentifier("share_text", "string", getPackageName());
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text == 0 ? getPackageName() : getString(text));
        startActivity(Intent.createChooser(send, getTitle()));
        finish();
    }
}
