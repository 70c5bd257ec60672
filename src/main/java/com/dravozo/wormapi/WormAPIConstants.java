package com.dravozo.wormapi;

/**
 * Constants of the native WORM API. WormAPI implements it; no constant is used yet.
 */
public interface WormAPIConstants {
}
