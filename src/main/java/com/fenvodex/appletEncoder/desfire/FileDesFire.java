package com.fenvodex.appletEncoder.desfire;

/**
 * A file of a DESFire application: its number, its data and its key, both in hex.
 */
public class FileDesFire {
	
	private int num;
	
	private String data;
	
	private String key;
	
	public FileDesFire(){
		
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
}
