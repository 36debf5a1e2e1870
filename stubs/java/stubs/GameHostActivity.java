// Stand-in for the game engine's runtime, a host that is not rebuilt here. It shows the game URL
// and the preload folder the launcher hands it, and how many preloaded files it found there.
package stubs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class GameHostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String gameUrl = getIntent().getStringExtra("gameUrl");
        String preloadPath = getIntent().getStringExtra("preloadPath");
        TextView view = new TextView(this);
        view.setText("game " + gameUrl + "\npreloaded " + count(new File(preloadPath)) + " files in " + preloadPath);
        setContentView(view);
    }

    private static int count(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? 1 : 0;
        }
        int n = 0;
        for (File child : children) {
            n += count(child);
        }
        return n;
    }
}
