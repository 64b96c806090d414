// Stand-in for the phone's home screen and its user: starts the stand-in server, the host's stand-ins and the
// app's launcher activity (resolved from the manifest), with the permissions the user grants in the app's
// permission dialog. Without an account the app opens its account setup, as on a phone; -Dlogin=anna (or lead)
// fills that in as the user would, lets the syncs run and returns to the contract list. -Dqualifiers=large: a tablet.
// The truck scale and the animal scale stand-ins are paired with the phone for the run, each holding -Dweight= kg
// (500 otherwise), so that the Scale menu offers them.
// It writes start.png of the screen into the build directory (target/) and prints the visible texts.
// Run: mvn -q test -Dtest=Start [-Dlogin=anna] [-Dqualifiers=large] [-Dweight=640]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ch.torsatec.mdc.reporting.App;
import scales.AnimalScale;
import scales.BluetoothScale;
import scales.TruckScale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BluetoothScale.Link.class) // the phone's Bluetooth reaches the paired scale stand-ins
public class Start {
    @Rule
    public final App app = new App(); // the server, ANDROID_ID, the granted permissions, the barcode reader's binder

    @Test
    public void start() throws Exception {
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers("+" + System.getProperty("qualifiers"));
        }
        readers.BarcodeReaderApp.install(); // the reader apps on the phone, chosen in the scanner settings
        readers.HandheldScannerApp.install();
        double weight = Double.parseDouble(System.getProperty("weight", "500"));
        TruckScale.install().weigh(weight); // the Bluetooth scales paired with the phone
        AnimalScale.install().weigh(weight);
        try {
            launch();
        } finally {
            BluetoothScale.unpairAll();
        }
    }

    private void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
        App.idle();
        Activity top = main.get();
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next != null) { // the account setup (or another screen the app opened on its own)
            main.pause().stop();
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
            if (System.getProperty("login") != null) {
                App.fillIn(top, System.getProperty("login"));
                App.sync(); // the sync manager runs the syncs the setup asked for
                main.restart();
                shadowOf(main.get()).receiveResult(next, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                main.resume();
                App.idle();
                top = main.get();
            }
        }
        View screen = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(new File(getClass().getResource("/com/android/tools/test_config.properties").toURI())
                .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(top.getClass().getSimpleName() + " (" + png + "):");
        print(screen);
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) { // an empty field shows its hint
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
