package com.fenvodex.appletEncoder.desfire;

/**
 * How files that already exist are handled when writing applications to a badge.
 */
public enum EnumFileControlType {

	/**
	 * Rejouer le write des application, même si le fichier existe déjà au nom
	 */
	REWRITE_SAME_FILE_EXIST,
	/**
	 * Contrôler s'il existe un fichier au même nom, et voir si les contenu sont identiques
	 */
	CONTROL_FILE_EXIST_WITH_DATA,
	/**
	 * Forcer la remise à jour et le formatage du badge
	 */
	FORCE_REWRITE,

}
