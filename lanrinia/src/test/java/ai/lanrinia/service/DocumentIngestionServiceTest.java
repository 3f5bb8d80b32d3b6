/*
 * Runs DocumentIngestionService with a real TokenTextSplitter and the real classpath templates, a
 * real VectorizationService over a Mockito VectorStore, and chat models written as lambdas, so no
 * network is touched. Assertions inspect the documents captured from VectorStore.add and their
 * metadata. That is how the tests pin down what an ingest must store, that a model failure stores
 * nothing, and that prompt resources are closed.
 */
package ai.lanrinia.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import ai.lanrinia.util.MetadataMappings.MetadataKeys;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.document.Document;
import org.springframework.ai.transformer.splitter.TokenTextSplitter;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

class DocumentIngestionServiceTest {

    /**
     * JUnit creates a new test instance per method, so each test starts with a fresh mock.
     */
    private final VectorStore vectorStore = mock(VectorStore.class);

    private DocumentIngestionService service(ChatModel chatModel) {
        return new DocumentIngestionService(new TokenTextSplitter(), new VectorizationService(vectorStore),
                chatModel, new ClassPathResource("prompts/keywords.st"), new ClassPathResource("prompts/summarizer.st"));
    }

    @Test
    void ingestStoresAllFiveNodeTypesForTheUser() throws Exception {
        // The keyword template is told apart from the summary template by the format line it must
        // contain. The reply gives one categorised line and one line without a colon, and the
        // assertions below expect only Java and Go, both with skill type langs.
        ChatModel chatModel = prompt -> new ChatResponse(List.of(new Generation(new AssistantMessage(
                prompt.getSystemMessage().getText().contains("category: value1, value2")
                        ? "langs: Java, Go\nno category here" : "A Java developer."))));

        service(chatModel).ingest("u1", "Jane Doe", List.of(new Document("Jane Doe writes Java and Go.")));

        @SuppressWarnings("unchecked")
        ArgumentCaptor<List<Document>> stored = ArgumentCaptor.forClass(List.class);
        // atLeastOnce and getAllValues allow the service to call add several times; the batches
        // are flattened into one list.
        verify(vectorStore, atLeastOnce()).add(stored.capture());
        List<Document> documents = stored.getAllValues().stream().flatMap(List::stream).toList();
        assertThat(documents).allSatisfy(d -> assertThat(d.getMetadata()).containsEntry(MetadataKeys.USER_ID, "u1"));
        // containsOnly requires every node type to be one of these five and each of them to
        // appear.
        assertThat(documents).map(d -> d.getMetadata().get(MetadataKeys.NODE_TYPE)).containsOnly(
                "person", "tokenized_snippet", "summary", "keyword_summary", "keyword");
        assertThat(byType(documents, "person")).containsExactly("Jane Doe");
        assertThat(byType(documents, "summary")).containsExactly("A Java developer.");
        assertThat(byType(documents, "keyword")).containsExactlyInAnyOrder("Java", "Go");
        assertThat(documents).filteredOn(d -> "keyword".equals(d.getMetadata().get(MetadataKeys.NODE_TYPE)))
                .map(Document::getMetadata).allSatisfy(m -> assertThat(m).containsEntry(MetadataKeys.SKILL_TYPE, "langs"));
    }

    @Test
    void failingChatModelStoresNothing() {
        ChatModel chatModel = prompt -> {
            throw new IllegalStateException("model down");
        };

        // The model's exception must propagate unchanged, and verifyNoInteractions requires that
        // not even the person or snippet nodes were added before the failure.
        assertThatThrownBy(() -> service(chatModel).ingest("u1", "Jane Doe", List.of(new Document("text"))))
                .hasMessage("model down");
        verifyNoInteractions(vectorStore);
    }

    @Test
    void ingestClosesThePromptStreams() throws Exception {
        List<String> closed = new ArrayList<>();
        // The same resource serves as both templates, and each stream it opens records its close,
        // so hasSize(2) expects one closed stream per template.
        Resource prompt = new ByteArrayResource("Answer briefly.".getBytes()) {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(getByteArray()) {
                    @Override
                    public void close() {
                        closed.add("closed");
                    }
                };
            }
        };
        ChatModel chatModel = p -> new ChatResponse(List.of(new Generation(new AssistantMessage("langs: Java"))));

        new DocumentIngestionService(new TokenTextSplitter(), new VectorizationService(vectorStore), chatModel,
                prompt, prompt).ingest("u1", "Jane Doe", List.of(new Document("Jane Doe writes Java.")));

        assertThat(closed).hasSize(2);
    }

    private static List<String> byType(List<Document> documents, String nodeType) {
        return documents.stream().filter(d -> nodeType.equals(d.getMetadata().get(MetadataKeys.NODE_TYPE)))
                .map(Document::getText).toList();
    }
}
