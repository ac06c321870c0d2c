/*
 * Stand-in for Minuto Cero's app server (app-server.example), which can't be had here: a small HTTP server
 * on the port of the JVM's HTTP proxy setting, which points the app's fixed URLs at it. It is started from
 * the project root, where it reads stubs/server/data (the schedule and the live images).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	
	//regId -> "activar" o "desactivar"
	public final Map<String, String> notificaciones = Collections.synchronizedMap(new HashMap<>());
	
	private final JSONObject programacion = new JSONObject(new String(read("programacion.json"), StandardCharsets.UTF_8));
	private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
	
	public AppServer() throws IOException, JSONException {
		answer("/mcero/contenido.php", query -> contenido(query.get("hora")));
		answer("/mcero/push/register.php", query -> register(query.get("regId")));
		answer("/mcero/push/modify.php", query -> modify(query.get("operacion"), query.get("regId")));
		for (String image : new String[] {"arriba.png", "abajo.png"}) {
			server.createContext("/mcero/img/" + image, exchange -> send(exchange, 200, read(image)));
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
		JSONObject enVivo = null, proximo = null;
		for (int i = 0; i < programas.length(); i++) {
			JSONObject programa = programas.getJSONObject(i);
			int desde = minutos(programa.getString("desde"));
			if (desde <= ahora && ahora < minutos(programa.getString("hasta"))) {
				enVivo = programa;
			}
			if (desde > ahora && proximo == null) {
				proximo = programa;
			}
		}
		if (proximo == null) {
			proximo = programas.getJSONObject(0); //mañana: los programas están en el orden del día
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
	
	JSONObject register(String regId) throws JSONException {
		notificaciones.putIfAbsent(regId, "activar");
		return response("success");
	}
	
	//Cambia las notificaciones de un regId conocido; responde la operación hecha o "failure"
	JSONObject modify(String operacion, String regId) throws JSONException {
		if (!notificaciones.containsKey(regId)) {
			return response("failure");
		}
		notificaciones.put(regId, operacion);
		return response(operacion);
	}
	
	private static JSONObject response(String response) throws JSONException {
		return new JSONObject().put("response", response);
	}
	
	private static int minutos(String hora) {
		return LocalTime.parse(hora, DateTimeFormatter.ofPattern("H:m")).toSecondOfDay() / 60;
	}
	
	private interface Answer {
		JSONObject get(Map<String, String> query) throws Exception;
	}
	
	//Responde el JSON de la consulta; una hora o un parámetro que no se entiende se responde con 400
	private void answer(String path, Answer answer) {
		server.createContext(path, exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv.length < 2 ? "" : kv[1], StandardCharsets.UTF_8));
			}
			try {
				send(exchange, 200, answer.get(query).toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
	}
	
	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	private static byte[] read(String name) throws IOException {
		return Files.readAllBytes(Paths.get("stubs/server/data", name));
	}
}
