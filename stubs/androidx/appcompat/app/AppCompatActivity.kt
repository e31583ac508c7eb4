// Stand-in for androidx.appcompat.app.AppCompatActivity (Android-only AAR): the app's screens only
// need a ComponentActivity under this name.
package androidx.appcompat.app

import androidx.activity.ComponentActivity

open class AppCompatActivity : ComponentActivity()
