package com.syrador.app;

import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins before super.onCreate
        registerPlugin(SmsPlugin.class);
        registerPlugin(SecureStorePlugin.class);
        registerPlugin(DeviceInfoPlugin.class);
        registerPlugin(FcmPlugin.class);
        registerPlugin(GatewayPlugin.class);

        super.onCreate(savedInstanceState);

        // Use light status bar icons
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);

        // Use light navigation bar icons
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both flags are set after super.onResume and cleared in onPause before super.onPause, so
        // AppState and GatewayEngine report foreground only while the activity is resumed.
        AppState.setForeground(true);
        GatewayEngine.setForeground(this, true);
        // Make sure the gateway service is running whenever the app is on screen.
        GatewayService.ensure(this);
    }

    @Override
    public void onPause() {
        // Cleared in the same order they were set in onResume, keeping both flags in step.
        AppState.setForeground(false);
        GatewayEngine.setForeground(this, false);
        super.onPause();
    }
}
