/*
 * Encodes and decodes the byte-array messages of the remote-control protocol. Every message starts
 * with a big-endian int at bytes 0–3 holding the count of bytes after it, then a main type at byte
 * 4 and a subtype at byte 9. Control messages add an action kind at byte 10, and payload starts at
 * byte 10 or 11. Bytes 5–8 are left zero by every builder here. The is* tests each read a single
 * byte, so a subtype test means something only after the main-type test, since codes such as 2
 * recur across types.
 */
package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.utils.CharacterTranslator;
import com.talsavia.ptsdk.utils.LogUtils;

public class MessageHelper {
	private final static String TAG = "MessageHelper";
	
	//事件主类型
	public final static byte MT_SYSTEM 					= 1;
	public final static byte MT_CONTROL 				= 2;
	public final static byte MT_CMD 				= 3;
	
	//系统事件子类型
	public final static byte EV_SYSTEM_SCAN 			= 1;
	public final static byte EV_SYSTEM_HEART 			= 2;
	public final static byte EV_SYSTEM_INFO 			= 3;
		
	//控制子类型
	public final static byte EV_CONTROL_GAMEPAD 		= 2;
	/**
	 * Control categories sit at byte 9; the same values mean other things under the system and
	 * command types.
	 */
	public final static byte EV_CONTROL_TOUCH 			= 3;
	public final static byte EV_CONTROL_MOUSE 			= 4;
	
	//控制事件子类型
	public final static byte EV_CONTROL_GAMEPAD_KEY 	= 1;
	/**
	 * Action kinds sit at byte 10 and are read only within their category: gamepad key and touch
	 * tap both use 1.
	 */
	public final static byte EV_CONTROL_GAMEPAD_STICK 	= 2;
	
	public final static byte EV_CONTROL_TOUCH_TAP 		= 1;
	public final static byte EV_CONTROL_TOUCH_MUTIL 	= 2;
	
	public final static byte EV_CONTROL_MOUSE_MOVE 		= 1;
	public final static byte EV_CONTROL_MOUSE_CLICK 	= 2;
	
	//系统命令子类型
	public final static byte EV_CMD_SHOTSCREEN 			= 1;
	public final static byte EV_CMD_REQRESOURCE 		= 2;
	public final static byte EV_CMD_REQDISCONNECT 		= 3;
	public final static byte EV_CMD_REQEXITAPP 			= 4;

	/**
	 * Needs at least five bytes in the array.
	 */
	public static final boolean isSystemMessage(byte[] es){
		return es[4]==MessageHelper.MT_SYSTEM;
	}
	public static final boolean isControlMessage(byte[] es){
		return es[4]==MessageHelper.MT_CONTROL;
	}
	public static final boolean isCmdMessage(byte[] es){
		return es[4]==MessageHelper.MT_CMD;
	}
	/**
	 * Byte 9 tests assume a system message and an array of at least ten bytes.
	 */
	public static final boolean isSysScanEvent(byte[] es){
		return es[9]==MessageHelper.EV_SYSTEM_SCAN;
	}
	public static final boolean isSysHeartEvent(byte[] es){
		return es[9]==MessageHelper.EV_SYSTEM_HEART;
	}
	public static final boolean isSysInfoEvent(byte[] es){
		return es[9]==MessageHelper.EV_SYSTEM_INFO;
	}
	
	public static final boolean isCtlGamepadEvent(byte[] es){
		return es[9]==MessageHelper.EV_CONTROL_GAMEPAD;
	}
	public static final boolean isCtlTouchEvent(byte[] es){
		return es[9]==MessageHelper.EV_CONTROL_TOUCH;
	}
	public static final boolean isCtlMouseEvent(byte[] es){
		return es[9]==MessageHelper.EV_CONTROL_MOUSE;
	}
	/**
	 * Byte 10 tests are only meaningful once the category at byte 9 is known.
	 */
	public static final boolean isCtlGamepadKeyEvent(byte[] es){
		return es[10]==MessageHelper.EV_CONTROL_GAMEPAD_KEY;
	}
	public static final boolean isCtlGamepadStickEvent(byte[] es){
		return es[10]==MessageHelper.EV_CONTROL_GAMEPAD_STICK;
	}
	public static final boolean isCtlTouchTapEvent(byte[] es){
		return es[10]==MessageHelper.EV_CONTROL_TOUCH_TAP;
	}
	public static final boolean isCtlTouchMultiEvent(byte[] es){
		return es[10]==MessageHelper.EV_CONTROL_TOUCH_MUTIL;
	}
	public static final boolean isCtlMouseMoveEvent(byte[] es){
		return es[10]==MessageHelper.EV_CONTROL_MOUSE_MOVE;
	}
	public static final boolean isCtlMouseClickEvent(byte[] es){
		return es[10]==MessageHelper.EV_CONTROL_MOUSE_CLICK;
	}

	public static final boolean isCmdShotScreenEvent(byte[] es){
		return es[9]==MessageHelper.EV_CMD_SHOTSCREEN;
	}
	public static final boolean isCmdReqResourceEvent(byte[] es){
		return es[9]==MessageHelper.EV_CMD_REQRESOURCE;
	}
	public static final boolean isCmdReqDisconnectEvent(byte[] es){
		return es[9]==MessageHelper.EV_CMD_REQDISCONNECT;
	}
	public static final boolean isCmdReqExitAppEvent(byte[] es){
		return es[9]==MessageHelper.EV_CMD_REQEXITAPP;
	}
	
	/**
	 * Adds 4 for the length field itself; a heartbeat storing 6 yields 10, its full size.
	 */
	public static final int getEventLength(byte[] es,int start){
		return CharacterTranslator.byteToIntBigEnd(es, start)+4;
	}
	/**
	 * Big-endian int at bytes 11–14, as written by createGamepadKeyEvent; the action follows at
	 * 15–18.
	 */
	public static final int getCtlGPCode(byte[] es){
		return  CharacterTranslator.byteToIntBigEnd(es, 11);
	}
	public static final int getCtlGPKeyAction(byte[] es){
		return CharacterTranslator.byteToIntBigEnd(es, 15);
	}
	/**
	 * Width comes from bytes 10–13 and height from 14–17, as written by createSysInfoEvent.
	 */
	public static final int[] getSysInfoRes(byte[] es){
		return new int[]{CharacterTranslator.byteToIntBigEnd(es, 10),
				 CharacterTranslator.byteToIntBigEnd(es, 14)};
	}
	/**
	 * Host, game and package names occupy consecutive 64-byte fields at offsets 18, 82 and 146,
	 * decoded with the platform default charset.
	 */
	public static final String getSysInfoHostName(byte[] es){
		byte [] b = CharacterTranslator.subBytes(es, 18, 82);
		return new String(b);
	}
	public static final String getSysInfoGameName(byte[] es){
		byte [] b = CharacterTranslator.subBytes(es, 82, 146);
		return  new String(b);
	}
	public static final String getSysInfoPackageName(byte[] es){
		byte [] b = CharacterTranslator.subBytes(es, 146, 210);
		return  new String(b);
	}
	/**
	 * Two floats at offsets 15 and 19, matching createGamepadStickEvent.
	 */
	public static final float[] getCtlGPStickOffset(byte[] es){
		return new float[]{CharacterTranslator.byteToFloat(es, 15),
				CharacterTranslator.byteToFloat(es, 19)};
	}
	/**
	 * X, Y and action from offsets 11, 15 and 19 fill the first three slots; the rest stay zero.
	 */
	public static final int[] getCtlTouchTapPoint(byte[] es){
		int[] v = new int[23];
		v[0] = CharacterTranslator.byteToIntBigEnd(es, 11);
		v[1] = CharacterTranslator.byteToIntBigEnd(es, 15);
		v[2] = CharacterTranslator.byteToIntBigEnd(es, 19);
		return v;
	}
	/**
	 * Reads the action at byte 11, the pointer count at byte 12, and 12-byte records of pointer
	 * ID, X and Y from byte 13. Row 0 holds the action in [0][0]; rows 1–3 hold ID, X and Y per
	 * pointer, with dimension added to each ID.
	 */
	public static final int[][] getCtlTouchMultiPoint(byte[] es,int dimension){
		LogUtils.printSimpleLog(TAG, "getCtlTouchMultiPoint:data="+LogUtils.arrayToString(es));
		// The count is the smaller of byte 12 and the complete records present, floored at 0; a
		// 37-byte array gives (37-13)/12 = 2 records, so a stated count of 3 is cut to 2.
		int count = Math.max(0, Math.min(es[12], (es.length - 13) / 12));
		int[][] v = new int[4][count];
		v[0][0] = es[11]; //Action
		for(int i=1;i<4;i++){
			for(int j=0;j<count;j++){
				if(i==1){
					v[i][j] = dimension ;
					// Field i-1 of record j sits at 13 + 12j + 4(i-1); for j=1 and i=3 (Y) that is
					// 33.
					v[i][j] += CharacterTranslator.byteToIntBigEnd(es, j*12 + 13 + (i-1)*4) ;
				}else{
					v[i][j] = CharacterTranslator.byteToIntBigEnd(es, j*12 + 13 + (i-1)*4) ;
				}			
			}
		}
		return v;
	}
	public static final int[] getCtlMouseMoveOffset(byte[] es){
		return new int[]{CharacterTranslator.byteToIntBigEnd(es,11),
				CharacterTranslator.byteToIntBigEnd(es, 15)};
	}
	
	public static final int[] getCtlMouseClick(byte[] es){
		return new int[]{CharacterTranslator.byteToIntBigEnd(es, 11),
				CharacterTranslator.byteToIntBigEnd(es, 15)};
	}
	/**
	 * Byte 10 gives the stated length of the text that begins at byte 14.
	 */
	public static final String getCmdReqResourceMd5(byte[] es){
		int md5Length = CharacterTranslator.byteToIntBigEnd(es,10);
		int available = Math.max(0, es.length - 14);
		// A negative or oversized length is replaced by what remains after byte 14; a 20-byte
		// message claiming 32 yields its last 6 bytes.
		if (md5Length < 0 || md5Length > available) {
			md5Length = available;
		}
		byte[] md5Byte = CharacterTranslator.subBytes(es, 14,
				md5Length+14);
		return new String(md5Byte);
	}
	/**
	 * Ten bytes with no payload, with 6 in the length field for the bytes after it; scan,
	 * heartbeat, screenshot, disconnect and exit share this shape.
	 */
	public static final byte[] createSysScanEvent(){
		byte[] event = new byte[10];
		CharacterTranslator.intToByteBigEnd(6, event, 0);
		event[4]=MessageHelper.MT_SYSTEM;
		event[9]=MessageHelper.EV_SYSTEM_SCAN;	
		return event;
	}
	
	/**
	 * 210 bytes with 206 in the length field; each name is expected to encode to at most 64 bytes
	 * so it stays inside its field.
	 */
	public static final byte[] createSysInfoEvent(int r_width,int r_height,String hostName,String gameName,String packageName){
		byte[] event = new byte[210];
		CharacterTranslator.intToByteBigEnd(206, event, 0);
		event[4]=MessageHelper.MT_SYSTEM;
		event[9]=MessageHelper.EV_SYSTEM_INFO;
		CharacterTranslator.intToByteBigEnd(r_width, event, 10);
		CharacterTranslator.intToByteBigEnd(r_height, event, 14);
		CharacterTranslator.byteCat(event, hostName.getBytes(), 18, hostName.getBytes().length);
		CharacterTranslator.byteCat(event, gameName.getBytes(), 82, gameName.getBytes().length);
		CharacterTranslator.byteCat(event, packageName.getBytes(), 146, packageName.getBytes().length);
		return event;	  
	}

	public static final byte[] createSysHeartEvent(){
		byte[] event = new byte[10];
		CharacterTranslator.intToByteBigEnd(6, event, 0);
		event[4]=MessageHelper.MT_SYSTEM;
		event[9]=MessageHelper.EV_SYSTEM_HEART;	
		return event;
	}
	public static final byte[] createGamepadKeyEvent(int gamepadCode,int gamepadAction){
		// 19 bytes: header and category, then the code at 11 and the action at 15, so the length
		// field holds 15.
		byte[] event = new byte[19];
		CharacterTranslator.intToByteBigEnd(15, event, 0);
		event[4]=MessageHelper.MT_CONTROL;
		event[9]=MessageHelper.EV_CONTROL_GAMEPAD;
		event[10]=MessageHelper.EV_CONTROL_GAMEPAD_KEY;
		CharacterTranslator.intToByteBigEnd(gamepadCode, event, 11);
		CharacterTranslator.intToByteBigEnd(gamepadAction, event, 11+4);
		return event;
	}
	public static final byte[] createGamepadStickEvent(int gamepadCode,float offset_x,float offset_y){
		// 23 bytes with two 4-byte floats at 15 and 19, so the length field holds 19.
		byte[] event = new byte[23];
		CharacterTranslator.intToByteBigEnd(19, event, 0);
		event[4]=MessageHelper.MT_CONTROL;
		event[9]=MessageHelper.EV_CONTROL_GAMEPAD;
		event[10]=MessageHelper.EV_CONTROL_GAMEPAD_STICK;
		CharacterTranslator.intToByteBigEnd(gamepadCode, event, 11);
		CharacterTranslator.floatToByte(offset_x, event, 15);
		CharacterTranslator.floatToByte(offset_y, event, 19);
		return event;	
	}
	public static final byte[] createTouchTapEvent(int x_axis,int y_axis,int action){
		// 23 bytes: X at 11, Y at 15, action at 19.
		byte[] event = new byte[23];
		CharacterTranslator.intToByteBigEnd(19, event, 0);
		event[4]=MessageHelper.MT_CONTROL;
		event[9]=MessageHelper.EV_CONTROL_TOUCH;
		event[10]=MessageHelper.EV_CONTROL_TOUCH_TAP;
		CharacterTranslator.intToByteBigEnd(x_axis, event, 11);
		CharacterTranslator.intToByteBigEnd(y_axis, event, 15);
		CharacterTranslator.intToByteBigEnd(action, event, 19);
		return event;
	}
	public static byte[] createTouchMultiEvent(int action,int[] pid,int[] x_axis,int[] y_axis){
		int count = pid.length;
		// Each pointer adds 12 bytes after a 13-byte header; two pointers give 37 bytes and a
		// length field of 33. x_axis and y_axis must hold at least as many entries as pid.
		int length = count*12+13;
		byte[] event = new byte[length];
		CharacterTranslator.intToByteBigEnd(length-4, event, 0);
		event[4]=MessageHelper.MT_CONTROL;
		event[9]=MessageHelper.EV_CONTROL_TOUCH;
		event[10]=MessageHelper.EV_CONTROL_TOUCH_MUTIL;
		// Action and count each get one byte, matching how getCtlTouchMultiPoint reads them.
		event[11] = (byte)action;
		event[12] = (byte)count;
		for(int i=0;i<count;i++){
			CharacterTranslator.intToByteBigEnd(pid[i], event, 13+i*12);
			CharacterTranslator.intToByteBigEnd(x_axis[i], event, 17+i*12);
			CharacterTranslator.intToByteBigEnd(y_axis[i], event, 21+i*12);
		}
		return event;

	}
	public static byte[] createMouseMoveEvent(int coord_x,int coord_y){
		byte[] event = new byte[19];
		CharacterTranslator.intToByteBigEnd(15, event, 0);
		event[4]=MessageHelper.MT_CONTROL;
		event[9]=MessageHelper.EV_CONTROL_MOUSE;
		event[10]=MessageHelper.EV_CONTROL_MOUSE_MOVE;
		CharacterTranslator.intToByteBigEnd(coord_x, event, 11);
		CharacterTranslator.intToByteBigEnd(coord_y, event, 15);
		return event;
	}
	public static byte[] createMouseClickEvent(int button_code,int action){
		byte[] event = new byte[19];
		CharacterTranslator.intToByteBigEnd(15, event, 0);
		event[4]=MessageHelper.MT_CONTROL;
		event[9]=MessageHelper.EV_CONTROL_MOUSE;
		event[10]=MessageHelper.EV_CONTROL_MOUSE_CLICK;
		CharacterTranslator.intToByteBigEnd(button_code, event, 11);
		CharacterTranslator.intToByteBigEnd(action, event, 15);
		return event;
	}
	
	public static final byte[] createCmdShotScreenEvent(){
		byte[] event = new byte[10];
		CharacterTranslator.intToByteBigEnd(6, event, 0);
		event[4]=MessageHelper.MT_CMD;
		event[9]=MessageHelper.EV_CMD_SHOTSCREEN;
		return event;
	}
	public static final byte[] createCmdReqResourceEvent(String md5){
		// A null md5 is sent as the three bytes of "000" so the request still has a payload.
		byte[] md5_byte = (md5==null)?"000".getBytes():md5.getBytes();
		// A 14-byte header plus the text: a 32-character hex md5 gives 46 bytes and a length field
		// of 42, while the text length itself goes at byte 10.
		byte[] event = new byte[14+md5_byte.length];
		CharacterTranslator.intToByteBigEnd(event.length-4, event, 0);
		event[4]=MessageHelper.MT_CMD;
		event[9]=MessageHelper.EV_CMD_REQRESOURCE;
		CharacterTranslator.intToByteBigEnd(md5_byte.length, event, 10);
		CharacterTranslator.byteCat(event, md5_byte, 14, md5_byte.length);
		return event;
	}
	public static final byte[] createCmdDisconnectEvent(){
		byte[] event = new byte[10];
		CharacterTranslator.intToByteBigEnd(6, event, 0);
		event[4]=MessageHelper.MT_CMD;
		event[9]=MessageHelper.EV_CMD_REQDISCONNECT;
		return event;
	}
	public static final byte[] createCmdExitAppEvent(){
		byte[] event = new byte[10];
		CharacterTranslator.intToByteBigEnd(6, event, 0);
		event[4]=MessageHelper.MT_CMD;
		event[9]=MessageHelper.EV_CMD_REQEXITAPP;
		return event;
	}
	
}
