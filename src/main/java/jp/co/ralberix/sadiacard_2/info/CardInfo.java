package jp.co.ralberix.sadiacard_2.info;

/**
 * 카드 인증 정보 (card server에서 받은 값)
 */
public class CardInfo {

	/** card server address; the system property card.server points it at another machine */
	public static String CARD_SERVER_URL = System.getProperty("card.server", "http://www.service.example");

	public static String ACCT_SERVER;
	public static String ACCT_USER_NAME;
	public static String ACCT_DISPLAY_NAME;
	public static String ACCT_PASSWORD;
	public static String ACCT_PHONE_NUMBER;
	public static String IPPHONE_DN;
	public static String SERVICE;
	public static int UPDATE_COUNT;
	public static int DN_COUNT;
	public static String[][] DN = new String[0][0];

	// 기본 서비스(SMTDF) 값
	public static String DEFAULT_ACCT_SERVER;
	public static String DEFAULT_ACCT_USER_NAME;
	public static String DEFAULT_ACCT_PASSWORD;
	public static String DEFAULT_ACCT_PHONE_NUMBER;
	public static String DEFAULT_IPPHONE_DN;
}
