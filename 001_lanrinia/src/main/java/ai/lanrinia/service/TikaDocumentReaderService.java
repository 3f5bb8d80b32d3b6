package ai.lanrinia.service;

import java.util.List;

import org.springframework.ai.document.Document;
import org.springframework.ai.reader.tika.TikaDocumentReader;
import org.springframework.core.io.Resource;

/**
 * Any failure from Tika, checked or not, is rethrown wrapped in an unchecked RuntimeException with
 * the original as its cause.
 */
public class TikaDocumentReaderService implements DocumentReaderService {
    @Override
    public List<Document> readSource(Resource resource) {
        try {
            return new TikaDocumentReader(resource).read();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
