package tw.com.talsavan.mjpeg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Row i stands for getSupportedIds()[i], so supported names and ids must be in the same order.
 * selectCulture leaves the selection unchanged when no id matches. Selecting a row switches
 * language right away, and Cancel returns to the viewer.
 */
public final class LanguageList extends List implements CommandListener
{
	/**
	 * 父Midlet
	 */
	private Main main = null;
	
	/**
	 * 語言種類
	 * @param main
	 * @param s
	 */
	public LanguageList(Main main, String s)
	{
		//呼叫父方法
		super(s, List.IMPLICIT);
		//記錄父程序
		this.main = main;
		//設定動作屬性
		setCommandListener(this);
		//取得語言區域描述清單
		String[] names = this.main.getCultureInfo().getSupportedNames();
		//將語言區域描述清單附加到列表中
		for (int i = 0; i < names.length; i++)
			append(names[i], null);
	}
	
	/**
	 * 關閉語言區域清單
	 */
	public final void close()
	{
		//將訊息清空
		deleteAll();
		//清空父程序
		main = null;
	}
	
	/**
	 * 依據語言區域識別碼設定選取項目
	 * @param cultureId 語言區域識別碼
	 */
	public final void selectCulture(int cultureId)
	{
		//取得語言區域識別碼陣列
		int[] cultures = main.getCultureInfo().getSupportedIds();
		//進行迴圈檢查語言區域序列
		for (int i=0; i < cultures.length; i++)
		{
				//若識別碼吻合
				if (cultureId == cultures[i])
					//設定選取索引值
					setSelectedIndex(i, true);
		}
	}
	
	/**
	 * 選取動作事件
	 * @param c 命令按鈕
	 * @param d 可顯示元件
	 */
	public final void commandAction(Command c, Displayable d)
	{
		//若為確定或選取按鈕
		if (c == main.cmdMainSelect || c == List.SELECT_COMMAND)
			//立即切換相對應的語言
			main.ChangeLanguage(main.getCultureInfo().getSupportedIds()[getSelectedIndex()]);
		//若為取消按鈕
		else if (c == main.cmdMainCancel)
			//直接切換到視訊畫面
			main.switchDisplayable(null, main.getViewer());
	}
}
