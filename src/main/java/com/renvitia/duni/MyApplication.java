/*
 * Application subclass that saves itself in a static field for getInstance and initialises
 * Firebase when the process starts, before any activity runs. A failed initialisation is logged
 * instead of thrown.
 */
package com.renvitia.duni;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Inicializar Firebase
        try {
            FirebaseApp.initializeApp(this);
            Log.d("MyApplication", "✅ Firebase inicializado correctamente");
        } catch (Exception e) {
            Log.e("MyApplication", "❌ Error al inicializar Firebase: " + e.getMessage());
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
