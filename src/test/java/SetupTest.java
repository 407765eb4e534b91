import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import mx.com.sellero.cati.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Test
    public void typedAddressIsSavedAndLoaded() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout box = (LinearLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) box.getChildAt(2)).setText("localhost:8443/app/tv.html");
        ((Button) box.getChildAt(3)).performClick();
        assertEquals("https://localhost:8443/", MainActivity.getPrefs(a).getString("server", ""));
        assertEquals("https://localhost:8443/app/", shadowOf(a.webView).getLastLoadedUrl());
    }
}
