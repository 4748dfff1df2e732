/*
 * Stand-in for the card server (www.service.example, /cbj/smartphone/ice/...), which can't be had here.
 * It answers ice_auth.jsp, ice_regist.jsp and ice_dn_info.jsp in the JSON that CardInfoPrefs reads,
 * from the cards of a tab-separated file (cards.tsv beside it) and the phone numbers registered since it started.
 * Start: java stubs/CardServer.java [port, default 8099] [cards file, default stubs/cards.tsv]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CardServer {

	private static final String ICE = "/cbj/smartphone/ice/";
	/** the SIP server of the basic (SMTDF) account, as the app registers it */
	private static final String BASIC_SERVER = "sip.service.example:10510";

	private final Map<String, String[]> cards = new HashMap<>(); // serial -> the card's line
	private final Map<String, String> passwords = new HashMap<>(); // registered phone number -> password
	private final Map<String, Integer> registrations = new HashMap<>(); // registered phone number -> times registered
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	public CardServer(int port, Path cardsFile) throws IOException {
		for (String line : Files.readAllLines(cardsFile, StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] card = line.split("\t", -1);
				cards.put(card[0], card);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ICE, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String page = exchange.getRequestURI().getPath().substring(ICE.length());
		String json = page.equals("ice_auth.jsp") ? auth(query)
				: page.equals("ice_regist.jsp") ? regist(query)
				: page.equals("ice_dn_info.jsp") ? dnInfo(query) : null;
		byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(json == null ? 404 : 200, json == null ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** a card whose serial and pin match: AUTH YES with its account; else AUTH NO */
	private String auth(Map<String, String> query) {
		String[] card = cards.get(query.get("serial"));
		if (card == null || !card[1].equals(query.get("pin"))) {
			return "{\"AUTH\":\"NO\"}";
		}
		return "{\"AUTH\":\"YES\"," + account(card[2], card[3], card[4], card[5], card[6], card[7], card[8]) + "}";
	}

	/** a known serial registers the phone number with a new password: DN YES the first time, 1 after */
	private String regist(Map<String, String> query) {
		String phoneNumber = query.get("phone_number");
		if (!cards.containsKey(query.get("serial")) || phoneNumber == null) {
			return "{\"DN\":\"NO\"}";
		}
		String dn = passwords.containsKey(phoneNumber) ? "1" : "YES";
		String password = Long.toString(random.nextLong() >>> 1, 36);
		passwords.put(phoneNumber, password);
		registrations.merge(phoneNumber, 1, Integer::sum);
		return "{\"DN\":\"" + dn + "\",\"PASSWD\":" + quote(password) + "}";
	}

	/** the basic (SMTDF) account of a registered phone number: UPDATE YES; else UPDATE NO */
	private String dnInfo(Map<String, String> query) {
		String phoneNumber = query.get("phone_number");
		if (!passwords.containsKey(phoneNumber)) {
			return "{\"UPDATE\":\"NO\"}";
		}
		return "{\"UPDATE\":\"YES\",\"PHONE_NUMBER\":" + quote(phoneNumber) + "," + account(phoneNumber, BASIC_SERVER,
				passwords.get(phoneNumber), phoneNumber, "SMTDF", registrations.get(phoneNumber).toString(), "") + "}";
	}

	private static String account(String userId, String server, String password, String ipphoneDn, String service,
			String updateCount, String dnList) {
		StringBuilder dn = new StringBuilder();
		int dnCount = 0;
		for (String entry : dnList.isEmpty() ? new String[0] : dnList.split(",")) {
			String[] field = entry.split("/", -1);
			dn.append(dnCount++ == 0 ? "" : ",").append("{\"DN_NUMBER\":").append(quote(field[0]))
					.append(",\"DISPLAY_NAME\":").append(quote(field[1])).append(",\"SORT\":").append(quote(field[2])).append("}");
		}
		return "\"USER_ID\":" + quote(userId) + ",\"SERVER\":" + quote(server) + ",\"USER_PWD\":" + quote(password)
				+ ",\"IPPHONE_DN\":" + quote(ipphoneDn) + ",\"SERVICE\":" + quote(service)
				+ ",\"UPDATE_COUNT\":" + quote(updateCount) + ",\"DN_COUNT\":\"" + dnCount + "\",\"DN\":[" + dn + "]";
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		CardServer cardServer = new CardServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099,
				Paths.get(args.length > 1 ? args[1] : "stubs/cards.tsv"));
		System.out.println("card server: http://127.0.0.1:" + cardServer.getPort());
	}
}
