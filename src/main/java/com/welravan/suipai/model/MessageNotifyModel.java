/*
 * Serializable pair of flags for sound and vibration on new-message notifications, both on by
 * default.
 */
package com.welravan.suipai.model;

import java.io.Serializable;

public class MessageNotifyModel implements Serializable{
	
	public boolean sound = true;
	public boolean vibration = true;

}
