package nl.valririo.HetWeer.Activities;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;

import nl.valririo.HetWeer.AppTest;
import nl.valririo.HetWeer.R;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test
    public void launcherStartShowsBothPanelsAndTheMenu() {
        MainActivity activity = startMain(Intent.ACTION_MAIN);
        assertNotNull(activity.findViewById(R.id.weatherInfoFragmentView));
        assertNotNull(activity.findViewById(R.id.weatherMapFragmentView));
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[]{R.id.menu_location_search_view, R.id.menu_refresh, R.id.menu_location, R.id.menu_settings})
            assertNotNull(menu.findItem(id));
    }
}
