package d;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AppCompat's AppCompatActivity under its short name.
 */
public class d_2 extends AppCompatActivity {
}
