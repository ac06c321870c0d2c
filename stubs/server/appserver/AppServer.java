/*
 * Stand-in for Minuto Cero's app server (app-server.example), which can't be had here: a small HTTP server
 * on this machine, on the port of the JVM's HTTP proxy setting (http.proxyHost/http.proxyPort), which points
 * the app's fixed URLs at it. What is live comes from the schedule in data/programacion.json against the
 * hour asked; register.php keeps registration ids; modify.php switches a known id; it serves the live images.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	
	//regId -> "activar" o "desactivar"
	public final Map<String, String> notificaciones = new HashMap<>();
	
	private final JSONObject programacion = new JSONObject(new String(read("programacion.json"), StandardCharsets.UTF_8));
	private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
	
	public AppServer() throws IOException, JSONException {
		server.createContext("/mcero/contenido.php", exchange -> answer(exchange, () -> contenido(query(exchange).get("hora"))));
		server.createContext("/mcero/push/register.php", exchange -> answer(exchange, () -> register(query(exchange).get("regId"))));
		server.createContext("/mcero/push/modify.php", exchange -> answer(exchange,
				() -> modify(query(exchange).get("operacion"), query(exchange).get("regId"))));
		for (String image : new String[] {"arriba.png", "abajo.png"}) {
			server.createContext("/mcero/img/" + image, exchange -> send(exchange, 200, "image/png", read(image)));
		}
		server.start();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	//Lo que está en vivo a la hora "H:M", o el mensaje con la próxima transmisión
	JSONObject contenido(String hora) throws JSONException {
		int ahora = minutos(hora);
		JSONArray programas = programacion.getJSONArray("programas");
		JSONObject enVivo = null, proximo = null, primero = null;
		for (int i = 0; i < programas.length(); i++) {
			JSONObject programa = programas.getJSONObject(i);
			int desde = minutos(programa.getString("desde"));
			if (desde <= ahora && ahora < minutos(programa.getString("hasta"))) {
				enVivo = programa;
			}
			if (desde > ahora && (proximo == null || desde < minutos(proximo.getString("desde")))) {
				proximo = programa;
			}
			if (primero == null || desde < minutos(primero.getString("desde"))) {
				primero = programa;
			}
		}
		if (proximo == null) {
			proximo = primero; //mañana
		}
		JSONObject json = new JSONObject()
				.put("horario", enVivo != null ? "SI" : "NO")
				.put("url", enVivo != null ? enVivo.getString("audio") : "Fuera de horario. Próxima transmisión: "
						+ proximo.getString("nombre") + " a las " + proximo.getString("desde"))
				.put("vivo", enVivo != null ? enVivo.getString("vivo") : "");
		for (String key : new String[] {"arriba", "abajo", "audios", "videos"}) {
			json.put(key, programacion.getString(key));
		}
		return new JSONObject().put("JSON", json);
	}
	
	synchronized JSONObject register(String regId) throws JSONException {
		if (regId == null || regId.isEmpty()) {
			return response("failure");
		}
		notificaciones.putIfAbsent(regId, "activar");
		return response("success");
	}
	
	//Cambia las notificaciones de un regId conocido; responde la operación hecha o "failure"
	synchronized JSONObject modify(String operacion, String regId) throws JSONException {
		if (!notificaciones.containsKey(regId) || !("activar".equals(operacion) || "desactivar".equals(operacion))) {
			return response("failure");
		}
		notificaciones.put(regId, operacion);
		return response(operacion);
	}
	
	private static JSONObject response(String response) throws JSONException {
		return new JSONObject().put("response", response);
	}
	
	private static int minutos(String hora) {
		String[] partes = hora.split(":");
		int horas = Integer.parseInt(partes[0]), minutos = Integer.parseInt(partes[1]);
		if (partes.length != 2 || horas < 0 || horas > 23 || minutos < 0 || minutos > 59) {
			throw new IllegalArgumentException("hora: " + hora);
		}
		return horas * 60 + minutos;
	}
	
	private interface Answer {
		JSONObject get() throws Exception;
	}
	
	//Una hora o una operación que no se entiende se responde con 400
	private static void answer(HttpExchange exchange, Answer answer) throws IOException {
		try {
			send(exchange, 200, "application/json", answer.get().toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}
	
	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return query;
	}
	
	private static byte[] read(String name) throws IOException {
		try (InputStream in = AppServer.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}
}
