/*
 * Tests language choice: a menu item on either screen stores a language name, and after the
 * activity is recreated the screen's texts and menu titles appear in it. On first start the stored
 * language follows the system locale, falling back to English for a locale the app has no language
 * for.
 */
package com.belsabex.zolagen.elock;

import android.app.Activity;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the language menu on both screens, and how the language is chosen. */
public class LanguageTest extends AppTestCase {

    /**
     * The menu is built fresh through onCreateOptionsMenu, so its titles come from the current
     * activity's resources rather than from a menu made before recreation.
     */
    private static String menuTitles(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.english).getTitle() + "," + menu.findItem(R.id.hrvatski).getTitle();
    }

    @Test
    public void mainScreenMenuRecreatesInChosenLanguage() {
        activated();
        bluetooth(true);
        ActivityController<MainActivity> controller = launchMain();

        shadowOf(controller.get()).clickMenuItem(R.id.hrvatski);
        // The choice shows only after recreate(); the controller then holds the new activity
        // instance.
        controller.recreate();

        MainActivity main = controller.get();
        assertEquals("croatian", SettingsManager.getLanguage(app));
        assertEquals("Izravno otključavanje", ((Button) main.findViewById(R.id.directUnlock)).getText().toString());
        assertEquals("Engleski,Hrvatski", menuTitles(main));
    }

    @Test
    public void activationMenuMontenegrinStoresSerbian() {
        ActivityController<ActivateActivity> controller = Robolectric.buildActivity(ActivateActivity.class).setup();

        // The Montenegrin item stores "serbian", and the screen then shows Serbian Cyrillic texts.
        shadowOf(controller.get()).clickMenuItem(R.id.montenegro);
        controller.recreate();

        ActivateActivity activity = controller.get();
        assertEquals("serbian", SettingsManager.getLanguage(app));
        assertEquals("Унесите код", ((TextView) activity.findViewById(R.id.txtCodeLabel)).getText().toString());
        assertEquals("Енглески,Хрватски", menuTitles(activity));
    }

    @Test
    @Config(qualifiers = "hr")
    public void firstStartTakesSystemLanguage() {
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();

        assertEquals("croatian", SettingsManager.getLanguage(app));
        assertEquals("Aktiviraj", ((Button) activity.findViewById(R.id.btnActivate)).getText().toString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void otherSystemLanguageFallsBackToEnglish() {
        // A French system locale has no matching language, so "english" is stored.
        Robolectric.buildActivity(ActivateActivity.class).setup();

        assertEquals("english", SettingsManager.getLanguage(app));
    }
}
