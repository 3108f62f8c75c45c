/*
 * Runs an FTP server so other devices on the same Wi-Fi can reach the device's storage. The toggle
 * button calls toggleServer, which checks Wi-Fi and a local IPv4 address, builds the server with
 * configureServer, starts it and shows its address. The server lets anonymous users in with write
 * access, rooted at the first storage volume. An ftplet copies each upload, delete and rename into
 * the media store. The tab has no file list, so its refresh, sort and selection hooks do nothing;
 * onDestroy stops a server that is still running.
 */
package app.category;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.view.menu.MenuBuilder;

import app.files.BaseFileFragment;
import app.files.BrowseKind;
import app.files.FileCategory;
import app.files.FileHelper;
import app.files.MediaStoreHelper;

import fm.file.manager.MainActivity;
import fm.file.manager.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FileServerFragment extends BaseFileFragment {

	private FtpServer ftpServer;
	private MainActivity activity;
	private Context context;

	//service
	private LinearLayout runningView;
	private LinearLayout stoppedView;
	private TextView addressText;
	private ToggleButton startToggle;

	private int tabId;

	/**Returns the first non-loopback IPv4 or IPv6 address of the device, or an empty string.
	 */
	public static String getLocalIpAddress(boolean useIPv4){
		// Interfaces are scanned in order, and the first non-loopback address of the requested
		// family wins. Any exception gives the empty string.
		try{
			for(NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())){
				for(InetAddress addr : Collections.list(intf.getInetAddresses())){
					if(!addr.isLoopbackAddress()){
						String sAddr=addr.getHostAddress();
						// A colon only appears in IPv6 text, so its absence marks IPv4.
						boolean isIPv4=sAddr.indexOf(':') < 0;

						if(useIPv4){
							if(isIPv4)
								return sAddr;
						}else{
							if(!isIPv4){
								// For example, "fe80::1%wlan0" becomes "FE80::1".
								int delim=sAddr.indexOf('%'); //drop IPv6 zone suffix
								return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0,delim).toUpperCase();
							}
						}
					}
				}
			}
		}catch(Exception ignored){ } //suppressed
		return "";
	}

	private void configureServer(){
		FtpServerFactory serverFactory=new FtpServerFactory();
		ftpServer=serverFactory.createServer();

		//configure port
		ListenerFactory listenerFactory=new ListenerFactory();
		listenerFactory.setPort(2221); //non-privileged port
		serverFactory.addListener("default",listenerFactory.createListener());

		//user manager for customized anonymous login
		UserManager userManager=new PropertiesUserManagerFactory().createUserManager();
		BaseUser user=new BaseUser();
		user.setName("anonymous");
		// The anonymous user's home is the first volume's path, so FTP paths are relative to it.
		user.setHomeDirectory(activity.volumes.get(0).getPath());
		List<Authority> authorities=new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		try{
			// If saving the user fails, the error is only printed and setup continues with the
			// user manager as it is.
			userManager.save(user);
		}catch(FtpException e){
			e.printStackTrace();
		}
		serverFactory.setUserManager(userManager);

		Map<String,Ftplet> ftplets=new HashMap<String,Ftplet>();
		ftplets.put("miaFtplet",new DefaultFtplet(){
			// renameFrom and previousPaths carry state from onRenameStart to onRenameEnd, so a
			// rename's end relies on its start having run first.
			FtpFile renameFrom;
			List<String> previousPaths;

			@Override
			public FtpletResult onUploadEnd(FtpSession session,FtpRequest request) throws FtpException, IOException{
				//get the absolute path of the uploaded file
				FtpFile workingDirectory=session.getFileSystemView().getWorkingDirectory();
				String rootDirectory=session.getUser().getHomeDirectory();
				String fileToUpload=request.getArgument();
				// The home directory is prefixed to the session's working directory, so
				// "/storage/emulated/0", "/Music" and "a.mp3" give
				// "/storage/emulated/0/Music/a.mp3".
				String fullFileName=rootDirectory + workingDirectory.getAbsolutePath() + "/" + fileToUpload;

				//deal with the uploaded file
				List<String> pathList=MediaStoreHelper.collectPaths(new File(fullFileName),true);
				MediaStoreHelper.addToMediaStore(context,pathList);
				return super.onUploadEnd(session,request);
			}

			@Override
			public FtpletResult onDeleteEnd(FtpSession session,FtpRequest request) throws FtpException, IOException{
				FtpFile workingDirectory=session.getFileSystemView().getWorkingDirectory();
				String homeDirectory=session.getUser().getHomeDirectory();
				String fileToRemove=request.getArgument();
				String absolutePath=homeDirectory + workingDirectory.getAbsolutePath() + "/" + fileToRemove;

				List<String> pathList=MediaStoreHelper.collectPaths(new File(absolutePath),true);
				MediaStoreHelper.removeFromMediaStore(context,pathList);
				return super.onDeleteEnd(session,request);
			}

			@Override
			public FtpletResult onRenameStart(FtpSession session,FtpRequest request) throws FtpException, IOException{
				// The old paths are collected before the rename, while the source still exists
				// under its old name.
				renameFrom=session.getRenameFrom();
				String fullFileName=session.getUser().getHomeDirectory() + renameFrom.getAbsolutePath();
				previousPaths=MediaStoreHelper.collectPaths(new File(fullFileName),true);
				return super.onRenameStart(session,request);
			}

			@Override
			public FtpletResult onRenameEnd(FtpSession session,FtpRequest request) throws FtpException, IOException{
				FtpFile workingDirectory=session.getFileSystemView().getWorkingDirectory();
				String homeDirectory=session.getUser().getHomeDirectory();
				String argument=request.getArgument();
				String into=homeDirectory + workingDirectory.getAbsolutePath() + "/" + argument;

				// Old entries are removed and new ones added, so the media store follows the move.
				MediaStoreHelper.removeFromMediaStore(context,previousPaths);
				List<String> pathList=MediaStoreHelper.collectPaths(new File(into),true);
				MediaStoreHelper.addToMediaStore(context,pathList);
				return super.onRenameEnd(session,request);
			}
		});
		serverFactory.setFtplets(ftplets);
	}

	private void showError(int message){
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_ok,null)
				.show();
	}

	private void toggleServer(){
		try{
			// A ToggleButton flips its checked state before the click listener runs, so isChecked
			// here is the state the user asked for.
			if(startToggle.isChecked()){
				WifiManager wifiManager=(WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if(!wifiManager.isWifiEnabled()){
					startToggle.setChecked(false); //abort
					showError(R.string.error_wifi_disabled);
					return;
				}

				String hostAddress=getLocalIpAddress(true);
				if(hostAddress.length() >= 7){
					// Every start builds a new server through configureServer before starting or
					// resuming it.
					configureServer();

					if(ftpServer.isStopped()) //first run
						ftpServer.start();
					else if(ftpServer.isSuspended()) //reopen after suspend
						ftpServer.resume();

					stoppedView.setVisibility(View.GONE);
					runningView.setVisibility(View.VISIBLE);
					addressText.setText("ftp://" + hostAddress + ":2221");
				}else{
					startToggle.setChecked(false);
					showError(R.string.error_no_wifi_connection);
				}
			}else{
				if(ftpServer != null)
					ftpServer.stop();

				runningView.setVisibility(View.GONE);
				stoppedView.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			// Any failure while starting or stopping is shown with the exception's message; the
			// toggle and views keep whatever state they had reached.
			FileHelper.showMessage(getContext(),e.getMessage());
		}
	}

	@Override
	public boolean canPaste(){
		return false;
	}

	@Override
	public String getCurrentPath(){
		// There is no browsed folder, so this tab has no current path and does not accept paste.
		return "";
	}

	@Override
	public FileCategory getCategory(){
		return null;
	}

	@Override
	public BrowseKind getBrowseKind(){
		return BrowseKind.FILE_SERVER;
	}

	@Override
	public void refreshList(){
	}

	@Override
	public int getTabId(){
		return tabId;
	}

	@Override
	public String getTitle(){
		return "PC File Transfer";
	}

	@Override
	public void goBack(){
		activity.selectPreviousTab();
	}

	@Override
	public void applySortOrder(){
	}

	@Override
	public void exitSelectionMode(){
	}

	@Override
	public void setTabId(int tabId){
		this.tabId=tabId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		//show options menu in action bar
		setHasOptionsMenu(true);

		activity=(MainActivity)getActivity();
		context=getContext();
	}

	@SuppressLint("RestrictedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		inflater.inflate(R.menu.menu_file_server,menu);
		super.onCreateOptionsMenu(menu,inflater);

		//show menu item icons
		if(menu instanceof MenuBuilder)
			((MenuBuilder)menu).setOptionalIconsVisible(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View serverView=inflater.inflate(R.layout.fragment_file_server,container,false);

		runningView=serverView.findViewById(R.id.view_service_started);
		stoppedView=serverView.findViewById(R.id.view_service_stopped);
		addressText=serverView.findViewById(R.id.ip_address);
		startToggle=serverView.findViewById(R.id.btn_start_service);
		startToggle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				toggleServer();
			}
		});
		return serverView;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// A server that is suspended, or not yet stopped, is stopped so that it does not outlive
		// the fragment.
		if(ftpServer != null && (ftpServer.isSuspended() || !ftpServer.isStopped()))
			ftpServer.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id=item.getItemId();
		if(id == R.id.settings){
			activity.openSettings();
		}else if(id == R.id.exit){
			activity.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
