/* Replacement of the maker's communication library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.communication.config;

public abstract class CommDeviceConfig {
}
