/*
 * Models a badge as a master key, a cipher type, a serial number, a return code and two
 * application maps. One map holds the applications to write and the other those read from the
 * badge. Both maps are keyed by each application's data string, which callers store in hex. The
 * ASCII lookups and the non-compatible helper pass identifiers through fromAscii so they match
 * those hex keys. The compatible and non-compatible lists filter only the write map by each
 * application's flag.
 */
package com.fenvodex.appletEncoder.desfire;

import com.fenvodex.trames.dataDefinition.encodeur.desfire.EnumDesfireCryptage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BadgeDesFire {
	
	String masterKey;
	
	/**
	 * Type de cryptage AES ou DES
	 */
	EnumDesfireCryptage cryptage;
	
	/**
	 * Liste des applications à écrire
	 */
	HashMap<String, AppliDesfire> listAppliWrite;
	/**
	 * Liste des applications présents sur le badge
	 */
	HashMap<String, AppliDesfire> listAppliRead = new HashMap<String, AppliDesfire>();
	
	/**
	 * Numéro de série du badge
	 */
	String serialNum;
	
	/**
	 * Code retour
	 */
	Byte returnCodeDesfire;
	
	/**
	 * on a trouvé une application no compatibles
	 */
	boolean findNoCompatibleAppliData = false;
	
	public BadgeDesFire(){
		this.listAppliWrite = new HashMap<String, AppliDesfire>();
		this.findNoCompatibleAppliData = false;
		// Starts at 0x00 so getReturnCodeDesfire returns a non-null value before any code is set.
		this.returnCodeDesfire = 0x00;
	}

	public EnumDesfireCryptage getCryptage() {
		return cryptage;
	}

	public void setCryptage(EnumDesfireCryptage cryptage) {
		this.cryptage = cryptage;
	}

	public String getMasterKey() {
		return masterKey;
	}

	public void setMasterKey(String masterKey) {
		this.masterKey = masterKey;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}
	
	public void addAppliDataNotCompatibleAscii(String appliDataNotCompatible){
		// The ASCII identifier is converted to hex before storing, so it must later be looked up
		// in hex or through getAppliByDataAscii. The false flag places it in
		// getAppliDataNoCompatible.
		this.addAppliDesfire( new AppliDesfire(BadgeDesFire.fromAscii(appliDataNotCompatible), false) );
	}
	
	public void addAppliDesfire(AppliDesfire appliDesfire){
		// An application whose data equals an existing key replaces that entry.
		this.listAppliWrite.put( appliDesfire.getData(), appliDesfire );
	}
	
	public void addAppliReadDesfire(AppliDesfire appliDesfire){
		this.listAppliRead.put( appliDesfire.getData(), appliDesfire );
	}

	/**
	 * Convertit une chaine ascii en hexa
	 */
	public static String fromAscii(String ascii){
        char[] chars = ascii.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // Each char becomes its hex code with no padding, so "AB" gives "4142". A char below
            // 0x10 yields a single digit and one above 0xFF yields more than two.
            hex.append(Integer.toHexString(chars[i]));
        }
        
        return hex.toString();
	}
	
	/**
	 * Conversion d'une chaine hexa en ascii
	 */
	public static String toAscii(String hex) {
	    // Matches pairs of hex digits in either case.
	    Pattern p = Pattern.compile("([a-f0-9]{2})", Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(hex);

	    StringBuilder sb = new StringBuilder();

	    // lookingAt requires a pair at the very start, otherwise the result is empty. find then
	    // resumes after that match and skips non-hex characters between pairs, so "4142" gives
	    // "AB".
	    if (m.lookingAt()) {
	      sb.append((char) Integer.parseInt(m.group(0), 16));

	      while (m.find()) {
	        sb.append((char) Integer.parseInt(m.group(0), 16));
	      }
	    }

	    return sb.toString();
	 }

	public boolean isFindNoCompatibleAppliData() {
		return findNoCompatibleAppliData;
	}

	public void setFindNoCompatibleAppliData(boolean findNoCompatibleAppliData) {
		this.findNoCompatibleAppliData = findNoCompatibleAppliData;
	}

	/**
	 * Récupérer que les applications non compatibles
	 */
	public ArrayList<String> getAppliDataNoCompatible(){
		ArrayList<String> listNoCompatible = new ArrayList<String>();
		// Order follows HashMap iteration, not insertion order.
		for(String data : this.listAppliWrite.keySet()){
			if( !this.listAppliWrite.get(data).isCompatible() ){
				listNoCompatible.add(data);
			}
		}
		return listNoCompatible;
	}
	
	/**
	 * Récupérer que les applications compatibles
	 */
	public ArrayList<String> getAppliDataCompatible(){
		ArrayList<String> listAppliCompatible = new ArrayList<String>();
		for(String data : this.listAppliWrite.keySet()){
			if( this.listAppliWrite.get(data).isCompatible() ){
				listAppliCompatible.add(data);
			}
		}
		return listAppliCompatible;
	}

	public Byte getReturnCodeDesfire() {
		return returnCodeDesfire;
	}

	public void setReturnCodeDesfire(Byte returnCodeDesfire) {
		this.returnCodeDesfire = returnCodeDesfire;
	}
	
	public AppliDesfire getAppliByDataAscii(String aidAscii){
		String aid = BadgeDesFire.fromAscii(aidAscii);
		// Looks up the hex form of the ASCII identifier and returns null when it is absent.
		if( this.listAppliWrite.containsKey(aid) ){
			return this.listAppliWrite.get(aid);
		}
		else{
			return null;
		}
	}

	public AppliDesfire getAppliReadByDataAscii(String aidAscii){
		String aid = BadgeDesFire.fromAscii(aidAscii);
		// Same lookup as getAppliByDataAscii, but in the map of applications read from the badge.
		if( this.listAppliRead.containsKey(aid) ){
			return this.listAppliRead.get(aid);
		}
		else{
			return null;
		}
	}

	public HashMap<String, AppliDesfire> getListAppliRead() {
		return listAppliRead;
	}

	public void setListAppliRead(HashMap<String, AppliDesfire> listAppliRead) {
		this.listAppliRead = listAppliRead;
	}

	public HashMap<String, AppliDesfire> getListAppliWrite() {
		return listAppliWrite;
	}

	public void setListAppliWrite(HashMap<String, AppliDesfire> listAppliWrite) {
		this.listAppliWrite = listAppliWrite;
	}
	
	

	@Override
	public String toString() {
		// Returns the serial number, which stays null until setSerialNum is called.
		return serialNum;
	}

}
