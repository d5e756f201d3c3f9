package com.calteto.listen.util;

import android.app.Application;
import android.util.TypedValue;

import java.io.IOException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

// The app's Application: reads the look of the app, its colours and icon images, from the assets'
// config.json once at start, before any screen opens.
public class Global extends Application {
    public static JSONObject jsonCColor;
    public static JSONObject jsonCImage;
    public static TypedValue typedValue = new TypedValue();

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Scanner scanner = new Scanner(getAssets().open("config.json"), "UTF-8").useDelimiter("\\A");
            JSONObject config = new JSONObject(scanner.next());
            scanner.close();
            jsonCColor = config.getJSONObject("color");
            jsonCImage = config.getJSONObject("image");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
