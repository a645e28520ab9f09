/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;


public class DataChangeKeyAnswer extends DataDesfireAnswer {
}
