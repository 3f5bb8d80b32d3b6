/*
 * Thin write path to the vector store; both overloads end in a single add call with the given
 * documents.
 */
package ai.lanrinia.service;

import java.util.Arrays;
import java.util.List;

import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.VectorStore;

public class VectorizationService {
    private final VectorStore vectorStore;

    public VectorizationService(VectorStore vectorStore) {
        this.vectorStore = vectorStore;
    }


    /**
     * The varargs form wraps the array as a fixed-size list and delegates.
     */
    public void vectorize(Document... documents) {
        vectorize(Arrays.asList(documents));
    }

    public void vectorize(List<Document> documents) {
        vectorStore.add(documents);
    }
}
