/*
 * Holds one MMS attachment as a file name, a data type code and the file's bytes, keeping the
 * array that was set, with no checks.
 */
package org.mivedex.smsapi;

/**
 * 彩信附件：文件名、数据类型和文件内容
 */
public class DataFile {
	private String fileName;
	private int dataType;
	private byte[] data;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String aFileName) {
		fileName = aFileName;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int aDataType) {
		dataType = aDataType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] aData) {
		data = aData;
	}
}
