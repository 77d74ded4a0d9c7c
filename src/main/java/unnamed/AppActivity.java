package unnamed;

import androidx.appcompat.app.AppCompatActivity;

// Base class of the app's activities (main, settings, wizard, invalid installation)
public abstract class AppActivity extends AppCompatActivity {
}
