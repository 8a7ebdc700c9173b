/*
 * Shared base of the app's screens. Its static fields hold one copy, for the whole process, of the
 * logged user, the picked user, car, test and microphone indexes, the code tables and the lists
 * that the screens fill and read. A subclass calls onCreate first, which relaxes the thread
 * policy, and then initDrawer once its layout is set, which wraps that layout in a side drawer
 * whose items open the other screens. userCarPlates and selectedCar derive the car choice from
 * listCarPlates, current_user_mail and carSelected. getNEcatColors maps a level to an index in
 * NE_COLORS, and getDouble reads numeric settings that are stored as strings.
 */
package org.obtano.noisecapture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kotlin.annotations.jvm.ReadOnly;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obtano.noisecar.Compare;
import org.obtano.noisecar.HistoryUser;
import org.obtano.noisecar.MeasurementUploadPGSql;
import org.obtano.noisecar.SolutionData;
import org.obtano.noisecar.SpectrGallery;
import org.obtano.noisecar.UserCarData;
import org.obtano.noisecar.UserData;
import org.obtano.noisecar.Utils;

/**
 * Base of every screen: the state the screens share, the menu, the side drawer and the message box.
 */
public class MainActivity extends AppCompatActivity {
    public static MeasurementUploadPGSql.User loggedUser;
    public static List<String> listCarUsers = new ArrayList<>();
    public static List<MeasurementUploadPGSql.UserCar> listCarPlates = new ArrayList<>();
    /**
     * Indexes into the screens' spinners. -1 means nothing is picked yet, and selectedCar and
     * setTestType ignore any index that is out of range for the current list.
     */
    public static int userSelected = -1;
    public static int carSelected = -1;
    public static int microphoneSelected = -1;
    public static int testSelected = -1;
    public static String filterSelected = "";
    public static MeasurementUploadPGSql.FindByFields findByFields;
    public static Map<String, List<MeasurementUploadPGSql.Companion.NewSolutions>> solutionsNew = new HashMap<>();
    /** Mail of the user picked on the measurement screen. */
    public static String current_user_mail = "";
    public static String currentCountry = "";
    public static boolean baseSettingVisible = false;
    public static Connection connection;
    public static boolean inet = false;
    /** The configuration Start reads; FirebaseRemoteConfig keeps one instance, so both names hold it. */
    public static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Each pair maps a name to its code and back, so a lookup can go either way without searching.
     */
    public static Map<String, String> brandToCode = new HashMap<>(), codeToBrand = new HashMap<>();
    public static Map<String, String> modelToCode = new HashMap<>(), codeToModel = new HashMap<>();
    public static Map<String, String> typeToCode = new HashMap<>(), codeToType = new HashMap<>(), typeToSolType = new HashMap<>();
    public static Map<String, String> regionToCode = new HashMap<>(), codeToRegion = new HashMap<>();
    /** Replaced whole by GetLogin, never changed in place. */
    public static @ReadOnly Map<String, String> countryToCode = new HashMap<>(), codeToCountry = new HashMap<>();
    public static List<String> brands = new ArrayList<>(), modelsBrand = new ArrayList<>(), bodyTypes = new ArrayList<>();
    public static List<String> regions = new ArrayList<>(), globalRegions = new ArrayList<>(), countrys = new ArrayList<>();

    /** Colours of the noise categories, from quiet to loud. */
    public static final int[] NE_COLORS = {Color.rgb(0, 200, 0), Color.rgb(160, 220, 0), Color.YELLOW,
            Color.rgb(255, 140, 0), Color.RED};
    /**
     * Upper bounds, in dB, of the first four categories. A level equal to a bound falls into the
     * louder category. Four limits give five categories, one per NE_COLORS entry.
     */
    private static final float[] NE_LIMITS = {45, 55, 65, 75};

    /** The car picked on the measurement screen: the carSelected-th plate of the current user's cars. */
    public String current_user_car = selectedCar();
    private String subTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens query the server from the UI thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    /**
     * Throws when the package manager cannot find the app's own package name.
     */
    public static String getVersionString(Context context) throws PackageManager.NameNotFoundException {
        return "Version " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Settings are kept as strings. A missing key parses the default's own text back to the
     * default. A non-numeric string, or a key stored with another type, also yields the default.
     * Example: "12.5" gives 12.5, while "abc" gives defaultValue.
     */
    public static double getDouble(SharedPreferences sharedPref, String key, double defaultValue) {
        try {
            return Double.parseDouble(sharedPref.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException | ClassCastException e) {
            return defaultValue;
        }
    }

    /** Index in NE_COLORS of the noise category of a level. */
    public static int getNEcatColors(float leq) {
        // Counts the limits the level reaches. 50 passes 45 but not 55, so it returns 1. 30
        // returns 0. 80 passes all four limits and returns 4, the last colour.
        int i = 0;
        while (i < NE_LIMITS.length && leq >= NE_LIMITS[i]) i++;
        return i;
    }

    /** Sorted plates of a user's cars. */
    public static List<String> userCarPlates(String mail) {
        List<String> plates = new ArrayList<>();
        // a saved state without a car list leaves none until the next login
        if (listCarPlates != null) for (MeasurementUploadPGSql.UserCar car : listCarPlates) {
            // Keeps only the cars whose mail equals the given one exactly.
            if (car.getUser_mail().equals(mail)) plates.add(car.getCar_plate());
        }
        // Sorting makes a plate's position stable, and carSelected indexes this sorted list both
        // here in selectedCar and in the car spinner.
        Collections.sort(plates);
        return plates;
    }

    static String selectedCar() {
        List<String> plates = userCarPlates(current_user_mail);
        // A negative or out-of-range index gives an empty plate. That covers -1 before any pick,
        // and an index left over from another user who has fewer cars.
        return carSelected >= 0 && carSelected < plates.size() ? plates.get(carSelected) : "";
    }

    public void setSubTitle(String subTitle) {
        // Also kept in the field, so getSubTitle returns it even on a screen without an action
        // bar.
        this.subTitle = subTitle;
        if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(subTitle);
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void myMessageBox(String message) {
        // A null listener on OK simply dismisses the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initDrawer() {
        initDrawer(-1);
    }

    /** Side menu around the screen's content; with a record id it also opens that record's gallery. */
    public void initDrawer(final int recordId) {
        // If the drawer list already exists, the screen is wrapped, so a second call returns
        // instead of nesting another drawer.
        if (findViewById(R.id.drawer_list) != null) return;
        // The screen's own root view is taken out of the content frame so it can become the
        // drawer's main child. A view can have only one parent, so the removal must come before
        // addView.
        ViewGroup content = findViewById(android.R.id.content);
        View main = content.getChildAt(0);
        content.removeView(main);
        DrawerLayout drawer = new DrawerLayout(this);
        drawer.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View panel = getLayoutInflater().inflate(R.layout.drawer, drawer, false);
        // Gravity.START makes this the panel that slides in from the start edge.
        drawer.addView(panel, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        content.addView(drawer);
        List<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.drawer_items)));
        // Without a record id the last item is dropped. The click handler sends every position
        // past the screens and the two entries after them to the record gallery, so only a drawer
        // built with a record id can reach it.
        if (recordId < 0) items.remove(items.size() - 1);
        ListView list = panel.findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener((parent, view, position, id) -> {
            drawer.closeDrawers();
            // Positions 0 to 6 open these screens in this order, so the order must match the first
            // entries of drawer_items.
            Class<?>[] screens = {UserData.class, UserCarData.class, HistoryUser.class, SolutionData.class,
                    Results.class, Compare.class, SettingsActivity.class};
            if (position < screens.length) {
                Intent intent = new Intent(this, screens[position]);
                if (screens[position] == Results.class || screens[position] == Compare.class) {
                    // the newest test, and for a compare the newest earlier one of its type
                    MeasurementManager manager = new MeasurementManager(this);
                    List<Integer> tests = manager.getParentRecordIds();
                    // With no tests stored, the click does nothing more; the drawer has already
                    // closed.
                    if (tests.isEmpty()) return;
                    intent.putExtra("RESULTS_RECORD_ID", tests.get(0));
                    if (screens[position] == Compare.class) {
                        String type = manager.getRecord(tests.get(0)).noisePartyTag;
                        int i = 1;
                        while (i < tests.size() && !type.equals(manager.getRecord(tests.get(i)).noisePartyTag)) i++;
                        // When no earlier test of that type exists, no compare screen opens.
                        if (i == tests.size()) return;
                        intent.putExtra(Compare.getFOR_COMPARE_RECORD_ID(), tests.get(i));
                    }
                }
                startActivity(intent);
            } else if (position == screens.length) {
                // Started on its own thread, so the click handler returns at once.
                new Thread(() -> new Utils().updateApp(this)).start();
            } else if (position == screens.length + 1) {
                new Utils().sendLink(this);
            } else {
                // Any further position opens the gallery of the record that was given to
                // initDrawer.
                startActivity(new Intent(this, SpectrGallery.class).putExtra("RESULTS_RECORD_ID", recordId));
            }
        });
    }
}
