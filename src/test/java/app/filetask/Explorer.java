package app.filetask;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fm.file.manager.Host;
import fm.file.manager.MainActivity;
import fm.file.manager.R;

import static org.junit.Assert.assertTrue;

/** The user's steps in an explorer tab, for the file tests. */
final class Explorer {

    /** Creates the paths under vol: "x/" a folder, else a file whose content is its own path. */
    static File files(File vol, String... paths) throws Exception {
        for (String p : paths) {
            File f = new File(vol, p);
            f.getParentFile().mkdirs();
            if (p.endsWith("/")) f.mkdirs();
            else Files.write(f.toPath(), p.getBytes());
        }
        return vol;
    }

    /** Starts the app on vol and opens it in an explorer tab. */
    static MainActivity open(File vol) throws Exception {
        MainActivity a = Host.start(vol);
        openTab(a);
        return a;
    }

    /** Taps the volume card on the Home tab: a new explorer tab. */
    static void openTab(MainActivity a) {
        Host.tap(a.findViewById(R.id.storage_list_recycler), 0, false);
        Host.settle();
    }

    /** The shown tab's list, laid out. */
    static RecyclerView list(MainActivity a) {
        return Host.layOut(Host.shown(a).getView().findViewById(R.id.fm_list));
    }

    /** The names the shown tab lists, in order. */
    static List<String> names(MainActivity a) {
        RecyclerView list = list(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.file_name)).getText().toString());
        return names;
    }

    /** Taps (or long-presses) the row named name in the shown tab. */
    static void tap(MainActivity a, String name, boolean longPress) {
        int position = names(a).indexOf(name);
        assertTrue("no row " + name, position >= 0);
        Host.tap(list(a), position, longPress);
        Host.settle();
    }

    /** Clicks a button of the shown tab (the selection's bottom bar). */
    static void click(MainActivity a, int id) {
        Host.shown(a).getView().findViewById(id).performClick();
        Host.settle();
    }

    /** Lets the main looper run until condition holds, while background tasks work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
