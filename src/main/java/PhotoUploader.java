/*
 * Runs a photo-upload flow on a mobile device: it shows a live camera preview, takes a 160x120 PNG
 * snapshot, asks for a name, lets the user pick one of two networks, and POSTs a packed binary
 * body. The screens chain through commandAction, which branches on command labels and on the state
 * byte that each show method sets. The form field is replaced by each screen, so only commands
 * from the current form are handled. The send runs on its own thread via run, and the packed
 * payload is kept for a retry after a failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * 采集照片并上传
 */
public final class PhotoUploader implements CommandListener, Runnable {
	
	//状态:拍照
	private static final byte PHOTO = 0;
	//状态:命名
	private static final byte NAMING = 1;
	//状态:选择网络,发送
	private static final byte SENDING = 2;
	
	public Form form;
	public TextField textField;
	public ChoiceGroup choiceGroup;
	
	public Player player;
	public VideoControl videoControl = null;
	public byte [] snapshot;
	public String photoName;
	/**
	 * Holds PHOTO, NAMING or SENDING; "返回" uses it to tell the network screen apart from the
	 * camera or name screens.
	 */
	public byte state;
	
	public int networkIndex;
	/**
	 * Stays null until prepareData succeeds. Once set, it is reused by later sends, so a retry
	 * does not pack the data again.
	 */
	public byte [] payload;
	

	/**
	 * 调用拍照功能
	 */
	public final void startCamera() {
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			
			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl != null) {
				form = new Form("拍照");
				Item item = (Item) videoControl.initDisplayMode(
						VideoControl.USE_GUI_PRIMITIVE, null);
				item.setLayout(Item.LAYOUT_CENTER);
				form.append(item);
				form.addCommand(new Command("拍照", Command.OK, 1));
				form.addCommand(new Command("返回", Command.BACK, 1));
				form.setCommandListener(this);
				AppContext.setScreen(form);
				player.start();
			}
			videoControl.setVisible(true);
		} catch (Exception e) {
			if (player != null) player.close();
			AppContext.setScreen(AppContext.canvas);
			AppContext.messages.addElement("<pmg>" + "调用照像功能失败");
		}
		// The state is set even when the camera failed to start.
		state = PHOTO;
	}
	
	
	/**
	 * 按键响应
	 */
	public final void commandAction(Command cmd, Displayable screen) {
		// Each show method replaces form, so commands from an older screen are dropped here.
		if (screen != form) return;
		
		if("返回".equals(cmd.getLabel())){
			//选取网络时点"返回"回到命名
			//其他情况点"返回"退出照片上传
			if(state == SENDING){
				showNameForm("请为照片命名(4~16字)", photoName);
			}else{
				 player.close();
				 AppContext.setScreen(AppContext.canvas);
				 AppContext.busyTicks = -1;
			}
		}else if("拍照".equals(cmd.getLabel())){
			try {
				snapshot = videoControl.getSnapshot("encoding=png&width=160&height=120");
				showNameForm("请为照片命名(4~16字)", photoName);
			} catch (MediaException e) {
				player.close();
				AppContext.setScreen(AppContext.canvas);
				AppContext.messages.addElement("<pmg>" + "对不起，拍照失败");
			}
		}else if("确定".equals(cmd.getLabel())){
			photoName = textField.getString();
			// Only the minimum is checked here; the TextField's 16-character limit caps the
			// length.
			if(photoName.length() < 4){
				showNameForm("您输入的名字太短了(4~16字)！！！", photoName);
				return;
			}
			
			showNetworkForm("请选择网络连接", 0, false);
		}else if("发送".equals(cmd.getLabel())){
			networkIndex = choiceGroup.getSelectedIndex();
			// The camera is released before the send starts. After this point the flow continues
			// only through the network form or the canvas.
			player.close();
			// The payload is packed only once. After a failed send, pressing "发送" again reuses the
			// same bytes and only the network choice changes.
			if(payload == null){
				prepareData();
			}
			AppContext.setScreen(AppContext.canvas);
			if(payload != null){
				// The busy counter is raised while the upload thread runs. Every exit path of the
				// flow sets it back to -1.
				AppContext.busyTicks = 60;
				new Thread(this).start();
			}else{
				AppContext.busyTicks = -1;
				AppContext.messages.addElement("<pmg>" + "准备数据出现错误");
			}
		}else if("放弃".equals(cmd.getLabel())){
			AppContext.busyTicks = -1;
			AppContext.setScreen(AppContext.canvas);
		}
	}
	
	
	/**
	 * 为拍摄的照片命名
	 * @param title 标题
	 * @param name 预置的名字
	 */
	private void showNameForm(String title, String name){
		form = new Form("");
		textField = new TextField(title, "", 16, TextField.ANY);
		if(name != null) textField.setString(name);
		form.append(textField);
		form.addCommand(new Command("确定", Command.OK, 1));
		form.addCommand(new Command("返回", Command.BACK, 1));
		form.setCommandListener(this);
		AppContext.setScreen(form);
		
		state = NAMING;
	}
	
	
	/**
	 * 选择网络发送
	 * @param title 标题
	 * @param index 预置的网络索引
	 * @param cancel 是否显示"放弃"而不是"返回"
	 */
	private void showNetworkForm(String title, int index, boolean cancel){
		form = new Form("");
		
		String [] networks = {"网络A", "网络B"};
		choiceGroup = new ChoiceGroup(title, ChoiceGroup.EXCLUSIVE, networks, null);
		// Each of the two options is set explicitly, so the previously chosen network is
		// pre-selected when the form is shown again after a failure.
		choiceGroup.setSelectedIndex(0, index == 0);
		choiceGroup.setSelectedIndex(1, index == 1);
		form.append(choiceGroup);
		form.addCommand(new Command("发送", Command.OK, 1));
		// After a failed send the back command becomes "放弃", which leaves the flow. A plain "返回"
		// would instead go back to naming.
		if(cancel){
			form.addCommand(new Command("放弃", Command.BACK, 1));
		}else{
			form.addCommand(new Command("返回", Command.BACK, 1));
		}
		form.setCommandListener(this);
		AppContext.setScreen(form);
		
		state = SENDING;
	}
	
	
	/**
	 * 发送照片到服务器
	 */
	public final void run(){
		String address = AppContext.getProperty("photo");
		int pathStart = address.indexOf("/", 8);
		String host;
		if(pathStart > 0) host = address.substring(7, pathStart);
		else host = address.substring(7);
		//网络A经代理访问,原主机名放在X-Online-Host中
		String proxyAddress = "http://" + AppContext.getProperty("proxy") + "/" + (pathStart > 0 ? address.substring(pathStart) : "");
		
		HttpConnection connection = null;
		OutputStream out = null;
		AppContext.busyTicks = 60;
		try{
			if(networkIndex == 0){
				// For network A the request is opened on the proxy address. The real host travels
				// in a header rather than in the URL.
				connection = (HttpConnection)Connector.open(proxyAddress, Connector.READ_WRITE, true);
				connection.setRequestProperty("X-Online-Host", host);
			}else{
				connection = (HttpConnection)Connector.open(address, Connector.READ_WRITE, true);
			}
			setRequestHeaders(connection);
			connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
			out = connection.openOutputStream();
			out.write(payload);
			out.close();
			
			int response = connection.getResponseCode();
			// Only 2xx responses count as success. Any other code, or any exception, brings back
			// the network form so the user can retry.
			if(response >= 200 && response < 300){
				AppContext.setScreen(AppContext.canvas);
				AppContext.busyTicks = -1;
				AppContext.messages.addElement("<pmg>" + "照片发送成功");
			}else{
				showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
			}
		}catch(Exception e){
			e.printStackTrace();
			showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
		}finally{
			// Both resources are closed quietly, so a close that fails, or that repeats the
			// earlier out.close(), is ignored.
			try{ if(out != null) out.close();}catch(Exception ex){}
			try{ if(connection != null) connection.close();}catch(Exception ex){}
		}
	}
	
	
	/**
	 * 打包照片和账户信息到二进制数组
	 */
	private void prepareData(){
		String usr = AppContext.getProperty("usr");
		String pwd = AppContext.getProperty("pwd");
		// A missing user name or password leaves payload null. The "发送" handler then reports the
		// error instead of starting a thread.
		if(usr == null || pwd == null){
			payload = null;
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			baos.write(usr.getBytes("UTF-8"));
			// Layout: user bytes, byte 29, password bytes, byte 26, name bytes, byte 0, then a
			// two-byte length and the PNG. All strings are encoded in UTF-8.
			baos.write(29);
			baos.write(pwd.getBytes("UTF-8"));
			baos.write(26);
			baos.write(photoName.getBytes("UTF-8"));
			baos.write(0);
			// The length is written low byte first. For example, 4660 (0x1234) becomes 0x34 then
			// 0x12. Only the low 16 bits are kept.
			baos.write(snapshot.length & 0xff);
			baos.write((snapshot.length >> 8) & 0xff);
			baos.write(snapshot);
			payload = baos.toByteArray();
			// The packed bytes are handed to AppContext before the send is attempted.
			AppContext.saveData(payload);
		}catch(Exception ex){
			payload = null;
		}
	}
	
	
	/**
	 * 设置头信息
	 */
	private static void setRequestHeaders(HttpConnection connection) throws IOException {
	      // The body is sent as raw bytes in a POST. The connection is asked to close after the
	      // reply.
	      connection.setRequestMethod(HttpConnection.POST);
	      connection.setRequestProperty("Connection", "close");
	      connection.setRequestProperty("Pragma", "no-cache");
	      connection.setRequestProperty("Content-Type", "application/octet-stream");
	      connection.setRequestProperty("accept", "text/plain");
	}
}
