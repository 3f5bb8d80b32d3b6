/*
 * Contract for turning a resource into a list of Spring AI documents.
 */
package ai.lanrinia.service;

import java.util.List;

import org.springframework.ai.document.Document;
import org.springframework.core.io.Resource;

public interface DocumentReaderService {
    List<Document> readSource(Resource source);
}
