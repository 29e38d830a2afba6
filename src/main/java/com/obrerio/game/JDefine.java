package com.obrerio.game;

public class JDefine {
	public static final int GAME_TYPE = 52;
	
	//각 게임별 컨텐츠 해상도 설정
	public static final int SCREEN_WIDTH	= 960;
	/**
	 * With the width above, this gives a 3:2 content aspect ratio.
	 */
	public static final int SCREEN_HEIGHT	= 640;
	
	//컨텐츠 화면 비율 처리 설정
	public static final int SCREEN_MODE = 6;
	
	public static final boolean USE_EEAF_SDK = false; 
	
	public static final int TEL = 2;
	
	public static final String GCM_ID = "YOUR_GCM_SENDER_ID";
}
