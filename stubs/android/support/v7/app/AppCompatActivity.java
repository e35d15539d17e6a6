/*
 * Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7), which
 * is served only as an AAR that needs its own compiled resources and Theme.AppCompat. The app calls
 * only members of Activity, so this stand-in is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
}
