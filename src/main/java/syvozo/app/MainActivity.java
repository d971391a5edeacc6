package syvozo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the Payback plugin before Capacitor initializes its bridge.
        registerPlugin(PaybackPlugin.class);
        // super.onCreate creates the bridge, which loads only plugins registered by then.
        super.onCreate(savedInstanceState);
    }
}
