import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 卖出物品菜单
 */
public final class SellHandler implements MenuScreen{

	//此菜单中空着
	public final byte handleMessages(Vector messages){
		return 0;
	}
	
	//服务端命令前缀
	public String sellPrefix;
	//列表中物品的ID和待卖出数量
	public int [] sellIds, sellCounts;
	//已选择物品的种类数目 
	public int selectedKinds = 0;
	//已构建的物品列表
	private Menu itemList;
	//向服务端发送的命令
	public String sellPayload;
	//菜单关键字
	public String menuKey;
	
	/**
	 * 处理本菜单内的命令
	 * @return 0为不处理
	 */
	public final byte handleCommand(String cmd){
		if(cmd.startsWith("sellsure")){
			AppContext.send(sellPayload);
			AppContext.screenManager.pendingMenu = null;
			return 1;
		}else if(cmd.startsWith("sellback")){
			if(!AppContext.screenManager.screens.contains(itemList))
				AppContext.screenManager.screens.addElement(itemList);
			return 1;
		}else if(cmd.startsWith("sells ")){
			if(cmd.equals("sells ?")){
				AppContext.screenManager.screens.removeElement(itemList);
				AppContext.screenManager.pendingMenu = null;
				return 1;
			}
			char type = cmd.charAt(cmd.length() - 1);
			int id = Integer.parseInt(cmd.substring(6, cmd.lastIndexOf(' ')));
			if(type == 'a'){
				if(selectedKinds >= 40){
					if(!AppContext.screenManager.screens.contains(itemList))
						AppContext.screenManager.screens.addElement(itemList);
					AppContext.messages.addElement("<pmg>" + "一次不能选择40种以上的物品。");
					return 1;
				}
				setSellCount(id, -1);
			}else if(type == 'n'){
				if(selectedKinds >= 40){
					if(!AppContext.screenManager.screens.contains(itemList))
						AppContext.screenManager.screens.addElement(itemList);
					AppContext.messages.addElement("<pmg>" + "一次不能选择40种以上的物品。");
					return 1;
				}
				AppContext.messages.addElement("<input(num)(x:\u001bselln " + id + " )>" + "请输入数量：");
			}else if(type == 'x'){
				setSellCount(id, 0);
			}else if(type == 'o'){
				confirmSell();
			}
			return 1;
		}else if (cmd.startsWith("selln ")) {
			int pos = cmd.lastIndexOf(' ');
			int id = Integer.parseInt(cmd.substring(6, pos));
			int count = 0;
			if (pos < cmd.length() - 1) {
				count = Integer.parseInt(cmd.substring(pos + 1));
			}
			setSellCount(id, count);
			return 1;
		}else if(cmd.startsWith("sell")){
			return 1;
		}
		return 0;
	}
	
	
	/**
	 * 解析菜单
	 * @param text 输入的菜单
	 */
	public final void parseMenu(String text){
		int headerEnd = text.indexOf(">");
		for (int at = 5; at > 0 && at < headerEnd; at = text.indexOf(')', at) + 1) {
			if (text.startsWith("(x:", at)){
				sellPrefix = text.substring(at + 3, text.indexOf(')', at));
			}
		}
		
		text = "<menu(x:\u001bsells )" + menuKey
		+ "(c:[ a]卖出全部|[ n]卖出若干|[ x]取消卖出|[ o]结束选择)>"
		+ text.substring(headerEnd + 1);
		itemList = AppContext.screenManager.createMenu(text, true);
		
		//刷新物品列表
		int count = itemList.items.size() - itemList.headerCount;
		sellIds = new int[count];
		sellCounts = new int[count];
		MenuItem item;
		for(int i = 0; i < count; i++){
			item = (MenuItem)itemList.items.elementAt(itemList.headerCount + i);
			int labelStart = item.code.indexOf('.') + 1;
			item.code = item.code.substring(0, labelStart) + "\t\u000194\t"
			+ item.code.substring(labelStart) + (char)24 + 'z';
			item.width += 16;
			sellIds[i] = Integer.parseInt(item.text);
		}
		
		//如果服务器未指定命令，则使用缺省
		if (sellPrefix == null) sellPrefix = "sell ";
	}
	

	/**
	 * 设置某种物品要卖出或不卖出
	 * @param id 物品ID
	 * @param count 数量,0为不卖出,负数为全部卖出
	 */
	private void setSellCount(int id, int count) {
		for (int i = 0; i < sellIds.length; i++) {
			if (id == sellIds[i]) {
				if (sellCounts[i] != 0 && count == 0)
					selectedKinds--;
				else if (sellCounts[i] == 0 && count != 0)
					selectedKinds++;
				sellCounts[i] = count;
				MenuItem item = (MenuItem) itemList.items.elementAt(itemList.headerCount + i);
				StringBuffer sb = new StringBuffer(item.code);
				int pos = item.code.indexOf('.') + 3;
				sb.setCharAt(pos, count == 0 ? '9' : '3');
				item.code = sb.toString();
				break;
			}
		}
		if (!AppContext.screenManager.screens.contains(itemList))
			AppContext.screenManager.screens.addElement(itemList);
	}

	
	/**
	 * 最终确认要卖出的物品列表
	 */
	private void confirmSell() {
		StringBuffer tip = new StringBuffer();
		tip.append("<pmg" + "(c:[\u001bsellsure]{ok}确定").append("|[\u001bsellback]{del}返回)>")
				.append("您要卖出以下物品:").append((char) 26);
		
		StringBuffer sb = new StringBuffer(sellPrefix);
		boolean hasSelected = false;
		
		for (int i = 0; i < sellIds.length; i++) {
			if (sellCounts[i] == 0){
				continue;
			}
			MenuItem item = (MenuItem) itemList.items.elementAt(itemList.headerCount + i);
			int pos = item.code.indexOf(24);
			if (pos > 0) {
				tip.append(item.code.substring(0, pos));
			} else {
				tip.append(item.code);
			}
			tip.append(" ");
			if(sellCounts[i] < 0){
				tip.append("全部");
			}else{
				tip.append(sellCounts[i]);
			}
			tip.append((char) 26);
			sb.append(sellIds[i]);
			sb.append(",");
			sb.append(sellCounts[i]);
			sb.append(";");
			hasSelected = true;
		}
		
		if (!hasSelected) {
			tip.delete(0, tip.length());
			tip.append("<pmg" + "(c:[\u001bsellback]{ok}确定|[\u001bsellback]{del}返回)>").append("您选择物品的数量为0,请重新选择");
		}
		AppContext.messages.addElement(tip.toString());
		if (hasSelected) sb.deleteCharAt(sb.length() - 1);
		sellPayload = sb.toString();
	}
	
	
	public final int handleKey(int key){return key;}
	public final int [] handlePointer(int [] point){return null;}
	public final void paint(Graphics g) {}
}
