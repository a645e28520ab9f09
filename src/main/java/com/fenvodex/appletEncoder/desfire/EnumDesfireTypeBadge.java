package com.fenvodex.appletEncoder.desfire;

/**
 * Classifies a badge as FDI, virgin or of unknown type.
 */
public enum EnumDesfireTypeBadge {
	
	FDI,
	VIRGIN,
	UNKNOWN,
	;

}
