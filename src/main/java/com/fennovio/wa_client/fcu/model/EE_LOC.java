/*
 * Holds EEPROM address and size constants for FCU settings as plain static ints.
 */
package com.fennovio.wa_client.fcu.model;

/**
 * EEPROM addresses and sizes of FCU settings.
 */
public class EE_LOC {
	public final static int ABS_LOCK_END_4=0x50;
	public final static int BLUETOOTH_TIMEOUT_SECONDS = 0xe0;
	/**
	 * Byte count of the value stored at BLUETOOTH_TIMEOUT_SECONDS.
	 */
	public final static int BLUETOOTH_TIMEOUT_SECONDS_BYTES = 2;
	public final static int CODE_LOCKOUT_END_4=0x54;
	public final static int CODE_LOCK_BASE_4=0xe8;
	public final static int CODE_LOCK_MAX_4=0xec;
	public final static int DEVICE_NAME = 0x80;
	/**
	 * The name spans at most 10 bytes, 0x80 through 0x89.
	 */
	public final static int DEVICE_NAME_MAX_LEN = 10;
	public final static int FIRMWARE_VERSION = 0x40;
	public final static int LAYER_2_SELECT_PIN =	0x9c;
	public final static int LOCKOUT_CUMUL_4=0x58;
	public final static int PROGRAMMABLE_SELECT = 0x90;
	public final static int PS_NUM_STATES = 0x9d;
	
	// program select
	public final static int SEL1_BURST = 0x90;
	/**
	 * Each select entry starts 3 addresses after the previous one, with ROF 2 past its BURST;
	 * SEL1_BURST shares 0x90 with PROGRAMMABLE_SELECT.
	 */
	public final static int SEL1_ROF = 0x92;
	public final static int SEL2_BURST = 0x93;
	public final static int SEL2_ROF = 0x95;
	public final static int SEL3_BURST = 0x96;
	public final static int SEL3_ROF = 0x98;
	public final static int SEL4_BURST = 0x99;
	public final static int SEL4_ROF = 0x9b;
}
