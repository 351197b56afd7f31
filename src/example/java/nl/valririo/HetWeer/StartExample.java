package nl.valririo.HetWeer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import nl.valririo.HetWeer.Activities.MainActivity;

/**
 * The README's start: the launcher starts MainActivity (action MAIN); the user grants the location permission
 * with the device near Amsterdam; when the weather is in, it prints what the screen shows.
 * Run: mvn -q test -Dtest=StartExample
 */
public class StartExample extends AppTest {
    @Test
    public void start() {
        placeDevice(52.36, 4.90);
        MainActivity activity = startMain(Intent.ACTION_MAIN);
        grantLocation();
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        await(() -> text(activity, R.id.snippet) != null);
        System.out.println("\n--- HetWeer's screen ---");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
