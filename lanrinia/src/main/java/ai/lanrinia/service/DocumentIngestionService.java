/*
 * Turns a user's source documents into several kinds of vector-store entries: a person entry
 * holding the user name, token-sized chunks of the full text, a model-written summary, the model's
 * keyword text, and one entry per parsed keyword value. ingest first joins all document contents
 * and makes both chat-model calls, so a failing prompt read or model call stops the run before
 * anything is stored. The stores then run in a fixed order, each entry tagged with the user id and
 * a node type, and every write goes through the shared VectorizationService.
 */
package ai.lanrinia.service;

import ai.lanrinia.util.MetadataMappings.MetadataKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.SystemPromptTemplate;
import org.springframework.ai.document.Document;
import org.springframework.ai.transformer.splitter.TokenTextSplitter;
import org.springframework.core.io.Resource;

import static ai.lanrinia.util.MetadataMappings.KEYWORD;
import static ai.lanrinia.util.MetadataMappings.KEYWORD_SUMMARY;
import static ai.lanrinia.util.MetadataMappings.PERSON;
import static ai.lanrinia.util.MetadataMappings.SUMMARY;
import static ai.lanrinia.util.MetadataMappings.TOKENIZED_SNIPPET;

public class DocumentIngestionService {

    private static final Logger logger = LoggerFactory.getLogger(DocumentIngestionService.class);
    private TokenTextSplitter tokenTextSplitter;
    private ChatModel chatModel;
    /**
     * Prompt files for the keyword and summary calls; each is read afresh on every ingest call
     * rather than cached.
     */
    private Resource keywordsResource;
    private Resource summarizerResource;


    private VectorizationService vectorizationService;

    public DocumentIngestionService(TokenTextSplitter tokenTextSplitter,
                                    VectorizationService vectorizationService,
                                    ChatModel chatModel,
                                    Resource keywordsResource,
                                    Resource summarizerResource) {
        this.tokenTextSplitter = tokenTextSplitter;
        this.vectorizationService = vectorizationService;
        this.chatModel = chatModel;
        this.keywordsResource = keywordsResource;
        this.summarizerResource = summarizerResource;
    }

    public void ingest(String userId, String userName, List<Document> documents) throws IOException {
        // Contents are concatenated with no separator, so the end of one document directly touches
        // the start of the next; an empty list yields an empty string that is still sent to the
        // model.
        final var docText = documents.stream().map(Document::getFormattedContent)
                .collect(Collectors.joining());

        final var summaryText = getSummary(summarizerResource, docText);
        final var keywordText = getKeywords(docText);

        // Stores run one after another with no rollback: if a later write throws, entries already
        // added for this user stay in the store.
        ingestPersonaData(userId, userName);
        ingestDocumentData(userId, docText);
        ingestSummaryData(userId, summaryText);
        ingestKeywordData(userId, keywordText);
        // Uses the same model keyword text as the line above, once as a single entry and once
        // split into per-value entries.
        ingestKeywordCategories(userId, keywordText);
    }

    private void ingestKeywordCategories(String userId, String keywordText) {
        final var keywordCategories = getKeywordCategories(userId, keywordText);
        logger.info("Vectorized keyword documents for {}", userId);
        vectorizationService.vectorize(keywordCategories);
        logger.info("Vectorized keyword category documents for {}", userId);
    }

    private void ingestKeywordData(String userId, String keywordText) {
        final var keywordDocument = Document.builder()
                .text(keywordText)
                .metadata(Map.of(
                        MetadataKeys.NODE_TYPE, KEYWORD_SUMMARY,
                        MetadataKeys.USER_ID, userId
                ))
                .build();

        logger.info("Built keyword document for {}", userId);
        vectorizationService.vectorize(keywordDocument);
        logger.info("Vectorized keyword document for {}", userId);
    }

    private void ingestSummaryData(String userId, String summaryText) {
        final var summaryDocument = Document.builder()
                .text(summaryText)
                .metadata(Map.of(
                        MetadataKeys.NODE_TYPE, SUMMARY,
                        MetadataKeys.USER_ID, userId
                ))
                .build();
        logger.info("Built summary document for {}", userId);
        vectorizationService.vectorize(summaryDocument);
        logger.info("Vectorized summary document for {}", userId);
    }

    private void ingestDocumentData(String userId, String docText) {
        // The whole joined text is one document before splitting; the splitter returns the
        // token-sized chunks, and the full list goes to the store in one call.
        List<Document> tokenizedDocuments = tokenTextSplitter.split(Document.builder()
                .text(docText)
                .metadata(Map.of(
                        MetadataKeys.NODE_TYPE, TOKENIZED_SNIPPET,
                        MetadataKeys.USER_ID, userId))
                .build());
        logger.info("Built tokenized documents for {}", userId);
        vectorizationService.vectorize(tokenizedDocuments);
        logger.info("Vectorized tokenized documents for {}", userId);
    }

    private void ingestPersonaData(String userId, String userName) {
        // The person entry's text is the user name itself; Map.of rejects null values, so a null
        // userId throws here, at the first store.
        final var personDocument = Document.builder()
                .text(userName)
                .metadata(Map.of(
                        MetadataKeys.NODE_TYPE, PERSON,
                        MetadataKeys.USER_ID, userId
                ))
                .build();

        logger.info("Built persona document for {}", userId);
        vectorizationService.vectorize(personDocument);
        logger.info("Vectorized persona document for {}", userId);
    }

    private List<Document> getKeywordCategories(String userId, String keywordText) {
        final var keywordCategoryMap = parseKeywords(keywordText);
        return getKeywordCategoriesFromMap(userId, keywordCategoryMap);
    }

    private String getKeywords(String text) throws IOException {
        final var keywordsInstructions = createSystemPromptMessage(keywordsResource);
        final var userMessage = new UserMessage(text);
        final var prompt = new Prompt(List.of(keywordsInstructions, userMessage));
        // Only the first generation's text is used; the system instructions come first in the
        // prompt and the document text follows as the user message.
        final Generation gen = chatModel.call(prompt).getResult();
        return gen.getOutput().getText();
    }

    /**
     * Works like getKeywords but takes its prompt resource as an argument rather than reading the
     * field.
     */
    private String getSummary(Resource summarizer, String text) throws IOException {
        final var summarizerInstructions = createSystemPromptMessage(summarizer);
        final var userMessage = new UserMessage(text);
        final var prompt = new Prompt(List.of(summarizerInstructions, userMessage));
        final Generation gen = chatModel.call(prompt).getResult();
        return gen.getOutput().getText();
    }

    // Parses lines of the form "category: value1, value2" into a map of category to values
    private Map<String, Set<String>> parseKeywords(String text) {
        // Example: the lines "skills: Java, , Spring", "note" and "skills: Go" yield only skills
        // -> {Go}, because "note" has no colon and is skipped, and the repeated category replaces
        // the earlier set.
        Map<String, Set<String>> keywordMap = new HashMap<>();
        String[] lines = text.split("\n");

        for (String line : lines) {
            if (line.contains(":")) {
                // A limit of two splits only at the first colon, so later colons stay inside the
                // values; trimming also strips a trailing carriage return from each line.
                String[] parts = line.split(":", 2);
                String key = parts[0].trim();
                String values = parts[1].trim();

                // Empty pieces from doubled or trailing commas are dropped and duplicate values
                // collapse in the set; a category with no values maps to an empty set and later
                // yields no entries.
                Set<String> valueSet = Arrays.stream(values.split(","))
                        .map(String::trim)
                        .filter(value -> !value.isEmpty())
                        .collect(Collectors.toSet());

                keywordMap.put(key, valueSet);
            }
        }
        return keywordMap;
    }

    private static List<Document> getKeywordCategoriesFromMap(String userId, Map<String, Set<String>> keywordCategoryMap) {
        // Local record pairing a category with one of its values while the map is flattened.
        record KeyValuePair(String key, String value) {
        }

        // Produces one entry per value, with the value as text and its category under the skill
        // type key; for example skills -> {Java, Spring} gives two entries. Order follows HashMap
        // iteration and is not fixed.
        return keywordCategoryMap.entrySet().stream()
                .flatMap(stringSetEntry -> stringSetEntry.getValue().stream()
                        .map(val -> new KeyValuePair(stringSetEntry.getKey(), val)))
                .map(keyValuePair -> Document.builder()
                        .text(keyValuePair.value)
                        .metadata(Map.of(
                                MetadataKeys.NODE_TYPE, KEYWORD,
                                MetadataKeys.USER_ID, userId,
                                MetadataKeys.SKILL_TYPE, keyValuePair.key)

                        )
                        .build()
                )
                .toList();
    }

    private Message createSystemPromptMessage(Resource resource) throws IOException {
        // The prompt file text becomes a template rendered with no variables into a system
        // message.
        return new SystemPromptTemplate(readResource(resource)).createMessage();
    }

    private String readResource(Resource resource) throws IOException {
        // The whole prompt file is read on every call, decoded as UTF-8, and its stream closed.
        try (var inputStream = resource.getInputStream()) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
