/*
 * OpenAI stand-in, not part of the product and not a language model: an HTTP server that answers
 * POST /v1/embeddings with a hashed bag-of-words vector of 1536 floats for each input, normalised
 * to length one, and POST /v1/chat/completions with the text of the last user message.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.Function;

public class OpenAiStandIn {

    /**
     * Every vector has 1536 entries; a dimensions field in the request is ignored, whereas the
     * OpenAI API honours it for its text-embedding-3 models.
     */
    private static final int DIMENSIONS = 1536;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/embeddings", exchange -> handle(exchange, OpenAiStandIn::embeddings));
        server.createContext("/v1/chat/completions", exchange -> handle(exchange, OpenAiStandIn::chat));
        server.start();
    }

    private static void handle(HttpExchange exchange, Function<JsonNode, ObjectNode> answer) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = MAPPER.writeValueAsBytes(answer.apply(MAPPER.readTree(exchange.getRequestBody())));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static ObjectNode embeddings(JsonNode request) {
        JsonNode input = request.path("input");
        ObjectNode response = MAPPER.createObjectNode().put("object", "list")
                .put("model", request.path("model").asText("text-embedding-ada-002"));
        ArrayNode data = response.putArray("data");
        int tokens = 0;
        for (int i = 0; i < (input.isArray() ? input.size() : 1); i++) {
            String text = input.isArray() ? input.get(i).asText() : input.asText();
            float[] vector = new float[DIMENSIONS];
            double norm = 0;
            for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty()) {
                    vector[Math.floorMod(word.hashCode(), DIMENSIONS)]++;
                    // Usage counts words split on characters that are neither letters nor digits,
                    // not the API's tokens.
                    tokens++;
                }
            }
            for (float v : vector) {
                norm += v * v;
            }
            ObjectNode item = data.addObject().put("object", "embedding").put("index", i);
            ArrayNode embedding = item.putArray("embedding");
            for (float v : vector) {
                embedding.add(norm == 0 ? 0f : (float) (v / Math.sqrt(norm)));
            }
        }
        response.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
        return response;
    }

    private static ObjectNode chat(JsonNode request) {
        String text = "";
        for (JsonNode message : request.path("messages")) {
            if (message.path("role").asText().equals("user")) {
                text = message.path("content").asText();
            }
        }
        ObjectNode response = MAPPER.createObjectNode().put("id", "chatcmpl-standin")
                .put("object", "chat.completion").put("created", System.currentTimeMillis() / 1000)
                .put("model", request.path("model").asText("gpt-4o-mini"));
        ObjectNode choice = response.putArray("choices").addObject().put("index", 0).put("finish_reason", "stop");
        choice.putObject("message").put("role", "assistant").put("content", text);
        // Usage is always zero here, unlike the OpenAI API, which reports the tokens used.
        response.putObject("usage").put("prompt_tokens", 0).put("completion_tokens", 0).put("total_tokens", 0);
        return response;
    }
}
