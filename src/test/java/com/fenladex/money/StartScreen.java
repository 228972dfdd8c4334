package com.fenladex.money;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app from the manifest's launcher, as a user's tap would, prints the texts on the screen and saves a
 * screenshot. Run by StartApp (the README's start command), not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        String launcher = found.get(0).activityInfo.name;
        Intent intent = new Intent(main).setClassName(context, launcher);
        String section = System.getProperty("start.section", "");
        Activity shown = follow(launcher, intent);
        View next = shown.findViewById(R.id.next_btn);
        if (!section.isEmpty() && next != null) {
            // A section is shown on a started app: go through the first-start setup as a user would, then start
            // the launcher again with the section's action.
            next.performClick();
            follow(null, null);
            shown = follow(launcher, intent.setAction(section));
        }
        System.out.println("Screen: " + shown.getClass().getName());
        View decor = shown.getWindow().getDecorView();
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private Activity last;

    /** Starts the type with the intent (with none: what the last screen started) and follows the screens it starts. */
    @SuppressWarnings("unchecked")
    private Activity follow(String type, Intent intent) throws Exception {
        for (int i = 0; i < 6; i++) {
            if (intent == null) {
                intent = org.robolectric.Shadows.shadowOf(last).getNextStartedActivity();
                if (intent == null) {
                    break;
                }
                type = intent.getComponent().getClassName();
            }
            last = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(type), intent).setup().get();
            ShadowLooper.idleMainLooper();
            intent = null;
        }
        return last;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
