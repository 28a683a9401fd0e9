/*
 * Drives the site list and the site input form whose fields Main owns, moving between them through
 * mode. Add, Edit and Copy go through switchMode, which fills the input form from defaults or from
 * SiteStore's editSite and shows it; OK checks the fields, writes them into editSite, saves with
 * saveSite and rebuilds the list with refreshList. Selecting a site restarts the viewer, and Back
 * returns to it; both close the store before switching. Delete asks for confirmation, and Yes
 * removes the selected site when deleteSite succeeds, then refreshes the list.
 */
package tw.com.talsavan.mjpeg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class SiteEditForm extends Form implements CommandListener {
	/**
	 * 父Midlet
	 */
	private Main main = null;
	/**
	 * 目前的輸入模式
	 */
	private int mode = 1;
	/**
	 * 正在編輯的Row索引值
	 */
	private int editIndex = -1;

	/**
	 * 輸入模式:瀏覽
	 */
	private final static int EXECUTE = 1;
	/**
	 * 輸入模式:輸入新增資料
	 */
	private final static int INSERT = 2;
	/**
	 * 輸入模式:輸入編輯資料
	 */
	private final static int UPDATE = 3;
	/**
	 * 輸入模式:複製資料(先輸入)
	 */
	private final static int COPY = 4;

	/**
	 * 場站編輯畫面
	 * 
	 * @param main
	 */
	public SiteEditForm(Main main) {
		// 呼叫父建構方法
		super("");
		// 記錄參考
		this.main = main;
		// 設定標題
		super.setTitle(this.main.GetResString("MenuSiteList"));
	}

	/**
	 * 清除
	 */
	public final void close() {
		// 關閉
		this.main.getProviderSite().closeStore();
		// 清除
		this.main = null;
		// Closes the site store, then releases main and removes every item of this form.
		deleteAll();
	}

	/**
	 * 動作觸發
	 */
	public final void commandAction(Command c, Displayable d) {
		// The store is closed before the screen goes back to the viewer, as on the select path
		// below.
		if (c == this.main.cmdMainBack) { // 返回，回到影像播放
			this.main.getProviderSite().closeStore();
			this.main.switchDisplayable(null, this.main.getViewer());
			return;
		} else if (c == this.main.cmdMainCancel || c == this.main.cmdMainNo) {
			// 取消或是否等於取消
			// 設定到顯示模式
			switchMode(SiteEditForm.EXECUTE);
			// 離開編輯模式
			return;
		} else if ((c == this.main.cmdMainSelect || c == List.SELECT_COMMAND)
				&& this.main.getListSite().getSelectedIndex() >= 0) {
			// 選擇場站，連去瀏覽
			// 對照場站名稱
			System.out.println("Select Site = "
					+ this.main.getListSite().getString(
							this.main.getListSite().getSelectedIndex()));
			// 若找到場站名稱
			if (this.main.getProviderSite().findSiteByName(
					this.main.getProviderSite().siteNames[this.main
							.getListSite().getSelectedIndex()]) >= 0) {
				// 下達讀取指令
				this.main.getProviderSite().commitEditSite();
			}
			// 設定視覺客戶端
			this.main.getViewer().onSiteChanged();
			// 設定視覺客戶端加入資料
			this.main.getViewer().restart();
			// 關閉資料庫
			this.main.getProviderSite().closeStore();
			// 啟用視覺客戶端
			this.main.switchDisplayable(null, this.main.getViewer());
			// 回覆
			return;
		} else if (c == this.main.cmdMainOK) // 確定
		{
			// EXECUTE matches no case, so OK outside the input form saves nothing and just
			// returns.
			switch (mode) {
			case INSERT: // 目前為加入模式
			// For COPY the name field starts as the source name plus a _N suffix, but the check
			// runs on whatever name is typed, so an edited name that collides is rejected too.
			case COPY: // 目前為複製模式
				// 若有重複場站名
				if (this.main.getProviderSite().findSiteByName(
						this.main.tfldSiteName.getString()) >= 0) {
					// 顯示訊息
					this.main.ShowError(this.main
							.GetResString("SiteListMsgDuplicatedSite"), 0, null);
					// On a duplicate the input form stays open and editIndex keeps its value.
					return;
				}
				// 將編輯索引值設為-1
				// -1 代表新增
				editIndex = -1;
			// There is no break above, so INSERT and COPY continue here with editIndex -1 and
			// saveSite adds a row. UPDATE keeps the index found by Edit. The channel is
			// clamped to 1..16: "0" gives 1, "5" stays 5, "20" gives 16. Empty or non-numeric
			// channel or port text keeps the input form open with an error.
			case UPDATE: // 目前為編輯模式
				// 取得最多顯示畫面數量
				int channel;
				// Channel text is parsed as typed while port text is trimmed first, so " 5" fails
				// for the channel but passes for the port; the port is parsed again when editSite
				// is filled.
				try {
					channel = Integer.parseInt(this.main.tfldChannel
							.getString());
					Integer.parseInt(this.main.tfldPort.getString().trim());
				} catch (NumberFormatException e) {
					this.main.ShowError(this.main
							.GetResString("ViewerMsgNoInputData"), 0, null);
					return;
				}
				// 若小於1
				if (channel < 1)
					// 限制數量
					channel = 1;
				// 若大於16
				else if (channel > 16)
					// 限制數量
					channel = 16;
				// 取得資料提供端
				SiteStore store = this.main.getProviderSite();
				// 設定編輯場站基本資料
				store.editSite.setAll(this.main.tfldSiteName.getString()
						.trim(), this.main.tfldHost.getString().trim(),
						Integer.parseInt(this.main.tfldPort.getString().trim()),
						this.main.tfldAccount.getString(),
						this.main.tfldPassword.getString(),
						this.main.chgpImageSize.getSelectedIndex(),
						channel,
						this.main.chgpFitToScreen.getSelectedIndex() == 1,
						this.main.chgpShortcut.getSelectedIndex());
				// 取得使用索引值
				int resultIndex = -1;
				// 若索引值有效
				if ((resultIndex = this.main.getProviderSite().saveSite(
						store.editSite, editIndex)) > 0) {
					// 移除快捷鍵
					this.main.getProviderSite().clearShortcut(
							store.editSite.shortcut, resultIndex);
				}
				// 再次寫入資料
				store.editSite.setAll(this.main.tfldSiteName.getString()
						.trim(), this.main.tfldHost.getString().trim(),
						Integer.parseInt(this.main.tfldPort.getString().trim()),
						this.main.tfldAccount.getString(),
						this.main.tfldPassword.getString(),
						this.main.chgpImageSize.getSelectedIndex(),
						channel,
						this.main.chgpFitToScreen.getSelectedIndex() == 1,
						this.main.chgpShortcut.getSelectedIndex());
				// 重新整理
				refreshList(-1);
				// 切換到執行模式
				switchMode(SiteEditForm.EXECUTE);
				// editSite is filled a second time after saveSite and clearShortcut, so
				// refreshList, which reads editSite.name, reselects the saved site.
				break;
			}
			return;
		} else if (c == this.main.cmdMainYes) // 確認執行刪除
		{
			// 若刪除成功
			if (this.main.getProviderSite().deleteSite(
					this.main.getProviderSite().siteNames[this.main
							.listSite.getSelectedIndex()])) {
				// 刷新場站名單
				refreshList(this.main.getListSite().getSelectedIndex());
				// 切換到清單模式
				switchMode(SiteEditForm.EXECUTE);
				// 離開
				return;
			}
		} else if (c == this.main.cmdAdd) // 新增資料
		{
			// 切換到新增資料模式
			switchMode(SiteEditForm.INSERT);
			// 離開
			return;
		} else if (c == this.main.cmdEdit
				&& this.main.listSite.getSelectedIndex() >= 0) // 切換到編輯模式
		{
			// 查詢對照場站名稱
			if ((editIndex = this.main.getProviderSite().findSiteByName(
					this.main.getProviderSite().siteNames[this.main
							.listSite.getSelectedIndex()])) >= 0) {
				// 切換到編輯模式
				switchMode(SiteEditForm.UPDATE);
				// 離開
				return;
			}
		} else if (c == this.main.cmdDelete
				&& this.main.listSite.getSelectedIndex() >= 0) // 刪除確認
		{
			// 要求確認刪除
			this.main.ShowConfirm(this.main.GetResString("MsgConfirmDelete"),
					this);
			// 離開
			return;
		} else if (c == this.main.cmdCopy
				&& this.main.getListSite().getSelectedIndex() >= 0) // 複製
		{
			// 查詢對照場站名稱
			if ((editIndex = this.main.getProviderSite().findSiteByName(
					this.main.getProviderSite().siteNames[this.main
							.getListSite().getSelectedIndex()])) >= 0) {
				// 查詢名稱
				String siteName = this.main.getProviderSite().editSite.name;
				// 取得資料提供端目前場站名稱
				String oriSiteName = siteName;
				//進入迴圈判斷是否有重複場站
				for (int tmpCount = 1; tmpCount < 100; tmpCount++) {
					// 當資料未存在
					siteName = oriSiteName + "_" + tmpCount;
					// 若重覆索引值有效
					if (this.main.getProviderSite().findSiteByName(siteName) < 0
							&& this.main.getProviderSite()
									.loadSite(editIndex)) {
						// 取得資料提供端
						SiteStore store = this.main.getProviderSite();
						// 設定場站名稱
						store.editSite.name = siteName;
						// 切換到加入模式
						switchMode(SiteEditForm.COPY);
						// 離開
						return;
					}
				}
			}
		}
	}

	/**
	 * 切換模式
	 * 
	 * @param m
	 */
	private void switchMode(int m) {
		// 設定到目標模式
		mode = m;
		// 依據目前模式
		switch (mode) {
		// INSERT resets the form: empty text, port 80, channel 1 and the first choice of each
		// group, so an untouched port and channel pass the OK checks.
		case INSERT: // 目前為加入模式
			// 設定視覺客戶端
			main.getFormInput().setTitle(
					main.GetResString("SiteListTitleAddSiteData"));
			// 設定必填資料
			main.tfldSiteName.setString("");
			main.tfldHost.setString("");
			main.tfldPort.setString("80");
			main.tfldAccount.setString("");
			main.tfldPassword.setString("");
			main.chgpImageSize.setSelectedIndex(0, true);
			main.tfldChannel.setString("1");
			main.chgpFitToScreen.setSelectedIndex(0, true);
			main.chgpShortcut.setSelectedIndex(0, true);
			// 切換到輸入編輯畫面
			main.switchDisplayable(null, main.getFormInput());
			return;
		// Both modes show whatever editSite holds now: Edit arrives after findSiteByName found the
		// name, Copy after loadSite and a new suffixed name.
		case UPDATE: // 目前為編輯模式
		case COPY: // 目前為複製模式
			// 設定視覺客戶端
			if (mode == COPY)
				main.getFormInput().setTitle(
						main.GetResString("SiteListTitleCopySiteData"));
			else
				main.getFormInput().setTitle(
						main.GetResString("SiteListTitleEditSiteData"));
			// 設定必填資料
			main.tfldSiteName.setString(main.getProviderSite().editSite.name);
			main.tfldHost.setString(main.getProviderSite().editSite.host);
			// Port and channel are shown as text and parsed back to ints on OK.
			main.tfldPort.setString(String.valueOf(main.getProviderSite().editSite.port));
			main.tfldAccount.setString(main.getProviderSite().editSite.user);
			main.tfldPassword.setString(main.getProviderSite().editSite.password);
			main.chgpImageSize.setSelectedIndex(
					main.getProviderSite().editSite.imageSize, true);
			main.tfldChannel.setString(String.valueOf(main.getProviderSite().editSite.channel));
			// true maps to choice 1 and false to 0, matching the getSelectedIndex() == 1 test on
			// OK.
			main.chgpFitToScreen.setSelectedIndex(
					main.getProviderSite().editSite.fitToScreen ? 1 : 0, true);
			// The stored shortcut is used directly as the choice index, the same value OK saves.
			main.chgpShortcut.setSelectedIndex(main.getProviderSite().editSite.shortcut, true);
			// 切換到輸入編輯畫面
			main.switchDisplayable(null, main.getFormInput());
			return;
		// Any other mode, EXECUTE included, returns to the site list.
		default: // 瀏覽模式
			// 聚焦與顯示
			main.switchDisplayable(null, main.getListSite());
			return;
		}
	}

	/**
	 * 刷新場站清單
	 * 
	 * @param selIndex
	 */
	public final void refreshList(int selIndex) {
		// 查詢目前選擇場站名稱
		String selectSiteName = main.getProviderSite().editSite.name
				.trim();
		// 讀取場站資料
		main.getProviderSite().loadSiteLists();
		// 清空場站名單
		main.getListSite().deleteAll();
		// 若場站Model為null
		if (main.getProviderSite().siteNames == null)
			return;
		// 檢查場站數量
		if (main.getProviderSite().siteNames.length > 0) {
			// 逐一加入場站名稱
			for (int i = 0; i < main.getProviderSite().siteNames.length; i++) {
				// A shortcut below 1 shows the bare name; otherwise the SiteListFldShortcut text
				// and the number follow, e.g. "Home , <text>: 3". A row whose trimmed name equals
				// editSite's name, read before reloading, gets selected and cancels selIndex; else
				// selIndex is used, clamped to the last row: deleting row 4 of 5 turns 4 into 3. A
				// null name array leaves the list empty.
				main.getListSite().append(
						(main.getProviderSite().siteShortcuts[i] < 1) ?
								main.getProviderSite().siteNames[i]
							: main.getProviderSite().siteNames[i] + " , " +
									main.GetResString("SiteListFldShortcut") + ": " +
									main.getProviderSite().siteShortcuts[i], null);
				// 若檢查到目前選擇場站名稱
				if (main.getProviderSite().siteNames[i].trim()
						.compareTo(selectSiteName) == 0) {
					// 定位到檢查到場站
					main.getListSite().setSelectedIndex(i, true);
					// 設定選擇索引值為-1
					selIndex = -1;
				}
			}
			// 若索引值有效
			if (selIndex >= 0) {
				// 取得最大索引值
				int maxIndex = main.getProviderSite().siteNames.length - 1;
				// 若設定索引值越界
				if (selIndex > maxIndex)
					// 設定選擇索引值為最大索引值
					selIndex = maxIndex;
				// 定位到選擇索引值
				main.getListSite().setSelectedIndex(selIndex, true);
			}
		}
	}
}
