package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the institution's REST server (the app's api/OpinionApi), which cannot be had here.
 * It runs on the JDK's HTTP server at 127.0.0.1, starts from data.json beside this file and serves
 * the images of the images folder beside it. It keeps users with hashed passwords and tokens, checks
 * the userId / accessToken headers, counts votes and stores feedbacks, contact messages and password
 * reset requests, in memory. Answers are HTTP 200 with {statusCode, message, data}, except HTTP 401
 * for a refused token and 404 for an unknown path. One line per request goes to standard output.
 */
public class OpinionServer {

    private static final Pattern USER_PATH = Pattern.compile("/api/v1/users/(\\d+)(/new-password)?");

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final File folder;
    private final JsonObject data;
    private final AtomicInteger inFlight = new AtomicInteger();

    /** "METHOD path statusCode" of each request answered. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final List<JsonObject> feedbacks = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> contacts = new CopyOnWriteArrayList<>();
    public final List<String> resetRequests = new CopyOnWriteArrayList<>();

    private OpinionServer(File folder, int port) throws IOException {
        this.folder = folder;
        data = gson.fromJson(new String(Files.readAllBytes(new File(folder, "data.json").toPath()),
                StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement user : data.getAsJsonArray("users")) {
            user.getAsJsonObject().addProperty("token", UUID.randomUUID().toString());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * port 0 takes any free one. The data comes from stubs/server/standin under the working folder.
     */
    public static OpinionServer start(int port) throws IOException {
        return new OpinionServer(new File("stubs/server/standin"), port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** True while a request is being answered. */
    public boolean busy() {
        return inFlight.get() > 0;
    }

    /** The stored user (with its password hash and token), or null. */
    public synchronized JsonObject user(String username) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                File image = new File(new File(folder, "images"), path.substring("/images/".length()));
                int status = image.isFile() && image.getParentFile().equals(new File(folder, "images")) ? 200 : 404;
                byte[] body = status == 200 ? Files.readAllBytes(image.toPath()) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, status, body, method + " " + path + " " + status);
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject answer;
            synchronized (this) {
                answer = route(exchange, method, path, form);
            }
            int status = answer.remove("http").getAsInt();
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, status, gson.toJson(answer).getBytes(StandardCharsets.UTF_8),
                    method + " " + path + " " + answer.get("statusCode").getAsInt());
        } finally {
            exchange.close();
            inFlight.decrementAndGet();
        }
    }

    private void send(HttpExchange exchange, int status, byte[] body, String line) throws IOException {
        log.add(line);
        System.out.println("[server] " + line);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private JsonObject route(HttpExchange exchange, String method, String path, Map<String, String> form) {
        Matcher userPath = USER_PATH.matcher(path);
        if (method.equals("POST") && path.equals("/api/v1/login")) {
            return login(form);
        } else if (method.equals("GET") && path.equals("/api/v1/initial/data")) {
            return initialData(authorized(exchange, null));
        } else if (method.equals("POST") && path.equals("/api/v1/users")) {
            return createUser(form);
        } else if (method.equals("PUT") && userPath.matches()) {
            JsonObject user = authorized(exchange, userPath.group(1));
            return userPath.group(2) == null ? updateUser(user, form) : changePassword(user, form);
        } else if (method.equals("POST") && path.equals("/api/v1/users/new-password")) {
            return resetPassword(form);
        } else if (method.equals("POST") && path.equals("/api/v1/feedbacks/array")) {
            return createFeedbacks(form);
        } else if (method.equals("POST") && path.equals("/api/v1/surveys")) {
            return vote(form);
        } else if (method.equals("POST") && path.equals("/api/v1/contact")) {
            return contact(form);
        }
        return answer(404, 404, "Recurso não encontrado.", null);
    }

    private JsonObject login(Map<String, String> form) {
        JsonObject user = user(value(form, "username"));
        if (user == null || !user.get("password").getAsString().equals(value(form, "password"))) {
            return answer(200, 401, "Usuário ou senha inválidos.", null);
        }
        return answer(200, 200, "Bem-vindo!", withUser(user));
    }

    private JsonObject initialData(JsonObject user) {
        if (user == null) {
            return refused();
        }
        JsonObject result = new JsonObject();
        JsonObject institutional = data.getAsJsonObject("institutional").deepCopy();
        institutional.addProperty("imageHeader", imageUrl(institutional.get("imageHeader").getAsString()));
        institutional.addProperty("imageLogo", imageUrl(institutional.get("imageLogo").getAsString()));
        result.add("institutional", institutional);
        JsonArray ads = data.getAsJsonArray("advertisements").deepCopy();
        for (JsonElement ad : ads) {
            ad.getAsJsonObject().addProperty("image", imageUrl(ad.getAsJsonObject().get("image").getAsString()));
        }
        result.add("advertisements", ads);
        result.add("feedbackQuestions", data.getAsJsonArray("feedbackQuestions").deepCopy());
        JsonArray surveys = data.getAsJsonArray("surveys");
        result.add("surveys", surveys.deepCopy());
        result.add("lastSurvey", surveys.get(surveys.size() - 1).deepCopy());
        return answer(200, 200, "Dados carregados.", result);
    }

    private JsonObject createUser(Map<String, String> form) {
        String name = value(form, "name");
        String username = value(form, "username");
        String password = value(form, "password");
        if (name.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return answer(200, 400, "Informe nome, e-mail e senha.", null);
        }
        if (user(username) != null) {
            return answer(200, 400, "Este e-mail já está cadastrado.", null);
        }
        JsonArray users = data.getAsJsonArray("users");
        int id = 0;
        for (JsonElement existing : users) {
            id = Math.max(id, existing.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", id + 1);
        user.addProperty("name", name);
        user.addProperty("username", username);
        user.addProperty("password", password);
        user.addProperty("active", true);
        user.addProperty("token", UUID.randomUUID().toString());
        JsonObject profile = new JsonObject();
        profile.addProperty("id", 2);
        profile.addProperty("name", "Usuário");
        profile.addProperty("slug", "ROLE_USER");
        user.add("profile", profile);
        users.add(user);
        return answer(200, 200, "Cadastro realizado com sucesso.", withUser(user));
    }

    private JsonObject updateUser(JsonObject user, Map<String, String> form) {
        if (user == null) {
            return refused();
        }
        if (value(form, "nome").isEmpty() || value(form, "telefone").isEmpty()) {
            return answer(200, 400, "Informe nome e telefone.", null);
        }
        user.addProperty("name", value(form, "nome"));
        user.addProperty("phone", value(form, "telefone"));
        if (form.containsKey("cidadeId")) {
            user.addProperty("cidadeId", Integer.parseInt(form.get("cidadeId")));
        }
        return answer(200, 200, "Perfil atualizado com sucesso.", withUser(user));
    }

    private JsonObject changePassword(JsonObject user, Map<String, String> form) {
        if (user == null) {
            return refused();
        }
        if (!user.get("password").getAsString().equals(value(form, "currentPassword"))) {
            return answer(200, 400, "A senha atual não confere.", null);
        }
        if (value(form, "newPassword").isEmpty()) {
            return answer(200, 400, "Informe a nova senha.", null);
        }
        user.addProperty("password", value(form, "newPassword"));
        return answer(200, 200, "Senha alterada com sucesso.", null);
    }

    private JsonObject resetPassword(Map<String, String> form) {
        JsonObject user = user(value(form, "email"));
        if (user == null) {
            return answer(200, 404, "E-mail não encontrado.", null);
        }
        resetRequests.add(user.get("username").getAsString());
        return answer(200, 200, "Enviamos as instruções para o seu e-mail.", null);
    }

    private JsonObject createFeedbacks(Map<String, String> form) {
        int stored = 0;
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().matches("feedbacks\\[\\d+]")) {
                JsonObject feedback = gson.fromJson(field.getValue(), JsonObject.class);
                feedback.addProperty("index", Integer.parseInt(field.getKey().replaceAll("\\D", "")));
                feedbacks.add(feedback);
                stored++;
            }
        }
        if (stored == 0) {
            return answer(200, 400, "Nenhuma avaliação recebida.", null);
        }
        return answer(200, 200, "Obrigado pela sua avaliação!", null);
    }

    private JsonObject vote(Map<String, String> form) {
        String optionId = value(form, "surveyOptionId");
        for (JsonElement survey : data.getAsJsonArray("surveys")) {
            for (JsonElement option : survey.getAsJsonObject().getAsJsonArray("surveyOptions")) {
                JsonObject opt = option.getAsJsonObject();
                if (opt.get("id").getAsString().equals(optionId)) {
                    opt.addProperty("count", opt.get("count").getAsInt() + 1);
                    JsonObject result = new JsonObject();
                    result.add("survey", survey.deepCopy());
                    return answer(200, 200, "Obrigado pelo seu voto!", result);
                }
            }
        }
        return answer(200, 404, "Opção não encontrada.", null);
    }

    private JsonObject contact(Map<String, String> form) {
        for (String field : new String[]{"name", "telefone", "email", "subject"}) {
            if (value(form, field).isEmpty()) {
                return answer(200, 400, "Preencha todos os campos.", null);
            }
        }
        contacts.add(form);
        return answer(200, 200, "Mensagem enviada com sucesso.", null);
    }

    /** The user whose id and token the headers carry (and whose id the path names, if given), or null. */
    private JsonObject authorized(HttpExchange exchange, String pathId) {
        String userId = exchange.getRequestHeaders().getFirst("userId");
        String token = exchange.getRequestHeaders().getFirst("accessToken");
        if (pathId != null && !pathId.equals(userId)) {
            return null;
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject candidate = user.getAsJsonObject();
            if (candidate.get("id").getAsString().equals(userId) && candidate.get("token").getAsString().equals(token)) {
                return candidate;
            }
        }
        return null;
    }

    private JsonObject withUser(JsonObject user) {
        JsonObject result = new JsonObject();
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        result.add("user", copy);
        return result;
    }

    private String imageUrl(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/images/" + name;
    }

    private JsonObject refused() {
        return answer(401, 401, "Sessão expirada. Entre novamente.", null);
    }

    private static JsonObject answer(int http, int statusCode, String message, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("http", http);
        answer.addProperty("statusCode", statusCode);
        answer.addProperty("message", message);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static String value(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value.trim();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
