package tw.com.talsavan.mjpeg;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Background job that writes the bytes to a file URL and reports the outcome through main.
 */
public final class FileSaver implements Runnable {
	/**
	 * 檔案位置
	 */
	private String path = null;
	/**
	 * 檔案資料
	 */
	private byte[] data = null;
	/**
	 * 檔案資料起點
	 */
	private int dataOffset = 0;
	/**
	 * 檔案資料長度
	 */
	private int dataLength = 0;
	/**
	 * 父Midlet
	 */
	private Main main = null;

	/**
	 * 儲存檔案
	 * 
	 * @param path
	 * @param data
	 * @param offset
	 * @param length
	 */
	public FileSaver(Main main, String path, byte[] data, int offset, int length) {
		// 記錄參考
		this.main = main;
		// 記錄檔案位置
		this.path = path;
		// 記錄資料內容
		this.data = data;
		dataOffset = offset;
		// 記錄資料長度
		dataLength = length;
	}

	/**
	 * 開始儲存
	 */
	public final void run() {
		// 建立/開啟檔案
		FileConnection f = null;
		// 建立檔案輸出流
		OutputStream fos = null;
		// 記錄檔案是否建立成功
		boolean fileCreated = false;
		// 嘗試建立/開啟檔案
		try {
			// 顯示檔案路徑
			System.out.println("WriteFile:" + path);
			// 開啟/建立檔案
			f = (FileConnection) Connector.open(path);
			// 檢查檔案是否存在
			if (!f.exists()) {
				// 若不存在，建立檔案
				f.create();
				// 建立檔案流
				fos = f.openOutputStream();
				// 寫入資料
				fos.write(data, dataOffset, dataLength);
				// 標記檔案已建立成功
				fileCreated = true;
			}
			// 關閉檔案連接
			f.close();
			// Clearing f keeps finally from closing the connection a second time.
			f = null;
		} catch (IOException e) {
			// 顯示訊息
			e.printStackTrace();
		} finally {
			// 關閉檔案連接
			if (f != null)
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			// 關閉流
			if (fos != null)
				try {
					// The file counts as saved only when it did not exist before. An existing file
					// is never written and a failure message is shown.
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		// 清除資料
		data = null;
		// 若父程式有效
		if (main != null) {
			// 若檔案建立成功
			if (fileCreated)
				// 顯示成功訊息
				main.ShowInfo(main.GetResString("FileSaveSuccess"), 0, null);
			else
				// 顯示失敗訊息
				main.ShowError(main.GetResString("FileSaveFail"), 0, null);
		}
	}
}
