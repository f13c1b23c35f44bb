package ro.fenrelor;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "fenrelor";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means saved instance state is never restored when the activity is
        // recreated.
        super.onCreate(null);
    }
}
