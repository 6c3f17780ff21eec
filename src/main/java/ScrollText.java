/*
 * Moves and draws one line of text, or a string drawn by the canvas's number images, one frame at
 * a time. drawStep either plays a row of animTable, one (x, y) pair per call, or eases toward
 * targetX and targetY every frameInterval ticks, and it returns true when the motion ends.
 * computeWidth must run before drawing plain text, since textWidth sets the clip width.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 可滚动的文字
 */
public final class ScrollText{

	//移动的目标位置
	public int targetX, targetY;
	//步数
	public int stepCount;
	//当前位置
	public int posX, posY;
	//文字
	public String text;
	//行宽
	public int textWidth;
	//移动的速度，每多少帧移动一次
	public int frameInterval = 1;
	//是否为向右移动的特效
	public boolean reversed;
	//大于0时文字向目标位置移动
	public int moving = 0;
	/*
	 * 动画表。每两个数描述一步:X坐标增量，Y坐标增量。
	 * Y坐标按增量向上移动,X坐标按reversed决定方向
	 */
	public static byte [][] animTable = {
		{3,9, 3,-9, 3,6, 3,-6, 3,3, 3,-3, 3,1, 3,-1, 3,-2, 3,-3},
		
		{3,12, 3,9, 3,6, 3,3, 3,0, 3,-3, 3,-6, 3,-9, 3,-12, 3,-15},
		
		{6,6, 5,4, 3,4, 3,1, 3,0, 3,-1, 2,-3, 2,-4, 1,-6, 1,-8},
		
		{2,3, 2,-3, 2,2, 2,-2, 2,1, 2,-1, 2,0, 2,0},
	};
	
	//当前所用的动画效果.-1为无效果
	public byte animIndex = -1;
	//图像名,每个字符宽7点
	public String imageName;
	public byte imageIndex;
	
	
	/**
	 * 绘制移动文字
	 * @param g 画笔
	 * @return 动画否已结束
	 */
	public final boolean drawStep(Graphics g, int gameTicks){
		// In table mode each call uses one pair. The x step is added when reversed and subtracted
		// otherwise, and the y step is subtracted, so a positive value moves the text up.
		if(animIndex >= 0){
			if(reversed){
				posX += animTable[animIndex][stepCount * 2];
			}else{
				posX -= animTable[animIndex][stepCount * 2];
			}
			posY -= animTable[animIndex][stepCount * 2 + 1];
			stepCount++;
		}
		
		if(imageName != null){
			AppContext.canvas.drawNumber(g, posX, posY, imageName, imageIndex, -1);
		}else{
			// The clip is textWidth wide and 30 pixels high. A black copy is drawn one pixel down
			// and right, then the white text on top, which gives a shadow.
			g.setClip(posX, posY, textWidth, 30);
			g.setColor(0);
			g.drawString(text, posX + 1, posY + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString(text, posX, posY, Graphics.LEFT | Graphics.TOP);
		}
		
		if(animIndex >= 0){
			// The animation ends when every pair has been used. Row 3 has 8 pairs, so it finishes
			// on the 8th call.
			if (stepCount * 2 >= animTable[animIndex].length)
				return true;
			else
				return false;
		}else{
			if(gameTicks % frameInterval == 0){
				if(moving > 0){
					int xd = Math.abs(targetX - posX);
					int yd = Math.abs(targetY - posY);
					// If stepCount is larger than both distances, it is cut to the larger distance
					// (at least 1), so each step moves at least one pixel. Example: from x 0 to 10
					// with stepCount 20, it becomes 10 and x moves 1 per step.
					if(stepCount > xd && stepCount > yd) stepCount = Math.max(xd > yd ? xd : yd, 1);
					if (stepCount > 0){
						posX += (targetX - posX) / stepCount;
						posY += (targetY - posY) / stepCount;
					}
				}
				// The counter also drops when not moving, so it works as a plain countdown in that
				// case.
				stepCount--;
			}
			if(stepCount == 0)
				return true;
			else
				return false;
		}
	}
	
	
	/**
	 * 设置行宽
	 * @return 行宽
	 */
	public final int computeWidth() {
		if (imageName != null) {
			// Image characters are a fixed 7 pixels wide.
			textWidth = 7 * imageName.length();
		} else {
			textWidth = AppContext.font.stringWidth(text);
		}
		return textWidth;
	}
}
