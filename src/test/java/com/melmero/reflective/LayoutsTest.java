package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// Every layout and menu the app ships inflates through the app's own inflater: that of a created AppCompat activity
// with the app theme (its fragment factory places the static fragments, e.g. activity_reflection's RayNavigatorFragment).
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutAndMenuInflates() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        FrameLayout parent = new FrameLayout(activity);
        List<String> failed = new ArrayList<>();
        int layouts = 0;
        for (String name : names("layout")) {
            layouts++;
            try {
                inflater.inflate(resource(activity, name, "layout"), parent, false);
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        int menus = 0;
        for (String name : names("menu")) {
            menus++;
            MenuBuilder menu = new MenuBuilder(activity);
            try {
                activity.getMenuInflater().inflate(resource(activity, name, "menu"), menu);
                assertTrue(name + " has no items", menu.size() > 0);
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        assertEquals(failed.toString(), 0, failed.size());
        assertTrue(layouts > 100 && menus > 20);
    }

    // The resource files of the app (not those of its libraries, which share the app's R)
    private static List<String> names(String type) {
        List<String> names = new ArrayList<>();
        for (String file : Objects.requireNonNull(new File("src/main/res/" + type).list())) {
            names.add(file.substring(0, file.indexOf('.')));
        }
        return names;
    }

    private static int resource(AppCompatActivity activity, String name, String type) {
        int id = activity.getResources().getIdentifier(name, type, activity.getPackageName());
        assertTrue(type + " " + name, id != 0);
        return id;
    }
}
