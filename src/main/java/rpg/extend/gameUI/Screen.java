package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

// 显示接口
public interface Screen {
    // 逻辑
    public void update();

    // 绘制
    public void paint(Graphics g);

    // 激活
    public void enter();
}
