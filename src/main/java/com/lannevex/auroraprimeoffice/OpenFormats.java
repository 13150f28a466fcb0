/*
 * Holds two separate format tables: a public list of MIME types and a private map from extension
 * to MIME type. The map is filled once in the static initializer and never changed afterward.
 * mimeTypeFor is the only reader of the map. It lowercases a file name, looks up the text after
 * the last dot, and falls back to the Word .docx type when nothing matches. The list and the map
 * are not kept in step, so a listed type such as application/x-xoj is never returned by the map.
 */
package com.lannevex.auroraprimeoffice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME types accepted for opening, and the MIME type used for each extension when saving. */
final class OpenFormats {
    /**
     * mimeTypeFor never reads this array, so adding a type here does not add a save extension, and
     * adding a map key does not add an entry here.
     */
    static final String[] MIME_TYPES = {
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-excel.sheet.macroEnabled.12",
        "application/vnd.ms-excel",
        "text/csv",
        "text/tab-separated-values",
        "application/x-jmp-data-table",
        "application/vnd.sas.jmp",
        "application/x-jmp",
        "application/vnd.ms-visio.drawing",
        "application/vnd.ms-visio.drawing.main+xml",
        "application/vnd.visio",
        "application/x-visio",
        "application/vnd.jgraph.mxfile",
        "application/x-drawio",
        "application/vnd.cubexp.notebook+zip",
        "application/x-xopp",
        "application/x-xoj",
        "application/pdf",
        "application/ofd",
        "application/epub+zip",
        "text/markdown",
        "text/x-markdown",
        "application/x-markdown",
        "image/png",
        "image/jpeg",
        "image/webp",
        "image/emf",
        "application/emf",
        "application/x-emf",
        "image/wmf",
        "application/wmf",
        "application/x-wmf",
        "application/x-msmetafile",
        "image/gif",
        "image/bmp",
        "image/x-bmp",
        "image/x-ms-bmp",
        "image/svg+xml",
        "image/tiff",
        "image/tiff-fx",
        "image/heic",
        "image/heif",
        "image/heic-sequence",
        "image/heif-sequence",
        "text/plain",
        "text/x-java-source",
        "text/javascript",
        "application/javascript",
        "application/json",
        "text/html",
        "text/css",
        "text/x-python",
        "text/x-shellscript",
        "application/yaml",
        "text/yaml",
        "application/xml",
        "text/xml",
        "application/octet-stream"
    };

    /**
     * Keys are lowercase extensions without the leading dot, because mimeTypeFor lowercases the
     * name and strips the dot before lookup; a key with an uppercase letter or a dot would never
     * match. All writes happen in the static initializer, which the JVM finishes before any other
     * thread can use the class.
     */
    private static final Map<String, String> SAVE_MIME_TYPES = new HashMap<>();
    static {
        SAVE_MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        SAVE_MIME_TYPES.put("doc", "application/msword");
        SAVE_MIME_TYPES.put("dot", "application/msword");
        SAVE_MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        SAVE_MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        SAVE_MIME_TYPES.put("pps", "application/vnd.ms-powerpoint");
        SAVE_MIME_TYPES.put("pot", "application/vnd.ms-powerpoint");
        SAVE_MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        SAVE_MIME_TYPES.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
        SAVE_MIME_TYPES.put("xls", "application/vnd.ms-excel");
        SAVE_MIME_TYPES.put("xlt", "application/vnd.ms-excel");
        SAVE_MIME_TYPES.put("csv", "text/csv");
        SAVE_MIME_TYPES.put("tsv", "text/tab-separated-values");
        SAVE_MIME_TYPES.put("jmp", "application/x-jmp-data-table");
        SAVE_MIME_TYPES.put("vsdx", "application/vnd.ms-visio.drawing");
        SAVE_MIME_TYPES.put("vsd", "application/vnd.visio");
        SAVE_MIME_TYPES.put("vss", "application/vnd.visio");
        SAVE_MIME_TYPES.put("vst", "application/vnd.visio");
        SAVE_MIME_TYPES.put("drawio", "application/vnd.jgraph.mxfile");
        SAVE_MIME_TYPES.put("cubenote", "application/vnd.cubexp.notebook+zip");
        SAVE_MIME_TYPES.put("xopp", "application/x-xopp");
        // Both .xopp and .xoj save as application/x-xopp, so a .xoj file gets a different type
        // than the application/x-xoj entry in MIME_TYPES.
        SAVE_MIME_TYPES.put("xoj", "application/x-xopp");
        SAVE_MIME_TYPES.put("pdf", "application/pdf");
        SAVE_MIME_TYPES.put("ofd", "application/ofd");
        SAVE_MIME_TYPES.put("epub", "application/epub+zip");
        SAVE_MIME_TYPES.put("md", "text/markdown");
        SAVE_MIME_TYPES.put("markdown", "text/markdown");
        SAVE_MIME_TYPES.put("png", "image/png");
        SAVE_MIME_TYPES.put("jpg", "image/jpeg");
        SAVE_MIME_TYPES.put("jpeg", "image/jpeg");
        SAVE_MIME_TYPES.put("webp", "image/webp");
        SAVE_MIME_TYPES.put("emf", "image/emf");
        SAVE_MIME_TYPES.put("wmf", "image/wmf");
        SAVE_MIME_TYPES.put("gif", "image/gif");
        SAVE_MIME_TYPES.put("bmp", "image/bmp");
        SAVE_MIME_TYPES.put("dib", "image/bmp");
        SAVE_MIME_TYPES.put("svg", "image/svg+xml");
        SAVE_MIME_TYPES.put("tif", "image/tiff");
        SAVE_MIME_TYPES.put("tiff", "image/tiff");
        SAVE_MIME_TYPES.put("heic", "image/heic");
        SAVE_MIME_TYPES.put("heif", "image/heic");
        SAVE_MIME_TYPES.put("hif", "image/heic");
        // Source, config and subtitle extensions all map to text/plain; the loop only saves
        // repeating put, and any key here that had also been put earlier would be overwritten.
        for (String extension : new String[] {
                "txt", "log", "java", "js", "mjs", "cjs", "jsx", "ts", "mts", "cts", "tsx",
                "json", "jsonl", "jsonc", "html", "htm", "css", "scss", "less", "vue",
                "py", "pyw", "rb", "sh", "bash", "zsh", "yml", "yaml", "toml",
                "ini", "conf", "cfg", "properties", "env", "c", "h", "cpp", "hpp",
                "cc", "cxx", "cs", "go", "rs", "sql", "php", "swift", "kt", "kts",
                "diff", "patch", "gradle", "groovy", "dockerfile", "makefile", "ps1", "psm1",
                "bat", "cmd", "lua", "r", "pl", "pm", "dart", "scala", "proto",
                "graphql", "gql", "tex", "rst", "adoc", "srt", "vtt", "ipynb",
                "gitignore", "gitattributes", "editorconfig", "npmrc"
        }) {
            SAVE_MIME_TYPES.put(extension, "text/plain");
        }
        // xml is not in the loop and keeps application/xml rather than text/plain.
        SAVE_MIME_TYPES.put("xml", "application/xml");
    }

    private OpenFormats() {}

    /**
     * Example: "Report.PDF" lowercases to "report.pdf", the text after the last dot is "pdf", and
     * the map gives application/pdf. The name must not be null, since toLowerCase is called on it
     * directly.
     */
    static String mimeTypeFor(String fileName) {
        // Locale.ROOT keeps the result independent of the device language; under a Turkish locale,
        // "TIF" would lowercase with a dotless i and miss the "tif" key.
        String lowerCase = fileName.toLowerCase(Locale.ROOT);
        // The last dot is used, so "notes.backup.md" resolves to "md", and ".gitignore" (dot at
        // index 0) resolves to "gitignore" and so to text/plain.
        int extensionIndex = lowerCase.lastIndexOf('.');
        // With no dot the lookup is skipped; a trailing dot yields an empty extension, which has
        // no key, so both cases reach the fallback below.
        String mimeType = extensionIndex >= 0
                ? SAVE_MIME_TYPES.get(lowerCase.substring(extensionIndex + 1))
                : null;
        // Unknown or missing extensions fall back to the .docx type, so the result is never null.
        return mimeType == null
                ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                : mimeType;
    }
}
