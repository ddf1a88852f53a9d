/*
 * Stand-in for the school's api_app_padres.php, which can't be had here. A small HTTP server on
 * 127.0.0.1 that takes the app's form-encoded POSTs, picks the action by the "action" field and
 * answers JSON computed from the data in stubs/datos_api.json and from what the app has sent
 * since it started. Attendance days are counted back from the day it starts.
 * Alone: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.renvitia.duni.stubs.ServidorApi [-Dexec.args=PUERTO]
 */
package com.renvitia.duni.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorApi {

    /** The guardian's own data: registration writes them, and login needs them all for complete data. */
    private static final String[] CAMPOS_APODERADO = {"nombres", "apellidos", "telefono", "parentesco"};

    private static ServidorApi compartido;

    private final HttpServer servidor;
    private final JSONArray estudiantes;
    private final Map<Integer, JSONObject> apoderados = new HashMap<>();
    private final List<JSONObject> asistencias = new ArrayList<>();

    public ServidorApi(int puerto, Path datos) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(datos), StandardCharsets.UTF_8));
        estudiantes = json.getJSONArray("estudiantes");
        JSONArray listaApoderados = json.getJSONArray("apoderados");
        for (int i = 0; i < listaApoderados.length(); i++) {
            JSONObject apoderado = listaApoderados.getJSONObject(i);
            apoderados.put(apoderado.getInt("id_apoderado"), apoderado);
        }
        LocalDate hoy = LocalDate.now();
        JSONArray filas = json.getJSONArray("asistencias");
        for (int i = 0; i < filas.length(); i++) {
            JSONObject fila = filas.getJSONObject(i);
            fila.put("id_asistencia", i + 1);
            fila.put("fecha", hoy.minusDays(fila.getInt("dias_atras")).toString());
            asistencias.add(fila);
        }
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /** Starts the stand-in once per process, on the port of the app's duni.api_url setting. */
    public static synchronized ServidorApi compartido() throws IOException, JSONException {
        if (compartido == null) {
            int puerto = URI.create(System.getProperty("duni.api_url")).getPort();
            compartido = new ServidorApi(puerto, Paths.get("stubs", "datos_api.json"));
        }
        return compartido;
    }

    public static void main(String[] args) throws Exception {
        ServidorApi api = new ServidorApi(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get("stubs", "datos_api.json"));
        System.out.println("API de prueba en http://127.0.0.1:" + api.servidor.getAddress().getPort()
                + "/api_app_padres.php");
    }

    /** What the stand-in holds for that guardian, as the app's requests left it. */
    public synchronized JSONObject apoderado(int idApoderado) {
        return apoderados.get(idApoderado);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        Map<String, String> parametros = new HashMap<>();
        String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            String[] partes = par.split("=", 2);
            if (partes.length == 2) {
                parametros.put(URLDecoder.decode(partes[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(partes[1], StandardCharsets.UTF_8));
            }
        }
        String respuesta;
        try {
            respuesta = responder(parametros).toString();
        } catch (JSONException | RuntimeException e) {
            respuesta = "{\"success\":false,\"message\":\"Solicitud no válida\"}";
        }
        byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        intercambio.sendResponseHeaders(200, bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }

    synchronized JSONObject responder(Map<String, String> p) throws JSONException {
        switch (p.getOrDefault("action", "")) {
            case "login_estudiante":
                return login(p.get("usuario"), p.get("dni"));
            case "registrar_apoderado":
                return registrarApoderado(p);
            case "registrar_token":
                return registrarToken(p);
            case "obtener_asistencias":
                return obtenerAsistencias(Integer.parseInt(p.get("id_estudiante")),
                        p.get("fecha_inicio"), p.get("fecha_fin"));
            default:
                return fallo("Acción no válida");
        }
    }

    private JSONObject login(String usuario, String dni) throws JSONException {
        for (int i = 0; i < estudiantes.length(); i++) {
            JSONObject e = estudiantes.getJSONObject(i);
            if (e.getString("usuario").equals(usuario) && e.getString("dni").equals(dni)) {
                JSONObject apoderado = apoderados.get(e.getInt("id_apoderado"));
                boolean completos = true;
                for (String campo : CAMPOS_APODERADO) {
                    completos &= !apoderado.optString(campo).isEmpty();
                }
                JSONObject estudiante = new JSONObject();
                for (String campo : new String[] {"id_estudiante", "nombres", "apellidos",
                        "nombre_grado", "nombre_nivel", "nombre_aula"}) {
                    estudiante.putOpt(campo, e.opt(campo));
                }
                JSONObject data = new JSONObject()
                        .put("apoderado", new JSONObject()
                                .put("id_apoderado", apoderado.getInt("id_apoderado"))
                                .put("tiene_datos_completos", completos))
                        .put("estudiante", estudiante);
                return new JSONObject().put("success", true).put("data", data);
            }
        }
        return fallo("Usuario o DNI incorrectos");
    }

    private JSONObject registrarApoderado(Map<String, String> p) throws JSONException {
        JSONObject apoderado = apoderados.get(Integer.parseInt(p.get("id_apoderado")));
        if (apoderado == null) {
            return fallo("Apoderado no encontrado");
        }
        for (String campo : CAMPOS_APODERADO) {
            apoderado.put(campo, p.get(campo));
        }
        return new JSONObject().put("success", true).put("message", "Datos registrados");
    }

    private JSONObject registrarToken(Map<String, String> p) throws JSONException {
        JSONObject apoderado = apoderados.get(Integer.parseInt(p.get("id_apoderado")));
        if (apoderado == null) {
            return fallo("Apoderado no encontrado");
        }
        // The token and whatever device fields the caller sent.
        for (Map.Entry<String, String> campo : p.entrySet()) {
            if (!campo.getKey().equals("action") && !campo.getKey().equals("id_apoderado")) {
                apoderado.put(campo.getKey(), campo.getValue());
            }
        }
        return new JSONObject().put("success", true).put("message", "Token registrado");
    }

    private JSONObject obtenerAsistencias(int idEstudiante, String inicio, String fin) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject fila : asistencias) {
            String fecha = fila.getString("fecha");
            if (fila.getInt("id_estudiante") == idEstudiante
                    && fecha.compareTo(inicio) >= 0 && fecha.compareTo(fin) <= 0) {
                JSONObject item = new JSONObject();
                for (String campo : new String[] {"id_asistencia", "fecha", "hora", "hora_salida", "estado"}) {
                    item.put(campo, fila.get(campo));
                }
                data.put(item);
            }
        }
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject fallo(String mensaje) throws JSONException {
        return new JSONObject().put("success", false).put("message", mensaje);
    }
}
