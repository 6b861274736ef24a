package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the map screens (MapBusStopActivity, MapRouteActivity). They use only what every
 * activity has, on the app's AppCompat theme.
 */
public class BaseActivity extends AppCompatActivity {
}
