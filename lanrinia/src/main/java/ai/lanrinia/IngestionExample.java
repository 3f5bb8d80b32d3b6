/*
 * Wires a single OpenAiApi client into both the embedding model behind an in-memory
 * SimpleVectorStore and the chat model that DocumentIngestionService uses with the keyword and
 * summarizer templates from the classpath. Tika turns the file into documents, and ingest stores
 * them for the user. The closing search reads them back from the same store, which is why it has
 * to run in this process after ingest returns.
 */
package ai.lanrinia;

import ai.lanrinia.service.DocumentIngestionService;
import ai.lanrinia.service.TikaDocumentReaderService;
import ai.lanrinia.service.VectorizationService;
import ai.lanrinia.util.MetadataMappings.MetadataKeys;

import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.transformer.splitter.TokenTextSplitter;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.SimpleVectorStore;
import org.springframework.ai.vectorstore.filter.FilterExpressionBuilder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

/**
 * Ingests one file for one user into an in-memory vector store, then prints what was stored for
 * that user. Arguments: FILE USER_ID USER_NAME; the OpenAI API is taken from OPENAI_BASE_URL and
 * OPENAI_API_KEY.
 */
public class IngestionExample {

    public static void main(String[] args) throws Exception {
        OpenAiApi openAiApi = OpenAiApi.builder()
                .baseUrl(System.getenv("OPENAI_BASE_URL"))
                .apiKey(System.getenv("OPENAI_API_KEY"))
                .build();
        SimpleVectorStore vectorStore = SimpleVectorStore.builder(new OpenAiEmbeddingModel(openAiApi)).build();
        DocumentIngestionService ingestionService = new DocumentIngestionService(
                new TokenTextSplitter(),
                new VectorizationService(vectorStore),
                OpenAiChatModel.builder().openAiApi(openAiApi).build(),
                new ClassPathResource("prompts/keywords.st"),
                new ClassPathResource("prompts/summarizer.st"));

        // Arguments are evaluated left to right, so fewer than three arguments fails with
        // ArrayIndexOutOfBoundsException before the file is opened.
        ingestionService.ingest(args[1], args[2],
                new TikaDocumentReaderService().readSource(new FileSystemResource(args[0])));

        // The name only orders the results: similarityThresholdAll drops no match and topK 1000
        // caps the count, while the USER_ID filter keeps other users out. A keyword whose skill
        // type is langs prints as keyword (langs): Java.
        vectorStore.similaritySearch(SearchRequest.builder()
                        .query(args[2])
                        .topK(1000)
                        .similarityThresholdAll()
                        .filterExpression(new FilterExpressionBuilder().eq(MetadataKeys.USER_ID, args[1]).build())
                        .build())
                .forEach(document -> System.out.printf("%s%s: %s%n",
                        document.getMetadata().get(MetadataKeys.NODE_TYPE),
                        document.getMetadata().containsKey(MetadataKeys.SKILL_TYPE)
                                ? " (" + document.getMetadata().get(MetadataKeys.SKILL_TYPE) + ")" : "",
                        document.getText()));
    }
}
