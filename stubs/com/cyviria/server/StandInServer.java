// Stand-in for the app's server (its .php pages can't be had here): a small working replacement
// on the JDK's HTTP server, bound to 127.0.0.1, keeping its data in memory. It serves every page
// the app calls under one base path; a page that writes an XML file keeps it for the GET of
// files/<name>.xml that the app makes next.
package com.cyviria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInServer {

	static class Product {
		int id;
		String email, name, price, keywords, comments, date;
		double lat, lon;
		boolean hasImage;
	}

	static class Search {
		String keyword, zipcode;
		double lat, lon;
	}

	static class Mail {
		int id, productId;
		String receiver, sender, subject, message, date, productName;
		boolean delivered;
	}

	private final String base;
	private final String basePath;
	private final HttpServer http;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
	private final Set<String> knownKeywords = new LinkedHashSet<String>();
	private final List<Search> searches = new ArrayList<Search>();
	private final Map<String, Set<String>> buyerPush = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> sellerPush = new HashMap<String, Set<String>>();
	private final List<Mail> mails = new ArrayList<Mail>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int nextProduct = 1;
	private int nextMail = 1;

	/** Serves the pages under the path of baseUrl (such as http://127.0.0.1:8080/service/). */
	public StandInServer(int port, String baseUrl) throws IOException {
		base = baseUrl;
		basePath = java.net.URI.create(baseUrl).getPath();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(basePath, this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new StandInServer(port, System.getProperty("cyviria.url", "http://127.0.0.1:" + port + "/service/"));
		System.out.println("Stand-in server on 127.0.0.1:" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring(basePath.length());
		byte[] body;
		String type = "text/html";
		synchronized (this) {
			if (page.startsWith("files/")) {
				body = page.equals("files/keywords.xml") ? keywordsXml() : files.get(page);
				type = page.endsWith(".jpg") ? "image/jpeg" : "text/xml";
			} else {
				String answer = answer(page, form(ex.getRequestBody()));
				body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : buf.toString(StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private String answer(String page, Map<String, String> p) {
		String email = p.get("email");
		switch (page) {
		case "register.php":
			if (accounts.containsKey(email)) {
				return "FALSE";
			}
			accounts.put(email, new String[] { p.get("password"), p.get("device"), p.get("token") });
			return "TRUE";
		case "login.php": {
			String[] a = accounts.get(email);
			if (a == null || !a[0].equals(p.get("password"))) {
				return "FALSE";
			}
			return a[1].equals(p.get("device")) && a[2].equals(p.get("token")) ? "TRUE" : "TOKEN";
		}
		case "login_update.php": {
			String[] a = accounts.get(email);
			if (a == null) {
				return "FALSE";
			}
			a[1] = p.get("device");
			a[2] = p.get("token");
			return "TRUE";
		}
		case "product.php":
			return p.containsKey("product_id") ? updateProduct(p) : addProduct(p);
		case "keywords.php":
			knownKeywords.addAll(split(p.get("keyword")));
			return "TRUE";
		case "dis-product.php":
			files.put("files/productsDetails.xml", nearProducts(p));
			return "TRUE";
		case "search.php": {
			Search s = new Search();
			s.keyword = p.get("keyword");
			s.zipcode = p.get("zipcode");
			s.lat = num(p.get("latitude"));
			s.lon = num(p.get("longitude"));
			searches.add(s);
			notifyWatchers(sellerPush, s.keyword, "Someone searched for " + s.keyword,
					"A buyer near " + s.zipcode + " searched for \"" + s.keyword + "\".", 0, "");
			return "TRUE";
		}
		case "get-search.php":
			return searchCounts(p);
		case "buyer-push.php":
			return addPush(buyerPush, email, p.get("keywords"));
		case "seller-push.php":
			return addPush(sellerPush, email, p.get("keywords"));
		case "get-buyerpush.php":
			files.put("files/buyerpush.xml", pushXml(buyerPush.get(email)));
			return "";
		case "get-seller.php":
			files.put("files/sellerpush.xml", pushXml(sellerPush.get(email)));
			return "";
		case "delete_byers.php":
			return removePush(buyerPush, email, p.get("keyword"));
		case "delete_seller.php":
			return removePush(sellerPush, email, p.get("keyword"));
		case "create_xml.php": {
			List<Product> mine = new ArrayList<Product>();
			for (Product pr : products.values()) {
				if (pr.email.equals(email)) {
					mine.add(pr);
				}
			}
			files.put("files/products.xml", productsXml(mine));
			return "";
		}
		case "delete_product.php":
			return products.remove((int) num(p.get("product_id"))) != null ? "TRUE" : "FALSE";
		case "message.php": {
			Product pr = products.get((int) num(p.get("product_id")));
			addMail(p.get("receiver_email"), p.get("sender_email"), p.get("subject"), p.get("message"),
					pr == null ? 0 : pr.id, pr == null ? "" : pr.name);
			return "TRUE";
		}
		case "get-message.php": {
			List<Mail> found = new ArrayList<Mail>();
			for (Mail m : mails) {
				if (m.receiver.equals(p.get("receiver_email")) || m.sender.equals(p.get("sender_email"))) {
					found.add(m);
				}
			}
			return writeMails(found);
		}
		case "get-mail-message.php": {
			List<Mail> found = new ArrayList<Mail>();
			for (Mail m : mails) {
				if (m.receiver.equals(p.get("receiver_email")) && !m.delivered) {
					found.add(m);
				}
			}
			if ("update".equals(p.get("mode"))) {
				for (Mail m : found) {
					m.delivered = true;
				}
				return "TRUE";
			}
			return writeMails(found);
		}
		default:
			return null;
		}
	}

	private String addProduct(Map<String, String> p) {
		Product pr = new Product();
		pr.id = nextProduct++;
		pr.email = p.get("email");
		pr.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		setFields(pr, p);
		byte[] image = decode(p.get("image"));
		byte[] thumb = decode(p.get("thumb"));
		if (image != null && thumb != null) {
			pr.hasImage = true;
			files.put("files/images/" + pr.id + ".jpg", image);
			files.put("files/images/" + pr.id + "_thumb.jpg", thumb);
		}
		products.put(pr.id, pr);
		for (String kw : split(pr.keywords)) {
			notifyWatchers(buyerPush, kw, "Product found: " + kw,
					"A product matching \"" + kw + "\" was posted: " + pr.name + " for $" + pr.price + ".", pr.id, pr.name);
		}
		return pr.id + "~" + thumbUrl(pr);
	}

	private String updateProduct(Map<String, String> p) {
		Product pr = products.get((int) num(p.get("product_id")));
		if (pr == null) {
			return "FALSE";
		}
		setFields(pr, p);
		return "TRUE";
	}

	private static void setFields(Product pr, Map<String, String> p) {
		pr.name = p.get("product_name");
		pr.price = p.get("price");
		pr.keywords = p.get("keywords");
		pr.comments = p.get("comments");
		pr.lat = num(p.get("latitude"));
		pr.lon = num(p.get("longitude"));
	}

	private static byte[] decode(String b64) {
		try {
			return b64 == null || b64.isEmpty() ? null : Base64.getDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private String imageUrl(Product pr) {
		return pr.hasImage ? base + "files/images/" + pr.id + ".jpg" : base;
	}

	private String thumbUrl(Product pr) {
		return pr.hasImage ? base + "files/images/" + pr.id + "_thumb.jpg" : base;
	}

	/** Sends a CyviRia message to each user whose notify-me keywords hold keyword. */
	private void notifyWatchers(Map<String, Set<String>> watchers, String keyword, String subject, String text,
			int productId, String productName) {
		for (Map.Entry<String, Set<String>> w : watchers.entrySet()) {
			for (String kw : w.getValue()) {
				if (kw.equalsIgnoreCase(keyword)) {
					addMail(w.getKey(), "CyviRia", subject, text, productId, productName);
					break;
				}
			}
		}
	}

	private void addMail(String receiver, String sender, String subject, String text, int productId,
			String productName) {
		Mail m = new Mail();
		m.id = nextMail++;
		m.receiver = receiver;
		m.sender = sender;
		m.subject = subject;
		m.message = text;
		m.productId = productId;
		m.productName = productName;
		m.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		mails.add(m);
	}

	private String writeMails(List<Mail> found) {
		StringBuilder x = new StringBuilder("<message>");
		for (Mail m : found) {
			x.append("<item>").append(el("id", "" + m.id)).append(el("receiver_email", m.receiver))
					.append(el("message", m.message)).append(el("sender_email", m.sender)).append(el("date", m.date))
					.append(el("product_id", "" + m.productId)).append(el("product_name", m.productName))
					.append(el("subject", m.subject)).append("</item>");
		}
		if (found.isEmpty()) {
			x.append("<item/>");
		}
		files.put("files/message.xml", x.append("</message>").toString().getBytes(StandardCharsets.UTF_8));
		return found.isEmpty() ? "FALSE" : "TRUE";
	}

	private byte[] nearProducts(Map<String, String> p) {
		final double lat = num(p.get("lati"));
		final double lon = num(p.get("longi"));
		double range = num(p.get("range"));
		List<String> wanted = split(p.get("keywords"));
		List<Product> found = new ArrayList<Product>();
		for (Product pr : products.values()) {
			if (String.valueOf(pr.id).equals(p.get("product_id")) || miles(lat, lon, pr.lat, pr.lon) > range) {
				continue;
			}
			boolean match = wanted.isEmpty();
			for (String kw : split(pr.keywords)) {
				for (String w : wanted) {
					match |= kw.equalsIgnoreCase(w);
				}
			}
			if (match) {
				found.add(pr);
			}
		}
		found.sort((a, b) -> Double.compare(miles(lat, lon, a.lat, a.lon), miles(lat, lon, b.lat, b.lon)));
		int top = (int) num(p.get("top"));
		return productsXml(found.subList(0, Math.min(found.size(), top)));
	}

	private byte[] productsXml(List<Product> list) {
		StringBuilder x = new StringBuilder("<product>");
		for (Product pr : list) {
			x.append("<item>").append(el("id", "" + pr.id)).append(el("product_name", pr.name))
					.append(el("keywords", pr.keywords)).append(el("price", pr.price)).append(el("comments", pr.comments))
					.append(el("date", pr.date)).append(el("image", imageUrl(pr))).append(el("thumb", thumbUrl(pr)))
					.append(el("latitude", "" + pr.lat)).append(el("longitude", "" + pr.lon)).append(el("email", pr.email))
					.append("</item>");
		}
		if (list.isEmpty()) {
			x.append("<item/>");
		}
		return x.append("</product>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private String searchCounts(Map<String, String> p) {
		double lat = num(p.get("latitude"));
		double lon = num(p.get("longitude"));
		final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Search s : searches) {
			if (s.keyword.equalsIgnoreCase(p.get("keyword")) && miles(lat, lon, s.lat, s.lon) <= num(p.get("range"))) {
				counts.merge(s.zipcode, 1, Integer::sum);
			}
		}
		List<String> zips = new ArrayList<String>(counts.keySet());
		zips.sort((a, b) -> counts.get(b) - counts.get(a));
		StringBuilder x = new StringBuilder("<keywords>");
		for (String z : zips.subList(0, Math.min(zips.size(), (int) num(p.get("top"))))) {
			x.append("<item>").append(el("count", "" + counts.get(z))).append(el("zipcode", z)).append("</item>");
		}
		files.put("files/search.xml", x.append("</keywords>").toString().getBytes(StandardCharsets.UTF_8));
		return zips.isEmpty() ? "FALSE" : "TRUE";
	}

	private String addPush(Map<String, Set<String>> push, String email, String keywords) {
		push.computeIfAbsent(email, k -> new LinkedHashSet<String>()).addAll(split(keywords));
		return "TRUE";
	}

	private String removePush(Map<String, Set<String>> push, String email, String keyword) {
		Set<String> kws = push.get(email);
		return kws != null && keyword != null && kws.remove(keyword.trim()) ? "TRUE" : "FALSE";
	}

	private byte[] pushXml(Set<String> kws) {
		StringBuilder x = new StringBuilder("<keywords>");
		for (String kw : kws == null ? Collections.<String>emptySet() : kws) {
			x.append("<item>").append(el("keyword", kw)).append("</item>");
		}
		return x.append("</keywords>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] keywordsXml() {
		StringBuilder x = new StringBuilder("<keywords>");
		for (String kw : knownKeywords) {
			x.append(el("item", kw));
		}
		return x.append("</keywords>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String el(String name, String text) {
		String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + t + "</" + name + ">";
	}

	private static List<String> split(String list) {
		List<String> out = new ArrayList<String>();
		if (list != null) {
			for (String s : list.split(",")) {
				if (!s.trim().isEmpty()) {
					out.add(s.trim());
				}
			}
		}
		return out;
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Great-circle distance in miles. */
	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
