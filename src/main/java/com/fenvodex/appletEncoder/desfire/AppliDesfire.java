/*
 * Holds one DesFire application: a data string that serves as its identity and its toString, an
 * optional key, a compatible flag, and its files keyed by number. The shorter constructors all
 * delegate to the three-argument one. They default the key to "" and compatible to true.
 */
package com.fenvodex.appletEncoder.desfire;

import java.util.HashMap;

public class AppliDesfire {
	
	private String data;
	
	private String key;
	
	/**
	 * Defaults to true, so the no-argument constructor yields a compatible application whose data
	 * and key stay null.
	 */
	private boolean compatible = true;
	
	HashMap<Integer, FileDesFire> filesDesFires = new HashMap<Integer, FileDesFire>();
	
	public AppliDesfire(){
		
	}
	
	public AppliDesfire(String data, String key, boolean compatible){
		this();
		this.data = data;
		this.key = key;
		this.compatible = compatible;
	}
	
	public AppliDesfire(String data, boolean compatible){
		this(data, "", compatible);
	}
	
	public AppliDesfire(String data){
		this(data, "", true);
	}
	
	public AppliDesfire(String data, String key){
		this(data, key, true);
	}
	
	public void addFile(FileDesFire fileDesFire){
		// Keyed by the file number, so adding a second file with the same number replaces the
		// first.
		this.filesDesFires.put( fileDesFire.getNum(), fileDesFire);
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public HashMap<Integer, FileDesFire> getFilesDesFires() {
		return filesDesFires;
	}

	public void setFilesDesFires(HashMap<Integer, FileDesFire> filesDesFires) {
		this.filesDesFires = filesDesFires;
	}

	public boolean isCompatible() {
		return compatible;
	}

	public void setCompatible(boolean compatible) {
		this.compatible = compatible;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return data;
	}
	
}
