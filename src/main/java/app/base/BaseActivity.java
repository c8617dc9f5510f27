package app.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of the app's plain (drawer-less) screens, such as the splash: an AppCompat activity, so
 * it needs an AppCompat theme.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
