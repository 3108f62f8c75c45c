package app.category;

import android.app.AlertDialog;
import android.net.wifi.WifiManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import fm.file.manager.Host;
import fm.file.manager.MainActivity;
import fm.file.manager.R;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File vol;
    private ToggleButton toggle;
    private TextView address;

    private MainActivity open(boolean wifi) throws Exception {
        vol = tmp.newFolder("vol");
        MainActivity a = Host.start(vol);
        // Set before the button click, so the server toggle later sees the chosen Wi-Fi state.
        a.getSystemService(WifiManager.class).setWifiEnabled(wifi);
        a.findViewById(R.id.home_btn_pc_file_transfer).performClick();
        Host.idle();
        assertEquals("PC File Transfer", Host.shown(a).getTitle());
        toggle = Host.shown(a).getView().findViewById(R.id.btn_start_service);
        address = Host.shown(a).getView().findViewById(R.id.ip_address);
        toggle.performClick();
        Host.idle();
        return a;
    }

    @After
    public void stopServer() {
        // Stops a server a test left running, so port 2221 is free for the next test.
        if (toggle != null && toggle.isChecked()) toggle.performClick();
    }

    private static FTPClient login() throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", 2221);
        assertTrue(ftp.login("anonymous", "a@b"));
        // Passive mode has the client open each data connection to the server, and binary mode
        // stores the three upload bytes unchanged.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    /** The media index paths sent since the last call, once the server has finished the command. */
    private Set<String> scanned(FTPClient ftp, boolean ok) throws IOException {
        assertTrue(ftp.getReplyString(), ok);
        // The NOOP reply comes back only after the server has handled the command before it, so
        // the scan paths read next include that command's.
        ftp.sendNoOp();
        Set<String> paths = new HashSet<>(ShadowMediaScannerConnection.getSavedPaths());
        ShadowMediaScannerConnection.reset();
        return paths;
    }

    private Set<String> paths(String... names) {
        Set<String> paths = new HashSet<>();
        for (String name : names) paths.add(new File(vol, name).getPath());
        return paths;
    }

    private static InputStream bytes() {
        return new ByteArrayInputStream(new byte[]{1, 2, 3});
    }

    @Test
    public void serverSharesTheVolumeAndKeepsTheMediaIndex() throws Exception {
        open(true);
        assertTrue(toggle.isChecked());
        String shown = address.getText().toString();
        // The address must be dotted IPv4 with port 2221 and must not be the loopback address.
        assertTrue(shown, shown.matches("ftp://\\d+\\.\\d+\\.\\d+\\.\\d+:2221") && !shown.contains("127.0.0.1"));

        FTPClient ftp = login();
        assertTrue(ftp.makeDirectory("dir") && ftp.changeWorkingDirectory("dir"));
        assertEquals(paths("dir/a.mp3"), scanned(ftp, ftp.storeFile("a.mp3", bytes())));
        assertEquals(3, new File(vol, "dir/a.mp3").length());
        assertTrue(ftp.changeWorkingDirectory("/"));
        // Renaming the folder reports both the old and new paths of the folder and of the file
        // inside it.
        assertEquals(paths("dir", "dir/a.mp3", "new", "new/a.mp3"), scanned(ftp, ftp.rename("dir", "new")));
        assertTrue(ftp.changeWorkingDirectory("new"));
        assertEquals(paths("new/a.mp3"), scanned(ftp, ftp.deleteFile("a.mp3")));
        assertFalse(new File(vol, "new/a.mp3").exists());
        ftp.disconnect();

        toggle.performClick();
        try {
            // The connect must fail once the toggle is off; a successful connect means the port
            // still listens.
            new Socket("127.0.0.1", 2221).close();
            fail("port 2221 still open");
        } catch (IOException expected) {
        }
    }

    @Test
    public void wifiOffShowsAnErrorAndStartsNothing() throws Exception {
        MainActivity a = open(false);
        assertFalse(toggle.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.error_wifi_disabled), shadowOf(dialog).getMessage().toString());
        try {
            new Socket("127.0.0.1", 2221).close();
            fail("server started");
        } catch (IOException expected) {
        }
    }
}
