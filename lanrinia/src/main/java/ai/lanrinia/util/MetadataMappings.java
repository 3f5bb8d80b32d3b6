/*
 * String constants for document metadata: the outer ones are node type values, and the nested
 * class holds the metadata key names they are stored under.
 */
package ai.lanrinia.util;

public class MetadataMappings {

    public static String PERSON = "person";
    public static String TOKENIZED_SNIPPET = "tokenized_snippet";
    public static String SUMMARY = "summary";
    public static String KEYWORD_SUMMARY = "keyword_summary";
    public static String KEYWORD = "keyword";


    public static class MetadataKeys {
        public static String USER_ID = "userId";
        public static String NODE_TYPE = "nodeType";
        public static String SKILL_TYPE = "skillType";
    }
}
