/*
 * Parses properties-style text from a classpath resource into this Hashtable. loadFromResource
 * opens the resource and reads it either as raw bytes, each mapped to the char of the same value,
 * or through a Reader in the given encoding; both routes hand parseLines an InputBuffer.
 * parseLines builds each logical line in the buffer's tempChars, splits off the key, unescapes the
 * key and the value, and put()s them. Read or format errors are printed and end the load, keeping
 * the entries stored so far.
 */
package tw.com.talsavan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class ResourceProperties extends Hashtable {
	/**
	 * Fallback table that getProperty consults; neither constructor assigns it, so it starts as
	 * null.
	 */
	private ResourceProperties defaults = null;
	
	public ResourceProperties()
	{
		this(null);
	}
	
	// 私用建構方法
	private ResourceProperties(ResourceProperties dp) {
	}

	/**
	 * 讀取檔案至資源集合
	 * 
	 * @param inputStream
	 */
	private synchronized void loadFromStream(InputStream inputStream) {
		// 嘗試讀取
		try {
			// 解析資料
			parseLines(new InputBuffer(this, inputStream));
			return;
		} catch (IOException exception) {
			// 錯誤資訊
			// Errors are printed and swallowed. Entries stored before the failure stay in the
			// table.
			exception.printStackTrace();
		} catch (Exception exception) {
			// 錯誤資訊
			exception.printStackTrace();
		}
	}

	/**
	 * 依據編碼模式讀取檔案
	 * 
	 * @param inputStream
	 * @param encoding
	 */
	private synchronized void loadFromStreamEncoded(InputStream inputStream,
			String encoding) {
		// 宣告讀取單元
		InputStreamReader reader = null;
		// 嘗試讀取
		try {
			// 依據編碼方式初始化讀取單元
			reader = new InputStreamReader(inputStream, encoding);
			// 解析讀取內容
			parseLines(new InputBuffer(this, reader));
		} catch (IOException exception) {
			// 錯誤資訊
			exception.printStackTrace();
		} catch (Exception exception) {
			// 錯誤資訊
			exception.printStackTrace();
		}
		// 若讀取器有效
		if (reader != null)
			// 嘗試關閉
			try {
				reader.close();
			} catch (Exception ioexcep) {
				ioexcep.printStackTrace();
			}
	}

	/**
	 * 讀取資源檔
	 * 
	 * @param filePath
	 * @param encode
	 */
	public final synchronized void loadFromResource(String filePath, String encode) {
		// 宣告輸入流
		InputStream inputStream = null;
		// 嘗試讀取資源檔
		try {
			// Class.getResourceAsStream resolves a path without a leading slash against this
			// class's package and returns null when nothing is found, which skips both loading and
			// closing.
			inputStream = getClass().getResourceAsStream(filePath);
		} catch (Exception ioexcep) {
			ioexcep.printStackTrace();
		}
		// 若檔案流有效
		if (inputStream != null) {
			// 若編碼為空白
			if (encode == null || encode.length() == 0)
				// 直接讀取
				loadFromStream(inputStream);
			else
				// 依據編碼讀取
				loadFromStreamEncoded(inputStream, encode);
		}
		// 若檔案流有效
		if (inputStream != null)
			// 嘗試關閉檔案流
			try {
				inputStream.close();
			} catch (Exception ioexcep) {
				ioexcep.printStackTrace();
			}
	}

	/**
	 * 解析Byte資料
	 * 
	 * @param inBuf
	 */
	private void parseLines(InputBuffer inBuf) throws IOException {
		// 建立unicode單元暫存緩衝
		char[] convtBuf = new char[1024];
		// 逐行解析直到檔案結束
		do {
			// 宣告變數
			char c2;
			// len counts chars gathered in tempChars; isNewLine marks that the next kept char
			// opens the line; appendedLineBegin marks the start of a continuation line;
			// precedingBackslash tracks an odd backslash run; skipLF drops the LF of a CRLF after
			// a continuation.
			int len = 0;
			boolean skipWhiteSpace = true;
			boolean isCommentLine = false;
			boolean isNewLine = true;
			boolean appendedLineBegin = false;
			boolean precedingBackslash = false;
			boolean skipLF = false;
			// 執行直到讀取完一行
			while (true) {
				// 檢查讀取位置查是否需要讀取新的資料
				if (inBuf.bufferEnd >= inBuf.bufferStart) {
					// 若為字元方式讀取
					if (inBuf.inputStream == null)
						inBuf.bufferStart = inBuf.reader
								.read(inBuf.charBuffer);
					else
						inBuf.bufferStart = inBuf.inputStream
								.read(inBuf.byteBuffer);
					// 索引值歸零
					inBuf.bufferEnd = 0;
					// 若檢查到讀取長度<=0，代表無資料
					if (inBuf.bufferStart <= 0) {
						// bufferStart holds the count from the last read and bufferEnd the next
						// index, so equal values mean the chunk is spent. At end of input an empty
						// or comment line becomes -1 to stop the outer loop, but a last line with
						// no line break is still stored.
						if (len == 0 || isCommentLine)
							len = -1;
						break;
					}
				}
				// 若為位元組模式
				if (inBuf.inputStream != null)
					// 將位元組轉換為單元碼
					c2 = (char) (0xff & inBuf.byteBuffer[inBuf.bufferEnd++]);
				// 若為單元模式
				else
					// 直接讀取單元碼
					c2 = inBuf.charBuffer[inBuf.bufferEnd++];
				// 若要略過緊接在返回符號後的換行符號
				if (skipLF) {
					skipLF = false;
					// 若為換行符號則略過
					if (c2 == '\n')
						continue;
				}
				// 若為略過起始空白模式
				if (skipWhiteSpace) {
					// 檢查目前符號
					// 略過以下符號
					// 1.空白
					// 2.製表符號
					// 3.分頁符號
					// 4.非接續行時的換行或返回符號
					// 其餘符號則關閉略過起始空白模式與接續行模式
					if (c2 != ' ' && c2 != '\t' && c2 != '\f'
							&& (appendedLineBegin || (c2 != '\r' && c2 != '\n'))) {
						// At a fresh line a CR or LF is skipped like a blank, so blank lines
						// vanish; after a continuation it is kept and ends the logical line.
						skipWhiteSpace = false;
						appendedLineBegin = false;
					} else {
						continue;
					}
				}
				// 若是新的行模式
				if (isNewLine) {
					// 關閉新的行模式
					isNewLine = false;
					// 若檢查到註解符號，以下二者返回一
					// 開啟註解列模式與重新執行
					if (c2 == '#' || c2 == '!') {
						// 啟用註解列模式
						isCommentLine = true;
						// Only the first non-blank char can open a comment; the rest is still
						// gathered and then discarded at the line break.
						continue;
					}
				}
				// 若是一般模式
				if (c2 != '\n' && c2 != '\r') {
					// 將符號寫入行暫存
					inBuf.tempChars[len++] = c2;
					// 若超出暫存上限
					if (len == inBuf.tempChars.length) {
						// 計算擴充後的暫存數量
						int indexedNewCount = inBuf.tempChars.length << 1;
						// 若超過上限
						if (indexedNewCount < 0) {
							// Doubling can overflow to a negative size, so the capacity is capped.
							indexedNewCount = Integer.MAX_VALUE;
						}
						// 建立暫存
						char temp[] = new char[indexedNewCount];
						// 將舊的資料拷貝
						System.arraycopy(inBuf.tempChars, 0, temp, 0, inBuf.tempChars.length);
						// 更換暫存
						inBuf.tempChars = temp;
					}
					// 若檢查到跳脫符號
					if (c2 == '\\') {
						// 開啟或關閉跳脫符號
						precedingBackslash = !precedingBackslash;
					} else {
						// Backslashes cancel in pairs: "a\\" ends with precedingBackslash false,
						// so only an odd run at the line end continues the line.
						precedingBackslash = false;
					}
					continue;
				}
				// 若為註解列或空白列
				if (isCommentLine || len == 0) {
					// 關閉註解層
					isCommentLine = false;
					// 啟用新的列模式
					isNewLine = true;
					// A comment line, or a break with nothing gathered, resets the state and keeps
					// reading, so neither reaches the key/value split.
					skipWhiteSpace = true;
					// 將暫存歸零
					len = 0;
					continue;
				}
				// 若需要讀取新的資料
				if (inBuf.bufferEnd >= inBuf.bufferStart) {
					// 若為字元方式讀取
					if (inBuf.inputStream == null)
						inBuf.bufferStart = inBuf.reader
								.read(inBuf.charBuffer);
					else
						inBuf.bufferStart = inBuf.inputStream
								.read(inBuf.byteBuffer);
					// 索引值歸零
					inBuf.bufferEnd = 0;
					// 若檢查到讀取長度<=0，代表無資料
					if (inBuf.bufferStart <= 0)
						break;
				}
				// 若行尾為跳脫符號，接續下一行
				if (precedingBackslash) {
					// 移除行尾的跳脫符號
					len -= 1;
					// The trailing backslash is dropped and the next physical line's leading
					// blanks are skipped, so "a=1\" followed by "   2" yields value "12". A CR
					// sets skipLF so its LF does not end the continued line.
					skipWhiteSpace = true;
					appendedLineBegin = true;
					precedingBackslash = false;
					// 若檢查到返回符號
					if (c2 == '\r')
						skipLF = true;
					continue;
				}
				// 一行讀取完成
				break;
			}
			// 若資料長度已到達檔案尾端
			if (len < 0)
				break;
			// 預設鍵長度與值起始位置
			int keyLen = 0;
			// With no separator, the whole line is the key and the value is empty.
			int keyEnd = len;
			boolean precedingSlash = false;
			boolean valueStarted = false;
			// 檢查資料
			while (keyLen < len) {
				// 若檢查到未跳脫的等號或冒號
				if (((c2 = inBuf.tempChars[keyLen]) == '=' || c2 == ':')
						&& ((!precedingSlash))) {
					keyEnd = keyLen + 1;
					valueStarted = true;
					break;
				}
				// 若檢查到未跳脫的空白、製表符號或分頁符號
				if ((c2 == ' ' || c2 == '\t' || c2 == '\f') && !precedingSlash) {
					keyEnd = keyLen + 1;
					break;
				}
				// 檢查是否為跳脫符號
				if (c2 == '\\') {
					// 反向處理
					precedingSlash = !precedingSlash;
				} else {
					precedingSlash = false;
				}
				keyLen++;
			}
			// 略過值之前的空白與至多一個分隔符號
			while (keyEnd < len) {
				// Skips blanks and at most one = or :. For "a = b" the key scan stops at the space
				// (keyLen 1, keyEnd 2); this loop passes space, = and space and stops at index 4,
				// giving value "b". In "a==b" the second = stays in the value.
				c2 = inBuf.tempChars[keyEnd];
				if (c2 != ' ' && c2 != '\t' && c2 != '\f') {
					if (valueStarted || (c2 != '=' && c2 != ':'))
						break;
					valueStarted = true;
				}
				keyEnd++;
			}
			// 寫入資料並轉換脫逸符號
			put(unescape(inBuf.tempChars, 0, keyLen, convtBuf),
					unescape(inBuf.tempChars, keyEnd, len - keyEnd, convtBuf));
		} while (true);
	}

	/**
	 * 解跳脫字元
	 * 
	 * @param in
	 * @param off
	 * @param len
	 * @param convtBuf
	 * @return
	 */
	private static String unescape(char in[], int off, int len, char convtBuf[]) {
		// Only a local array is replaced: len 1500 against 1024 gets 3000, and the caller keeps
		// its own buffer.
		if (convtBuf.length < len) {
			// 初始要求緩衝
			int buflen = len << 1;
			// 若超過上限
			if (buflen < 0)
				buflen = Integer.MAX_VALUE;
			convtBuf = new char[buflen];
		}
		char out[] = convtBuf;
		int outLen = 0;
		int end = off + len;
		// 檢查資料
		while (off < end) {
			char aChar;
			// 檢查跳脫符號開始，讀取跳脫符號後的字元
			if ((aChar = in[off++]) == '\\') {
				// 取第一個字元
				aChar = in[off++];
				// 若該字元為unicode字元
				if (aChar == 'u') {
					int value = 0;
					for (int i = 0; i < 4; i++) {
						// 依據字元
						switch (aChar = in[off++]) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = ((value << 4) + aChar) - '0';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = ((value << 4) + 10) + aChar - 'A';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = ((value << 4) + 10) + aChar - 'a';
							break;
						// This propagates out of parseLines to the loaders' generic catch, which
						// prints it and stops reading.
						default:
							// 若錯誤時，拋出錯誤
							throw new IllegalArgumentException(
									"Malformed \\uxxxx encoding.");
						}
					}
					// 寫入暫存並掃描下一資料
					out[outLen++] = (char) value;
					continue;
				}
				// 若該字元有代表意義，轉換成字串模式
				if (aChar == 't')
					aChar = '\t';
				else if (aChar == 'r')
					aChar = '\r';
				else if (aChar == 'n')
					aChar = '\n';
				else if (aChar == 'f')
					aChar = '\f';
				// 否則直接紀錄原先的字元
				out[outLen++] = aChar;
			}
			// 無任何脫逸符號的字元
			else {
				out[outLen++] = aChar;
			}
		}
		// The chars are copied into a new String, so reusing convtBuf for the value is harmless.
		// Escapes other than t, r, n, f and u keep the escaped char: "\=" gives "=" and a double
		// backslash gives one.
		return new String(out, 0, outLen);
	}
	
	/**
	 * 取得資源字串
	 * 
	 * @param key
	 * @return
	 */
	  public final String getProperty(String key)
	    {
	        Object oval = super.get(key);
	        String sval = (oval instanceof String) ? (String)oval : null;
	        // Only String values count; any other value or a missing key falls to defaults when
	        // set, otherwise the result is null.
	        return ((sval == null) && (defaults != null)) ? defaults.getProperty(key) : sval;
	    }
}
